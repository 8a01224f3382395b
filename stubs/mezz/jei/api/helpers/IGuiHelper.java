// Stand-in for JEI's IGuiHelper: makes drawables (drawing does nothing) and tick timers.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.ITickTimer;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Unlike JEI's interface, this is a class whose drawables all have empty draw methods; the
 * animated one keeps its settings but never animates.
 */
public class IGuiHelper {
    /** Stand-in-only: the icon of an item (16x16). */
    public record ItemIcon(ItemStack stack) implements IDrawable {
        @Override
        public int getWidth() {
            return 16;
        }

        @Override
        public int getHeight() {
            return 16;
        }

        @Override
        public void draw(GuiGraphics graphics, int xOffset, int yOffset) {
        }
    }

    /** Stand-in-only: a width x height cut-out of a texture at (u, v). */
    public record TextureCutout(ResourceLocation texture, int u, int v, int width, int height) implements IDrawable {
        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void draw(GuiGraphics graphics, int xOffset, int yOffset) {
        }
    }

    /** Stand-in-only: a drawable revealed from one side over ticksPerCycle ticks. */
    public record Animated(IDrawable drawable, int ticksPerCycle, IDrawableAnimated.StartDirection startDirection,
            boolean inverted) implements IDrawableAnimated {
        @Override
        public int getWidth() {
            return drawable.getWidth();
        }

        @Override
        public int getHeight() {
            return drawable.getHeight();
        }

        @Override
        public void draw(GuiGraphics graphics, int xOffset, int yOffset) {
        }
    }

    /** Stand-in-only: a timer over the milliseconds clock, 50 ms a tick. */
    public record TickTimer(int ticksPerCycle, int maxValue, boolean countDown) implements ITickTimer {
        @Override
        public int getValue() {
            // For example, with 200 ticks a cycle, maxValue 100 and tick 250: 50 * 100 / 200 = 25,
            // or 75 counting down; counting down never reaches 0.
            long tick = System.currentTimeMillis() / 50L;
            int value = (int) ((tick % ticksPerCycle) * (long) maxValue / ticksPerCycle);
            return countDown ? maxValue - value : value;
        }
    }

    public IDrawable createDrawableItemLike(ItemLike item) {
        return new ItemIcon(new ItemStack(item));
    }

    public IDrawable createDrawable(ResourceLocation texture, int u, int v, int width, int height) {
        return new TextureCutout(texture, u, v, width, height);
    }

    public IDrawableAnimated createAnimatedDrawable(IDrawable drawable, int ticksPerCycle,
            IDrawableAnimated.StartDirection startDirection, boolean inverted) {
        return new Animated(drawable, ticksPerCycle, startDirection, inverted);
    }

    public ITickTimer createTickTimer(int ticksPerCycle, int maxValue, boolean countDown) {
        return new TickTimer(Math.max(1, ticksPerCycle), maxValue, countDown);
    }
}
