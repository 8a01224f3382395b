// Stand-in for appeng.api.networking.energy.IAEPowerStorage (skeleton: members are added from the mod's callers).
package appeng.api.networking.energy;

public interface IAEPowerStorage {
}
