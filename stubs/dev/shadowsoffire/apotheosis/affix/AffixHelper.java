// Stand-in for Apotheosis's AffixHelper: reads the rarity and affixes stored on an item.
package dev.shadowsoffire.apotheosis.affix;

import dev.shadowsoffire.apotheosis.Apoth;
import dev.shadowsoffire.apotheosis.loot.LootRarity;
import dev.shadowsoffire.placebo.reload.DynamicHolder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class AffixHelper {
    /** Bound when the stack carries a rarity id. */
    public static DynamicHolder<LootRarity> getRarity(ItemStack stack) {
        ResourceLocation id = stack.get(Apoth.Components.RARITY);
        // Any id gives a bound holder here; in Apotheosis, an id with no loaded rarity gives an
        // unbound holder.
        return new DynamicHolder<>(id, id == null ? null : new LootRarity(id));
    }

    public static boolean hasAffixes(ItemStack stack) {
        var affixes = stack.get(Apoth.Components.AFFIXES);
        return affixes != null && !affixes.isEmpty();
    }
}
