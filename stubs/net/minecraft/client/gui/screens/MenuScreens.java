// Stand-in for Minecraft's MenuScreens: keeps the screen constructor registered for each menu type and builds screens with it.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        if (SCREENS.putIfAbsent(type, constructor) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
    }

    /**
     * Builds the screen registered for the menu's type around this menu and makes the menu the client player's open
     * menu; null when no screen is registered. Show it with Minecraft.setScreen.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Screen create(T menu, Inventory inventory, Component title) {
        // Unlike Minecraft, whose create takes the menu type and window id, builds the menu itself
        // and shows the screen, this stub takes a ready menu and leaves showing the screen to the
        // caller.
        var constructor = (ScreenConstructor<T, ?>) SCREENS.get(menu.getType());
        if (constructor == null) return null;
        var player = Minecraft.getInstance().player;
        if (player != null) player.containerMenu = menu;
        return constructor.create(menu, inventory, title);
    }

    /** U is bounded by Screen alone, so implicitly typed lambdas can be inferred as constructors. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
