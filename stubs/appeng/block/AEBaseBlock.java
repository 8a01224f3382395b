// Stand-in for appeng.block.AEBaseBlock (skeleton: members are added from the mod's callers).
package appeng.block;

public class AEBaseBlock {
}
