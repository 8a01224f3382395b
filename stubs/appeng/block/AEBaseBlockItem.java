// Stand-in for appeng.block.AEBaseBlockItem (skeleton: members are added from the mod's callers).
package appeng.block;

public class AEBaseBlockItem {
}
