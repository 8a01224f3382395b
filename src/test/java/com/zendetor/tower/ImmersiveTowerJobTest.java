/*
 * Builds an Immersive Tower through the setup menu of a multiblock display and checks that it
 * serves AE2 crafting. The test adds an Immersive Engineering crusher recipe, encodes a matching
 * processing pattern onto the tower's first pattern screen, and then crafts through the grid.
 * builtTower is also used by StructuresJobTest, so its setup must keep working for both tests: a
 * powered display, with the material of every formation cell stocked in ME storage.
 */
package com.zendetor.tower;

import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.definitions.AEBlocks;

import blusunrize.immersiveengineering.api.crafting.CrusherRecipe;

import com.zendetor.ImmersiveTowerMenu;
import com.zendetor.MultiblockDisplayBlock;
import com.zendetor.MultiblockDisplayBlockEntity;
import com.zendetor.MultiblockDisplayMenu;
import com.zendetor.TestCrafting;
import com.zendetor.TestWorld;
import com.zendetor.factory.ProcessingCraftingProvider;
import com.zendetor.structure.ImmersiveTowerFormation;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ImmersiveTowerJobTest {
    /** A tower built through the setup menu of one display, with its materials taken from ME; returns its controller. */
    public static MultiblockDisplayBlockEntity builtTower(ServerPlayer owner) {
        var pos = TestWorld.freeSpot();
        MultiblockDisplayBlockEntity anchor = TestWorld.place("ae_multiblock_display", pos, owner);
        // The display's grid is given a large power amount so energy never limits placement, and
        // each cell of the formation definition gets its materialCount inserted, so no block is
        // missing when the tower is placed.
        var storage = TestWorld.power(anchor, 1_000_000_000).getStorageService().getInventory();
        for (var cell : ImmersiveTowerFormation.definition().cells()) {
            storage.insert(AEItemKey.of(cell.state().getBlock()), cell.materialCount(), Actionable.MODULATE, IActionSource.empty());
        }
        // Using the display opens its setup menu as the owner's container; the tower is selected
        // before the place button is pressed, and one tick runs before the anchor is returned.
        TestWorld.use(owner, pos);
        owner.containerMenu.broadcastChanges();
        owner.containerMenu.clickMenuButton(owner, MultiblockDisplayMenu.SELECT_IMMERSIVE_TOWER);
        owner.containerMenu.clickMenuButton(owner, MultiblockDisplayMenu.PLACE_IMMERSIVE_TOWER);
        TestWorld.tick(1);
        // The anchor display itself is the tower's controller, which the test below checks through
        // its role.
        return anchor;
    }

    @Test
    void towerSetUpThroughItsMenuCraftsACrusherRecipeForAe2() throws Exception {
        // Crusher recipe: 1 raw iron gives 2 iron nuggets, with no secondary outputs. Nothing
        // removes it from the recipe manager after the test.
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("immersiveengineering:crusher/raw_iron"),
                new CrusherRecipe(Ingredient.of(Items.RAW_IRON), new ItemStack(Items.IRON_NUGGET, 2), List.of())));
        var owner = TestWorld.player();
        var controller = builtTower(owner);
        assertEquals(MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER, controller.role());
        // Recomputes the formation from the controller's position and facing to find the first
        // pattern screen, which must have taken the pattern role.
        var tower = ImmersiveTowerFormation.at(controller.getBlockPos(), controller.getBlockState().getValue(MultiblockDisplayBlock.FACING));
        var screen = (MultiblockDisplayBlockEntity) TestWorld.level().getBlockEntity(tower.screen(0));
        assertEquals(MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_PATTERN, screen.role());

        var nugget = AEItemKey.of(Items.IRON_NUGGET);
        // The pattern matches the crusher recipe, with 1 raw iron in and 2 nuggets out.
        var pattern = PatternDetailsHelper.encodeProcessingPattern(
                List.of(new GenericStack(AEItemKey.of(Items.RAW_IRON), 1)), List.of(new GenericStack(nugget, 2)));
        screen.getTerminalPatternInventory().addItems(pattern);
        // Ticks run before the checks so that the screen's new pattern reaches the grid's crafting
        // service.
        TestWorld.tick(20);
        var grid = controller.getMainNode().getGrid();
        var crafting = grid.getCraftingService();
        assertTrue(crafting.isCraftable(nugget));
        var provider = (ProcessingCraftingProvider) controller.getMainNode().getNode().getService(ICraftingProvider.class);
        // A batch capacity above zero means the controller's provider can take at least one run of
        // this pattern.
        assertTrue(provider.batchCapacity(PatternDetailsHelper.decodePattern(pattern, TestWorld.level())) > 0);

        var storage = grid.getStorageService().getInventory();
        // One raw iron is exactly the input of one pattern run, so after crafting 2 nuggets the
        // raw iron count drops to 0.
        storage.insert(AEItemKey.of(Items.RAW_IRON), 1, Actionable.MODULATE, IActionSource.empty());
        TestWorld.use(owner, controller.getBlockPos());
        assertInstanceOf(ImmersiveTowerMenu.class, owner.containerMenu);
        // The tower works only on a network that holds more than its own screens: the player's
        // network has an ME pattern provider, here under the controller.
        var below = controller.getBlockPos().below();
        var patternProvider = AEBlocks.PATTERN_PROVIDER.block();
        // setPlacedBy is called as well, with the owner as placer, because setBlockAndUpdate alone
        // does not run the block's placement hook.
        TestWorld.level().setBlockAndUpdate(below, patternProvider.defaultBlockState());
        patternProvider.setPlacedBy(TestWorld.level(), below, patternProvider.defaultBlockState(), owner, new ItemStack(patternProvider));
        // Asking for 2 nuggets needs exactly one pattern run.
        TestCrafting.craft(grid, nugget, 2);
        assertEquals(2, storage.getAvailableStacks().get(nugget));
        assertEquals(0, storage.getAvailableStacks().get(AEItemKey.of(Items.RAW_IRON)));
    }
}
