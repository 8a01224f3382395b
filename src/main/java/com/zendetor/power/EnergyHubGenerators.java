/*
 * Catalogs the generator families an energy hub can take, each with its installable models, its
 * fuels and, for multiblock families, the parts that must be built first. A family with parts is
 * "assembled": its installed state is a bit at its ordinal in an assembly flag integer, while
 * every other family is read from the container slot at its ordinal. Models and parts name
 * registry ids, and any id with no registered item resolves to air and is left out of
 * `available()` and the assembly bill. Fuel keys come from the item registry, the fluid constants
 * or, only when chemicals are available, the Mekanism chemical registry.
 */
package com.zendetor.power;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import com.zendetor.factory.FactoryRecipes;
import com.zendetor.integration.FactoryChemicalKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;

/**
 * Constant order matters: `ordinal()` is both the container slot index and the assembly flag bit,
 * so inserting or reordering constants moves installed items and built flags.
 */
public enum EnergyHubGenerators {
    /**
     * Model arguments are registry id, active rate, passive rate, operating mode, then the fuels
     * consumed.
     */
    HEAT(List.of(model("mekanismgenerators:heat_generator", 75, 48, Mode.HEAT, Fuel.LAVA))),
	LARGE_HEAT(List.of(model("mekmm:large_heat_generator", 1_200_000, 11_250, Mode.HEAT, Fuel.LAVA))),
    WIND(wind()),
	LARGE_WIND(List.of(model("mekmm:large_wind_generator", 0, 3_750_000, Mode.WIND))),
    SOLAR(List.of(model("mekanismgenerators:solar_generator", 0, 65, Mode.SUN))),
    ADVANCED_SOLAR(List.of(model("mekanismgenerators:advanced_solar_generator", 0, 390, Mode.SUN))),
    GAS(List.of(model("mekanismgenerators:gas_burning_generator", 72_192, 0, Mode.ALWAYS, Fuel.ETHENE))),
	LARGE_GAS(List.of(model("mekmm:large_gas_burning_generator", 9_240_576, 0, Mode.ALWAYS, Fuel.ETHENE))),
	/**
	 * With no models, this family's `available()` is empty and `match` always returns null.
	 */
	SOLAR_HEAT(List.of()),
    FURNATOR(powah("furnator", Fuel.COAL, false)), MAGMATOR(powah("magmator", Fuel.LAVA, false)),
    THERMO(powah("thermo_generator", Fuel.WATER, true)),
	STIRLING(List.of(model("enderio:stirling_generator", 40, 0, Mode.ALWAYS, Fuel.COAL))),
	INFINITY(List.of(model("enderio_evolution:basic_infinity_generator", 20, 0, Mode.ALWAYS, Fuel.INFINITY),
			model("enderio_evolution:crystalline_infinity_generator", 200, 0, Mode.ALWAYS, Fuel.INFINITY),
			model("enderio_evolution:stellar_infinity_generator", 1_500, 0, Mode.ALWAYS, Fuel.INFINITY))),
	SINGULARITY(appgen(true)), FLUX(appgen(false)),
	DYSON_EJECTOR(List.of(model("dysoncubeproject:em_railejector_controller", 0, 0, Mode.SUN,
			Fuel.SAIL_PACKAGE, Fuel.BEAM_PACKAGE))),
	DYSON_RECEIVER(List.of(model("dysoncubeproject:ray_receiver_controller", 0, 0, Mode.SUN))),
	/**
	 * Passing a part list makes this family assembled, so `limit` is 1 and the installed model is
	 * the first available one once its flag bit is set.
	 */
	TURBINE(List.of(model("mekanismgenerators:turbine_valve", 53_490_000, 0, Mode.ALWAYS, Fuel.STEAM)),
			List.of(part("mekanismgenerators:turbine_casing", 192),
					part("mekanismgenerators:turbine_valve", 2),
					part("mekanismgenerators:turbine_vent", 345),
					part("mekanismgenerators:rotational_complex", 1),
					part("mekanismgenerators:turbine_rotor", 14),
					part("mekanismgenerators:turbine_blade", 28),
					part("mekanism:pressure_disperser", 224),
					part("mekanismgenerators:electromagnetic_coil", 7),
					part("mekanismgenerators:saturating_condenser", 173),
					part("mekanism:structural_glass", 1_063))),
	FUSION(List.of(model("mekanismgenerators:fusion_reactor_controller", 200_000_000, 0, Mode.ALWAYS, Fuel.FUSION_FUEL)),
			List.of(part("mekanismgenerators:fusion_reactor_controller", 1),
					part("mekanismgenerators:fusion_reactor_frame", 36),
					part("mekanismgenerators:fusion_reactor_port", 2),
					part("mekanismgenerators:laser_focus_matrix", 1),
					part("mekanismgenerators:reactor_glass", 26))),
	ARTIFICIAL_SUN(List.of(model("mekanismsun:artificial_sun_port", 81_920_000_000_000L, 0, Mode.ALWAYS, Fuel.HYDROGEN)),
			List.of(part("mekanismsun:artificial_sun_casing", 60),
					part("mekanismsun:artificial_sun_port", 1),
					part("mekanism:structural_glass", 125)));

