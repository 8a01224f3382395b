// Stand-in for appeng.api.networking.IStackWatcher (skeleton: members are added from the mod's callers).
package appeng.api.networking;

public class IStackWatcher {
}
