/*
 * Checks the hidden backup power block, which holds an FE cell. When the block is on a grid, grid
 * draws are paid from the cell; when it has no channel, it pushes FE into a neighbour instead.
 * cellHolding fills a cell under HiddenPowerCell's key, and insertCell puts it into the machine
 * through its menu as a player would. The second test checks that stored energy stays with the
 * block item when the block is broken and placed again.
 */
package com.zendetor.power;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.storage.StorageCells;

import com.glodblock.github.appflux.common.items.ItemFECell;
import com.zendetor.AEContainerProtectionBlockEntity;
import com.zendetor.AEHiddenBackupPowerBlockEntity;
import com.zendetor.TestWorld;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HiddenBackupPowerJobTest {
    /**
     * A single FE cell item type shared by every test. cellHolding fills it, and the drop check in
     * the second test compares against it.
     */
    private static final Item FE_CELL = new ItemFECell(new Item.Properties(), 65_536);

    private static ItemStack cellHolding(long fe) {
        var cell = new ItemStack(FE_CELL);
        // Fills the new cell's inventory before it goes into the machine, so the machine starts
        // with a known amount.
        StorageCells.getCellInventory(cell, null).insert(HiddenPowerCell.key(), fe, Actionable.MODULATE, IActionSource.empty());
        return cell;
    }

    /** Puts the cell into the machine's slot through its menu, as the player would. */
    private static void insertCell(ServerPlayer player, AEHiddenBackupPowerBlockEntity machine, ItemStack cell) {
        // Places the player just above the machine so the menu can be opened. Clicking slot 0 with
        // the left button then drops the carried cell into it.
        player.setPos(machine.getBlockPos().getX() + 0.5, machine.getBlockPos().getY() + 1, machine.getBlockPos().getZ() + 0.5);
        player.openMenu(machine);
        player.containerMenu.setCarried(cell);
        player.containerMenu.clicked(0, 0, ClickType.PICKUP, player);
        player.closeContainer();
    }

    /**
     * The connected case: a 1,000 AE draw is met in full and lowers the stored FE from 100,000 to
     * 98,000, so 2,000 FE paid for the 1,000 AE. The isolated case: one tick moves 8,000 FE into
     * the neighbour, 100,000 minus 92,000.
     */
    @Test
    void gridDrawsArePaidFromTheCellAndAnIsolatedMachinePushesFeOut() {
        var owner = TestWorld.player();
        AEHiddenBackupPowerBlockEntity connected = TestWorld.place("ae_hidden_backup_power", TestWorld.freeSpot(), owner);
        // The grid gets only a minimal power budget, so the 1,000 AE draw has to come from the
        // cell.
        var grid = TestWorld.power(connected, 1);
        insertCell(owner, connected, cellHolding(100_000));
        TestWorld.tick(1);
        assertTrue(connected.hasChannel());
        // The step HiddenPowerEnergyMixin runs inside EnergyService.extractAEPower.
        assertEquals(1_000, HiddenPowerNetwork.extract(List.of(grid), 1_000, Actionable.MODULATE), 1e-9);
        assertEquals(98_000, connected.getForgeEnergyStorage(null).getEnergyStored());

        var spot = TestWorld.freeSpot();
        AEContainerProtectionBlockEntity neighbour = TestWorld.place("ae_container_protection", spot, owner);
        // The machine goes one block east of the container protection block, so it has a neighbour
        // to push into and no grid channel.
        AEHiddenBackupPowerBlockEntity isolated = TestWorld.place("ae_hidden_backup_power", spot.relative(Direction.EAST), owner);
        insertCell(owner, isolated, cellHolding(100_000));
        TestWorld.tick(1);
        assertFalse(isolated.hasChannel());
        assertEquals(8_000, neighbour.getForgeEnergyStorage().getEnergyStored());
        assertEquals(92_000, isolated.getForgeEnergyStorage(null).getEnergyStored());
    }

    /**
     * After the block is broken, the cell drops as its own item, and the other drop is the
     * machine's block item. Placing that item three blocks south brings back all 100,000 FE.
     */
    @Test
    void storedEnergyLeavesWithTheBrokenBlockAndReturnsWhenItIsPlacedAgain() {
        var owner = TestWorld.player();
        var spot = TestWorld.freeSpot();
        AEHiddenBackupPowerBlockEntity machine = TestWorld.place("ae_hidden_backup_power", spot, owner);
        TestWorld.power(machine, 1);
        insertCell(owner, machine, cellHolding(100_000));
        TestWorld.tick(1);
        assertTrue(owner.gameMode.destroyBlock(spot));

        var level = TestWorld.level();
        var drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(spot).inflate(2)).stream().map(ItemEntity::getItem).toList();
        assertTrue(drops.stream().anyMatch(stack -> stack.is(FE_CELL)));
        var item = drops.stream().filter(stack -> !stack.is(FE_CELL)).findFirst().orElseThrow();
        // Places the dropped item through BlockItem.place with a hit on the top of the new spot,
        // as a player's use would.
        var again = spot.relative(Direction.SOUTH, 3);
        ((BlockItem) item.getItem()).place(new BlockPlaceContext(level, owner, InteractionHand.MAIN_HAND, item,
                new BlockHitResult(Vec3.atCenterOf(again), Direction.UP, again, false)));
        var placed = (AEHiddenBackupPowerBlockEntity) level.getBlockEntity(again);
        assertEquals(100_000, placed.getForgeEnergyStorage(null).getEnergyStored());
    }
}
