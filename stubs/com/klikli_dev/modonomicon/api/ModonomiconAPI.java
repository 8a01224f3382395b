// Stand-in for Modonomicon's API: the multiblocks (pentacles) known by id.
package com.klikli_dev.modonomicon.api;

import com.klikli_dev.modonomicon.api.multiblock.Multiblock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class ModonomiconAPI {
    private static final ModonomiconAPI INSTANCE = new ModonomiconAPI();

    private final Map<ResourceLocation, Multiblock> multiblocks = new ConcurrentHashMap<>();

    public static ModonomiconAPI get() {
        return INSTANCE;
    }

    /** Null for an unknown id. */
    public Multiblock getMultiblock(ResourceLocation id) {
        return multiblocks.get(id);
    }

    public void registerMultiblock(ResourceLocation id, Multiblock multiblock) {
        multiblocks.put(id, multiblock);
    }
}
