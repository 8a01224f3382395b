// Stand-in for appeng.api.networking.crafting.ICraftingLink (skeleton: members are added from the mod's callers).
package appeng.api.networking.crafting;

public class ICraftingLink {
}
