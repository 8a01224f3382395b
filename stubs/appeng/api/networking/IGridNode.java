// Stand-in for appeng.api.networking.IGridNode (skeleton: members are added from the mod's callers).
package appeng.api.networking;

public class IGridNode {
}
