/*
 * Checks, for every FakeTier, that its registered core item maps back to that tier, shows its name
 * in the tier's color, and has a tooltip line only for REAL. It then checks that a stack saved
 * under the old ae2mm:ae_fake id loads as the perfect fake core with its count.
 */
package com.zendetor.items;

import com.zendetor.ModBlocks;
import com.zendetor.TestWorld;
import com.zendetor.adaptive.AdaptiveKind;
import com.zendetor.adaptive.FakeTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class FakeCoreItemsJobTest {
    @Test
    void coresShowTheirTierOnlyRealHasATooltipAndTheOldIdLoadsAsPerfect() {
        // Starting the host provides the server whose registry access the loading step at the end
        // needs.
        var host = TestWorld.host();
        for (FakeTier tier : FakeTier.values()) {
            // Each tier's item is looked up by the tier's own id in the ae2mm namespace.
            var stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("ae2mm", tier.id)));
            assertSame(tier, AdaptiveKind.of(stack).fakeTier());
            assertEquals(Style.EMPTY.applyFormat(tier.color), stack.getHoverName().getStyle());
            List<Component> lines = new ArrayList<>();
            stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
            // Only REAL gets a tooltip line; every other tier must add nothing.
            assertEquals(tier == FakeTier.REAL ? List.of("tooltip.ae2mm.ae_real") : List.of(),
                    lines.stream().map(Component::getString).toList());
        }
        // A stack tag written under the old id; parseOptional has to map it to AE_PERFECT_FAKE and
        // keep count 3.
        var saved = new CompoundTag();
        saved.putString("id", "ae2mm:ae_fake");
        saved.putInt("count", 3);
        var loaded = ItemStack.parseOptional(host.server().registryAccess(), saved);
        assertSame(ModBlocks.AE_PERFECT_FAKE.get(), loaded.getItem());
        assertEquals(3, loaded.getCount());
    }
}
