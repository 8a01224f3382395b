// Stand-in for AE2's CraftingSubmitResult: success with a link, or an error code.
package appeng.crafting.execution;

import appeng.api.networking.crafting.CraftingSubmitErrorCode;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingSubmitResult;

public record CraftingSubmitResult(CraftingSubmitErrorCode errorCode, ICraftingLink link) implements ICraftingSubmitResult {
    public static CraftingSubmitResult successful(ICraftingLink link) {
        return new CraftingSubmitResult(null, link);
    }

    public static CraftingSubmitResult error(CraftingSubmitErrorCode code) {
        return new CraftingSubmitResult(code, null);
    }
}
