/*
 * Opens the screen of each listed machine, clicks its guide button and checks that the AE2 guide
 * opened on the expected page. screen() reuses ScreensJobTest.menu to place or build the machine
 * and open its menu, then builds the client screen over the local player's menu copy. PAGES holds
 * the machine ids whose guide page has a different name.
 */
package com.zendetor.client;

import appeng.core.localization.ButtonToolTips;
import appeng.items.tools.GuideItem;

import guideme.GuidesCommon;
import guideme.PageAnchor;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class GuideButtonsJobTest {
    /**
     * Ids missing from this map use their own name as the page name through getOrDefault; several
     * ids, such as both mystic projection entries, share one page.
     */
    private static final Map<String, String> PAGES = Map.of("ae_adaptive_fusion", "ae_crafting_core",
            "ae_dissolution_chamber_front", "ae_dissolution_chamber", "ae_energy_hub_controller", "ae_energy_hub",
            "ae_immersive_tower_controller", "ae_immersive_tower", "ae_infusion_pedesta", "ae_infusion_altar",
            "ae_mystic_projection_controller", "ae_mystic_projection_platform", "ae_mystic_projection_slot", "ae_mystic_projection_platform");

    /** The screen over the client's copy of the menu the player opens by a right-click, as the screens test opens it. */
    private static AbstractContainerScreen<?> screen(ServerPlayer player, String id) {
        var local = Minecraft.getInstance().player;
        // The menu must be opened through ScreensJobTest.menu before the screen is built, so the
        // local player's containerMenu is the copy the screen wraps.
        ScreensJobTest.menu(player, ResourceLocation.fromNamespaceAndPath("ae2mm", id));
        var screen = (AbstractContainerScreen<?>) MenuScreens.create(local.containerMenu, local.getInventory(), Component.literal(id));
        Minecraft.getInstance().setScreen(screen);
        return screen;
    }

    @Test
    void eachGuideButtonOpensItsPageInTheAe2Guide() {
        var player = HostExample.loadClient().player();
        for (String id : List.of("ae_adaptive_compact_factory", "ae_adaptive_fusion", "ae_atomic_reconstructor", "ae_bee_gene_bank",
                "ae_bee_nest", "ae_brewing", "ae_container_protection", "ae_crafting_core", "ae_dissolution_chamber_front", "ae_empowerer",
                "ae_enchanting_table", "ae_energizing_orb", "ae_energy_hub_controller", "ae_fish", "ae_fluid_laser_base", "ae_hammer",
                "ae_immersive_tower_controller", "ae_infusion_pedesta", "ae_latex_extraction_processor", "ae_multiblock_display",
                "ae_mystic_projection_controller", "ae_mystic_projection_slot", "ae_salvaging_table", "ae_sieve", "ae_time_crystal_grower",
                "ae_world_interaction_machine")) {
            var screen = screen(player, id);
            // Finds the guide button by its message equalling the OpenGuide tooltip text;
            // orElseThrow fails the test when a screen has no such button.
            var guide = (AbstractWidget) screen.children().stream().filter(widget -> widget instanceof AbstractWidget button
                    && button.getMessage().equals(ButtonToolTips.OpenGuide.text())).findFirst().orElseThrow();
            // Clears the last-opened record so the assertions below see only this click.
            GuidesCommon.clearLastOpened();
            // Clicks the centre of the button with mouse button 0.
            screen.mouseClicked(guide.getX() + guide.getWidth() / 2.0, guide.getY() + guide.getHeight() / 2.0, 0);
            assertEquals(GuideItem.GUIDE_ID, GuidesCommon.lastOpenedGuideId(), id);
            // The expected anchor is ae2mm:<page>.md; for example ae_infusion_pedesta gives
            // ae2mm:ae_infusion_altar.md, while ae_brewing gives ae2mm:ae_brewing.md.
            assertEquals(PageAnchor.page(ResourceLocation.fromNamespaceAndPath("ae2mm", PAGES.getOrDefault(id, id) + ".md")),
                    GuidesCommon.lastOpenedPage(), id);
            // A non-null last shown page means the guide actually displayed a page, not just
            // recorded the request.
            assertNotNull(GuidesCommon.lastShownPage(), id);
        }
    }
}
