// Stand-in for appeng.api.networking.crafting.ICraftingProvider (skeleton: members are added from the mod's callers).
package appeng.api.networking.crafting;

public interface ICraftingProvider {
}
