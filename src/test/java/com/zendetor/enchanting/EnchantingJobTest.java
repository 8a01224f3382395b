/*
 * Drives the AE enchanting table through its menu as a player would. A test enchantment is
 * registered when missing; the player then opens the table by using the block, quick-moves a book
 * in, picks enchantments and levels with menu button ids, and confirms. The first test checks a
 * maximum-level Sharpness book and the energy taken from the grid. The second checks that an empty
 * or conflicting choice is refused, and that a confirmed job on an underpowered grid keeps its
 * item locked in the table until power arrives.
 */
package com.zendetor.enchanting;

import appeng.api.config.Actionable;

import com.zendetor.AEEnchantingTableBlockEntity;
import com.zendetor.AEEnchantingTableMenu;
import com.zendetor.TestWorld;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EnchantingJobTest {
    private static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    private static final ResourceKey<Enchantment> SMITE = key("smite");

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }

    /**
     * Returns the holder for key and registers a new enchantment only when the registry lacks it,
     * so repeated calls across tests reuse one entry. Exclusive names the enchantment it must not
     * share an item with; this is how Sharpness and Smite are made to conflict.
     */
    private static Holder<Enchantment> enchantment(ResourceKey<Enchantment> key, ResourceKey<Enchantment> exclusive) {
        Registry<Enchantment> registry = TestWorld.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        if (!registry.containsKey(key)) Registry.register(registry, key.location(), new Enchantment(
                Component.translatable("enchantment.minecraft." + key.location().getPath()),
                TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("enchantable/sharp_weapon")), 3, Set.of(exclusive)));
        return registry.getHolderOrThrow(key);
    }

    /** Opens the table's menu with a click by the player beside it and moves a book into it from the hotbar. */
    private static AEEnchantingTableMenu openWithBook(AEEnchantingTableBlockEntity table, ServerPlayer player) {
        var pos = table.getBlockPos();
        // The player is moved onto the block above the table so that it is within reach when the
        // block is used.
        player.setPos(Vec3.atCenterOf(pos.above()));
        TestWorld.level().getBlockState(pos).useWithoutItem(TestWorld.level(), player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        var menu = (AEEnchantingTableMenu) player.containerMenu;
        player.getInventory().add(new ItemStack(Items.BOOK));
        // Quick-moving menu slot 28 shifts the freshly added book from the player's inventory into
        // the table.
        menu.clicked(28, 0, ClickType.QUICK_MOVE, player);
        return menu;
    }

    @Test
    void bookChosenSharpnessThreeBecomesEnchantedBookPaidFromGrid() {
        var sharpness = enchantment(SHARPNESS, SMITE);
        var player = TestWorld.player();
        AEEnchantingTableBlockEntity table = TestWorld.place("ae_enchanting_table", TestWorld.freeSpot(), player);
        var grid = TestWorld.power(table, 1_000_000);
        var menu = openWithBook(table, player);
        assertTrue(menu.clickMenuButton(player, menu.actionId(sharpness, AEEnchantingTableMenu.MAXIMUM)));
        // The shown price is the level count times the per-level rate, 3 × AE_PER_LEVEL, before
        // anything is paid.
        assertEquals(3 * EnchantingRules.AE_PER_LEVEL, menu.energyCost());
        assertTrue(menu.clickMenuButton(player, AEEnchantingTableMenu.CONFIRM));
        TestWorld.tick(2);
        var result = table.getItem(0);
        assertTrue(result.is(Items.ENCHANTED_BOOK));
        assertEquals(3, EnchantmentHelper.getEnchantmentsForCrafting(result).getLevel(sharpness));
        // Only grid storage is measured, and besides the 3-level price it is short by
        // EnchantingEnergyStorage.CAPACITY, so both amounts are subtracted from the starting
        // 1,000,000.
        assertEquals(1_000_000 - EnchantingEnergyStorage.CAPACITY - 3 * EnchantingRules.AE_PER_LEVEL, grid.getEnergyService().getStoredPower(), 1e-6);
    }

    @Test
    void conflictingChoiceIsRefusedAndShortPowerHoldsTheLockedItemUntilPaid() {
        var sharpness = enchantment(SHARPNESS, SMITE);
        var smite = enchantment(SMITE, SHARPNESS);
        var player = TestWorld.player();
        AEEnchantingTableBlockEntity table = TestWorld.place("ae_enchanting_table", TestWorld.freeSpot(), player);
        // The grid starts with one level's worth of AE, which is less than the two-level job
        // chosen below.
        var grid = TestWorld.power(table, EnchantingRules.AE_PER_LEVEL);
        var menu = openWithBook(table, player);
        // Confirming with nothing selected is refused.
        assertFalse(menu.clickMenuButton(player, AEEnchantingTableMenu.CONFIRM));
        assertTrue(menu.clickMenuButton(player, menu.actionId(sharpness, AEEnchantingTableMenu.INCREASE)));
        assertTrue(menu.clickMenuButton(player, menu.actionId(sharpness, AEEnchantingTableMenu.INCREASE)));
        // Smite is refused because Sharpness, already chosen at level 2, excludes it.
        assertFalse(menu.clickMenuButton(player, menu.actionId(smite, AEEnchantingTableMenu.SELECT)));
        // Confirm is accepted even though the grid cannot yet cover the price; the job then waits
        // for power.
        assertTrue(menu.clickMenuButton(player, AEEnchantingTableMenu.CONFIRM));
        TestWorld.tick(5);
        // Trying to quick-move the book out of table slot 0 while the job waits must leave it
        // there.
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertTrue(table.getItem(0).is(Items.BOOK));
        assertTrue(table.isWorking());
        grid.getEnergyService().injectPower(1_000_000, Actionable.MODULATE);
        // Once power is injected, two ticks are enough for the held job to finish with Sharpness 2
        // and no Smite.
        TestWorld.tick(2);
        assertEquals(2, EnchantmentHelper.getEnchantmentsForCrafting(table.getItem(0)).getLevel(sharpness));
        assertEquals(0, EnchantmentHelper.getEnchantmentsForCrafting(table.getItem(0)).getLevel(smite));
    }
}
