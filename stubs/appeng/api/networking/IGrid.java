// Stand-in for appeng.api.networking.IGrid (skeleton: members are added from the mod's callers).
package appeng.api.networking;

public class IGrid {
}
