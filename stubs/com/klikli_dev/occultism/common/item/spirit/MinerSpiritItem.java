// Stand-in for Occultism's MinerSpiritItem: the item of a bound miner spirit.
package com.klikli_dev.occultism.common.item.spirit;

import net.minecraft.world.item.Item;

public class MinerSpiritItem extends Item {
    public MinerSpiritItem(Item.Properties properties) {
        super(properties);
    }
}
