// Stand-in for FTB Quests' MissingItem: the placeholder item for an item id that no longer exists.
package dev.ftb.mods.ftbquests.item;

import net.minecraft.world.item.Item;

public class MissingItem extends Item {
    public MissingItem() {
        super(new Item.Properties());
    }
}
