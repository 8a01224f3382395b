/*
 * Checks the tooltip rows each machine's provider adds when it is placed, powered and ticked. Rows
 * are produced by the loaded client's tooltip registry for the client player and converted to
 * plain strings. Machines that need an item to be complete get one first: the compact factory a
 * crafting core item, the energizing orb a basic energizing rod. Every machine must show its
 * stored energy and online rows, plus a rod row for the world interaction machine. The multiblock
 * display shows only its name key.
 */
package com.zendetor.integration;

import appeng.api.networking.energy.IAEPowerStorage;

import com.zendetor.AEEnergizingBlockEntity;
import com.zendetor.AdaptiveCompactFactoryBlockEntity;
import com.zendetor.ModBlocks;
import com.zendetor.TestWorld;
import com.zendetor.WorldInteractionBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.Test;

import owmii.powah.block.Tier;
import owmii.powah.block.energizing.EnergizingRodBlock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TooltipJobTest {
    /**
     * Turns the provider rows for a block entity into plain strings, using the client's tooltip
     * data and player; TooltipRulesTest reuses it.
     */
    static List<String> rows(BlockEntity machine) {
        var client = HostExample.loadClient();
        return client.tooltips().rows(client.tooltipData(), client.player(), machine).stream().map(Component::getString).toList();
    }

    /**
     * Returns the registered basic energizing rod item, or registers its block and block item
     * under the same id when missing.
     */
    private static Item rod() {
        var id = ResourceLocation.fromNamespaceAndPath("powah", "energizing_rod_basic");
        return BuiltInRegistries.ITEM.getOptional(id).orElseGet(() -> Registry.register(BuiltInRegistries.ITEM, id,
                new BlockItem(Registry.register(BuiltInRegistries.BLOCK, id, new EnergizingRodBlock(BlockBehaviour.Properties.of(), Tier.BASIC)),
                        new Item.Properties())));
    }

    @Test
    void everyProviderAddsItsRowsForItsPlacedMachine() {
        var player = HostExample.loadClient().player();
        for (String id : List.of("ae_adaptive_compact_factory", "ae_infusion_pedesta", "ae_bee_gene_bank", "ae_bee_nest", "ae_brewing",
                "ae_crafting_core", "ae_dissolution_chamber_front", "ae_empowerer", "ae_energizing_orb", "ae_fish", "ae_fluid_laser_base",
                "ae_hidden_backup_power", "ae_latex_extraction_processor", "ae_atomic_reconstructor", "ae_time_crystal_grower",
                "ae_world_interaction_machine")) {
            // Each machine is placed as the client player, so the rows are built for the same
            // player that later reads them.
            BlockEntity machine = TestWorld.place(id, TestWorld.freeSpot(), player);
            if (machine instanceof AdaptiveCompactFactoryBlockEntity factory)
                factory.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(ModBlocks.AE_CRAFTING_CORE_ITEM.get()));
            if (machine instanceof AEEnergizingBlockEntity orb) orb.setItem(0, new ItemStack(rod()));
            // A supply of 1e12 is large enough that every machine can charge its own buffer during
            // the ticks that follow.
            TestWorld.power(machine, 1e12);
            TestWorld.tick(5);
            var storage = (IAEPowerStorage) machine;
            // The energy row uses %.0f with Locale.ROOT, so the expected text has no decimals and
            // no locale separators, whatever the machine's current and maximum power.
            var expected = new ArrayList<>(List.of(String.format(Locale.ROOT, "Stored Energy: %.0f / %.0f AE",
                    storage.getAECurrentPower(), storage.getAEMaxPower()), "Device Online"));
            // Only the world interaction machine adds a third row, the rod-installed key, so a rod
            // counts as installed right after placement.
            if (machine instanceof WorldInteractionBlockEntity) expected.add("gui.ae2mm.world_machine.rod_installed");
            assertEquals(expected, rows(machine), id);
            // A maximum above 0 makes sure the energy row is not simply reporting an empty or
            // missing buffer.
            assertTrue(storage.getAEMaxPower() > 0, id);
        }
        // The display adds a single row, its block name key, with no energy or online rows.
        assertEquals(List.of("block.ae2mm.ae_multiblock_display"), rows(TestWorld.place("ae_multiblock_display", TestWorld.freeSpot(), player)));
    }
}
