// Stand-in for appeng.api.networking.crafting.CraftingSubmitErrorCode (skeleton: members are added from the mod's callers).
package appeng.api.networking.crafting;

public class CraftingSubmitErrorCode {
}
