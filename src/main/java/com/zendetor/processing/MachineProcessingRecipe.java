/*
 * Defines one recipe type, ae2mm:processing, whose entries carry data for machines and never match
 * a crafting grid. Each entry names a machine by short name and either adds a rule, with inputs,
 * outputs and an optional energy figure, or disables a product. Two serializers share the record.
 * ADD decodes machine, input, output and energy and then runs validate. DISABLE decodes only
 * machine and output id, with no validation. The machine is read and written as a block id through
 * MACHINES, and network sync reuses the same map codecs.
 */
package com.zendetor.processing;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.adaptive.FakeTier;
import com.zendetor.factory.FactoryAmounts;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.crafting.DataComponentIngredient;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/// A custom processing rule for an AE2MM machine: either an added recipe or a disabled product.
/// The machine is stored by its short name and serialized as the machine's block id.
public record MachineProcessingRecipe(
        String machine,
        List<GenericStack> inputs,
        List<GenericStack> outputs,
        double energy,
        Optional<ResourceLocation> disabledProduct) implements Recipe<RecipeInput> {
    /**
     * Short names stored in the machine field; the FakeTier ids serve as the remaining short names
     * in MACHINES.
     */
    public static final String FACTORY = "factory";
    public static final String REACTOR = "reactor";
    public static final String WORLD = "world";
    public static final String FAKE = "fake";
    public static final String BEE_NEST = "bee_nest";

    /**
     * Map.of throws on duplicate keys, so the three FakeTier ids must differ from each other and
     * from factory, reactor and world, or class initialisation fails.
     */
    private static final Map<String, ResourceLocation> MACHINES = Map.of(
            FACTORY, id("ae_factory_controller"),
            REACTOR, id("ae_reactors_controller"),
            WORLD, id("ae_world_interaction_machine"),
            FakeTier.FLAWED.id, id(FakeTier.FLAWED.id),
            FakeTier.PERFECT.id, id(FakeTier.PERFECT.id),
            FakeTier.REAL.id, id(FakeTier.REAL.id));
    /// Largest multiple of 64 that fits in an int.
    public static final int MAX_ITEM_CAPACITY = 2_147_483_647 - 63;

    /**
     * Both registers use the ae2mm namespace, the same one id() builds, and stay unbound until
     * register hands them the mod event bus.
     */
    private static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, "ae2mm");
    private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "ae2mm");

    public static final DeferredHolder<RecipeType<?>, RecipeType<MachineProcessingRecipe>> TYPE =
            TYPES.register("processing", () -> RecipeType.simple(id("processing")));
    /**
     * The JSON type ae2mm:processing selects this codec; ae2mm:disable below selects the one that
     * only disables a product.
     */
    private static final Supplier<RecipeSerializer<MachineProcessingRecipe>> ADD =
            SERIALIZERS.register("processing", () -> new Serializer(Codecs.ADD));
    private static final Supplier<RecipeSerializer<MachineProcessingRecipe>> DISABLE =
            SERIALIZERS.register("disable", () -> new Serializer(Codecs.DISABLE));

    /**
     * List.copyOf makes both lists unmodifiable and throws NullPointerException on a null element,
     * so later readers cannot alter a loaded recipe.
     */
    public MachineProcessingRecipe {
        inputs = List.copyOf(inputs);
        outputs = List.copyOf(outputs);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("ae2mm", path);
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        SERIALIZERS.register(bus);
    }

    /**
     * Precondition: the stack must hold an AEItemKey, or the cast throws. The long amount is
     * narrowed to int, and validate keeps added recipes at or below Integer.MAX_VALUE.
     */
    public static ItemStack item(GenericStack stack) {
        return ((AEItemKey) stack.what()).toStack((int) stack.amount());
    }

    public static Ingredient ingredient(GenericStack stack) {
        // Strict component matching with the count forced to 1, so the ingredient checks item and
        // data components but ignores quantity.
        return DataComponentIngredient.of(true, item(stack).copyWithCount(1));
    }

    /**
     * Fluid and other keys are skipped, so the list may be shorter than inputs, though order is
     * kept.
     */
    public List<Ingredient> itemInputs() {
        return inputs.stream()
                .filter(s -> s.what() instanceof AEItemKey)
                .map(MachineProcessingRecipe::ingredient)
                .toList();
    }

    public String operation() {
        return "";
    }

    @Override
    public boolean matches(RecipeInput input, Level level) {
        return false;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return false;
    }

    /**
     * Marking the recipe special keeps it out of the vanilla recipe book.
     */
    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public ItemStack assemble(RecipeInput input, HolderLookup.Provider registries) {
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return outputs.stream()
                .filter(s -> s.what() instanceof AEItemKey)
                .findFirst()
                .map(MachineProcessingRecipe::item)
                .orElse(ItemStack.EMPTY);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        // Chosen by disabledProduct, so a recipe is re-encoded with the same codec that decoded
        // it.
        return (disabledProduct.isPresent() ? DISABLE : ADD).get();
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE.get();
    }

    /**
     * Runs only for the ADD codec. The checks run from general to machine-specific, and the first
     * failure wins.
     */
    private DataResult<MachineProcessingRecipe> validate() {
        if (disabledProduct.isPresent()) return DataResult.success(this);
        // -1 is the default for an absent energy field and passes. Otherwise energy must be finite
        // and within 0..Integer.MAX_VALUE: 2.5 passes, -0.5 and NaN fail.
        if (!Double.isFinite(energy) || energy > Integer.MAX_VALUE
                || (energy < 0 && energy != -1))
                return DataResult.error(() -> "Energy must be non-negative when specified");

        var stacks = Stream.concat(inputs.stream(), outputs.stream()).toList();
        // Every stack on either side needs an amount of 1..Integer.MAX_VALUE and must not be the
        // ae2:missing_content item. Only the factory accepts key types other than items and
        // fluids.
        if (stacks.stream()
                .anyMatch(s -> s.amount() <= 0 || s.amount() > Integer.MAX_VALUE
                        || s.what() instanceof AEItemKey item && item.getId().equals(ResourceLocation.parse("ae2:missing_content"))
                        || !FACTORY.equals(machine)
                        && !(s.what() instanceof AEItemKey) && !(s.what() instanceof AEFluidKey)))
            return DataResult.error(() -> "Invalid quantity or unsupported material type");

        // World machine: at most 3 outputs and only items, each at most MAX_ITEM_CAPACITY. Energy
        // must be whole and at most 8,000,000 when given: 100.5 fails, while -1 skips the
        // whole-number test because it is below 0.
        if (WORLD.equals(machine) && (outputs.size() > 3 || energy > 8_000_000
                || (energy >= 0 && energy != (int) energy)
                || stacks.stream().anyMatch(s -> !(s.what() instanceof AEItemKey)
                        || s.amount() > MAX_ITEM_CAPACITY)))
            return DataResult.error(() -> "The world interaction machine accepts items only, up to three products and integer AE");
        // Machines outside factory, reactor and world, which here means the FakeTier ids. They
        // allow at most 2 outputs, at most one fluid input, one fluid output and one item output.
        // Fluid stacks are capped at 16000 and other stacks at 16777215.
        if (!List.of(FACTORY, REACTOR, WORLD).contains(machine)
                && (outputs.size() > 2
                        || inputs.stream().filter(s -> s.what() instanceof AEFluidKey).count() > 1
                        || outputs.stream().filter(s -> s.what() instanceof AEFluidKey).count() > 1
                        || outputs.stream().filter(s -> s.what() instanceof AEItemKey).count() > 1
                        || stacks.stream().anyMatch(s -> s.amount() > (s.what() instanceof AEFluidKey
                                ? 16000
                                : 16777215))))
            return DataResult.error(() -> "Counterfeiting accepts one item product and at most one fluid on each side");
        // FactoryAmounts.of checks the totals of each side; its arithmetic or argument exceptions
        // become a decode error instead of escaping the codec.
        try {
            FactoryAmounts.of(inputs);
            FactoryAmounts.of(outputs);
        } catch (ArithmeticException | IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid material totals");
        }
        return DataResult.success(this);
    }

    private static final class Codecs {
        /**
         * Decoding scans MACHINES values for the block id, and an unlisted id fails with a message
         * naming it. Encoding maps the short name back through get.
         */
        private static final Codec<String> MACHINE = ResourceLocation.CODEC.comapFlatMap(
                target -> MACHINES.entrySet().stream().filter(entry -> entry.getValue().equals(target))
                        .map(Map.Entry::getKey).findFirst().map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "This AE2MM machine does not support custom processing: " + target)),
                MACHINES::get);
        private static final Codec<List<GenericStack>> STACKS =
                RecipeMaterials.listOrSingle(RecipeMaterials.STACK, 9);

        /**
         * The energy field defaults to -1.0 when absent, disabledProduct is always empty here, and
         * validate is applied to the built recipe.
         */
        private static final MapCodec<MachineProcessingRecipe> ADD = RecordCodecBuilder.<MachineProcessingRecipe>mapCodec(i -> i.group(
                MACHINE.fieldOf("machine").forGetter(MachineProcessingRecipe::machine),
                STACKS.fieldOf("input").forGetter(MachineProcessingRecipe::inputs),
                STACKS.fieldOf("output").forGetter(MachineProcessingRecipe::outputs),
                Codec.DOUBLE.optionalFieldOf("energy", -1.0).forGetter(MachineProcessingRecipe::energy))
                .apply(i, (machine, inputs, outputs, energy) ->
                        new MachineProcessingRecipe(machine, inputs, outputs, energy, Optional.empty())))
                .validate(MachineProcessingRecipe::validate);
        /**
         * Builds a rule with empty stacks and energy -1, skipping validate, so any machine in
         * MACHINES may disable any id. Encoding calls orElseThrow, which relies on getSerializer
         * choosing this codec only when a product is present.
         */
        private static final MapCodec<MachineProcessingRecipe> DISABLE = RecordCodecBuilder.mapCodec(i -> i.group(
                MACHINE.fieldOf("machine").forGetter(MachineProcessingRecipe::machine),
                ResourceLocation.CODEC.fieldOf("output").forGetter(r -> r.disabledProduct().orElseThrow()))
                .apply(i, (machine, target) -> new MachineProcessingRecipe(
                        machine, List.of(), List.of(), -1, Optional.of(target))));
    }

    private record Serializer(MapCodec<MachineProcessingRecipe> codec) implements RecipeSerializer<MachineProcessingRecipe> {
        @Override
        public StreamCodec<RegistryFriendlyByteBuf, MachineProcessingRecipe> streamCodec() {
            // Network sync wraps the same map codec with registry access, so packets follow the
            // same field rules as JSON.
            return ByteBufCodecs.fromCodecWithRegistries(codec.codec());
        }
    }
}
