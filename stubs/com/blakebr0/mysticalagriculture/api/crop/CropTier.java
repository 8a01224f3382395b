// Stand-in for Mystical Agriculture's CropTier: a crop tier with its numeric level.
package com.blakebr0.mysticalagriculture.api.crop;

import net.minecraft.resources.ResourceLocation;

public class CropTier {
    private final ResourceLocation id;
    private final int value;

    public CropTier(ResourceLocation id, int value) {
        this.id = id;
        this.value = value;
    }

    public ResourceLocation getId() {
        return id;
    }

    public int getValue() {
        return value;
    }
}
