// Stand-in for appeng.me.helpers.BlockEntityNodeListener (skeleton: members are added from the mod's callers).
package appeng.me.helpers;

public class BlockEntityNodeListener {
}
