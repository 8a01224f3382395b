// Stand-in for Apotheosis's GemItem: the socketable gem item.
package dev.shadowsoffire.apotheosis.socket.gem;

import net.minecraft.world.item.Item;

public class GemItem extends Item {
    public GemItem(Item.Properties properties) {
        super(properties);
    }
}
