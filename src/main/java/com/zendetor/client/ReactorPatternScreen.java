/*
 * Pattern grid screen sized from ReactorPatternMenu's constants, so the screen and the menu agree
 * on layout and slot count.
 */
package com.zendetor.client;

import com.zendetor.ReactorPatternMenu;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Screen of the reactor pattern block. */
public final class ReactorPatternScreen extends PatternGridScreen<ReactorPatternMenu> {
    public ReactorPatternScreen(ReactorPatternMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, ReactorPatternMenu.IMAGE_WIDTH, ReactorPatternMenu.IMAGE_HEIGHT, ReactorPatternMenu.PATTERN_SLOT_COUNT);
    }

    @Override
    boolean isIllegalPattern(int slot) {
        // The rejection flag comes from the menu, which carries the server's verdict for each
        // slot.
        return menu.isIllegalPattern(slot);
    }
}
