// Stand-in for Placebo's DynamicHolder: a reference by id to a reloadable object, bound once the object exists.
package dev.shadowsoffire.placebo.reload;

import net.minecraft.resources.ResourceLocation;

public final class DynamicHolder<T> {
    private final ResourceLocation id;
    private final T value;

    public DynamicHolder(ResourceLocation id, T value) {
        this.id = id;
        this.value = value;
    }

    public boolean isBound() {
        return id != null && value != null;
    }
}
