// Stand-in for appeng.api.networking.energy.IEnergySource (skeleton: members are added from the mod's callers).
package appeng.api.networking.energy;

public class IEnergySource {
}
