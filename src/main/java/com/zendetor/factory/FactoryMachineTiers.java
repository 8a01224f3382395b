package com.zendetor.factory;

import com.zendetor.FactoryUpgradeMath;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/// The Ultimate-through-Infinite target ladder for universal Factory cells.
///
/// Each machine family has an Ultimate base machine as rank zero, followed by
/// one Mekanism Extras factory block per higher tier.
public final class FactoryMachineTiers {

    /// The installed upgrade tiers.
    public enum Tier {
        /**
         * Declaration order matters. The ordinal is the rank, the ladder index and the payment bit
         * position, so reordering changes saved payment masks and targets.
         */
        ULTIMATE("ultimate", 0),
        ABSOLUTE("absolute", 16),
        SUPREME("supreme", 16),
        COSMIC("cosmic", 32),
        INFINITE("infinite", 64);

        private final String id;
        private final int cost;
        private final ResourceLocation installer;

        Tier(String id, int cost) {
            this.id = id;
            this.cost = cost;
            this.installer = ResourceLocation.parse("mekanism_extras:" + id + "_tier_installer");
        }

        public int cost() {
            return cost;
        }

        public String translationKey() {
            return "gui.ae2mm.factory_tier." + id;
        }

        public ResourceLocation installer() {
            return installer;
        }

        /// The independently retained payment bit.
        ///
        /// Ultimate is free, so it has no bit.
        public int paymentBit() {
            // Absolute gives 2, Supreme 4, Cosmic 8 and Infinite 16. Bit 1 is never used.
            return ordinal() == 0 ? 0 : 1 << ordinal();
        }

        /// The metrics after applying this tier to [base].
        public FactoryUpgradeMath.Metrics apply(FactoryUpgradeMath.Metrics base) {
            return switch (this) {
                case ULTIMATE -> base;
                case ABSOLUTE -> new FactoryUpgradeMath.Metrics(
                        base.parallel() + 256, base.durationTicks());
                case SUPREME -> new FactoryUpgradeMath.Metrics(
                        base.parallel() + 512, base.durationTicks());
                // Each tier starts from the base, not from the tier below. With parallel 100 and
                // 200 ticks, Cosmic gives 2148 and 100 ticks, rounding up so 1 tick stays 1.
                // Infinite gives 4296 and 1 tick.
                case COSMIC ->
                    new FactoryUpgradeMath.Metrics(base.parallel() + 2048, (base.durationTicks() + 1) / 2);
                case INFINITE ->
                    new FactoryUpgradeMath.Metrics((base.parallel() + 2048) * 2, 1);
            };
        }

        /// Whether the tier can be installed over `current`.
        ///
        /// Absolute and Supreme fit over any lower tier; Cosmic and Infinite
        /// only over the tier directly below.
        public boolean allows(int current) {
            // Supreme fits over rank 0 or 1, Cosmic only over 2 and Infinite only over 3. Ultimate
            // is never installable, and a negative current is refused.
            return ordinal() > 0
                    && (ordinal() < COSMIC.ordinal()
                    ? current >= 0 && current < ordinal()
                    : current == ordinal() - 1);
        }
    }

    /**
     * With the current tiers this is 2 | 4 | 8 | 16 = 30.
     */
    static final int PAID_MASK = Arrays.stream(Tier.values())
            .mapToInt(Tier::paymentBit)
            .reduce(0, (a, b) -> a | b);

    /**
     * Order matters. TARGETS reads FAMILIES and BASES reads TARGETS, so each must be initialised
     * after the one it reads.
     */
    private static final Map<ResourceLocation, String> FAMILIES = families();
    private static final Map<ResourceLocation, List<ResourceLocation>> TARGETS = targets();
    private static final Map<ResourceLocation, ResourceLocation> BASES = bases();

    /// Core Factory cells eligible for upgrades.
    private static final class MachineCells {
        /// Only machine cells whose recipe family has a tier ladder.
        static final List<FactoryStructure.Cell> ALL = FactoryStructure.definition().cells().stream()
                .filter(cell -> target(cell.block(), Tier.ULTIMATE) != null)
                .toList();
    }

    private FactoryMachineTiers() {
    }

    private static Map<ResourceLocation, String> families() {
        Map<ResourceLocation, String> result = new LinkedHashMap<>();
        for (String type : List.of(
                "smelting",
                "enriching",
                "crushing",
                "sawing",
                "purifying",
                "injecting",
                "infusing",
                "compressing"
        )) {
            result.put(id("mekanism:ultimate_" + type + "_factory"), type);
        }
        result.put(FactoryStructure.MEKMM_OXIDIZER, "oxidizing");
        result.put(FactoryStructure.MEKMM_CRYSTALLIZER, "crystallizing");
        result.put(id("mekanism:chemical_dissolution_chamber"), "dissolving");
        result.put(id("mekanism:chemical_washer"), "washing");
        result.put(id("mekanism:pressurized_reaction_chamber"), "pressurised_reacting");
        result.put(id("mekanism:nutritional_liquifier"), "liquifying");
        // Map.copyOf makes the map unmodifiable, and its iteration order is unspecified.
        return Map.copyOf(result);
    }

