/*
 * Checks that a formed reactor serves as an AE2 pattern provider for an Extreme Reactors fluidizer
 * recipe. The test registers a recipe turning one raw iron into 100 mB of lava and stocks the
 * controller's powered grid with one block per structure cell. It builds the structure from the
 * controller menu and puts a matching processing pattern into the structure's pattern block. It
 * then crafts lava through the grid's crafting service and dismantles the structure, expecting its
 * blocks and the pattern back in ME storage.
 */
package com.zendetor.reactor;

import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.ReactorControllerBlockEntity;
import com.zendetor.ReactorControllerMenu;
import com.zendetor.ReactorPatternBlockEntity;
import com.zendetor.TestCrafting;
import com.zendetor.TestWorld;

import it.zerono.mods.extremereactors.gamecontent.multiblock.fluidizer.recipe.FluidizerSolidRecipe;
import it.zerono.mods.zerocore.lib.recipe.ingredient.ItemStackRecipeIngredient;
import it.zerono.mods.zerocore.lib.recipe.result.FluidStackRecipeResult;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReactorJobTest {
    @Test
    void builtReactorCraftsItsFluidizerPatternForAe2AndDismantlesIntoMe() throws Exception {
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("bigreactors:fluidizer/solid/raw_iron"),
                new FluidizerSolidRecipe(new ItemStackRecipeIngredient(Ingredient.of(Items.RAW_IRON), 1),
                        new FluidStackRecipeResult(new FluidStack(Fluids.LAVA, 100)))));
        var owner = TestWorld.player();
        var pos = TestWorld.freeSpot();
        ReactorControllerBlockEntity controller = TestWorld.place("ae_reactors_controller", pos, owner);
        var storage = TestWorld.power(controller, 1_000_000_000).getStorageService().getInventory();
        // One item per cell, so a block used by several cells is stocked as many times as it is
        // placed.
        for (var cell : ReactorStructure.definition().cells()) {
            storage.insert(AEItemKey.of(BuiltInRegistries.BLOCK.get(cell.block())), 1, Actionable.MODULATE, IActionSource.empty());
        }
        TestWorld.use(owner, pos);
        owner.containerMenu.clickMenuButton(owner, ReactorControllerMenu.PLACE_STRUCTURE);
        assertEquals(ReactorControllerBlockEntity.STATUS_PLACED, controller.actionStatus());
        assertTrue(controller.isFormed());

        // The pattern block is found by mapping the first pattern offset of the structure
        // definition through the formed structure's position.
        var patterns = (ReactorPatternBlockEntity) TestWorld.level()
                .getBlockEntity(controller.formation().position(ReactorStructure.definition().patternOffsets().getFirst()));
        var lava = AEFluidKey.of(Fluids.LAVA);
        // Encodes the same conversion as the recipe: 1 raw iron in, 100 mB of lava out.
        var pattern = PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(AEItemKey.of(Items.RAW_IRON), 1)),
                List.of(new GenericStack(lava, 100)));
        patterns.setItem(0, pattern);
        TestWorld.tick(25);
        var grid = controller.getMainNode().getGrid();
        var crafting = grid.getCraftingService();
        assertTrue(crafting.isCraftable(lava));
        var details = PatternDetailsHelper.decodePattern(pattern, TestWorld.level());
        assertTrue(controller.processor().batchCapacity(controller, details) > 0);
        // Storage is read again from the controller's current grid now that the structure has
        // formed.
        storage = grid.getStorageService().getInventory();
        storage.insert(AEItemKey.of(Items.RAW_IRON), 2, Actionable.MODULATE, IActionSource.empty());
        // 200 mB at 100 per pattern run takes both raw iron, so lava ends at 200 and raw iron at
        // 0.
        TestCrafting.craft(grid, lava, 200);
        assertEquals(200, storage.getAvailableStacks().get(lava));
        assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(Items.RAW_IRON)));
        for (int click = 0; click < 8; click++) owner.containerMenu.clickMenuButton(owner, ReactorControllerMenu.DISMANTLE_STRUCTURE);
        assertEquals(ReactorControllerBlockEntity.STATUS_DISMANTLED, controller.actionStatus());
        assertFalse(controller.isFormed());
        // 214 casings return, the same number ReactorRulesTest sees a build consume from 200 in ME
        // plus 14 in the inventory; the pattern comes back as one item.
        assertEquals(214, storage.getAvailableStacks().get(AEItemKey.of(BuiltInRegistries.BLOCK.get(ReactorStructure.CASING))));
        assertEquals(1, storage.getAvailableStacks().get(AEItemKey.of(pattern)));
    }
}