    public static final int LIMIT = 8;
    /**
     * Same order as the declarations, so `ALL.get(i)` is the family for slot i.
     */
    public static final List<EnergyHubGenerators> ALL = List.of(values());
    /** Limit for a single installed item. */
    public int limit() { return limit(false); }

    /** Stack size an installed slot accepts for this item; unassembled families use their stacked limit. */
    public static int installedStackCapacity(ItemStack stack) {
        // The first unassembled family that recognises the stack decides: a furnator item gets 8,
        // and an item no family matches keeps its own maximum stack size.
        return ALL.stream().filter(family -> !family.assembled() && family.match(stack) != null)
                .findFirst().map(family -> family.limit(true)).orElseGet(stack::getMaxStackSize);
    }

    /** Dyson parts have fixed counts; unassembled families may stack up to 8 copies. */
    public int limit(boolean stacked) {
        // The Dyson checks come first because both Dyson families are unassembled and would
        // otherwise get 1 or `LIMIT`.
        if (this == DYSON_EJECTOR) return EnergyHubDyson.EJECTORS;
        if (this == DYSON_RECEIVER) return EnergyHubDyson.RECEIVERS;
        // FURNATOR gives 8 when stacked and 1 otherwise, and TURBINE always gives 1.
        return assembled() || !stacked ? 1 : LIMIT;
    }
    public boolean dyson() { return this == DYSON_EJECTOR || this == DYSON_RECEIVER; }

    /** Fuel multiplier: installed copies up to the limit for unassembled, non-Dyson families. */
    public int fuelCopies(int installedCount, int limit) {
        // Twelve installed furnators with a limit of 8 burn fuel as 8 copies, and assembled or
        // Dyson families always count as one copy.
        return assembled() || dyson() ? 1 : Math.min(limit, installedCount);
    }

    /** True when both Dyson slots hold their required part counts. */
    public static boolean completeDyson(Container contents) {
        // Slot indices are the families' ordinals, matching the layout `installedStackCapacity`
        // sizes.
        ItemStack ejectors = contents.getItem(DYSON_EJECTOR.ordinal());
        ItemStack receivers = contents.getItem(DYSON_RECEIVER.ordinal());
        return DYSON_EJECTOR.match(ejectors) != null && ejectors.getCount() >= EnergyHubDyson.EJECTORS
                && DYSON_RECEIVER.match(receivers) != null && receivers.getCount() >= EnergyHubDyson.RECEIVERS;
    }

