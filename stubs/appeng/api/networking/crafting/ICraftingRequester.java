// Stand-in for appeng.api.networking.crafting.ICraftingRequester (skeleton: members are added from the mod's callers).
package appeng.api.networking.crafting;

public interface ICraftingRequester {
}
