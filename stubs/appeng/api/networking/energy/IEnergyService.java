// Stand-in for appeng.api.networking.energy.IEnergyService (skeleton: members are added from the mod's callers).
package appeng.api.networking.energy;

public class IEnergyService {
}
