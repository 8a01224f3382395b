/*
 * Pattern grid screen sized from FactoryPatternMenu's constants, so the screen and the menu agree
 * on layout and slot count.
 */
package com.zendetor.client;

import com.zendetor.FactoryPatternMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Screen of the pattern block, also used by the mystic projection pattern block. */
public final class FactoryPatternScreen extends PatternGridScreen<FactoryPatternMenu> {
    public FactoryPatternScreen(FactoryPatternMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, FactoryPatternMenu.IMAGE_WIDTH, FactoryPatternMenu.IMAGE_HEIGHT, FactoryPatternMenu.PATTERN_SLOT_COUNT);
    }

    @Override
    boolean isIllegalPattern(int slot) {
        // The rejection flag is read from the menu, which carries the server's verdict for each
        // slot.
        return menu.isIllegalPattern(slot);
    }
}
