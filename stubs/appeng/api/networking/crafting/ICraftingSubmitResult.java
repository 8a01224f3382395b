// Stand-in for appeng.api.networking.crafting.ICraftingSubmitResult (skeleton: members are added from the mod's callers).
package appeng.api.networking.crafting;

public class ICraftingSubmitResult {
}
