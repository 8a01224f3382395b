/*
 * Checks the energy hub built from a display's setup menu. The hub takes its structure blocks and
 * one furnator starter from ME, burns ME coal and returns FE into the same storage. clientHub
 * builds the hub for the started client's player only once and shares it, because one owner can
 * hold only one hub; the second test proves that limit. Building must go through builtHub, which
 * selects and then places the hub before a tick lets it form.
 */
package com.zendetor.power;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import com.zendetor.EnergyHubMenu;
import com.zendetor.MultiblockDisplayBlock;
import com.zendetor.MultiblockDisplayBlockEntity;
import com.zendetor.MultiblockDisplayMenu;
import com.zendetor.TestWorld;
import com.zendetor.integration.FactoryFluxEnergy;
import com.zendetor.structure.EnergyHubFormation;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class EnergyHubJobTest {
    /**
     * Caches the client player's hub across tests. Building it a second time for the same owner
     * would be refused.
     */
    private static MultiblockDisplayBlockEntity clientHub;

    /** The hub of the started client's player, built the first time (an owner holds one hub). */
    public static synchronized MultiblockDisplayBlockEntity clientHub() {
        // The method is synchronized, so concurrent first calls cannot both build a hub for the
        // same owner.
        if (clientHub == null) clientHub = builtHub(HostExample.loadClient().player());
        return clientHub;
    }

    /** A hub built through the setup menu of one display, with its materials and one furnator taken from ME. */
    private static MultiblockDisplayBlockEntity builtHub(ServerPlayer owner) {
        var pos = TestWorld.freeSpot();
        MultiblockDisplayBlockEntity anchor = TestWorld.place("ae_multiblock_display", pos, owner);
        var storage = TestWorld.power(anchor, 1_000_000_000).getStorageService().getInventory();
        for (var cell : EnergyHubFormation.definition().cells()) {
            storage.insert(AEItemKey.of(cell.state().getBlock()), cell.materialCount(), Actionable.MODULATE, IActionSource.empty());
        }
        // Adds the furnator starter to ME beside the structure blocks, so the hub can take its one
        // furnator from storage.
        storage.insert(AEItemKey.of(TestWorld.item("powah:furnator_starter")), 1, Actionable.MODULATE, IActionSource.empty());
        TestWorld.use(owner, pos);
        owner.containerMenu.broadcastChanges();
        // SELECT_ENERGY_HUB must come before PLACE_ENERGY_HUB. The tick after them lets the
        // placement run.
        owner.containerMenu.clickMenuButton(owner, MultiblockDisplayMenu.SELECT_ENERGY_HUB);
        owner.containerMenu.clickMenuButton(owner, MultiblockDisplayMenu.PLACE_ENERGY_HUB);
        TestWorld.tick(1);
        return anchor;
    }

    /**
     * Opens the upgrade screen's menu, installs and selects the furnator generator in passive
     * mode, and expects a fuel-pattern message naming coal. It then checks that one coal in ME
     * becomes FE in ME.
     */
    @Test
    void hubSetUpThroughItsMenuBurnsMeCoalIntoFe() {
        var owner = HostExample.loadClient().player();
        var anchor = clientHub();
        var pos = anchor.getBlockPos();
        assertEquals(MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER, anchor.role());

        // Rebuilds the formation from the anchor's position and facing, so the upgrade screen's
        // position can be looked up.
        var hub = EnergyHubFormation.at(pos, anchor.getBlockState().getValue(MultiblockDisplayBlock.FACING));
        var upgrade = (MultiblockDisplayBlockEntity) TestWorld.level().getBlockEntity(hub.position(EnergyHubFormation.UPGRADE));
        TestWorld.use(owner, upgrade.getBlockPos());
        var menu = (EnergyHubMenu) owner.containerMenu;
        // The server-side menu takes the button clicks, and this client-side copy is read for the
        // messages shown to the player.
        EnergyHubMenu view = TestWorld.clientMenu();
        int furnace = EnergyHubGenerators.FURNATOR.ordinal();
        menu.clickMenuButton(owner, EnergyHubMenu.VIEW);
        // Generator buttons are a base id plus the generator's ordinal, so the same offset both
        // installs and selects the furnator.
        menu.clickMenuButton(owner, EnergyHubMenu.INSTALL_GENERATOR + furnace);
        menu.clickMenuButton(owner, EnergyHubMenu.PASSIVE);
        menu.clickMenuButton(owner, EnergyHubMenu.SELECT_GENERATOR + furnace);
        var coal = AEItemKey.of(Items.COAL);
        assertEquals(List.of(Component.translatable("gui.ae2mm.energy_hub.gen.fuel_pattern", coal.getDisplayName())), view.messages());

        var network = anchor.getMainNode().getGrid().getStorageService().getInventory();
        network.insert(coal, 1, Actionable.MODULATE, IActionSource.empty());
        // Two hundred ticks let the coal be taken from ME and burned fully. The FE total then
        // appears in network storage under the FactoryFluxEnergy key.
        TestWorld.tick(200);
        assertEquals(0, network.getAvailableStacks().get(coal));
        assertEquals(20 * EnergyHubGeneration.duration(10), network.getAvailableStacks().get(FactoryFluxEnergy.feKey()));
    }

    /**
     * The first owner already has a hub, so their second display reports the hub as locked and
     * refuses the select button. A different player's display can still select one, which shows
     * the lock is per owner.
     */
    @Test
    void anOwnerHoldsOneHubSoTheirSecondDisplayCannotSelectOne() {
        var owner = TestWorld.player();
        builtHub(owner);
        var pos = TestWorld.freeSpot();
        TestWorld.place("ae_multiblock_display", pos, owner);
        TestWorld.use(owner, pos);
        var menu = (MultiblockDisplayMenu) owner.containerMenu;
        menu.broadcastChanges();
        assertTrue(menu.energyHubLocked());
        assertFalse(menu.clickMenuButton(owner, MultiblockDisplayMenu.SELECT_ENERGY_HUB));
        var other = TestWorld.player();
        var free = TestWorld.freeSpot();
        TestWorld.place("ae_multiblock_display", free, other);
        TestWorld.use(other, free);
        assertTrue(other.containerMenu.clickMenuButton(other, MultiblockDisplayMenu.SELECT_ENERGY_HUB));
    }
}
