/*
 * Maps item registry ids to machine kinds and holds each kind's constants: GUI texture, input
 * count, energy, fluid capacity and the x positions for progress and output. of(ItemStack)
 * resolves an item through BY_ID and falls back to NONE for empty or unknown items. The remaining
 * methods derive slot coordinates, item limits and energy capacities, and some capacities come
 * from external recipe or config classes rather than the constructor value. FAKE, FLAWED_FAKE and
 * REAL map to FakeTier values and reuse the REACTION layout.
 */
package com.zendetor.adaptive;

import appeng.api.config.PowerUnit;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public enum AdaptiveKind {
    NONE("", "ae_adaptive_compact_factory_gui", 0, 0, 0, 0, 0),
    CUTTER("extendedae:circuit_cutter", "circuit_cutter", 1, 8_000, 0, 76, 108),
    ETCHER("ae2cs:circuit_etcher", "circuit_etcher", 3, 80_000, 0, 76, 108),
    ASSEMBLER("extendedae:crystal_assembler", "crystal_assembler", 9, 8_000,
            16_000, 104, 136),
    OVERLOAD("ae2lt:overload_processing_factory", "overload_processing_factory", 9, 0, 1_024_000, 94, 126),
    REACTION("advanced_ae:reaction_chamber", "reaction_chamber", 9, 500_000,
            16_000, 94, 126),
    FAKE("ae2mm:ae_perfect_fake", "reaction_chamber", 9, 512_000, 16_000, 94, 126),
    FLAWED_FAKE("ae2mm:ae_flawed_fake", "reaction_chamber", 9,
            256_000, 16_000, 94, 126),
    REAL("ae2mm:ae_real", "reaction_chamber", 9, 1_000_000,
            16_000, 94, 126),
    TESLA("ae2lt:tesla_coil", "tesla_coil", 1, 0, 0, 0, 0),
    SIMULATION("ae2lt:lightning_simulation_room", "lightning_simulation_room", 3, 0, 0, 76, 115),
    CATALYZER("ae2lt:crystal_catalyzer", "crystal_catalyzer", 1, 0, 16_000, 84, 111),
    FUSION("ae2mm:ae_crafting_core", "ae_adaptive_compact_factory_gui", 0,
            256_000_000, 0, 0, 0),
    SELF("ae2mm:ae_adaptive_compact_factory", "ae_adaptive_compact_factory_gui", 0, 0, 0, 0, 0);

    public final String id;
    public final String texture;
    public final int inputs;
    public final int fluidCapacity;
    public final int progressX;
    public final int outputX;
    private final double energy;
    /**
     * NONE is left out, so it is reached only as the fallback in of. toUnmodifiableMap would throw
     * during class initialization if two kinds shared an id.
     */
    private static final Map<ResourceLocation, AdaptiveKind> BY_ID = Arrays.stream(values())
            .filter(kind -> kind != NONE)
            .collect(Collectors.toUnmodifiableMap(kind -> ResourceLocation.parse(kind.id), kind -> kind));

    /**
     * Arguments arrive in the order inputs, energy, fluid capacity, progress x, output x. For
     * example, ASSEMBLER has 9 inputs, 8,000 energy, 16,000 fluid capacity, progress at 104 and
     * output at 136.
     */
    AdaptiveKind(String id, String texture, int inputs, double energy, int fluidCapacity, int progressX, int outputX) {
        this.id = id;
        this.texture = texture;
        this.inputs = inputs;
        this.energy = energy;
        this.fluidCapacity = fluidCapacity;
        this.progressX = progressX;
        this.outputX = outputX;
    }

    public boolean isFake() {
        return fakeTier() != null;
    }

    /**
     * Returns null for every non-fake kind, which is what isFake tests.
     */
    public FakeTier fakeTier() {
        return switch (this) {
            case FAKE -> FakeTier.PERFECT;
            case FLAWED_FAKE -> FakeTier.FLAWED;
            case REAL -> FakeTier.REAL;
            default -> null;
        };
    }

    public boolean isTesla() {
        return this == TESLA;
    }

    public boolean isCatalyzer() {
        return this == CATALYZER;
    }

    public boolean isFusion() {
        return this == FUSION;
    }

    public boolean isSelf() {
        return this == SELF;
    }

    /** 伪装结构保存独立种类，但界面布局直接复用反应仓。 */
    public AdaptiveKind layout() {
        return isFake() ? REACTION : this;
    }

    public static AdaptiveKind of(ItemStack stack) {
        return stack.isEmpty() ? NONE
                : BY_ID.getOrDefault(BuiltInRegistries.ITEM.getKey(stack.getItem()), NONE);
    }

    public double energyCapacity() {
        // Catalyzer, simulation and overload capacities are given in FE and converted to AE. The
        // overload value is fetched by class and method name through NativeRecipes.staticCall and
        // read as a Number.
        if (isCatalyzer()) return PowerUnit.FE.convertTo(PowerUnit.AE, CrystalCatalyzerRecipes.ENERGY_CAPACITY_FE);
        if (this == SIMULATION) return PowerUnit.FE.convertTo(PowerUnit.AE, SimulationRoomNative.CAPACITY_FE);
        if (this == OVERLOAD) return PowerUnit.FE.convertTo(PowerUnit.AE, ((Number) NativeRecipes.staticCall(
                "com.moakiee.ae2lt.config.AE2LTCommonConfig", "overloadFactoryEnergyCapacity")).doubleValue());
        return energy;
    }

    public double baseEnergyCapacity() {
        // TESLA's constructor energy is 0, so only this base capacity gives it 16,000,000 FE
        // converted to AE.
        if (this == TESLA) return PowerUnit.FE.convertTo(PowerUnit.AE, 16_000_000);
        return energyCapacity();
    }

    public int itemLimit(ItemStack stack) {
        if (this == SIMULATION) return SimulationRoomNative.SLOT_LIMIT;
        if (this == OVERLOAD) return 16_384;
        if (isFake()) return 512;
        if (this == TESLA) return 1024;
        // Other kinds allow at most 64, or less for items with a smaller max stack size. For
        // example, an item that stacks to 16 gets 16.
        return Math.min(64, stack.getMaxStackSize());
    }

    public boolean outputFluid() {
        return this == OVERLOAD || this == REACTION || isFake();
    }

    public int tankX(int tank) {
        // Tank 1 always sits at x 148. Other tanks sit at 24 for ASSEMBLER and 14 otherwise.
        return tank == 1 ? 148 : this == ASSEMBLER ? 24 : 14;
    }

    public int inputX(int slot) {
        if (this == SIMULATION) return 44;
        if (this == TESLA) return 80;
        if (inputs < 9) return 51;
        // Nine-input kinds form a 3-column grid. For example, slot 4 is column 1, giving 33 + 18 =
        // 51, or 61 for ASSEMBLER. Kinds with fewer inputs share the single column at 51.
        return (this == ASSEMBLER ? 43 : 33) + 18 * (slot % 3);
    }

    public int inputY(int slot) {
        if (this == TESLA) return 42;
        if (this == CUTTER) return 49;
        // Kinds with fewer than 9 inputs stack slots vertically, so slot 2 gives 31 + 36 = 67. The
        // grid uses rows instead, so slot 5 gives 31 + 18 = 49.
        return 31 + 18 * (inputs < 9 ? slot : slot / 3);
    }
}
