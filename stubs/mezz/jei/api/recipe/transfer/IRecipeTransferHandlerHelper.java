// Stand-in for JEI's IRecipeTransferHandlerHelper: makes transfer errors (kept as readable records).
package mezz.jei.api.recipe.transfer;

import java.util.List;

import net.minecraft.network.chat.Component;

public class IRecipeTransferHandlerHelper {
    /** Stand-in-only: an error of a type with the tooltip it shows. */
    public record Error(IRecipeTransferError.Type type, List<Component> tooltip) implements IRecipeTransferError {
        @Override
        public IRecipeTransferError.Type getType() {
            return type;
        }
    }

    public IRecipeTransferError createInternalError() {
        return new Error(IRecipeTransferError.Type.INTERNAL, List.of());
    }

    public IRecipeTransferError createUserErrorWithTooltip(Component message) {
        return new Error(IRecipeTransferError.Type.USER_FACING, List.of(message));
    }
}
