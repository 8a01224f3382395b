/*
 * Adds a JEI category for ritual recipes taken from the catalog in OccultismRecipes. Categories,
 * recipes and catalysts are each registered only when OccultismRecipes reports loaded. The catalog
 * is read from the client level. setRecipe places the activation item at a fixed slot, materials
 * at the energizing-menu positions, an optional tool in the last position and the output on the
 * right. Ingredient options pass through examples, which removes duplicates and swaps bound-book
 * items for the result of a matching fixed binding recipe. draw paints the background, slot frames
 * and a full progress bar; hovering that bar lists energy, time and, for non-fire rituals, the
 * pentacle and its materials.
 */
package com.zendetor.integration.jei;

import com.zendetor.AEEnergizingMenu;
import com.zendetor.client.EnergizingVisuals;
import com.zendetor.occultism.OccultismRecipes;
import com.zendetor.occultism.PentacleRequirements;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

@JeiPlugin
public final class MysticRitualJeiPlugin implements IModPlugin {
    /**
     * Its uid also serves as the plugin uid.
     */
    static final RecipeType<OccultismRecipes.Entry> TYPE =
            RecipeType.create("ae2mm", "mystic_rituals", OccultismRecipes.Entry.class);

    @Override
    public ResourceLocation getPluginUid() {
        return TYPE.getUid();
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        if (OccultismRecipes.loaded()) {
            registration.addRecipeCategories(new Category());
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        if (OccultismRecipes.loaded()) {
            registration.addRecipes(TYPE, OccultismRecipes.catalog(Minecraft.getInstance().level).entries());
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        if (OccultismRecipes.loaded()) {
            MysticPlatformIcon.register(registration, TYPE);
        }
    }

    static final class Category implements IRecipeCategory<OccultismRecipes.Entry> {
        private static final ResourceLocation TEXTURE =
                ResourceLocation.parse("ae2mm:textures/gui/jei/ae_energizing_orb_jei.png");

        @Override
        public RecipeType<OccultismRecipes.Entry> getRecipeType() {
            return TYPE;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("gui.ae2mm.mystic_projection.rituals");
        }

        @Override
        public IDrawable getIcon() {
            return MysticPlatformIcon.INSTANCE;
        }

        @Override
        public int getWidth() {
            return 176;
        }

        @Override
        public int getHeight() {
            return 100;
        }

        @Override
        public ResourceLocation getRegistryName(OccultismRecipes.Entry entry) {
            return entry.id();
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, OccultismRecipes.Entry entry, IFocusGroup focuses) {
            var level = Minecraft.getInstance().level;
            // The activation options are kept, because named rituals later derive one output per
            // activation.
            var activations = examples(level, entry.center());
            builder.addSlot(RecipeIngredientRole.INPUT, 44, 42).addItemStacks(activations);
            int[][] positions = AEEnergizingMenu.positions(true);
            // Materials beyond the available positions are not shown; Math.min stops the loop at
            // whichever is shorter.
            for (int i = 0; i < Math.min(entry.materials().size(), positions.length); i++) {
                builder.addSlot(RecipeIngredientRole.INPUT, positions[i][0], positions[i][1])
                        .addItemStacks(examples(level, entry.materials().get(i)));
            }
            if (!entry.tool().isEmpty()) {
                // The tool goes in the last material position, and its tooltip adds a line saying
                // the tool is returned.
                int[] position = positions[positions.length - 1];
                builder.addSlot(RecipeIngredientRole.INPUT, position[0], position[1])
                        .addItemStacks(examples(level, entry.tool()))
                        .addTooltipCallback((view, tooltip) -> tooltip.add(
                                Component.translatable("gui.ae2mm.mystic_projection.tool_return")));
            }
            if (entry.named()) {
                // For named rituals each activation option gives its own output, and empty results
                // are dropped; if none remain, the entry's plain output is used.
                var outputs = activations.stream().map(activation -> OccultismRecipes.output(entry, activation))
                        .filter(stack -> !stack.isEmpty())
                        .toList();
                builder.addSlot(RecipeIngredientRole.OUTPUT, 148, 42)
                        .addItemStacks(outputs.isEmpty() ? List.of(entry.output()) : outputs);
            } else {
                builder.addSlot(RecipeIngredientRole.OUTPUT, 148, 42).addItemStack(entry.output());
            }
        }

        /**
         * Builds the display options for an ingredient, keeping the first of any stacks that
         * ItemStack.matches counts as equal after each has passed through boundExample.
         */
        static List<ItemStack> examples(Level level, Ingredient ingredient) {
            var result = new ArrayList<ItemStack>();
            for (var stack : ingredient.getItems()) {
                var preferred = boundExample(level, ingredient, stack);
                if (result.stream().noneMatch(existing -> ItemStack.matches(existing, preferred))) {
                    result.add(preferred);
                }
            }
            return result;
        }

        /**
         * Maps an occultism item whose path starts with book_of_binding_bound_ to the recipe
         * ae2mm:fixed_binding/ plus the rest of the path. For example, book_of_binding_bound_x
         * looks up ae2mm:fixed_binding/x. The recipe's result is used only if it is the same item
         * and still passes the ingredient. Otherwise, including when there is no level or no
         * recipe, the original stack is returned.
         */
        private static ItemStack boundExample(Level level, Ingredient ingredient, ItemStack stack) {
            var id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            var prefix = "book_of_binding_bound_";
            if (level == null || !"occultism".equals(id.getNamespace()) || !id.getPath().startsWith(prefix)) {
                return stack;
            }
            var binding = ResourceLocation.fromNamespaceAndPath("ae2mm",
                    "fixed_binding/" + id.getPath().substring(prefix.length()));
            return level.getRecipeManager().byKey(binding)
                    .map(holder -> holder.value().getResultItem(level.registryAccess()))
                    .filter(result -> result.is(stack.getItem()) && ingredient.test(result))
                    .orElse(stack);
        }

        @Override
        public void draw(OccultismRecipes.Entry entry, IRecipeSlotsView slots, GuiGraphics graphics,
                         double mouseX, double mouseY) {
            graphics.blit(TEXTURE, 0, 0, 0, 0, 176, 100, 176, 100);
            // The selected positions get a flat 15×16 fill in one colour.
            for (int[] position : AEEnergizingMenu.positions(true)) {
                graphics.fill(position[0], position[1], position[0] + 15, position[1] + 16, 0xFFADB0C4);
            }
            // The other positions get an 18×18 frame one pixel outside the 16×16 slot, except
            // index 4, which is left unframed.
            int[][] positions = AEEnergizingMenu.positions(false);
            for (int i = 0; i < positions.length; i++) {
                if (i == 4) continue;
                int[] position = positions[i];
                graphics.fill(position[0] - 1, position[1] - 1, position[0] + 17, position[1] + 17, 0xFFCBCCD4);
            }
            // The progress bar is drawn at its full value of 1, so it always looks complete.
            EnergizingVisuals.progress(graphics, 108, 40, 1, 0xffffffff);
        }

        @Override
        public List<Component> getTooltipStrings(OccultismRecipes.Entry entry, IRecipeSlotsView slots,
                                                 double mouseX, double mouseY) {
            // The hover area, x 108–135 and y 40–59, covers the progress bar drawn at 108,40;
            // anywhere else gives no tooltip.
            if (mouseX < 108 || mouseX >= 136 || mouseY < 40 || mouseY >= 60) return List.of();
            var tooltip = new ArrayList<Component>();
            tooltip.add(Component.translatable("gui.ae2mm.mystic_projection.energy", entry.energy()));
            tooltip.add(Component.translatable("gui.ae2mm.mystic_projection.speed", entry.ticks()));
            // Fire rituals have no pentacle lines; other rituals name their multiblock and list
            // each required material with its amount.
            if (!entry.fire()) {
                tooltip.add(Component.translatable(Util.makeDescriptionId("multiblock", entry.pentacle())));
                for (var material : PentacleRequirements.select(entry, null).required()) {
                    tooltip.add(Component.translatable("gui.ae2mm.mystic_projection.material_amount",
                            material.getHoverName(), material.getCount()));
                }
            }
            return tooltip;
        }
    }
}
