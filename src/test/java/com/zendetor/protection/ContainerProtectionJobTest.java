/*
 * Drives a container protection host the way players do and checks which container breaks it
 * stops. open() uses the host from above and returns its menu, type() sends a threshold as a run
 * of button ids, and container() places a player's brewing machine with a set number of nether
 * wart in slot 3. With the host powered and a threshold of 10, the owner's 11-item container
 * survives survival and creative breaks, while a 5-item one breaks. Other players can neither edit
 * the host nor have their own breaks stopped, and nothing is stopped while the host has no power.
 */
package com.zendetor.protection;

import com.zendetor.AEBrewingBlockEntity;
import com.zendetor.AEContainerProtectionBlockEntity;
import com.zendetor.AEContainerProtectionMenu;
import com.zendetor.TestWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.HostExample;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContainerProtectionJobTest {
    /**
     * Stands the player on top of the block before using it; the cast throws ClassCastException if
     * the use did not open a protection menu.
     */
    static AEContainerProtectionMenu open(ServerPlayer player, BlockPos pos) {
        player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        var level = TestWorld.level();
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return (AEContainerProtectionMenu) player.containerMenu;
    }

    /** Sends the threshold the way the screen's apply button does: BEGIN, one id per character, APPLY. */
    static boolean type(ServerPlayer player, String threshold) {
        var menu = player.containerMenu;
        // BEGIN opens a fresh draft, and its result seeds accepted, so a refused BEGIN fails the
        // whole call.
        boolean accepted = menu.clickMenuButton(player, AEContainerProtectionMenu.BEGIN);
        for (char c : threshold.toCharArray()) {
            // Digits map to DIGIT plus their value, so '7' becomes DIGIT + 7, and suffix letters
            // map to SUFFIX plus their place in "kmgte", so 'k' is SUFFIX and 'e' is SUFFIX + 4;
            // &= does not short-circuit, so every character is sent even after a refusal.
            accepted &= menu.clickMenuButton(player, c >= '0' && c <= '9'
                    ? AEContainerProtectionMenu.DIGIT + c - '0' : AEContainerProtectionMenu.SUFFIX + "kmgte".indexOf(c));
        }
        // APPLY is clicked before accepted is read, so it is always sent; the result is true only
        // if BEGIN, every character and APPLY were all accepted.
        return menu.clickMenuButton(player, AEContainerProtectionMenu.APPLY) && accepted;
    }

    /**
     * In these tests the wart count is what the host weighs against the threshold: 11 against 10
     * is kept, 5 is not.
     */
    static BlockPos container(BlockPos pos, ServerPlayer owner, int items) {
        AEBrewingBlockEntity machine = TestWorld.place("ae_brewing", pos, owner);
        machine.setItem(3, new ItemStack(Items.NETHER_WART, items));
        return pos;
    }

    @Test
    void theOwnersFullContainersStayAndOnlyTheOwnerEditsTheThreshold() {
        var owner = TestWorld.player();
        var spot = TestWorld.freeSpot();
        AEContainerProtectionBlockEntity host = TestWorld.place("ae_container_protection", spot, owner);
        TestWorld.power(host, 100_000);
        open(owner, spot);
        assertTrue(type(owner, "10"));
        owner.closeContainer();

        var full = container(spot.offset(2, 0, 0), owner, 11);
        var small = container(spot.offset(-2, 0, 0), owner, 5);
        TestWorld.tick(2);
        // In survival the break is refused outright and the block entity is still there.
        assertFalse(owner.gameMode.destroyBlock(full));
        assertNotNull(TestWorld.level().getBlockEntity(full));
        owner.setGameMode(GameType.CREATIVE);
        // In creative the break goes through handleBlockBreakAction instead; the container still
        // stands, and the owner is sent a block destruction packet.
        owner.gameMode.handleBlockBreakAction(full, Direction.UP);
        assertNotNull(TestWorld.level().getBlockEntity(full));
        assertTrue(owner.connection.sentPackets().stream().anyMatch(packet -> packet instanceof ClientboundBlockDestructionPacket));
        // The 5-item container is under the threshold, so the same creative break removes it.
        owner.gameMode.handleBlockBreakAction(small, Direction.UP);
        assertNull(TestWorld.level().getBlockEntity(small));
        owner.setGameMode(GameType.SURVIVAL);

        var other = TestWorld.player();
        var otherMenu = open(other, spot);
        // The second player may open the menu but not edit it: typing including APPLY is refused,
        // the protection toggle is refused, and the host keeps 10 and stays on.
        assertFalse(otherMenu.canEdit());
        assertFalse(type(other, "1000"));
        assertFalse(otherMenu.clickMenuButton(other, AEContainerProtectionMenu.PROTECTION));
        assertEquals(10, host.threshold());
        assertTrue(host.protection());

        // Collect mode needs the break scope of ProtectionPlayerBreakMixin (not applied): without it the container stays.
        open(owner, spot);
        assertTrue(owner.containerMenu.clickMenuButton(owner, AEContainerProtectionMenu.PROTECTION));
        assertTrue(owner.containerMenu.clickMenuButton(owner, AEContainerProtectionMenu.COLLECT));
        assertFalse(owner.gameMode.destroyBlock(full));
        assertNotNull(TestWorld.level().getBlockEntity(full));
    }

    /** The client looks at a container, its query is answered, and its attack is held back only on a denial. */
    private static boolean attackHeldBack(BlockPos pos) {
        var minecraft = Minecraft.getInstance();
        // Copies the server's block state at pos into the client level, so the client sees the
        // container it is made to aim at.
        minecraft.setScreen(null);
        minecraft.level.setBlock(pos, TestWorld.level().getBlockState(pos), 3);
        minecraft.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The client tick is posted before the server tick, so the query raised while looking at
        // pos is answered within that single tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        TestWorld.tick(1);
        // Posts the attack key as fired for the main hand; a listener cancelling it is what counts
        // as held back.
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, minecraft.options.keyAttack,
                InteractionHand.MAIN_HAND)).isCanceled();
    }

    @Test
    void theClientsQueryIsAnsweredThroughTheProtectionPayloads() {
        var player = HostExample.loadClient().player();
        var spot = TestWorld.freeSpot();
        AEContainerProtectionBlockEntity host = TestWorld.place("ae_container_protection", spot, player);
        TestWorld.power(host, 100_000);
        open(player, spot);
        assertTrue(type(player, "10"));
        player.closeContainer();
        var full = container(spot.offset(0, 0, 2), player, 11);
        var small = container(spot.offset(0, 0, -2), player, 5);
        TestWorld.tick(2);

        // The 11-item container is over the threshold of 10 and denied, so the attack is held
        // back; the 5-item one is not.
        assertTrue(attackHeldBack(full));
        assertFalse(attackHeldBack(small));
    }

    @Test
    void onlyTheOwnersOwnBreaksAreStoppedAndOnlyWhileTheHostIsPowered() {
        var owner = TestWorld.player();
        var spot = TestWorld.freeSpot();
        AEContainerProtectionBlockEntity host = TestWorld.place("ae_container_protection", spot, owner);
        open(owner, spot);
        assertTrue(type(owner, "10"));
        owner.closeContainer();
        var unpowered = container(spot.offset(2, 0, 0), owner, 11);
        // The host was never powered, so the owner's 11-item container breaks even though it is
        // over the threshold.
        assertTrue(owner.gameMode.destroyBlock(unpowered));

        TestWorld.power(host, 100_000);
        var other = TestWorld.player();
        var full = container(spot.offset(-2, 0, 0), owner, 11);
        TestWorld.tick(2);
        // With power on, a break by a player other than the owner still succeeds.
        assertTrue(other.gameMode.destroyBlock(full));
    }

    @Test
    void aThresholdIsTakenOnlyFromADraftThatBeganAndParses() {
        var owner = TestWorld.player();
        var spot = TestWorld.freeSpot();
        AEContainerProtectionBlockEntity host = TestWorld.place("ae_container_protection", spot, owner);
        var menu = open(owner, spot);
        // A digit sent before any BEGIN is refused.
        assertFalse(menu.clickMenuButton(owner, AEContainerProtectionMenu.DIGIT + 5));
        assertTrue(type(owner, "2k"));
        assertEquals(2_000, host.threshold());
        // "1kk" does not parse, so APPLY fails and the stored 2,000 stays; the next line shows
        // that the failed APPLY also ended the draft, since a lone digit is refused again.
        assertFalse(type(owner, "1kk"));
        assertFalse(menu.clickMenuButton(owner, AEContainerProtectionMenu.DIGIT + 5));
        assertEquals(2_000, host.threshold());
    }
}
