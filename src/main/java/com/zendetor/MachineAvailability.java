/*
 * Maps each machine id to the set of mod ids it needs, and decides whether a machine may be turned
 * on by checking each of those mods against the loaded mod list. enabled goes through
 * requiredMods, so an unknown id throws instead of returning false. An empty set means the machine
 * depends on nothing outside this mod. The fluid laser base has one extra rule applied after the
 * table check.
 */
package com.zendetor;

import com.zendetor.integration.IndustrialForegoingAddons;

import java.util.Map;
import java.util.Set;

import net.neoforged.fml.ModList;

public final class MachineAvailability {
    /**
     * Keys are machine ids and values are required mod ids. Map.ofEntries throws at class load on
     * a duplicate or null key, so each id must appear exactly once. Both the map and its sets are
     * immutable, so callers of requiredMods cannot change them.
     */
    private static final Map<String, Set<String>> REQUIREMENTS = Map.ofEntries(
            Map.entry("ae_world_interaction_machine", Set.of()),
            Map.entry("ae_infusion_pedesta", Set.of("mysticalagriculture")),
            Map.entry("ae_crafting_core", Set.of("draconicevolution")),
            Map.entry("ae_enchanting_table", Set.of()), Map.entry("ae_fish", Set.of()), Map.entry("ae_brewing", Set.of()),
            Map.entry("ae_quests_detector", Set.of("ftbquests", "ftbteams")),
            Map.entry("ae_container_protection", Set.of()),
            Map.entry("ae_multiblock_display", Set.of()),
            Map.entry("ae_adaptive_compact_factory", Set.of()),
            Map.entry("ae_hidden_backup_power", Set.of("appflux")),
            Map.entry("blade_of_benevolence", Set.of("draconicevolution")),
            Map.entry("pickaxe_of_righteousness", Set.of("draconicevolution")), Map.entry("inscriber_x8", Set.of()),
            Map.entry("inscriber_x64", Set.of()), Map.entry("ae_energizing_orb", Set.of("powah")),
            Map.entry("ae_factory_pattern", Set.of("mekanism")),
            Map.entry("ae_factory_controller", Set.of("mekanism")),
            Map.entry("ae_factory_casing", Set.of("mekanism")),
            Map.entry("ae_latex_extraction_processor", Set.of("industrialforegoing")),
            Map.entry("ae_dissolution_chamber_front", Set.of("industrialforegoing")),
            Map.entry("ae_fluid_laser_base", Set.of("industrialforegoing")),
            Map.entry("ae_salvaging_table", Set.of("apotheosis")),
            Map.entry("ae_time_crystal_grower", Set.of("justdirethings")),
            Map.entry("ae_atomic_reconstructor", Set.of("actuallyadditions")),
            Map.entry("ae_hammer", Set.of("exdeorum")), Map.entry("ae_sieve", Set.of("exdeorum")),
            Map.entry("ae_bee_nest", Set.of("productivebees")), Map.entry("ae_bee_gene_bank", Set.of("productivebees")),
            Map.entry("ae_empowerer", Set.of("actuallyadditions")),
            Map.entry("ae_reactors_shell", Set.of("bigreactors")),
            Map.entry("ae_reactors_controller", Set.of("bigreactors")),
            Map.entry("ae_reactors_pattern", Set.of("bigreactors")),
            Map.entry("ae_reactors_fuelrod", Set.of("bigreactors")));
    private MachineAvailability() {}
    /**
     * Returns the stored set unchanged. A missing id is treated as a programming error and raises
     * IllegalArgumentException, so a new machine has to be added to the table before anything asks
     * about it.
     */
    public static Set<String> requiredMods(String machineId) {
        var required = REQUIREMENTS.get(machineId);
        if (required == null) {
            throw new IllegalArgumentException("Missing machine requirements: " + machineId);
        }
        return required;
    }
    /**
     * allMatch is true on an empty set, so machines with no requirements pass this part. If
     * ModList.get() is null, any machine with at least one requirement reports disabled. The fluid
     * laser base must also pass the second isLoaded check. Because of short-circuiting, that check
     * runs only for that id. If the table part is already false, it is skipped.
     */
    public static boolean enabled(String machineId) {
        return requiredMods(machineId).stream()
                .allMatch(mod -> ModList.get() != null && ModList.get().isLoaded(mod)) && (!"ae_fluid_laser_base".equals(machineId) || IndustrialForegoingAddons.isLoaded());
    }
}
