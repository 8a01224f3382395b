// Stand-in for appeng.blockentity.AEBaseBlockEntity (skeleton: members are added from the mod's callers).
package appeng.blockentity;

public class AEBaseBlockEntity {
}
