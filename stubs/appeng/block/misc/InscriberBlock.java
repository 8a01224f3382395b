// Stand-in for appeng.block.misc.InscriberBlock (skeleton: members are added from the mod's callers).
package appeng.block.misc;

public class InscriberBlock {
}
