// Stand-in for AE2's InteractionUtil: player interaction helpers (sneak-use, what counts as a wrench).
package appeng.util;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class InteractionUtil {
    /** Items that act as wrenches (the common wrench tag). */
    public static final TagKey<Item> WRENCH = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "tools/wrench"));

    private InteractionUtil() {
    }

    /** Sneaking switches tools to their alternate use. */
    public static boolean isInAlternateUseMode(Player player) {
        return player.isShiftKeyDown();
    }

    /** Whether the held item may dismantle (wrench) AE2-style blocks. */
    public static boolean canWrenchDisassemble(ItemStack tool) {
        return !tool.isEmpty() && tool.is(WRENCH);
    }
}
