/*
 * Checks the salvaging table. A static setup registers two salvaging recipes: a diamond pickaxe
 * gives two of a registered material, and an iron helmet gives sixty-four. Each test places a
 * powered table owned by a fresh player and opens its menu with a right-click. It then drives the
 * table with menu button ids: 110 salvages the input at once, and 111 turns on passive mode. In
 * passive mode the table takes gear from the grid's storage, and also from the owner's inventory
 * once 113 is pressed. Energy is read as the grid's store plus the table's own buffer, since
 * either may hold what power() injected.
 */
package com.zendetor;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;

import dev.shadowsoffire.apotheosis.Apoth;
import dev.shadowsoffire.apotheosis.affix.salvaging.SalvagingRecipe;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SalvagingJobTest {
    private static Item material;

    @BeforeAll
    static void salvagingRecipe() {
        // TestWorld.item returns the item if it is registered, and otherwise registers a plain
        // item, so the recipes below always have an output item.
        material = TestWorld.item("apotheosis:rare_material");
        // Both counts of this output are 2, and the tests expect exactly 2 of the material from
        // one pickaxe.
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("apotheosis:salvaging/pickaxe"),
                new SalvagingRecipe(Ingredient.of(Items.DIAMOND_PICKAXE),
                        List.of(new SalvagingRecipe.OutputData(new ItemStack(material), 2, 2)))));
        // Sixty-four is a full stack, so each helmet's product fills one whole output slot; the
        // second test relies on this to count how many units fit.
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("apotheosis:salvaging/helmet"),
                new SalvagingRecipe(Ingredient.of(Items.IRON_HELMET),
                        List.of(new SalvagingRecipe.OutputData(new ItemStack(material), 64, 64)))));
    }

    /**
     * The pickaxe carries the rare rarity component; a plain diamond pickaxe lacks it, and the
     * passive-mode test shows the plain one is left alone.
     */
    private static ItemStack gear() {
        var pickaxe = new ItemStack(Items.DIAMOND_PICKAXE);
        pickaxe.set(Apoth.Components.RARITY, ResourceLocation.parse("apotheosis:rare"));
        return pickaxe;
    }

    @Test
    void theSalvageButtonTurnsTheInputIntoItsProducts() {
        var owner = TestWorld.player();
        SalvagingTableBlockEntity table = TestWorld.place("ae_salvaging_table", TestWorld.freeSpot(), owner);
        var grid = TestWorld.power(table, 1_000_000);
        TestWorld.tick(1);
        owner.getInventory().setItem(0, gear());
        TestWorld.use(owner, table.getBlockPos());
        var menu = owner.containerMenu;
        // Shift-clicking the first hotbar slot of the menu moves the pickaxe, set in inventory
        // slot 0, into the table's input slot 0.
        menu.clicked(SalvagingTableMenu.HOTBAR_START, 0, ClickType.QUICK_MOVE, owner);
        menu.clickMenuButton(owner, 110);

        // After button 110 the input is empty and the two materials sit in slot 12, the first slot
        // the table fills with products.
        assertTrue(table.getItem(0).isEmpty());
        assertTrue(ItemStack.matches(new ItemStack(material, 2), table.getItem(12)));
        // One unit cost 64 AE: 1,000,000 injected, less 64, is what must remain between grid and
        // buffer.
        assertEquals(1_000_000 - 64, grid.getEnergyService().getStoredPower() + table.getAECurrentPower(), 1e-6);
    }

    @Test
    void theSalvageButtonStopsAtTheFirstUnitWhoseProductsDoNotFit() {
        var owner = TestWorld.player();
        SalvagingTableBlockEntity table = TestWorld.place("ae_salvaging_table", TestWorld.freeSpot(), owner);
        var grid = TestWorld.power(table, 1_000_000);
        var level = TestWorld.level();
        var automation = level.getCapability(Capabilities.ItemHandler.BLOCK, table.getBlockPos(), Direction.UP);
        // Seven helmets enter slots 0 to 6 through the item handler on the top face, as automation
        // would insert them.
        for (int slot = 0; slot < 7; slot++) automation.insertItem(slot, new ItemStack(Items.IRON_HELMET), false);
        TestWorld.tick(1);
        TestWorld.use(owner, table.getBlockPos());
        owner.containerMenu.clickMenuButton(owner, 110);

        // Each helmet's 64 products fill one of the six output slots 12 to 17, so only six units
        // fit; the seventh helmet stays in slot 6 and only 6 × 64 = 384 AE is paid.
        for (int slot = 12; slot < 18; slot++) assertEquals(64, table.getItem(slot).getCount());
        assertTrue(table.getItem(6).is(Items.IRON_HELMET));
        assertEquals(1_000_000 - 6 * 64, grid.getEnergyService().getStoredPower() + table.getAECurrentPower(), 1e-6);
    }

    @Test
    void passiveModePullsGearFromMeAndDeliversTheProductsToMe() {
        var owner = TestWorld.player();
        SalvagingTableBlockEntity table = TestWorld.place("ae_salvaging_table", TestWorld.freeSpot(), owner);
        var storage = TestWorld.power(table, 1_000_000).getStorageService().getInventory();
        // One rare pickaxe and one plain pickaxe go into the grid's storage; they are different
        // keys because of the rarity component.
        storage.insert(AEItemKey.of(gear()), 1, Actionable.MODULATE, IActionSource.empty());
        storage.insert(AEItemKey.of(Items.DIAMOND_PICKAXE), 1, Actionable.MODULATE, IActionSource.empty());
        TestWorld.use(owner, table.getBlockPos());
        owner.containerMenu.clickMenuButton(owner, 111);
        // Forty ticks give passive mode time to pull the gear and store its products.
        TestWorld.tick(40);

        // The rare pickaxe is gone, the plain one is still there, and its two materials have come
        // back into storage.
        assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(gear())));
        assertEquals(1, storage.getAvailableStacks().get(AEItemKey.of(Items.DIAMOND_PICKAXE)));
        assertEquals(2, storage.getAvailableStacks().get(AEItemKey.of(material)));
    }

    @Test
    void gearTheOwnerHasHeldStaysOutOfTheBagScan() {
        var owner = TestWorld.player();
        SalvagingTableBlockEntity table = TestWorld.place("ae_salvaging_table", TestWorld.freeSpot(), owner);
        var storage = TestWorld.power(table, 1_000_000).getStorageService().getInventory();
        TestWorld.use(owner, table.getBlockPos());
        owner.containerMenu.clickMenuButton(owner, 111);
        owner.containerMenu.clickMenuButton(owner, 113);
        var inventory = owner.getInventory();
        // The gear is first placed in the selected hotbar slot and held for one tick.
        inventory.setItem(inventory.selected, gear());
        TestWorld.tick(1);
        // The held pickaxe is then moved to slot 5, and a fresh one that was never held is put in
        // slot 6.
        inventory.setItem(5, inventory.removeItemNoUpdate(inventory.selected));
        inventory.setItem(6, gear());
        TestWorld.tick(40);

        // Only the never-held pickaxe is salvaged; its two materials reach storage while slot 5
        // keeps the pickaxe that was held.
        assertEquals(Items.DIAMOND_PICKAXE, inventory.getItem(5).getItem());
        assertTrue(inventory.getItem(6).isEmpty());
        assertEquals(2, storage.getAvailableStacks().get(AEItemKey.of(material)));
    }
}
