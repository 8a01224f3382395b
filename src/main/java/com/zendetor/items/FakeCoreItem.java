/*
 * Core item tagged with a FakeTier: its display name takes the tier's colour, and only the REAL
 * tier adds an extra gray tooltip line. isCore lets other code test whether a stack holds one of
 * these items.
 */
package com.zendetor.items;

import com.zendetor.adaptive.FakeTier;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class FakeCoreItem extends Item {
    private final FakeTier tier;

    public FakeCoreItem(FakeTier tier) {
        super(new Properties());
        this.tier = tier;
    }

    public FakeTier tier() {
        return tier;
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name from super is copied before styling, so the tier colour goes on a new
        // component.
        return super.getName(stack).copy().withStyle(tier.color);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        if (tier == FakeTier.REAL) {
            lines.add(Component.translatable("tooltip.ae2mm.ae_real").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * An empty stack never counts as a core, whatever its item.
     */
    public static boolean isCore(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof FakeCoreItem;
    }
}
