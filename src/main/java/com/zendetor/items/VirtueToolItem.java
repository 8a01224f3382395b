/*
 * Single-stack tool that acts as a blade or a pick depending on the flag given at construction.
 * The blade can hit any block or entity but is never the correct tool for drops, while the pick
 * only digs blocks that VirtueTools.isCrystal accepts. The tooltip line is picked by the same
 * flag.
 */
package com.zendetor.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class VirtueToolItem extends Item {
    private final boolean blade;

    public VirtueToolItem(boolean blade) {
        super(new Properties().stacksTo(1));
        this.blade = blade;
    }

    public boolean isBlade() {
        return blade;
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity target) {
        // Returning true stops vanilla attack processing, so a blade lands no normal hit; the pick
        // attacks as usual.
        return blade;
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        return blade || VirtueTools.isCrystal(state);
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // The blade mines every block at speed 1; the pick mines crystals at 1 and makes no
        // progress at 0 on anything else.
        return blade ? 1.0F : VirtueTools.isCrystal(state) ? 1.0F : 0.0F;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Only the pick on a crystal counts as the correct tool, so only that combination yields
        // tool-gated drops.
        return !blade && VirtueTools.isCrystal(state);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        lines.add(Component.translatable("tooltip.ae2mm." + (blade ? "blade_of_benevolence"
                : "pickaxe_of_righteousness")).withStyle(ChatFormatting.GRAY));
    }
}
