// Stand-in for Mystical Agriculture's Crop: id, tier, seed item and whether it is enabled.
package com.blakebr0.mysticalagriculture.api.crop;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class Crop {
    private final ResourceLocation id;
    private final CropTier tier;
    private final Supplier<? extends Item> seeds;
    private boolean enabled = true;

    /** seeds is a supplier because the seed item is made after (and from) its crop. */
    public Crop(ResourceLocation id, CropTier tier, Supplier<? extends Item> seeds) {
        this.id = id;
        this.tier = tier;
        this.seeds = seeds;
    }

    public ResourceLocation getId() {
        return id;
    }

    public CropTier getTier() {
        return tier;
    }

    public Item getSeedsItem() {
        return seeds.get();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Crop setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
