// Stand-in for Brandon's Core's PlayerSlot: one slot of a player's inventory.
package com.brandon3055.brandonscore.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class PlayerSlot {
    /**
     * Here only an index into the whole inventory; Brandon's Core's class also carries a slot
     * category.
     */
    private final int slot;

    public PlayerSlot(int slot) {
        this.slot = slot;
    }

    public ItemStack getStackInSlot(Player player) {
        return player.getInventory().getItem(slot);
    }
}
