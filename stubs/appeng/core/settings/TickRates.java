// Stand-in for appeng.core.settings.TickRates (skeleton: members are added from the mod's callers).
package appeng.core.settings;

public class TickRates {
    public static class Inscriber {
    }
}
