// Stand-in for appeng.blockentity.crafting.PatternProviderBlockEntity (skeleton: members are added from the mod's callers).
package appeng.blockentity.crafting;

public class PatternProviderBlockEntity {
}
