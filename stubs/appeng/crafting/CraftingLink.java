// Stand-in for appeng.crafting.CraftingLink (skeleton: members are added from the mod's callers).
package appeng.crafting;

public class CraftingLink {
}
