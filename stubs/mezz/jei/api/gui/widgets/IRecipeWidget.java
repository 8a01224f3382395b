// Stand-in for JEI's IRecipeWidget: an extra element drawn in a recipe layout at a position.
package mezz.jei.api.gui.widgets;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;

public interface IRecipeWidget {
    ScreenPosition getPosition();

    default void drawWidget(GuiGraphics graphics, double mouseX, double mouseY) {
    }
}
