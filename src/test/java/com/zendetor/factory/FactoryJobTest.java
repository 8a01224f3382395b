/*
 * Exercises the multiblock factory from its controller. A helper stocks the controller's ME
 * storage with one block item per structure cell and opens its menu, and the place button builds
 * the structure. The tests check that the formed factory's pattern block joins the controller's
 * grid and serves AE2 crafting through Mekanism smelting. They also check that eight dismantle
 * clicks return the blocks and pattern to ME. Finally, a tier installer used on the controller
 * must upgrade a factory machine and raise the parallel count.
 */
package com.zendetor.factory;

import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.FactoryCasingBlock;
import com.zendetor.FactoryControllerBlock;
import com.zendetor.FactoryControllerBlockEntity;
import com.zendetor.FactoryControllerMenu;
import com.zendetor.FactoryPatternBlockEntity;
import com.zendetor.TestCrafting;
import com.zendetor.TestWorld;

import java.util.List;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;
import mekanism.common.recipe.MekanismRecipeType;

import mekanism.common.block.prefab.BlockTile;
import mekanism.common.content.blocktype.BlockType;

import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FactoryJobTest {
    /** A controller on a powered grid whose ME holds one block item for every cell of the factory. */
    static FactoryControllerBlockEntity controllerWithMaterials(ServerPlayer owner) {
        var pos = TestWorld.freeSpot();
        FactoryControllerBlockEntity controller = TestWorld.place("ae_factory_controller", pos, owner);
        // The grid gets a billion AE so that power never limits the build or the crafting below.
        var storage = TestWorld.power(controller, 1_000_000_000).getStorageService().getInventory();
        for (var cell : FactoryStructure.definition().cells()) {
            // Exactly one item is stocked per cell, so the build needs every unit; the rules tests
            // remove some to force a shortfall.
            storage.insert(AEItemKey.of(BuiltInRegistries.BLOCK.get(cell.block())), 1, Actionable.MODULATE, IActionSource.empty());
        }
        // Using the controller opens its menu as owner.containerMenu, which builtFactory and the
        // tests click afterwards.
        TestWorld.use(owner, pos);
        return controller;
    }

    static FactoryControllerBlockEntity builtFactory(ServerPlayer owner) {
        var controller = controllerWithMaterials(owner);
        owner.containerMenu.clickMenuButton(owner, FactoryControllerMenu.PLACE_STRUCTURE);
        return controller;
    }

    @Test
    void builtFactoryCraftsItsPatternsForAe2AndDismantlesIntoMe() throws Exception {
        // A Mekanism smelting recipe from raw iron to iron ingot gives the factory's smelting
        // machine something to run for the pattern below.
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("mekanism:smelting/raw_iron"),
                new ItemStackToItemStackRecipe(MekanismRecipeType.SMELTING,
                        ItemStackIngredient.of(Ingredient.of(Items.RAW_IRON), 1), new ItemStack(Items.IRON_INGOT))));
        var owner = TestWorld.player();
        var controller = builtFactory(owner);
        var stone = AEItemKey.of(Blocks.STONE);
        assertEquals(FactoryControllerBlockEntity.STATUS_PLACED, controller.actionStatus());
        assertTrue(controller.getBlockState().getValue(FactoryControllerBlock.FORMED));
        var formation = controller.formation();
        var casing = formation.position(FactoryStructure.definition().casingOffsets().getFirst());
        assertTrue(TestWorld.level().getBlockState(casing).getValue(FactoryCasingBlock.FORMED));

        var patterns = (FactoryPatternBlockEntity) TestWorld.level()
                .getBlockEntity(formation.position(FactoryStructure.definition().patternOffsets().getFirst()));
        var ingot = AEItemKey.of(Items.IRON_INGOT);
        var pattern = PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(Items.RAW_IRON), 1)),
                List.of(new GenericStack(ingot, 1)));
        patterns.setItem(0, pattern);
        // 25 ticks let the pattern block join the grid and publish its pattern before crafting is
        // checked.
        TestWorld.tick(25);
        IGrid grid = controller.getMainNode().getGrid();
        var storage = grid.getStorageService().getInventory();
        // Every stone stocked for the build has been used up.
        assertEquals(0, storage.getAvailableStacks().get(stone));
        assertSame(grid, patterns.getGridNode().getGrid());
        var crafting = grid.getCraftingService();
        assertTrue(crafting.isCraftable(ingot));
        var details = PatternDetailsHelper.decodePattern(pattern, TestWorld.level());
        // The processor must report room for at least one batch of this pattern, or the craft
        // below could not be handed out.
        assertTrue(controller.processor().batchCapacity(controller, details) > 0);
        storage.insert(AEItemKey.of(Items.RAW_IRON), 4, Actionable.MODULATE, IActionSource.empty());
        // The craft must be finished when this returns, since the counts are checked straight
        // after.
        TestCrafting.craft(grid, ingot, 4);
        assertEquals(4, storage.getAvailableStacks().get(ingot));
        assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(Items.RAW_IRON)));

        // Dismantling takes eight quick clicks by the same player; FactoryRulesTest shows that
        // interrupted or slow clicks do not add up.
        for (int click = 0; click < 8; click++) owner.containerMenu.clickMenuButton(owner, FactoryControllerMenu.DISMANTLE_STRUCTURE);
        assertEquals(FactoryControllerBlockEntity.STATUS_DISMANTLED, controller.actionStatus());
        assertFalse(controller.isFormed());
        assertTrue(TestWorld.level().getBlockState(casing).isAir());
        // All 5974 stone used by the build comes back, and the pattern inside the pattern block
        // returns to ME as an item.
        assertEquals(5974, storage.getAvailableStacks().get(stone));
        assertEquals(1, storage.getAvailableStacks().get(AEItemKey.of(pattern)));
    }

    @Test
    void absoluteTierInstallerOnTheControllerUpgradesTheFactoryMachines() {
        var extras = "mekanism_extras";
        var factoryId = ResourceLocation.fromNamespaceAndPath(extras, "absolute_smelting_factory");
        // The absolute smelting factory is registered only when missing, so the upgrade has a
        // block to swap in.
        if (!BuiltInRegistries.BLOCK.containsKey(factoryId)) {
            Registry.register(BuiltInRegistries.BLOCK, factoryId, new BlockTile(new BlockType(), BlockBehaviour.Properties.of()));
        }
        var owner = TestWorld.player();
        var controller = builtFactory(owner);
        TestWorld.tick(1);
        // Value 1 of the controller's menu data is read as the parallel count before the upgrade.
        int parallel = controller.getMenuData().get(1);
        owner.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TestWorld.item(extras + ":absolute_tier_installer"), 16));
        var pos = controller.getBlockPos();
        TestWorld.click(owner, InteractionHand.MAIN_HAND, pos, Direction.NORTH);
        var smelting = FactoryStructure.definition().cells().stream()
                .filter(cell -> cell.block().getPath().equals("ultimate_smelting_factory")).findFirst().orElseThrow();
        var machine = controller.formation().position(smelting.offset());
        // The cell that held the ultimate smelting factory now holds the absolute tier block.
        assertEquals(factoryId, BuiltInRegistries.BLOCK.getKey(TestWorld.level().getBlockState(machine).getBlock()));
        assertTrue(owner.getMainHandItem().isEmpty());
        // The whole stack of 16 installers is consumed, and the parallel count rises by 256.
        assertEquals(parallel + 256, controller.getMenuData().get(1));
    }
}
