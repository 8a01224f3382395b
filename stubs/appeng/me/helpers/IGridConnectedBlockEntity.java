// Stand-in for appeng.me.helpers.IGridConnectedBlockEntity (skeleton: members are added from the mod's callers).
package appeng.me.helpers;

public interface IGridConnectedBlockEntity {
}
