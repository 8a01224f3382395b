/*
 * Opens every menu the mod registers and checks that its screen comes up, then drives three
 * screens with clicks and keys. menu() is the shared setup, also used by other tests: it places or
 * builds the block a menu needs, right-clicks it and returns the client copy. open() wraps the
 * local player's menu in its screen, shows it, ticks it and renders it once. The later tests check
 * that values the server computed reach the screen, and that screen clicks change the block entity
 * on the server.
 */
package com.zendetor.client;

import com.zendetor.AEBrewingBlockEntity;
import com.zendetor.AEBrewingMenu;
import com.zendetor.AEContainerProtectionBlockEntity;
import com.zendetor.AdaptiveCompactFactoryBlockEntity;
import com.zendetor.EnergyHubMenu;
import com.zendetor.ModBlocks;
import com.zendetor.MultiblockDisplayBlock;
import com.zendetor.TestWorld;
import com.zendetor.ZendeTor;
import com.zendetor.occultism.MysticProjectionJobTest;
import com.zendetor.power.EnergyHubJobTest;
import com.zendetor.structure.EnergyHubFormation;
import com.zendetor.structure.MysticProjectionFormation;
import com.zendetor.tower.ImmersiveTowerJobTest;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScreensJobTest {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    /**
     * The client's copy of the menu the player opens by a right-click on the placed machine, or on the display of a
     * formed multiblock that has that menu; the hub's card menu is one button further, on its upgrade display's menu.
     */
    static AbstractContainerMenu menu(ServerPlayer player, ResourceLocation id) {
        // Closes any open menu first, so the right-click below opens a fresh one and clientMenu
        // returns it rather than a leftover.
        player.closeContainer();
        var pos = TestWorld.freeSpot();
        // By default the id is a placeable block; the cases below cover menus that need a formed
        // multiblock or a machine with contents.
        switch (id.getPath()) {
            case "ae_adaptive_fusion" -> {
                AdaptiveCompactFactoryBlockEntity factory = TestWorld.place("ae_adaptive_compact_factory", pos, player);
                // The fusion menu is reached through a compact factory that holds a crafting core
                // item in its MACHINE slot.
                factory.setItem(AdaptiveCompactFactoryBlockEntity.MACHINE, new ItemStack(ModBlocks.AE_CRAFTING_CORE_ITEM.get()));
            }
            case "ae_mystic_projection_controller" -> pos = MysticProjectionJobTest.builtWall(player).getBlockPos();
            // Both ids use a screen block of a built wall: DEFAULT_PATTERN when the id ends in
            // "pattern", otherwise RIGHT_CONTROLLER.
            case "ae_mystic_projection_pattern", "ae_mystic_projection_slot" -> pos = MysticProjectionJobTest.screen(
                    MysticProjectionJobTest.builtWall(player), id.getPath().endsWith("pattern")
                            ? MysticProjectionFormation.DEFAULT_PATTERN : MysticProjectionFormation.RIGHT_CONTROLLER).getBlockPos();
            case "ae_immersive_tower_controller" -> pos = ImmersiveTowerJobTest.builtTower(player).getBlockPos();
            case "ae_energy_hub_controller" -> pos = EnergyHubJobTest.clientHub().getBlockPos();
            case "ae_energy_hub_upgrade", "ae_energy_hub_cards" -> {
                var hub = EnergyHubJobTest.clientHub();
                // The upgrade display's position comes from the formed hub's position and its
                // FACING, passed through the hub's formation layout.
                pos = EnergyHubFormation.at(hub.getBlockPos(), hub.getBlockState().getValue(MultiblockDisplayBlock.FACING))
                        .position(EnergyHubFormation.UPGRADE);
            }
            default -> TestWorld.place(id.getPath(), pos, player);
        }
        TestWorld.use(player, pos);
        if (id.getPath().equals("ae_energy_hub_cards")) {
            MINECRAFT.gameMode.handleInventoryButtonClick(player.containerMenu.containerId, EnergyHubMenu.CARDS);
        }
        return TestWorld.clientMenu();
    }

    private static void render(AbstractContainerScreen<?> screen) {
        // Renders with the cursor 20 pixels inside the GUI's top-left corner and a partial tick of
        // 0.
        screen.render(new GuiGraphics(MINECRAFT, MINECRAFT.renderBuffers().bufferSource()), screen.getGuiLeft() + 20, screen.getGuiTop() + 20, 0);
    }

    /** The screen over the client's copy of the open menu, shown, ticked and rendered. */
    private static AbstractContainerScreen<?> open() {
        var local = MINECRAFT.player;
        // The screen is built over the local player's menu, so getMenu() returns the client copy;
        // the title is never checked.
        var screen = (AbstractContainerScreen<?>) MenuScreens.create(local.containerMenu, local.getInventory(), Component.literal("machine"));
        MINECRAFT.setScreen(screen);
        screen.tick();
        render(screen);
        return screen;
    }

    @Test
    void everyMenuOfTheModOpensItsScreen() {
        var player = HostExample.loadClient().player();
        // Keeps only the menus in the mod's namespace, sorted so they are visited in a stable
        // order.
        var ids = BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals(ZendeTor.MOD_ID)).sorted().toList();
        // The mod must register exactly 34 menus.
        assertEquals(34, ids.size());
        for (var id : ids) {
            var menu = menu(player, id);
            // The client menu's type must be the registered one, and the opened screen must wrap
            // that very menu object.
            assertSame(BuiltInRegistries.MENU.get(id), menu.getType(), id.toString());
            assertSame(menu, open().getMenu(), id.toString());
        }
    }

    @Test
    void screenShowsTheProgressEnergyAndSlotsTheServerComputedThroughTheClientsCopyOfTheMenu() {
        TestWorld.host().server().setPotionBrewing(new PotionBrewing.Builder().addContainer(Items.POTION)
                .addMix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD).build());
        var player = HostExample.loadClient().player();
        var pos = TestWorld.freeSpot();
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", pos, player);
        TestWorld.use(player, pos);
        TestWorld.power(machine, 1_000_000);
        for (int slot = 0; slot < 3; slot++) machine.setItem(slot, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        machine.setItem(3, new ItemStack(Items.NETHER_WART));
        // After 100 ticks the shown progress is 0.25, which means a full brew takes about 400
        // ticks (100 / 400 = 0.25).
        TestWorld.tick(100);
        var server = (AEBrewingMenu) player.containerMenu;
        var shown = (AEBrewingMenu) open().getMenu();

        // Server and client menus are distinct objects, so equal values prove they arrived through
        // menu syncing.
        assertNotSame(server, shown);
        assertEquals(0.25, shown.progress(), 0.01);
        assertEquals(server.progress(), shown.progress());
        assertTrue(shown.energyPercent() > 0);
        assertEquals(server.energyPercent(), shown.energyPercent());
        assertTrue(shown.getSlot(3).getItem().is(Items.NETHER_WART));
    }

    @Test
    void thresholdTypedIntoTheProtectionScreenIsAppliedAndItsToggleSwitchesProtection() {
        var player = HostExample.loadClient().player();
        var pos = TestWorld.freeSpot();
        AEContainerProtectionBlockEntity machine = TestWorld.place("ae_container_protection", pos, player);
        TestWorld.use(player, pos);
        var screen = open();
        int left = screen.getGuiLeft(), top = screen.getGuiTop();

        // Clicking at (60, 45) inside the GUI focuses the threshold box, which the EditBox cast
        // below depends on.
        screen.mouseClicked(left + 60, top + 45, 0);
        screen.keyPressed(269, 0, 0);
        // Key 259 is pressed once for each character already in the box, so the typed "15k"
        // becomes the whole value; the applied threshold is 15_000, so the k suffix multiplies by
        // 1000.
        for (int i = ((EditBox) screen.getFocused()).getValue().length(); i > 0; i--) screen.keyPressed(259, 0, 0);
        "15k".chars().forEach(c -> screen.charTyped((char) c, 0));
        render(screen);
        // Clicking at (10, 80) applies the typed threshold; clicking at (65, 80) later flips the
        // protection flag.
        screen.mouseClicked(left + 10, top + 80, 0);
        assertEquals(15_000, machine.threshold());

        boolean protection = machine.protection();
        screen.mouseClicked(left + 65, top + 80, 0);
        assertNotEquals(protection, machine.protection());
    }

    @Test
    void machineToolbarOpensTheSidePageOnlyWithAutoExportAndItsSidesSwitchOutputs() {
        var player = HostExample.loadClient().player();
        var pos = TestWorld.freeSpot();
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", pos, player);
        TestWorld.use(player, pos);
        var screen = open();
        int left = screen.getGuiLeft(), top = screen.getGuiTop();
        var registries = TestWorld.level().registryAccess();

        // The side-page button at (-12, 52) does nothing while auto export is off, so the GUI
        // stays put; the button at (-12, 32) turns AutoExport on in the block entity's saved data.
        screen.mouseClicked(left - 12, top + 52, 0);
        assertEquals(left, screen.getGuiLeft());
        screen.mouseClicked(left - 12, top + 32, 0);
        assertEquals(true, machine.saveWithoutMetadata(registries).getBoolean("AutoExport"));
        render(screen);
        screen.mouseClicked(left - 12, top + 52, 0);
        // With auto export on, the same click opens the side page and the GUI shifts away from its
        // original left edge.
        assertNotEquals(left, screen.getGuiLeft());

        int sides = machine.saveWithoutMetadata(registries).getInt("OutputSides");
        // This click is relative to the shifted GUI and must flip only bit 0 of OutputSides; for
        // example, 0 becomes 1 and 5 becomes 4.
        screen.mouseClicked(screen.getGuiLeft() + 78, screen.getGuiTop() + 70, 0);
        assertEquals(sides ^ 1, machine.saveWithoutMetadata(registries).getInt("OutputSides"));
        // Key 256 closes the side page: the GUI returns to its original left edge while the screen
        // stays open as MINECRAFT.screen.
        screen.keyPressed(256, 0, 0);
        assertEquals(left, screen.getGuiLeft());
        assertSame(screen, MINECRAFT.screen);
    }
}
