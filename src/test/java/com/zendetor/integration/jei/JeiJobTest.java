/*
 * Checks the JEI integration end to end through the loaded client's JEI runtime. All plugins must
 * load without errors, and their categories, recipes, catalysts and transfer handlers must refer
 * to the same recipe types. The energizing plugin must turn a Powah recipe added to the level into
 * a layout with the right slots. The brewing transfer handler must encode a recipe into a pattern
 * terminal as a processing pattern.
 */
package com.zendetor.integration.jei;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.menu.me.items.PatternEncodingTermMenu;
import appeng.parts.encoding.EncodingMode;

import com.zendetor.TestWorld;
import com.zendetor.brewing.BrewingRecipes;

import java.util.List;
import java.util.stream.Collectors;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.Test;

import owmii.powah.block.energizing.EnergizingRecipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JeiJobTest {
    /**
     * Returns the first loaded plugin that is an instance of the given class, and throws if there
     * is none.
     */
    static IModPlugin plugin(Class<? extends IModPlugin> type) {
        return HostExample.loadClient().jei().getPlugins().stream().filter(type::isInstance).findFirst().orElseThrow();
    }

    @Test
    void everyPluginRegistersItsCategoriesWithTheRecipesTheModComputed() {
        var jei = HostExample.loadClient().jei();
        assertEquals(List.of(), jei.getErrors());
        var categories = jei.getCategories().getCategories().stream().map(category -> category.getRecipeType()).collect(Collectors.toSet());
        // At least 25 categories must be registered, and every category must own recipes, since
        // the set of recipe types must equal the category set exactly.
        assertTrue(categories.size() >= 25);
        assertEquals(categories, jei.getRecipes().getRecipeTypes());
        // Catalysts and transfer handlers may only point at recipe types that have a category.
        assertTrue(categories.containsAll(jei.getCatalysts().getRecipeTypes()));
        assertTrue(jei.getTransfers().getHandlers().stream().allMatch(entry -> categories.contains(entry.recipeType())));
    }

    @Test
    void energizingCategoryListsThePowahRecipeOfTheLevel() {
        var jei = HostExample.loadClient().jei();
        var id = ResourceLocation.fromNamespaceAndPath("powah", "energizing/jei_gold");
        // The recipe needs 20_000 energy, takes iron and glowstone, and gives 2 gold ingots; it is
        // added to the server so the plugin can read it from the level.
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(id, new EnergizingRecipe(new ItemStack(Items.GOLD_INGOT, 2),
                20_000, List.of(Ingredient.of(Items.IRON_INGOT), Ingredient.of(Items.GLOWSTONE_DUST)))));
        // A fresh registration is filled by this plugin alone, and the entry is picked out by the
        // recipe id.
        var recipes = new IRecipeRegistration();
        plugin(EnergizingJeiPlugin.class).registerRecipes(recipes);
        var entry = recipes.getRecipes(EnergizingJeiPlugin.TYPE).stream().filter(e -> e.id().equals(id)).findFirst().orElseThrow();
        var layout = IRecipeLayoutBuilder.setUp(jei.getCategories().getCategory(EnergizingJeiPlugin.TYPE).orElseThrow(), entry, IFocusGroup.EMPTY);
        // One input slot per ingredient, in the recipe's order, each listing only that
        // ingredient's item.
        assertEquals(List.of(List.of(Items.IRON_INGOT), List.of(Items.GLOWSTONE_DUST)), layout.getSlots(RecipeIngredientRole.INPUT).stream()
                .map(slot -> slot.getItemStacks().stream().map(ItemStack::getItem).toList()).toList());
        var output = layout.getSlots(RecipeIngredientRole.OUTPUT).getFirst().getItemStacks();
        assertEquals(1, output.size());
        assertTrue(output.getFirst().is(Items.GOLD_INGOT) && output.getFirst().getCount() == 2);
    }

    @Test
    void transferEncodesTheBrewingRecipeAsAProcessingPattern() {
        var client = HostExample.loadClient();
        // The brewing entry used is the first whose input is a glass bottle.
        var fill = client.jei().getRecipes().getRecipes(BrewingJeiPlugin.TYPE).stream()
                .filter(entry -> entry.input().is(Items.GLASS_BOTTLE)).findFirst().orElseThrow();
        var terminal = new PatternEncodingTermMenu(1, client.player().getInventory(), null);
        // The transfer goes into a new pattern encoding terminal for the client player's
        // inventory, with a null host.
        var result = client.jei().getRuntime().getRecipeTransferManager().transfer(terminal,
                client.jei().getCategories().getCategory(BrewingJeiPlugin.TYPE).orElseThrow(), fill, client.player(), false, true);
        assertTrue(result.handlerFound());
        assertNull(result.error());
        // The transfer switches the terminal to processing mode.
        assertEquals(EncodingMode.PROCESSING, terminal.getMode());
        // The first processing input holds 3 glass bottles and the second is empty, so the recipe
        // is encoded from one input stack.
        assertEquals(new GenericStack(AEItemKey.of(Items.GLASS_BOTTLE), 3), GenericStack.unwrapItemStack(terminal.getProcessingInputSlots()[0].getItem()));
        assertTrue(terminal.getProcessingInputSlots()[1].getItem().isEmpty());
        // The output slot holds 3 of the water item from BrewingRecipes.water(), matching the 3
        // bottles in.
        assertEquals(new GenericStack(AEItemKey.of(BrewingRecipes.water()), 3), GenericStack.unwrapItemStack(terminal.getProcessingOutputSlots()[0].getItem()));
    }
}