    public enum Mode { ALWAYS, SUN, WIND, HEAT, THERMO }
    public enum Fuel {
        LAVA(1_000), WATER(1_000), ETHENE(1_000), COAL(1), INFINITY(1), SINGULARITY(1),
        /**
         * Each amount is the consumption of a single copy, scaled by `amountFor`.
         */
        SAIL_PACKAGE(4), BEAM_PACKAGE(1), STEAM(10_000_000), FUSION_FUEL(200_000), HYDROGEN(1_000_000);
        public final long amount; Fuel(long amount) { this.amount = amount; }
        /** Consumption for the given number of copies. */
        public long amountFor(int copies) { return amount * copies; }

        /** Fluids and chemicals measured in buckets. */
        public boolean measuredInBuckets() {
            return switch (this) {
                case LAVA, WATER, ETHENE, STEAM, FUSION_FUEL, HYDROGEN -> true;
                default -> false;
            };
        }

        /**
         * Can return null: item fuels whose id is unregistered and chemical fuels when chemicals
         * are unavailable both yield null, so callers must handle a missing key.
         */
        public AEKey key() {
            return switch (this) {
                case LAVA -> AEFluidKey.of(Fluids.LAVA);
                case WATER -> AEFluidKey.of(net.minecraft.world.level.material.Fluids.WATER);
                case ETHENE -> chemicalKey("mekanism:ethene");
                case COAL -> AEItemKey.of(net.minecraft.world.item.Items.COAL);
                case INFINITY -> itemKey("enderio:grains_of_infinity");
                case SINGULARITY -> itemKey("ae2:singularity");
                case SAIL_PACKAGE -> itemKey("dysoncubeproject:solar_sail_package");
                case BEAM_PACKAGE -> itemKey("dysoncubeproject:beam_package");
                case STEAM -> chemicalKey("mekanism:steam");
                case FUSION_FUEL -> chemicalKey("mekanismgenerators:fusion_fuel");
                case HYDROGEN -> chemicalKey("mekanism:hydrogen");
            };
        }
    }

    public static AEKey heliumKey() { return chemicalKey("mekanismsun:helium"); }

    /** Resolve by identifier only; Mekanism classes are touched only when chemicals are available. */
    private static AEKey chemicalKey(String id) {
        // The chemical lookup sits in a nested class so that its Mekanism references are only
        // resolved when `Chemical.key` first runs, which happens only after this check passes.
        return FactoryRecipes.chemicalsAvailable() ? Chemical.key(ResourceLocation.parse(id)) : null;
    }

    private static final class Chemical {
        static AEKey key(ResourceLocation id) {
            var registry = MekanismAPI.CHEMICAL_REGISTRY;
            // The stack of one only serves to build the key. An id absent from the chemical
            // registry gives null.
            return registry.getOptional(id)
                    .map(chemical -> FactoryChemicalKeys.key(new ChemicalStack(registry.wrapAsHolder(chemical), 1)))
                    .orElse(null);
        }
    }

