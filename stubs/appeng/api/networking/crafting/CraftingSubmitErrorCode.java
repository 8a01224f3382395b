// Stand-in for AE2's CraftingSubmitErrorCode: why a crafting job could not be started.
package appeng.api.networking.crafting;

public enum CraftingSubmitErrorCode {
    INCOMPLETE_PLAN,
    NO_CPU_FOUND,
    NO_SUITABLE_CPU_FOUND,
    CPU_BUSY,
    CPU_OFFLINE,
    MISSING_INGREDIENT
}
