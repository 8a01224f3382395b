/*
 * Registers two JEI categories for the immersive tower. One shows the multiblock structure as a
 * single recipe built from ImmersiveTowerFormation.definition(). The other lists processing
 * entries read from the client level through TowerRecipes.entries. Both categories get the tower
 * icon as their catalyst, and a handler on ImmersiveTowerScreen adds a clickable area that opens
 * the processing category. The nested Processing category puts inputs in a 3x6 grid on the left
 * and products, then returned items, in a grid on the right. It animates a progress mask from a
 * 160-tick timer.
 */
package com.zendetor.integration.jei;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;

import com.zendetor.client.FactoryProgressMask;
import com.zendetor.client.ImmersiveTowerScreen;
import com.zendetor.factory.FactoryAmounts;
import com.zendetor.structure.ImmersiveTowerFormation;
import com.zendetor.tower.TowerRecipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.ITickTimer;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;

/** JEI categories for the immersive tower structure and its processing recipes. */
@JeiPlugin
public final class ImmersiveTowerJei implements IModPlugin {
    /**
     * Serves both as the plugin uid and as the id of the structure recipe type.
     */
    static final ResourceLocation STRUCTURE_ID = ResourceLocation.parse("ae2mm:ae_immersive_tower");
    static final RecipeType<MysticProjectionJeiRecipe> STRUCTURE =
            new RecipeType<>(STRUCTURE_ID, MysticProjectionJeiRecipe.class);
    static final RecipeType<TowerRecipes.Entry> PROCESSING = new RecipeType<>(
            ResourceLocation.parse("ae2mm:immersive_tower_processing"), TowerRecipes.Entry.class);

