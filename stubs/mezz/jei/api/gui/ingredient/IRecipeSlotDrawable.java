// Stand-in for JEI's IRecipeSlotDrawable: a laid-out slot that can be moved, hovered and drawn.
package mezz.jei.api.gui.ingredient;

import net.minecraft.client.gui.GuiGraphics;

public interface IRecipeSlotDrawable extends IRecipeSlotView {
    void setPosition(int x, int y);

    boolean isMouseOver(double mouseX, double mouseY);

    void draw(GuiGraphics graphics, boolean hovered);
}
