// Stand-in for Minecraft's ChestType: the values of a block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum ChestType implements StringRepresentable {
    SINGLE, LEFT, RIGHT;

    @Override
    public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
}