    /// The expected block for a recipe after every upgrade up to `tier`.
    ///
    /// Plain chemical oxidizers and crystallizers are their own Ultimate
    /// target and share the higher tiers of their MEKMM counterparts.
    public static ResourceLocation target(ResourceLocation base, Tier tier) {
        ResourceLocation family = optionalFamily(base);
        // A plain oxidizer or crystallizer is its own Ultimate target. Higher tiers come from the
        // MEKMM ladder.
        if (!family.equals(base) && tier == Tier.ULTIMATE) {
            return base;
        }
        base = family;
        List<ResourceLocation> targets = TARGETS.get(base);
        // Blocks outside every ladder give null. The tier ordinal indexes the ladder.
        return targets == null ? null : targets.get(tier.ordinal());
    }

    /// The exact tier rank proved for `actual`, or `-1` when it does not match.
    ///
    /// The matching block's ladder index doubles as the installed tier.
    public static int rank(ResourceLocation base, ResourceLocation actual) {
        // The exact base always ranks 0.
        if (base.equals(actual)) {
            return 0;
        }
        ResourceLocation family = optionalFamily(base);
        // The MEKMM block sits at index 0 of the shared ladder. It is refused here so it can't
        // pass for a plain oxidizer or crystallizer at rank 0.
        if (!family.equals(base) && actual.equals(family)) {
            return -1;
        }
        List<ResourceLocation> targets = TARGETS.get(family);
        return targets == null ? -1 : targets.indexOf(actual);
    }

    /// Whether an actual block is the recipe base or one exact ladder target.
    public static boolean matches(ResourceLocation base, ResourceLocation actual) {
        return rank(base, actual) >= 0;
    }

    /// The base machine of a ladder block, or the block itself.
    public static ResourceLocation baseMachine(ResourceLocation actual) {
        // Every ladder block, the base included, maps back to its base. A higher-tier oxidizing
        // factory maps to the MEKMM oxidizer, not the plain one.
        return BASES.getOrDefault(actual, actual);
    }

    /// The highest tier installed on every upgradable cell, counting every tier as paid.
    ///
    /// Cells whose target block does not exist are ignored; a tier needs at
    /// least one cell to check.
    public static Tier installed(
            FactoryStructure.View view,
            FactoryFormation formation,
            Predicate<ResourceLocation> exists
    ) {
        return installed(view, formation, exists, PAID_MASK);
    }

    /// The highest paid tier the structure has fully installed, checked
    /// against the block registry.
    public static Tier effective(FactoryStructure.View view, FactoryFormation formation, int paidTiers) {
        return installed(view, formation, BuiltInRegistries.BLOCK::containsKey, paidTiers);
    }

    static Tier installed(
            FactoryStructure.View view,
            FactoryFormation formation,
            Predicate<ResourceLocation> exists,
            int paidTiers
    ) {
        // Without a formation, no cell can be located, so only Ultimate applies.
        if (formation == null) {
            return Tier.ULTIMATE;
        }
        // Highest tier first, so the first complete paid tier wins. Ultimate is the fallback and
        // is never checked.
        for (int i = Tier.INFINITE.ordinal(); i > 0; i--) {
            Tier tier = Tier.values()[i];
            if ((paidTiers & tier.paymentBit()) == 0) {
                continue;
            }

            boolean any = false;
            boolean complete = true;
            for (FactoryStructure.Cell cell : MachineCells.ALL) {
                ResourceLocation target = target(cell.block(), tier);
                // Cells whose target block is not registered are skipped. A tier with no
                // registered target on any cell leaves any false and is never reported.
                if (target == null || !exists.test(target)) {
                    continue;
                }
                any = true;

                BlockPos pos = formation.position(cell.offset());
                // An unloaded cell counts as not installed. A cell at a higher rank still
                // satisfies a lower tier.
                if (!view.loaded(pos) || rank(cell.block(), view.block(pos)) < i) {
                    complete = false;
                    break;
                }
            }
            if (any && complete) {
                return tier;
            }
        }
        return Tier.ULTIMATE;
    }

    public static boolean isMachineOffset(BlockPos offset) {
        return MachineCells.ALL.stream().anyMatch(cell -> cell.offset().equals(offset));
    }

    public static Tier installer(ResourceLocation item) {
        for (Tier tier : Tier.values()) {
            // Ultimate's installer is never matched, and unknown items give null.
            if (tier != Tier.ULTIMATE && tier.installer().equals(item)) {
                return tier;
            }
        }
        return null;
    }

    private static Map<ResourceLocation, List<ResourceLocation>> targets() {
        Map<ResourceLocation, List<ResourceLocation>> result = new LinkedHashMap<>();
        FAMILIES.forEach((base, family) -> result.put(base, Arrays.stream(Tier.values())
                .map(tier -> tier == Tier.ULTIMATE
                        ? base
                        : id("mekanism_extras:" + tier.id + "_" + family + "_factory"))
                .toList()));
        return Map.copyOf(result);
    }

    private static Map<ResourceLocation, ResourceLocation> bases() {
        Map<ResourceLocation, ResourceLocation> result = new LinkedHashMap<>();
        TARGETS.forEach((base, targets) -> targets.forEach(target -> result.put(target, base)));
        return Map.copyOf(result);
    }

    private static ResourceLocation optionalFamily(ResourceLocation base) {
        if (base.equals(FactoryStructure.CHEMICAL_OXIDIZER)) {
            return FactoryStructure.MEKMM_OXIDIZER;
        }
        if (base.equals(FactoryStructure.CHEMICAL_CRYSTALLIZER)) {
            return FactoryStructure.MEKMM_CRYSTALLIZER;
        }
        return base;
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }
}
