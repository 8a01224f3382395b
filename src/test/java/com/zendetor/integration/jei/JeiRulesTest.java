/*
 * Checks, through JEI's transfer manager, how recipes from the brewing and energizing categories
 * are written into an AE2 pattern encoding terminal, and how the brewing screen offers a clickable
 * area that opens its category. Each test builds a fresh terminal menu for the shared client
 * player. Recipe entries go through transfer, which looks up the JEI category for the recipe type
 * and passes doTransfer on. A false call only checks; a true call encodes. The screen test changes
 * the carried stack on the shared menu and resets it at the end.
 */
package com.zendetor.integration.jei;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.menu.me.items.PatternEncodingTermMenu;
import appeng.parts.encoding.EncodingMode;

import com.zendetor.TestWorld;
import com.zendetor.brewing.BrewingRecipes;
import com.zendetor.client.AEBrewingScreen;
import com.zendetor.energizing.EnergizingRecipes;

import java.util.List;

import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferManager;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JeiRulesTest {
    /**
     * One recipe id serves every entry built here; the tests only look at transfer results and
     * slot contents, never at the id.
     */
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("ae2mm", "test/rules");

    private static PatternEncodingTermMenu terminal() {
        return new PatternEncodingTermMenu(1, HostExample.loadClient().player().getInventory(), null);
    }

    /**
     * orElseThrow fails with NoSuchElementException when the recipe type has no registered
     * category, so a missing category shows up as an exception rather than as a refused transfer.
     */
    private static <R> IRecipeTransferManager.Result transfer(PatternEncodingTermMenu terminal, RecipeType<R> type, R recipe,
            boolean doTransfer) {
        var jei = HostExample.loadClient().jei();
        return jei.getRuntime().getRecipeTransferManager().transfer(terminal, jei.getCategories().getCategory(type).orElseThrow(),
                recipe, HostExample.loadClient().player(), false, doTransfer);
    }

    @Test
    void aCheckedTransferWritesNothingAndRecipesThatCannotBeEncodedAreRefused() {
        var terminal = terminal();
        // A bottle-filling entry with water as output; checked with doTransfer false, it must
        // report no error.
        var fill = new BrewingRecipes.Entry(ID, new ItemStack(Items.GLASS_BOTTLE), ItemStack.EMPTY, BrewingRecipes.water(), true);
        assertNull(transfer(terminal, BrewingJeiPlugin.TYPE, fill, false).error());
        // The same entry with an empty output must be refused with an error, even with doTransfer
        // true.
        var noOutput = new BrewingRecipes.Entry(ID, new ItemStack(Items.GLASS_BOTTLE), ItemStack.EMPTY, ItemStack.EMPTY, true);
        assertNotNull(transfer(terminal, BrewingJeiPlugin.TYPE, noOutput, true).error());
        // Neither the check nor the refused transfer may touch the terminal: it stays in crafting
        // mode and the first processing input stays empty, which a partly applied transfer would
        // break.
        assertEquals(EncodingMode.CRAFTING, terminal.getMode());
        assertTrue(terminal.getProcessingInputSlots()[0].getItem().isEmpty());
    }

    @Test
    void brewingPatternsTakeThreeBottlesAndOneIngredientAndEnergizingPatternsKeepTheOutputCount() {
        var terminal = terminal();
        // A mixing entry: water bottle base, nether wart ingredient, potion output.
        var mix = new BrewingRecipes.Entry(ID, BrewingRecipes.water(), new ItemStack(Items.NETHER_WART), new ItemStack(Items.POTION), false);
        assertNull(transfer(terminal, BrewingJeiPlugin.TYPE, mix, true).error());
        // The base is encoded as a stack of three water bottles in the first input slot and the
        // ingredient as one nether wart in the second.
        assertEquals(new GenericStack(AEItemKey.of(BrewingRecipes.water()), 3), GenericStack.unwrapItemStack(terminal.getProcessingInputSlots()[0].getItem()));
        assertEquals(new GenericStack(AEItemKey.of(Items.NETHER_WART), 1), GenericStack.unwrapItemStack(terminal.getProcessingInputSlots()[1].getItem()));
        // The first ingredient offers copper or iron, and the pattern takes copper, the first
        // choice listed; the output count of 4 must reach the output slot unchanged rather than
        // being cut to 1.
        var energizing = new EnergizingRecipes.Entry(ID, List.of(Ingredient.of(Items.COPPER_INGOT, Items.IRON_INGOT), Ingredient.of(Items.REDSTONE)),
                new ItemStack(Items.GOLD_INGOT, 4), 100);
        // This goes into the same terminal after the brewing recipe, so the checks below also show
        // that the energizing transfer overwrote input slots 0 and 1.
        assertNull(transfer(terminal, EnergizingJeiPlugin.TYPE, energizing, true).error());
        assertEquals(new GenericStack(AEItemKey.of(Items.COPPER_INGOT), 1), GenericStack.unwrapItemStack(terminal.getProcessingInputSlots()[0].getItem()));
        assertEquals(new GenericStack(AEItemKey.of(Items.REDSTONE), 1), GenericStack.unwrapItemStack(terminal.getProcessingInputSlots()[1].getItem()));
        assertEquals(new GenericStack(AEItemKey.of(Items.GOLD_INGOT), 4), GenericStack.unwrapItemStack(terminal.getProcessingOutputSlots()[0].getItem()));
    }

    @Test
    void theBrewingScreensRecipeAreaOpensTheBrewingCategoryUnlessAStackIsCarried() {
        var client = HostExample.loadClient();
        // Placing and using an ae_brewing block makes the player's containerMenu the brewing menu
        // the screen is built from.
        var pos = TestWorld.freeSpot();
        TestWorld.place("ae_brewing", pos, client.player());
        TestWorld.use(client.player(), pos);
        var screen = (AEBrewingScreen) MenuScreens.create(client.player().containerMenu, client.player().getInventory(), Component.literal("brewing"));
        var handler = client.jei().getGuiHandlers().getGuiContainerHandlers(screen).getFirst();
        // The point 90,50 lies inside the area asserted below, which spans x 86 to 110 and y 43 to
        // 67.
        var area = List.copyOf(handler.getGuiClickableAreas(screen, 90, 50)).getFirst();
        Rect2i rect = area.getArea();
        assertEquals(List.of(86, 43, 24, 24), List.of(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
        var recipes = client.jei().getRuntime().getRecipesGui();
        // Clicking the area must open the brewing category alone.
        area.onClick(new IFocusFactory(), recipes);
        assertEquals(List.of(BrewingJeiPlugin.TYPE), recipes.getShownTypes());
        // With a stack on the cursor, the handler returns no clickable area at the same point.
        screen.getMenu().setCarried(new ItemStack(Items.NETHER_WART));
        assertTrue(handler.getGuiClickableAreas(screen, 90, 50).isEmpty());
        // The menu belongs to the shared client player, so the cursor is cleared to keep the stack
        // from reaching later tests.
        screen.getMenu().setCarried(ItemStack.EMPTY);
    }
}
