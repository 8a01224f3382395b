// Stand-in for appeng.api.networking.IGridNodeListener (skeleton: members are added from the mod's callers).
package appeng.api.networking;

public class IGridNodeListener<T> {
    public static class State {
    }
}
