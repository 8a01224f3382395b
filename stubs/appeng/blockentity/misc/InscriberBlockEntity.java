// Stand-in for appeng.blockentity.misc.InscriberBlockEntity (skeleton: members are added from the mod's callers).
package appeng.blockentity.misc;

public class InscriberBlockEntity {
}
