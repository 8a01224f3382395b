/*
 * At the start of AE2's base screen tooltip rendering, asks MultiplicationScreen to draw the
 * tooltip for the hovered slot. It passes the font, the carried stack, the offsets and the
 * screen's own item tooltip builder. When a tooltip is drawn, AE2's own tooltip rendering is
 * cancelled.
 */
package com.zendetor.mixin;

import appeng.client.gui.AEBaseScreen;
import appeng.menu.AEBaseMenu;

import com.zendetor.client.MultiplicationScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AEBaseScreen.class, remap = false)
public abstract class MultiplicationAeTooltipMixin extends AbstractContainerScreen<AEBaseMenu> {

    /**
     * This constructor is needed only so the class compiles against AbstractContainerScreen;
     * extending that class lets the body use inherited fields such as font and hoveredSlot.
     */
    protected MultiplicationAeTooltipMixin(AEBaseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Inject(method = "renderTooltips", at = @At("HEAD"), cancellable = true)
    private void amm$dedicatedTooltip(GuiGraphics graphics, int offsetX, int offsetY, CallbackInfo ci) {
        // A false return lets AE2's tooltip rendering continue normally.
        if (MultiplicationScreen.tooltip(graphics, this.font, this.hoveredSlot, this.menu.getCarried(),
                offsetX, offsetY, this::getTooltipFromContainerItem)) {
            ci.cancel();
        }
    }
}
