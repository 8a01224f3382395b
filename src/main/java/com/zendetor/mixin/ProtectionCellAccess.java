/*
 * Exposes two fields of the basic storage cell inventory: the one named i, returned as an
 * ItemStack, and hasVoidUpgrade.
 */
package com.zendetor.mixin;

import appeng.me.cells.BasicCellInventory;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BasicCellInventory.class)
public interface ProtectionCellAccess {
    @Accessor("i")
    ItemStack ae2mm$cellItem();

    @Accessor("hasVoidUpgrade")
    boolean ae2mm$voidsOverflow();
}
