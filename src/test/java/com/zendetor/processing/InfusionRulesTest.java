/*
 * Checks the pedestal block's rules for automation, for a full output slot and for disabled crops.
 * altarFor registers an infusion recipe with a centre item and two identical pedestal items, then
 * places and powers a fresh altar for it. Seeds is a registered test item that provides a Crop
 * with a chosen enabled flag. Each test fills slot 0 with the centre item and slot 1 with two
 * pedestal items, then ticks past InfusionTiming.BASE_TICKS.
 */
package com.zendetor.processing;

import com.blakebr0.mysticalagriculture.api.crop.Crop;
import com.blakebr0.mysticalagriculture.api.crop.CropTier;
import com.blakebr0.mysticalagriculture.api.crop.ICropProvider;
import com.blakebr0.mysticalagriculture.crafting.recipe.InfusionRecipe;
import com.zendetor.InfusionPedestaBlockEntity;
import com.zendetor.TestWorld;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InfusionRulesTest {
    /**
     * A seed item that reports its own Crop, letting a test choose whether that crop is enabled.
     */
    private static final class Seeds extends Item implements ICropProvider {
        private final Crop crop;

        Seeds(String name, boolean enabled) {
            super(new Item.Properties());
            var id = ResourceLocation.fromNamespaceAndPath("mysticalagriculture", name);
            crop = new Crop(id, new CropTier(ResourceLocation.fromNamespaceAndPath("mysticalagriculture", "1"), 1), () -> this).setEnabled(enabled);
            // The item is registered under "<name>_seeds" in the mysticalagriculture namespace,
            // and its crop's item supplier points back at this same item.
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("mysticalagriculture", name + "_seeds"), this);
        }

        @Override
        public Crop getCrop() {
            return crop;
        }
    }

    /**
     * Each call adds its own recipe under a distinct id. The altar is powered with 1,000,000 so
     * energy never stops the craft.
     */
    private static InfusionPedestaBlockEntity altarFor(String id, Item center, Item pedestal, Item seed) {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(
                ResourceLocation.fromNamespaceAndPath("mysticalagriculture", "infusion/" + id),
                new InfusionRecipe(Ingredient.of(center), List.of(Ingredient.of(pedestal), Ingredient.of(pedestal)), new ItemStack(seed))));
        InfusionPedestaBlockEntity altar = TestWorld.place("ae_infusion_pedesta", TestWorld.freeSpot(), TestWorld.player());
        TestWorld.power(altar, 1_000_000);
        return altar;
    }

    /**
     * Through the item handler on the top face, slot 0 accepts only the centre ingredient and slot
     * 1 the pedestal ingredient, and slot 9 rejects inserts. After the craft, extracting from slot
     * 9 returns the membrane and leaves the output slot empty.
     */
    @Test
    void automationFeedsOnlyRecipeIngredientsAndTakesTheSeedOut() {
        var altar = altarFor("phantom_membrane", Items.BONE, Items.FEATHER, Items.PHANTOM_MEMBRANE);
        var handler = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, altar.getBlockPos(), Direction.UP);
        // All 3 cobblestone come back, because cobblestone is no ingredient of the recipe.
        assertEquals(3, handler.insertItem(0, new ItemStack(Items.COBBLESTONE, 3), false).getCount());
        assertTrue(handler.insertItem(0, new ItemStack(Items.BONE), false).isEmpty());
        assertTrue(handler.insertItem(1, new ItemStack(Items.FEATHER, 2), false).isEmpty());
        assertTrue(handler.insertItem(9, new ItemStack(Items.FEATHER), false).is(Items.FEATHER));
        TestWorld.tick(InfusionTiming.BASE_TICKS + 1);
        assertTrue(handler.extractItem(9, 64, false).is(Items.PHANTOM_MEMBRANE));
        assertTrue(altar.getItem(InfusionPedestaBlockEntity.OUTPUT_SLOT).isEmpty());
    }

    /**
     * Cobblestone in the output slot holds the craft back for two full cycles, so both rabbit
     * hides stay in place. Once the slot is emptied, one more cycle produces the rabbit foot.
     */
    @Test
    void anotherItemInTheOutputSlotStallsTheInfusionUntilTaken() {
        var altar = altarFor("rabbit_foot", Items.LEATHER, Items.RABBIT_HIDE, Items.RABBIT_FOOT);
        altar.setItem(InfusionPedestaBlockEntity.OUTPUT_SLOT, new ItemStack(Items.COBBLESTONE));
        altar.setItem(0, new ItemStack(Items.LEATHER));
        altar.setItem(1, new ItemStack(Items.RABBIT_HIDE, 2));
        TestWorld.tick(2 * InfusionTiming.BASE_TICKS);
        assertEquals(2, altar.getItem(1).getCount());
        assertTrue(altar.getItem(InfusionPedestaBlockEntity.OUTPUT_SLOT).is(Items.COBBLESTONE));
        altar.removeItemNoUpdate(InfusionPedestaBlockEntity.OUTPUT_SLOT);
        TestWorld.tick(InfusionTiming.BASE_TICKS + 1);
        assertTrue(altar.getItem(InfusionPedestaBlockEntity.OUTPUT_SLOT).is(Items.RABBIT_FOOT));
    }

    /**
     * Both recipes are complete, but only the enabled crop's seed is produced. The disabled altar
     * keeps both papers and its output slot stays empty.
     */
    @Test
    void onlySeedsOfEnabledCropsAreInfused() {
        var enabled = altarFor("inferium_seeds", Items.COAL, Items.FLINT, new Seeds("inferium", true));
        var disabled = altarFor("prosperity_seeds", Items.CLAY_BALL, Items.PAPER, new Seeds("prosperity", false));
        enabled.setItem(0, new ItemStack(Items.COAL));
        enabled.setItem(1, new ItemStack(Items.FLINT, 2));
        disabled.setItem(0, new ItemStack(Items.CLAY_BALL));
        disabled.setItem(1, new ItemStack(Items.PAPER, 2));
        TestWorld.tick(InfusionTiming.BASE_TICKS + 1);
        assertTrue(enabled.getItem(InfusionPedestaBlockEntity.OUTPUT_SLOT).getItem() instanceof Seeds);
        assertTrue(disabled.getItem(InfusionPedestaBlockEntity.OUTPUT_SLOT).isEmpty());
        assertEquals(2, disabled.getItem(1).getCount());
    }
}
