/*
 * Checks that machines take upgrade cards on a sneaking right-click and refuse them once full. A
 * separate test checks that an unformed factory controller refuses a tier installer. CARDS pairs
 * each machine id with the card to try. installed counts that card across the machine's container
 * slots and any multiplication slot. hold gives the player a fresh single card, whose count shows
 * whether a click took it.
 */
package com.zendetor;

import com.zendetor.production.MultiplicationHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

import static com.zendetor.WrenchJobTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpgradeCardJobTest {
    private static final String SPEED = "ae2:speed_card";

    private static final String MULTIPLICATION = "data_energistics:multiplication_card";

    /** Machine and the card its interaction installs: each interaction's machines (Infusion's three, Sieve's two). */
    private static final List<List<String>> CARDS = List.of(
            List.of("ae_brewing", SPEED),
            List.of("ae_infusion_pedesta", SPEED),
            List.of("ae_crafting_core", SPEED),
            List.of("ae_fish", SPEED),
            List.of("ae_dissolution_chamber_front", SPEED),
            List.of("ae_adaptive_compact_factory", SPEED),
            List.of("ae_energizing_orb", SPEED),
            List.of("ae_fluid_laser_base", SPEED),
            List.of("ae_time_crystal_grower", SPEED),
            List.of("ae_atomic_reconstructor", SPEED),
            List.of("ae_sieve", SPEED),
            List.of("ae_hammer", SPEED),
            List.of("ae_bee_nest", SPEED),
            List.of("ae_bee_gene_bank", SPEED),
            List.of("ae_empowerer", SPEED),
            List.of("ae_latex_extraction_processor", SPEED),
            List.of("ae_world_interaction_machine", SPEED),
            List.of("ae_brewing", MULTIPLICATION),
            List.of("inscriber_x8", MULTIPLICATION));

    /**
     * Cards in every container slot are counted by stack size. A MultiplicationHost adds one for
     * its slot 0, so a machine with both kinds of slot is counted in full.
     */
    private static int installed(BlockEntity machine, Item card) {
        int count = 0;
        if (machine instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                if (container.getItem(slot).is(card)) count += container.getItem(slot).getCount();
            }
        }
        if (machine instanceof MultiplicationHost host && host.multiplicationUpgrade().getItem(0).is(card)) count++;
        return count;
    }

    /**
     * The held stack is returned so the caller can see whether a click consumed it.
     */
    private static ItemStack hold(ServerPlayer player, Item item) {
        var stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return stack;
    }

    @Test
    void sneakRightClickWithACardInstallsItUntilTheCardSlotsAreFull() {
        var player = TestWorld.player();
        player.setShiftKeyDown(true);
        for (var entry : CARDS) {
            String id = entry.get(0);
            Item card = TestWorld.item(entry.get(1));
            BlockPos pos = TestWorld.freeSpot();
            BlockEntity machine = TestWorld.place(id, pos, player);

            // A sneaking click with dirt and a plain click with the card must both leave no card
            // installed; only a sneaking card click installs.
            hold(player, Items.DIRT);
            click(player, pos);
            player.setShiftKeyDown(false);
            hold(player, card);
            click(player, pos);
            assertEquals(0, installed(machine, card), id);
            player.setShiftKeyDown(true);

            // In instabuild mode the click consumes the action and installs one card, but the held
            // card stays at one.
            player.getAbilities().instabuild = true;
            var held = hold(player, card);
            assertTrue(click(player, pos).consumesAction(), id);
            assertEquals(1, held.getCount(), id);
            assertEquals(1, installed(machine, card), id);

            // clicks starts at 1 to count the card installed in instabuild mode. Each pass holds a
            // new single card, and the loop stops at the first click that leaves it in hand.
            // Example: a machine with four card slots installs cards on the clicks numbered 1, 2
            // and 3, refuses at 4, and then clicks equals the 4 installed. The bound of 32 ends
            // the loop if a machine never fills.
            player.getAbilities().instabuild = false;
            int clicks = 1;
            for (held = hold(player, card); clicks < 32; held = hold(player, card), clicks++) {
                click(player, pos);
                if (!held.isEmpty()) break;
            }
            assertEquals(1, held.getCount(), id + " takes a card no more once full");
            assertEquals(clicks, installed(machine, card), id);
        }
    }

    @Test
    void tierInstallerOnAnUnformedFactoryControllerIsRefusedAndKept() {
        var player = TestWorld.player();
        BlockPos pos = TestWorld.freeSpot();
        FactoryControllerBlockEntity controller = TestWorld.place("ae_factory_controller", pos, player);
        var installer = hold(player, TestWorld.item("mekanism_extras:absolute_tier_installer"));

        // The click is consumed but opens no menu and keeps the installer, and the last chat
        // message is the not-formed translation key with its arguments.
        assertEquals(InteractionResult.CONSUME, click(player, pos));
        assertSame(player.inventoryMenu, player.containerMenu);
        assertEquals(1, installer.getCount());
        assertTrue(player.getMessages().getLast().getString().startsWith("gui.ae2mm.factory_upgrade.not_formed("));
        assertEquals(0, installed(controller, installer.getItem()));
    }
}
