// Stand-in for Productive Bees' BeeReloadListener: the loaded data of configurable bee species.
package cy.jdkdigital.productivebees.setup;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class BeeReloadListener {
    public static final BeeReloadListener INSTANCE = new BeeReloadListener();

    private final Map<ResourceLocation, CompoundTag> data = new LinkedHashMap<>();

    private BeeReloadListener() {
    }

    /** The species' data, or null for an unknown species. */
    public CompoundTag getData(ResourceLocation species) {
        return data.get(species);
    }

    /** The loaded species, in load order. */
    public java.util.Set<ResourceLocation> species() {
        return data.keySet();
    }

    /** Loads (or, with null, removes) a configurable species. */
    public void setData(ResourceLocation species, CompoundTag speciesData) {
        if (speciesData == null) {
            data.remove(species);
        } else {
            data.put(species, speciesData);
        }
    }
}
