// Stand-in for Minecraft's DyeItem: a dye of one colour.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;

public class DyeItem extends Item {
    private static final Map<DyeColor, DyeItem> BY_COLOR = new EnumMap<>(DyeColor.class);

    public DyeItem(DyeColor color, Properties properties) {
        super(properties);
        BY_COLOR.put(color, this);
    }

    public static DyeItem byColor(DyeColor color) {
        Items.AIR.asItem(); // the vanilla items register themselves when Items loads
        return BY_COLOR.get(color);
    }
}
