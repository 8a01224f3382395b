// Stand-in for AE2's ICraftingSubmitResult: outcome of submitting a crafting plan (link or error).
package appeng.api.networking.crafting;

public interface ICraftingSubmitResult {
    default boolean successful() {
        return errorCode() == null;
    }

    CraftingSubmitErrorCode errorCode();

    ICraftingLink link();
}
