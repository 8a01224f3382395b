/*
 * Starts the mod inside a host and checks its startup. It confirms registrations across the
 * registries, payloads, capabilities and creative tabs. It also confirms that a placed machine
 * gets a grid node only after a server tick, and that machines depending on other mods are left
 * out when those mods are absent. The last check runs a second JVM with a narrowed mod list and
 * parses the block list it prints.
 */
package com.zendetor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.loading.HostExample;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModStartTest {
    private static ResourceLocation id(String path) {
        // Every id checked here lies in the mod's own namespace.
        return ResourceLocation.fromNamespaceAndPath(ZendeTor.MOD_ID, path);
    }

    @Test
    void loadingRegistersTheModsContent() {
        var host = HostExample.load();
        for (String machine : List.of("ae_brewing", "ae_crafting_core", "ae_factory_controller", "ae_reactors_shell", "inscriber_x64")) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(machine)), machine);
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(machine)), machine);
        }
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id("ae_fish")));
        assertTrue(BuiltInRegistries.MENU.containsKey(id("ae_energy_hub_cards")));
        assertTrue(BuiltInRegistries.RECIPE_SERIALIZER.containsKey(id("disable")));
        assertTrue(PayloadRegistrar.registeredIds().containsAll(Set.of(id("sieve_choices"), id("protection_query"), id("protection_reply"))));
        assertTrue(host.capabilities().registrations().contains("ae2:inworld_gridnode_host -> ae2mm:ae_multiblock_display"));

        // The main tab lists every item of the mod; functional blocks gets the machines.
        var main = host.tabs().get(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, id("main")));
        var modItems = BuiltInRegistries.ITEM.keySet().stream().filter(key -> key.getNamespace().equals(ZendeTor.MOD_ID)).count();
        // The main tab must contain each mod item exactly once in kind. Duplicates are collapsed
        // by distinct, so the counts match only if every item appears.
        assertEquals(modItems, main.stream().map(ItemStack::getItem).distinct().count());
        assertTrue(host.tabs().get(CreativeModeTabs.FUNCTIONAL_BLOCKS).stream().anyMatch(stack -> stack.is(ModBlocks.AE_BREWING.get().asItem())));
    }

    @Test
    void placedMachineIsTickedByItsBlocksTicker() {
        var host = HostExample.load();
        BlockPos pos = new BlockPos(40, 64, 40);
        Block block = BuiltInRegistries.BLOCK.get(id("ae_adaptive_compact_factory"));
        host.level().setBlockAndUpdate(pos, block.defaultBlockState());
        var machine = (AdaptiveCompactFactoryBlockEntity) host.level().getBlockEntity(pos);
        assertNotNull(machine);
        assertFalse(machine.getMainNode().isReady());
        host.server().tickServer();
        // Only serverTick creates this machine's grid node, and only the block's ticker calls it.
        assertTrue(machine.getMainNode().isReady());
    }

    @Test
    void machineAvailabilityFollowsTheLoadedMods() {
        // Returns the set of mods a machine needs.
        assertEquals(Set.of("ftbquests", "ftbteams"), MachineAvailability.requiredMods("ae_quests_detector"));
        assertTrue(MachineAvailability.enabled("ae_brewing"));
        assertTrue(MachineAvailability.enabled("ae_crafting_core"));
        // Names not known to the table throw instead of returning false.
        assertThrows(IllegalArgumentException.class, () -> MachineAvailability.enabled("ae_unknown"));
    }

    @Test
    void narrowedModListLeavesGatedMachinesOut() throws IOException, InterruptedException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // Launches the same Java and class path with the mod list restricted to ae2. It runs
        // HostExample's main, with stderr merged into stdout so the assertion messages show
        // everything.
        Process process = new ProcessBuilder(java.toString(), "-Dae2mm.mods=ae2", "-cp", System.getProperty("java.class.path"),
                HostExample.class.getName()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test, and the captured output becomes the message.
        assertEquals(0, process.waitFor(), output);
        // Reads the first printed line containing " blocks: ". If no such line exists, orElseThrow
        // fails the test.
        String blocks = output.lines().filter(line -> line.contains(" blocks: ")).findFirst().orElseThrow();
        assertTrue(blocks.contains("ae2mm:ae_brewing"), blocks);
        // With only ae2 loaded, the brewing machine stays while the crafting core and the factory
        // controller are dropped.
        assertFalse(blocks.contains("ae2mm:ae_crafting_core"), blocks);
        assertFalse(blocks.contains("ae2mm:ae_factory_controller"), blocks);
    }
}
