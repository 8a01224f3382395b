// Stand-in for appeng.api.networking.ticking.TickRateModulation (skeleton: members are added from the mod's callers).
package appeng.api.networking.ticking;

public class TickRateModulation {
}
