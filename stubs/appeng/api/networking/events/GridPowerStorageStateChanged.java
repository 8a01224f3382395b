// Stand-in for appeng.api.networking.events.GridPowerStorageStateChanged (skeleton: members are added from the mod's callers).
package appeng.api.networking.events;

public class GridPowerStorageStateChanged {
    public static class PowerEventType {
    }
}
