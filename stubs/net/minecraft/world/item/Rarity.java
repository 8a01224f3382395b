// Stand-in for Minecraft's Rarity: how rare an item is, stored as the rarity component.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.Locale;

/**
 * No text colours here, unlike Minecraft's rarities.
 */
public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC;

    public static final Codec<Rarity> CODEC = Codec.STRING.comapFlatMap(
            name -> Arrays.stream(values()).filter(rarity -> rarity.getSerializedName().equals(name)).findFirst()
                    .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown rarity " + name)),
            Rarity::getSerializedName);

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
