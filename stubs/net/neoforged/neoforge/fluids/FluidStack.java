// Stand-in for NeoForge's FluidStack: a fluid, an amount in millibuckets and data components.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    /** The empty stack; changes to it are ignored. */
    public static final FluidStack EMPTY = new FluidStack(null, 0, DataComponentPatch.EMPTY, true);

    /** A non-empty stack: {"id": fluid id, "amount": int, "components": patch (left out when empty)}. */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.<FluidStack>create(i -> i.group(
                    BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
                    Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount),
                    DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(FluidStack::getComponentsPatch))
            .apply(i, FluidStack::new))
            .validate(stack -> stack.isEmpty() ? DataResult.error(() -> "Empty fluid stack") : DataResult.success(stack));

    private final Fluid fluid;
    private int amount;
    private final DataComponentPatch components;
    private final boolean frozen;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, DataComponentPatch.EMPTY);
    }

    public FluidStack(Fluid fluid, int amount, DataComponentPatch components) {
        this(fluid, amount, components, false);
    }

    private FluidStack(Fluid fluid, int amount, DataComponentPatch components, boolean frozen) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = components == null ? DataComponentPatch.EMPTY : components;
        this.frozen = frozen;
    }

    public boolean isEmpty() {
        return fluid == null || fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    /**
     * A change to EMPTY is dropped silently here, whereas NeoForge's FluidStack throws an
     * IllegalStateException when EMPTY is modified.
     */
    public void setAmount(int amount) {
        if (!frozen) this.amount = amount;
    }

    public void grow(int amount) {
        setAmount(this.amount + amount);
    }

    public void shrink(int amount) {
        setAmount(this.amount - amount);
    }

    public DataComponentPatch getComponentsPatch() {
        return components;
    }

    public boolean is(Fluid fluid) {
        return getFluid() == fluid;
    }

    /** Whether the fluid is in the tag (as bound in the fluid registry). */
    public boolean is(TagKey<Fluid> tag) {
        return getFluid().builtInRegistryHolder().is(tag);
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components);
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components);
    }

    /** Same fluid and same components; any two empty stacks count as the same. */
    public static boolean isSameFluidSameComponents(FluidStack first, FluidStack second) {
        if (first.isEmpty() || second.isEmpty()) return first.isEmpty() && second.isEmpty();
        return first.getFluid() == second.getFluid() && Objects.equals(first.components, second.components);
    }

    /** Same fluid, components and amount. */
    public static boolean matches(FluidStack first, FluidStack second) {
        return first.getAmount() == second.getAmount() && isSameFluidSameComponents(first, second);
    }

    /** The fluid's name, e.g. "block.minecraft.water" for water. */
    public Component getHoverName() {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(getFluid());
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    /** Writes a non-empty stack through CODEC; throws for an empty one. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode an empty FluidStack");
        return CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    /** An empty compound for an empty stack, otherwise save. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    /** Reads what saveOptional wrote; anything unreadable gives EMPTY. */
    public static FluidStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        if (tag.isEmpty()) return EMPTY;
        return CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), (Tag) tag).result().orElse(EMPTY);
    }

    @Override
    public String toString() {
        return getAmount() + " " + BuiltInRegistries.FLUID.getKey(getFluid()) + (components.isEmpty() ? "" : " " + components);
    }
}
