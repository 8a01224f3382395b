// Stand-in for AE2's TransformCircumstance: what makes an in-world transform happen: an explosion or dropping into a fluid.
package appeng.recipes.transform;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;

public final class TransformCircumstance {
    /**
     * The codec below takes a plain string, either "explosion" or a fluid tag id, while AE2 writes
     * the circumstance as an object with a "type" field and, for fluids, a "tag" field.
     */
    public static final TransformCircumstance EXPLOSION = new TransformCircumstance(null);

    /** "explosion", or the id of a fluid tag. */
    public static final Codec<TransformCircumstance> CODEC = Codec.STRING.xmap(
            value -> value.equals("explosion") ? EXPLOSION
                    : fluid(TagKey.create(Registries.FLUID, ResourceLocation.parse(value))),
            circumstance -> circumstance.isExplosion() ? "explosion" : circumstance.fluidTag.location().toString());

    private final TagKey<Fluid> fluidTag;

    private TransformCircumstance(TagKey<Fluid> fluidTag) {
        this.fluidTag = fluidTag;
    }

    public static TransformCircumstance explosion() {
        return EXPLOSION;
    }

    public static TransformCircumstance fluid(TagKey<Fluid> tag) {
        return new TransformCircumstance(tag);
    }

    public boolean isExplosion() {
        return fluidTag == null;
    }

    public boolean isFluid() {
        return fluidTag != null;
    }

    /** Whether the fluid is in this circumstance's fluid tag. */
    public boolean isFluid(Fluid fluid) {
        return fluidTag != null && fluid.builtInRegistryHolder().is(fluidTag);
    }
}