    /**
     * `active` and `passive` are per-copy rates; the models here set one of them or neither, never
     * both.
     */
    public record Model(ResourceLocation id, long active, long passive, Mode mode, List<Fuel> fuels) {
        /**
         * Air stands for "not registered", which is what `available()` and `assemblyBill()` test
         * for.
         */
        public Item item() { return BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR); }
        public boolean usesFuel() { return !fuels.isEmpty(); }
    }

    /** Build-time cost of an assembled generator. */
    public record Part(ResourceLocation id, long amount) {
        public Item item() { return BuiltInRegistries.ITEM.getOptional(id).orElse(Items.AIR); }
    }

    private static Part part(String id, long amount) { return new Part(ResourceLocation.parse(id), amount); }

    private final List<Model> models;
    private final List<Part> parts;
    EnergyHubGenerators(List<Model> models) { this(models, List.of()); }
    EnergyHubGenerators(List<Model> models, List<Part> parts) { this.models = models; this.parts = parts; }
    public boolean assembled() { return !parts.isEmpty(); }
    public List<Part> parts() { return parts; }

    /** Full assembly bill, empty when the family is unbuildable or one part is unavailable. */
    public Map<AEItemKey, Long> assemblyBill() {
        // A LinkedHashMap keeps the parts in declaration order; a part id listed twice would keep
        // only its later amount.
        var bill = new LinkedHashMap<AEItemKey, Long>();
        for (Part part : parts) {
            Item item = part.item();
            // A single missing part voids the whole bill rather than returning a partial one.
            if (item == Items.AIR) return Map.of();
            bill.put(AEItemKey.of(item), part.amount());
        }
        return bill;
    }

    /** Installable models; empty for assembled families with any unavailable part. */
    public List<Model> available() {
        // An unbuildable multiblock hides all its models, even those whose own item exists.
        if (assembled() && parts.stream().anyMatch(part -> part.item() == Items.AIR)) return List.of();
        return models.stream().filter(m -> m.item() != Items.AIR).toList();
    }

    /** Assembled families are installed by their flag bit; others by the stack in their slot. */
    public Model installedModel(ItemStack stack, int assemblies) {
        // TURBINE has ordinal 18, so it counts as installed when bit 1 << 18 of `assemblies` is
        // set, and the stack argument is then ignored.
        return assembled()
                ? (assemblies & (1 << ordinal())) != 0 ? available().stream().findFirst().orElse(null) : null
                : match(stack);
    }

    /** Model whose item matches the stack, or null. */
    public Model match(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // Matching is by registry id only, so item components on the stack play no part.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return models.stream().filter(m -> m.id().equals(id)).findFirst().orElse(null);
    }

    private static AEKey itemKey(String id) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(id)).map(AEItemKey::of).orElse(null);
    }

    private static Model model(String id, long active, long passive, Mode mode, Fuel... fuels) {
        return new Model(ResourceLocation.parse(id), active, passive, mode, List.of(fuels));
    }

    private static List<Model> wind() {
        var result = new ArrayList<Model>();
        result.add(model("mekanismgenerators:wind_generator", 0, 480, Mode.WIND));
        // Each compressed variant's passive rate is 480 times its multiplier: x8 gives 3,840 and
        // x532480 gives 255,590,400.
        for (var multiplier : new int[] {2, 8, 32, 128, 512, 2_048, 8_192, 32_768, 131_072, 532_480})
            result.add(model("compactmekanismmachines:compressed_wind_generator_x" + multiplier,
                    0, 480L * multiplier, Mode.WIND));
        return List.copyOf(result);
    }

    private static List<Model> powah(String family, Fuel fuel, boolean thermo) {
        var result = new ArrayList<Model>();
        String[] names = {"starter", "basic", "hardened", "blazing", "niotic", "spirited", "nitro"};
        long[] rates = thermo ? new long[] { 20, 60, 100, 200, 400, 800, 2_000 }
                : new long[] { 20, 80, 200, 800, 2_000, 8_000, 40_000 };
        for (int i = 0; i < names.length; i++) {
            result.add(model("powah:" + family + "_" + names[i],
                    thermo ? rates[i] * 28 / 10 : rates[i], 0, thermo ? Mode.THERMO : Mode.ALWAYS, fuel));
        }
        return List.copyOf(result);
    }

    private static List<Model> appgen(boolean singularity) {
        var result = new ArrayList<Model>();
        long rate = singularity ? 100 : 20;
        for (String suffix : List.of("1k", "4k", "16k", "64k", "256k", "1m", "4m", "16m", "64m", "256m")) {
            result.add(singularity
                    ? model("appgen:singularity_generator_" + suffix, rate, 0, Mode.ALWAYS, Fuel.SINGULARITY)
                    : model("appgen:flux_generator_" + suffix, 0, rate, Mode.ALWAYS));
            // Rates quadruple per tier: singularity runs from 100 to 26,214,400 active and flux
            // from 20 to 5,242,880 passive across the ten suffixes.
            rate *= 4;
        }
        return List.copyOf(result);
    }
}
