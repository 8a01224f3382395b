/*
 * Static helpers and event handlers for the two virtue tools. The attack handler replaces every
 * attack made with a blade in the main hand by a call to DraconicVirtueTools.killGuardian on the
 * server. The left-click and break handlers cancel block interaction with a pick in the main hand
 * unless the block is a chaos crystal. All three handlers look only at the main-hand item.
 */
package com.zendetor.items;

import com.zendetor.integration.DraconicVirtueTools;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class VirtueTools {
    private VirtueTools() {
    }

    public static boolean isPick(ItemStack stack) {
        return stack.getItem() instanceof VirtueToolItem item && !item.isBlade();
    }

    public static boolean isBlade(ItemStack stack) {
        return stack.getItem() instanceof VirtueToolItem item && item.isBlade();
    }

    public static boolean isCrystal(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // A block counts as a crystal only when its registry id has namespace draconicevolution
        // and path chaos_crystal or chaos_crystal_part.
        return id.getNamespace().equals("draconicevolution")
                && (id.getPath().equals("chaos_crystal") || id.getPath().equals("chaos_crystal_part"));
    }

    public static void attack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (!isBlade(player.getMainHandItem())) {
            return;
        }
        // The event is cancelled on both sides so the normal attack never lands; the guardian call
        // runs only on the logical server and never for spectators.
        event.setCanceled(true);
        if (!player.level().isClientSide && !player.isSpectator()) {
            DraconicVirtueTools.killGuardian(event.getTarget());
        }
    }

    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        // Cancelling the click stops the pick from starting to mine anything but a crystal.
        if (isPick(event.getEntity().getMainHandItem()) && !isCrystal(event.getLevel().getBlockState(event.getPos()))) {
            event.setCanceled(true);
        }
    }

    public static void breakBlock(BlockEvent.BreakEvent event) {
        // The same rule is applied at break time, so a pick can break only a crystal even if
        // mining did start.
        if (isPick(event.getPlayer().getMainHandItem()) && !isCrystal(event.getState())) {
            event.setCanceled(true);
        }
    }
}