    @Override
    public ResourceLocation getPluginUid() {
        return STRUCTURE_ID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        var helper = registration.getJeiHelpers().getGuiHelper();
        var icon = ImmersiveTowerIcon.INSTANCE;
        // The processing timer counts up from 0 to 160 over 160 ticks without reversing, and
        // draw() divides it by 160 to get a 0..1 fill fraction.
        registration.addRecipeCategories(new MysticProjectionJeiCategory(false, true, icon),
                new Processing(icon, helper.createTickTimer(160, 160, false)));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(STRUCTURE,
                List.of(MysticProjectionJeiRecipe.create(ImmersiveTowerFormation.definition())));
        // Reads the client's current level, so the processing entries reflect whatever recipes
        // that level holds when JEI registers.
        registration.addRecipes(PROCESSING,
                TowerRecipes.entries(Minecraft.getInstance().level));
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        ImmersiveTowerIcon.register(registration, STRUCTURE);
        ImmersiveTowerIcon.register(registration, PROCESSING);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(ImmersiveTowerScreen.class, new IGuiContainerHandler<ImmersiveTowerScreen>() {
            @Override
            public Collection<IGuiClickableArea> getGuiClickableAreas(ImmersiveTowerScreen screen,
                    double mouseX, double mouseY) {
                // While the player holds a stack on the cursor, the handler offers no area, so a
                // click there goes to the screen rather than opening JEI.
                if (!screen.getMenu().getCarried().isEmpty()) {
                    return List.of();
                }
                return List.of(new IGuiClickableArea() {
                    @Override
                    public Rect2i getArea() {
                        // A 40 by 28 area whose top-left corner is at (24, 27) in the screen's GUI
                        // coordinates.
                        return new Rect2i(24, 27, 40, 28);
                    }

                    @Override
                    public void getTooltip(ITooltipBuilder tooltip) {
                        tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
                    }

                    @Override
                    public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
                        recipes.showTypes(List.of(PROCESSING));
                    }
                });
            }
        });
    }

    /**
     * Lays out a TowerRecipes.Entry over the shared factory JEI texture and animates its progress
     * arrow.
     */
    private static final class Processing implements IRecipeCategory<TowerRecipes.Entry> {
        private static final ResourceLocation TEXTURE =
                ResourceLocation.parse("ae2mm:textures/gui/jei/ae_factory_jei.png");
        private final IDrawable icon;
        private final ITickTimer timer;
        /**
         * Created lazily on the first draw() call and then reused for every later frame.
         */
        private FactoryProgressMask progress;

        Processing(IDrawable icon, ITickTimer timer) {
            this.icon = icon;
            this.timer = timer;
        }

        @Override
        public RecipeType<TowerRecipes.Entry> getRecipeType() {
            return PROCESSING;
        }

        @Override
        public Component getTitle() {
            return Component.translatable("gui.ae2mm.immersive_tower.processing");
        }

        @Override
        public IDrawable getIcon() {
            return icon;
        }

        @Override
        public int getWidth() {
            return 209;
        }

        @Override
        public int getHeight() {
            return 167;
        }

        @Override
        public ResourceLocation getRegistryName(TowerRecipes.Entry recipe) {
            return recipe.id();
        }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, TowerRecipes.Entry recipe, IFocusGroup focuses) {
            builder.moveRecipeTransferButton(181, 34);
            // Holds one input slot per input, in input order, so the remainder loop can find the
            // slot for input index with links.get(index).
            List<IRecipeSlotBuilder> links = new ArrayList<>();
            for (int index = 0; index < recipe.inputs().size(); index++) {
                var input = recipe.inputs().get(index);
                var slot = slot(builder, RecipeIngredientRole.INPUT, 13, index);
                values(slot, input.examples());
                links.add(slot);
                if (input.returned()) {
                    slot.addRichTooltipCallback((view, tooltip) -> tooltip
                            .add(Component.translatable("gui.ae2mm.immersive_tower.returned")));
                }
            }
            int outputIndex = 0;
            // FactoryAmounts.of turns the products into a key-to-amount map, and each entry gets
            // its own output slot, numbered from 0.
            for (var product : FactoryAmounts.of(recipe.products()).entrySet().stream()
                    .map(entry -> new GenericStack(entry.getKey(), entry.getValue())).toList()) {
                values(slot(builder, RecipeIngredientRole.OUTPUT, 144, outputIndex++), List.of(product));
            }
            // Returned inputs and crafting remainders are shown after the products
            for (int index = 0; index < recipe.inputs().size(); index++) {
                var input = recipe.inputs().get(index);
                // A returned input gives back its examples unchanged. For other inputs, each item
                // example maps to its crafting remainder with amount = example amount × remainder
                // count; for example, 3 of an item whose remainder is 1 container gives 3
                // containers. Fluid examples and items with no remainder are dropped.
                List<GenericStack> returns = input.returned() ? input.examples()
                        : input.examples().stream()
                                .filter(stack -> stack.what() instanceof AEItemKey)
                                .map(stack -> {
                                    var remainder = ((AEItemKey) stack.what()).toStack()
                                            .getCraftingRemainingItem();
                                    return remainder.isEmpty() ? null : new GenericStack(
                                            AEItemKey.of(remainder),
                                            stack.amount() * (long) remainder.getCount());
                                })
                                .filter(Objects::nonNull)
                                .toList();
                // Inputs with nothing to give back get no slot, so output indices stay packed.
                if (returns.isEmpty()) {
                    continue;
                }
                // Guaranteed only when every example produced a remainder. A partial set is shown
                // as RENDER_ONLY, so JEI does not use it for output lookups.
                var guaranteed = returns.size() == input.examples().size();
                var slot = slot(builder,
                        guaranteed ? RecipeIngredientRole.OUTPUT
                                : RecipeIngredientRole.RENDER_ONLY, 144,
                        outputIndex++);
                values(slot, returns);
                // When both slots cycle through several alternatives, linking them makes the input
                // and its remainder show matching examples. The lists have equal length whenever
                // guaranteed is true.
                if (guaranteed && returns.size() > 1) {
                    builder.createFocusLink(links.get(index), slot);
                }
                slot.addRichTooltipCallback((view, tooltip) -> tooltip.add(
                        Component.translatable("gui.ae2mm.immersive_tower.returned")));
            }
        }

        // Slots beyond the 3x6 grid are placed off-screen
        private static IRecipeSlotBuilder slot(IRecipeLayoutBuilder builder, RecipeIngredientRole role,
                int left, int index) {
            // Indices 0 to 17 fill three columns at an 18-pixel pitch from y = 57. For example,
            // index 7 goes to column 1, row 2, which is (left + 18, 93). Later indices are still
            // added, so they still count for lookups, but at -1000 they stay out of view.
            return index < 18
                    ? builder.addSlot(role, left + index % 3 * 18, 57 + index / 3 * 18)
                    : builder.addSlot(role, -1000, -1000);
        }

        /**
         * The first stack decides whether the slot holds fluids or items, so the list must be
         * non-empty and every stack must be of the first one's kind.
         */
        private static void values(IRecipeSlotBuilder slot, List<GenericStack> stacks) {
            if (stacks.getFirst().what() instanceof AEFluidKey) {
                var fluids = stacks.stream()
                        .map(stack -> ((AEFluidKey) stack.what()).toStack(Math.toIntExact(stack.amount())))
                        .toList();
                // The gauge capacity is the largest amount in the slot, so that amount draws as a
                // full 16x16 tank and smaller ones draw in proportion.
                slot.addIngredientsUnsafe(fluids).setFluidRenderer(fluids.stream()
                        .mapToInt(FluidStack::getAmount).max().orElse(1), false, 16, 16);
            } else {
                slot.addItemStacks(stacks.stream()
                        .map(stack -> ((AEItemKey) stack.what()).toStack(Math.toIntExact(stack.amount())))
                        .toList());
            }
        }

        @Override
        public void draw(TowerRecipes.Entry recipe, IRecipeSlotsView slots, GuiGraphics graphics,
                double mouseX, double mouseY) {
            // Draws the full 209x167 background that matches getWidth() and getHeight().
            graphics.blit(TEXTURE, 0, 0, 0.0F, 0.0F, getWidth(), getHeight(), 256, 256);
            if (progress == null) {
                progress = new FactoryProgressMask(TEXTURE, 80, 65, 48, 36);
            }
            // At a timer value of 80, the mask is drawn half filled.
            progress.draw(graphics, 0, 0, timer.getValue() / 160.0F);
        }

        @Override
        public void getTooltip(ITooltipBuilder tooltip, TowerRecipes.Entry recipe, IRecipeSlotsView slots,
                double mouseX, double mouseY) {
            // Shows the round-cost tooltip only inside the 40 by 28 region from (84, 69) to (124,
            // 97).
            if (mouseX >= 84.0 && mouseX < 124.0 && mouseY >= 69.0 && mouseY < 97.0) {
                tooltip.add(Component.translatable("gui.ae2mm.factory_jei.round_cost", "8,000"));
            }
        }
    }
}
