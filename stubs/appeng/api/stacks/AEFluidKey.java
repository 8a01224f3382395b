// Stand-in for AE2's AEFluidKey: a fluid plus its data components, amounts counted in mB.
package appeng.api.stacks;

import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public final class AEFluidKey extends AEKey {
    public static final int AMOUNT_BUCKET = 1000;

    static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2", "f"), AEFluidKey.class,
            Component.literal("Fluids")) {
        @Override
        public Codec<AEFluidKey> codec() {
            return AEFluidKey.CODEC;
        }

        @Override
        public int getAmountPerUnit() {
            return AMOUNT_BUCKET;
        }
    };

    /**
     * Keys are encoded as one-mB NeoForge FluidStacks here, so the saved form is a plain
     * FluidStack encoding and not AE2's own id-and-components key format.
     */
    public static final Codec<AEFluidKey> CODEC = FluidStack.CODEC.xmap(AEFluidKey::of, key -> key.toStack(1));

    private final Fluid fluid;
    /** One mB of the fluid with the key's components; never handed out for change. */
    private final FluidStack stack;

    private AEFluidKey(FluidStack stack) {
        this.fluid = stack.getFluid();
        this.stack = stack;
    }

    /** Null for an empty stack. */
    public static AEFluidKey of(FluidStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        return new AEFluidKey(stack.copyWithAmount(1));
    }

    public static AEFluidKey of(Fluid fluid) {
        return of(new FluidStack(fluid, 1));
    }

    public Fluid getFluid() {
        return fluid;
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return stack.is(tag);
    }

    public boolean matches(FluidStack other) {
        return other != null && !other.isEmpty() && FluidStack.isSameFluidSameComponents(stack, other);
    }

    public FluidStack toStack(int amount) {
        return stack.copyWithAmount(amount);
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public Fluid getPrimaryKey() {
        return fluid;
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.FLUID.getKey(fluid);
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof AEFluidKey key && key.fluid == fluid
                && FluidStack.isSameFluidSameComponents(stack, key.stack);
    }

    @Override
    public int hashCode() {
        // Only the fluid is hashed, so keys that differ only in components share a hash; AE2's key
        // hash also covers the components.
        return Objects.hashCode(fluid);
    }
}
