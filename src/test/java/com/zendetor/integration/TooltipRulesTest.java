/*
 * Checks that the world interaction machine's rod row follows the rod. Once the block above is
 * cleared, the full tooltip ends with the rod-absent key. With only an empty server data tag, the
 * rows fall back to the block state and show just that key.
 */
package com.zendetor.integration;

import com.zendetor.TestWorld;
import com.zendetor.WorldInteractionBlockEntity;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TooltipRulesTest {
    @Test
    void theRodRowFollowsTheRodAndFallsBackToTheBlockStateWithoutServerData() {
        var client = HostExample.loadClient();
        var player = client.player();
        var pos = TestWorld.freeSpot();
        WorldInteractionBlockEntity machine = TestWorld.place("ae_world_interaction_machine", pos, player);
        // Sneak is held only for this one click and released at once, so later use of the player
        // is not affected.
        player.setShiftKeyDown(true);
        TestWorld.click(player, InteractionHand.MAIN_HAND, pos.above(), Direction.UP);
        player.setShiftKeyDown(false);
        // After the sneaking click on the top face of the block above, that position must hold
        // air.
        assertEquals(Items.AIR, TestWorld.level().getBlockState(pos.above()).getBlock().asItem());
        // The block entity is fetched again from the level instead of reusing the reference from
        // placement.
        machine = (WorldInteractionBlockEntity) TestWorld.level().getBlockEntity(pos);
        assertEquals("gui.ae2mm.world_machine.rod_absent", TooltipJobTest.rows(machine).getLast());
        // Given an empty CompoundTag as server data, the rows are built from the block state alone
        // and hold only the rod-absent key.
        assertEquals(List.of("gui.ae2mm.world_machine.rod_absent"),
                client.tooltips().rows(machine, new CompoundTag()).stream().map(Component::getString).toList());
    }
}
