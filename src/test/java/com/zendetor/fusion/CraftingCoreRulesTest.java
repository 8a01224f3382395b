/*
 * Covers two rules of the crafting core: how many ingredient slots take part, and what happens to
 * ingredients marked false. A third check fills the core through the block item handler that other
 * machines use. Both tests register a DRACONIUM fusion recipe through a shared helper. They then
 * place and power a fresh core, set its slots and tick the world a fixed number of ticks. The
 * result is read from the network inventory and the core's slots.
 */
package com.zendetor.fusion;

import appeng.api.stacks.AEItemKey;

import com.brandon3055.brandonscore.api.TechLevel;
import com.brandon3055.draconicevolution.crafting.FusionRecipe;
import com.zendetor.CraftingCoreBlockEntity;
import com.zendetor.TestWorld;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CraftingCoreRulesTest {
    /**
     * CoreInjectors.duration(0, 0) plus a margin of 5 ticks, so a craft that can start has time to
     * finish before the assertions run.
     */
    private static final int TICKS = CoreInjectors.duration(0, 0) + 5;

    /**
     * Registers a fusion recipe under the draconicevolution "fusion/" id path with a fixed cost of
     * 2_000 and tier DRACONIUM, so these tests depend only on injector count and not on tier. The
     * varargs become the recipe's ingredient list in order.
     */
    private static void addRecipe(String id, ItemStack result, net.minecraft.world.item.Item catalyst,
                                  FusionRecipe.FusionIngredient... parts) {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("draconicevolution", "fusion/" + id),
                new FusionRecipe(result, Ingredient.of(catalyst), 2_000, TechLevel.DRACONIUM, List.of(parts))));
    }

    @Test
    void onlySlotsUnlockedByTheInjectorCountTakePartAndKeptIngredientsStay() {
        // The shard is marked true and the crystals false, so the second stage can tell a consumed
        // ingredient from a kept one.
        addRecipe("heart", new ItemStack(Items.HEART_OF_THE_SEA), Items.NAUTILUS_SHELL,
                new FusionRecipe.FusionIngredient(Ingredient.of(Items.PRISMARINE_SHARD), true),
                new FusionRecipe.FusionIngredient(Ingredient.of(Items.PRISMARINE_CRYSTALS), false));
        CraftingCoreBlockEntity core = TestWorld.place("ae_crafting_core", TestWorld.freeSpot(), TestWorld.player());
        var network = TestWorld.power(core, 1e9).getStorageService().getInventory();
        var injector = TestWorld.item("draconicevolution:basic_crafting_injector");
        // One injector: the recipe needs slots 0 and 1, so this stage must produce no heart of the
        // sea.
        core.setItem(CraftingCoreBlockEntity.INJECTOR_SLOT, new ItemStack(injector, 1));
        core.setItem(CraftingCoreBlockEntity.CENTER_SLOT, new ItemStack(Items.NAUTILUS_SHELL));
        core.setItem(0, new ItemStack(Items.PRISMARINE_SHARD));
        core.setItem(1, new ItemStack(Items.PRISMARINE_CRYSTALS));
        TestWorld.tick(TICKS);
        assertEquals(0, network.getAvailableStacks().get(AEItemKey.of(Items.HEART_OF_THE_SEA)));

        // With two injectors both filled slots take part, and the same core crafts on the next
        // run.
        core.setItem(CraftingCoreBlockEntity.INJECTOR_SLOT, new ItemStack(injector, 2));
        TestWorld.tick(TICKS);
        assertEquals(1, network.getAvailableStacks().get(AEItemKey.of(Items.HEART_OF_THE_SEA)));
        // The shard, marked true, is used up; the crystals, marked false, stay in slot 1.
        assertTrue(core.getItem(0).isEmpty());
        assertTrue(core.getItem(1).is(Items.PRISMARINE_CRYSTALS));
    }

    @Test
    void anotherMachineFillsTheCoreThroughItsItemHandler() {
        addRecipe("echo", new ItemStack(Items.ECHO_SHARD), Items.GHAST_TEAR,
                new FusionRecipe.FusionIngredient(Ingredient.of(Items.AMETHYST_SHARD), true));
        CraftingCoreBlockEntity core = TestWorld.place("ae_crafting_core", TestWorld.freeSpot(), TestWorld.player());
        var network = TestWorld.power(core, 1e9).getStorageService().getInventory();
        core.setItem(CraftingCoreBlockEntity.INJECTOR_SLOT, new ItemStack(TestWorld.item("draconicevolution:basic_crafting_injector")));
        // The handler is the one the level exposes for the core's position on its north face, as a
        // neighbouring machine would get it.
        var handler = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, core.getBlockPos(), Direction.NORTH);
        // Cobblestone matches nothing in the recipe, so the insert hands back the whole stack of
        // 1.
        assertEquals(1, handler.insertItem(1, new ItemStack(Items.COBBLESTONE), false).getCount());
        // Through the handler, slot 0 takes the catalyst and slot 1 the single ingredient; each
        // insert returns an empty remainder.
        assertTrue(handler.insertItem(0, new ItemStack(Items.GHAST_TEAR), false).isEmpty());
        assertTrue(handler.insertItem(1, new ItemStack(Items.AMETHYST_SHARD), false).isEmpty());
        TestWorld.tick(TICKS);
        assertEquals(1, network.getAvailableStacks().get(AEItemKey.of(Items.ECHO_SHARD)));
        // After the craft both handler slots read empty, so the catalyst and the ingredient marked
        // true were both consumed.
        assertTrue(handler.getStackInSlot(0).isEmpty() && handler.getStackInSlot(1).isEmpty());
    }
}
