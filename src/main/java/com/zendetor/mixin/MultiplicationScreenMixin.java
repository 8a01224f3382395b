/*
 * Extends vanilla container screens so that active MultiplicationSlot entries get their own
 * background and tooltip from MultiplicationScreen, and count as inside the window for clicks. The
 * background is drawn before each slot's normal rendering. The click test overrides vanilla's
 * outside result after vanilla computes it. The tooltip hook acts only when the hovered slot is a
 * MultiplicationSlot.
 */
package com.zendetor.mixin;

import com.zendetor.client.MultiplicationScreen;
import com.zendetor.production.MultiplicationSlot;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class MultiplicationScreenMixin {

    @Shadow protected int leftPos;
    @Shadow protected int topPos;
    @Shadow @Final protected AbstractContainerMenu menu;
    @Shadow protected Slot hoveredSlot;

    @Shadow
    protected abstract List<Component> getTooltipFromContainerItem(ItemStack stack);

    /**
     * Because this runs at the head, the background is drawn first and the slot's item is rendered
     * over it; inactive slots are skipped.
     */
    @Inject(method = "renderSlot", at = @At("HEAD"))
    private void amm$dedicatedBackground(GuiGraphics graphics, Slot slot, CallbackInfo ci) {
        if (slot instanceof MultiplicationSlot && slot.isActive()) {
            MultiplicationScreen.background(graphics, slot);
        }
    }

    /**
     * This runs after vanilla has decided. A click in the area around any active multiplication
     * slot is forced to count as inside, so it is not handled as a click outside the window.
     */
    @Inject(method = "hasClickedOutside", at = @At("RETURN"), cancellable = true)
    private void amm$dedicatedInside(double mouseX, double mouseY, int left, int top, int button,
                                     CallbackInfoReturnable<Boolean> cir) {
        for (Slot slot : this.menu.slots) {
            // The area runs from 4 px left to 20 px right of the slot x and from 1 px above to 21
            // px below the slot y, shifted into screen space by leftPos and topPos. For example, a
            // slot at x=10 with leftPos 100 accepts mouseX from 106 up to but not including 130.
            if (slot instanceof MultiplicationSlot && slot.isActive() &&
                    mouseX >= this.leftPos + slot.x - 4 && mouseX < this.leftPos + slot.x + 20 &&
                    mouseY >= this.topPos + slot.y - 1 && mouseY < this.topPos + slot.y + 21) {
                // The loop does not stop at a match; later matches set the same value again, and
                // vanilla's result stands if no slot matches.
                cir.setReturnValue(false);
            }
        }
    }

    @Inject(method = "renderTooltip", at = @At("HEAD"), cancellable = true)
    private void amm$dedicatedTooltip(GuiGraphics graphics, int offsetX, int offsetY, CallbackInfo ci) {
        // For any other slot the hook returns early, so vanilla tooltips are untouched.
        if (!(this.hoveredSlot instanceof MultiplicationSlot)) {
            return;
        }
        // The font comes from the client instance because this mixin does not extend Screen and so
        // cannot read that field.
        Font font = Minecraft.getInstance().font;
        if (MultiplicationScreen.tooltip(graphics, font, this.hoveredSlot, this.menu.getCarried(),
                offsetX, offsetY, this::getTooltipFromContainerItem)) {
            ci.cancel();
        }
    }
}
