// Stand-in for Minecraft's DamageSource: a damage type with the entities that caused it.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class DamageSource {
    private final Holder<DamageType> type;

    /**
     * Holds no causing or direct entity, unlike Minecraft's DamageSource, which can hold both.
     */
    public DamageSource(Holder<DamageType> type) { this.type = type; }

    public DamageType type() { return type.value(); }

    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }

    public boolean is(ResourceKey<DamageType> key) { return type.unwrapKey().map(key::equals).orElse(false); }
}
