// Stand-in for Draconic Evolution's DraconicAPI: the fusion crafting recipe type (draconicevolution:fusion_crafting).
package com.brandon3055.draconicevolution.api;

import com.brandon3055.draconicevolution.api.crafting.IFusionRecipe;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

public final class DraconicAPI {
    public static final RecipeType<IFusionRecipe> FUSION_RECIPE_TYPE = Registry.register(BuiltInRegistries.RECIPE_TYPE,
            ResourceLocation.fromNamespaceAndPath("draconicevolution", "fusion_crafting"),
            RecipeType.simple(ResourceLocation.fromNamespaceAndPath("draconicevolution", "fusion_crafting")));

    private DraconicAPI() {
    }
}
