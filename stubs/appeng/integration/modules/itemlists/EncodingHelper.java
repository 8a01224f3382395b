// Stand-in for AE2's EncodingHelper: writes a recipe viewer's processing recipe into an encoding terminal.
package appeng.integration.modules.itemlists;

import java.util.List;
import java.util.Objects;

import appeng.api.stacks.GenericStack;
import appeng.menu.me.items.PatternEncodingTermMenu;
import appeng.parts.encoding.EncodingMode;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class EncodingHelper {
    private EncodingHelper() {
    }

    /**
     * Switches the terminal to processing and fills its grids: input i gets the first non-null
     * alternative of inputs[i], output i gets outputs[i]; the rest of each grid is emptied.
     */
    public static void encodeProcessingRecipe(PatternEncodingTermMenu menu, List<List<GenericStack>> inputs,
            List<GenericStack> outputs) {
        menu.setMode(EncodingMode.PROCESSING);
        Slot[] in = menu.getProcessingInputSlots();
        for (int i = 0; i < in.length; i++) {
            GenericStack stack = i < inputs.size()
                    ? inputs.get(i).stream().filter(Objects::nonNull).findFirst().orElse(null)
                    : null;
            in[i].set(stack == null ? ItemStack.EMPTY : GenericStack.wrapInItemStack(stack));
        }
        Slot[] out = menu.getProcessingOutputSlots();
        for (int i = 0; i < out.length; i++) {
            GenericStack stack = i < outputs.size() ? outputs.get(i) : null;
            out[i].set(stack == null ? ItemStack.EMPTY : GenericStack.wrapInItemStack(stack));
        }
    }
}
