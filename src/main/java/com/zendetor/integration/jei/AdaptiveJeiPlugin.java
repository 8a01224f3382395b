/*
 * JEI plugin for the adaptive compact factory. It registers a supported machines category plus one
 * fake recipe category per FakeTier, filling the latter from FakeRecipes for the client level seen
 * at registration time, with tier items and the factory block as catalysts. While JEI's runtime is
 * live, ResearchJeiBridge is bound to a callback that bookmarks stacks, and unbound again when it
 * goes away. A GUI handler makes the factory screen's catalyzer and research slots clickable
 * ingredients and turns its recipe area into a link to the fitting recipes.
 */
package com.zendetor.integration.jei;

import com.zendetor.ModBlocks;
import com.zendetor.adaptive.AdaptiveKind;
import com.zendetor.adaptive.FakeRecipes;
import com.zendetor.adaptive.FakeTier;
import com.zendetor.client.AdaptiveCompactFactoryScreen;
import com.zendetor.client.ResearchJeiBridge;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IBookmarkManager;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class AdaptiveJeiPlugin implements IModPlugin {
    static final RecipeType<AdaptiveMachinesJeiCategory.Page> SUPPORTED_MACHINES =
            RecipeType.create("ae2mm", "adaptive_supported_machines",
                    AdaptiveMachinesJeiCategory.Page.class);
    public static final RecipeType<FakeRecipes.Entry> FAKE = RecipeType.create("ae2mm", "fake",
            FakeRecipes.Entry.class);
    public static final RecipeType<FakeRecipes.Entry> FLAWED_FAKE = RecipeType.create("ae2mm",
            "flawed_fake", FakeRecipes.Entry.class);
    public static final RecipeType<FakeRecipes.Entry> REAL = RecipeType.create("ae2mm", "real",
            FakeRecipes.Entry.class);

    /**
     * The switch expression names every tier without a default, so adding a FakeTier value stops
     * compilation until it gets a type here.
     */
    public static RecipeType<FakeRecipes.Entry> fakeType(FakeTier tier) {
        return switch (tier) {
            case REAL -> REAL;
            case PERFECT -> FAKE;
            case FLAWED -> FLAWED_FAKE;
        };
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        registration.addRecipeCategories(new AdaptiveMachinesJeiCategory(
                registration.getJeiHelpers().getGuiHelper()));
        // One category per tier; registerRecipes and registerRecipeCatalysts walk the same values,
        // so every tier type gets recipes and catalysts.
        for (FakeTier tier : FakeTier.values()) {
            registration.addRecipeCategories(new FakeJeiCategory(registration.getJeiHelpers().getGuiHelper(),
                    tier));
        }
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        registration.addRecipes(SUPPORTED_MACHINES, AdaptiveMachinesJeiCategory.pages());
        Minecraft client = Minecraft.getInstance();
        // The level is null when no world is loaded and is passed on as is, so recipes reflect
        // whatever level exists when JEI registers.
        ClientLevel level = client == null ? null : client.level;
        for (FakeTier tier : FakeTier.values()) {
            registration.addRecipes(fakeType(tier), FakeRecipes.available(level, tier));
        }
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        registration.addRecipeCatalyst(ModBlocks.AE_ADAPTIVE_COMPACT_FACTORY.get(), SUPPORTED_MACHINES);
        for (FakeTier tier : FakeTier.values()) {
            // Each tier's own item, looked up as ae2mm plus the tier id, is a catalyst only for
            // its matching tier type.
            registration.addRecipeCatalyst(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(
                    "ae2mm", tier.id)), fakeType(tier));
            // The factory block is a catalyst for every tier as well as for the supported machines
            // page.
            registration.addRecipeCatalyst(ModBlocks.AE_ADAPTIVE_COMPACT_FACTORY.get(), fakeType(tier));
        }
    }

    @Override
    public ResourceLocation getPluginUid() {
        return ResourceLocation.parse("ae2mm:adaptive_native_recipes");
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        // The callback copies each stack before making it a JEI ingredient, so bookmarks never
        // share the caller's stacks.
        ResearchJeiBridge.bind(stacks -> {
            IBookmarkManager bookmarks = runtime.getBookmarkManager();
            for (var stack : stacks) {
                runtime.getIngredientManager().createTypedIngredient(VanillaTypes.ITEM_STACK, stack.copy(), false)
                        .ifPresent(ingredient -> {
                            // Checking contains first means repeated research results are
                            // bookmarked once.
                            if (!bookmarks.contains(ingredient)) bookmarks.add(ingredient);
                        });
            }
        });
    }

    @Override
    public void onRuntimeUnavailable() {
        // Binding null drops the callback, so the bridge no longer refers to the runtime that went
        // away.
        ResearchJeiBridge.bind(null);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(AdaptiveCompactFactoryScreen.class,
                new IGuiContainerHandler<>() {
                    @Override
                    public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                            IClickableIngredientFactory factory, AdaptiveCompactFactoryScreen screen, double mouseX,
                            double mouseY) {
                        // Catalyzer slots take priority; research slots are checked only when no
                        // catalyzer ingredient is under the mouse.
                        ItemStack catalyst = screen.catalyzerIngredientAt(mouseX, mouseY);
                        if (!catalyst.isEmpty()) {
                            int slot = screen.catalyzerIndexAt(mouseX, mouseY);
                            // The clickable area comes from the screen for the slot index under
                            // the mouse.
                            Rect2i area = screen.catalyzerIngredientArea(slot);
                            return factory.createBuilder(catalyst).buildWithArea(area.getX(), area.getY(),
                                    area.getWidth(), area.getHeight());
                        }

                        ItemStack result = screen.researchIngredientAt(mouseX, mouseY);
                        // Empty space under the mouse yields no ingredient.
                        if (result.isEmpty()) return Optional.empty();
                        int slot = screen.researchIndexAt(mouseX, mouseY);
                        // Research slots form a 3-column grid of 18px cells
                        return factory.createBuilder(result).buildWithArea(
                                screen.getGuiLeft() + 14 + slot % 3 * 18,
                                screen.getGuiTop() + 19 + slot / 3 * 18, 16, 16);
                    }

                    @Override
                    public Collection<IGuiClickableArea> getGuiClickableAreas(AdaptiveCompactFactoryScreen screen,
                            double mouseX, double mouseY) {
                        // No clickable area is offered while the screen reports its recipe area
                        // unavailable.
                        if (!screen.isRecipeAreaAvailable()) return List.of();
                        return List.of(new IGuiClickableArea() {
                            @Override
                            public Rect2i getArea() {
                                return screen.recipeArea();
                            }

                            @Override
                            public void getTooltip(ITooltipBuilder tooltip) {
                                tooltip.add(Component.translatable("gui.ae2mm.show_recipes"));
                            }

                            @Override
                            public void onClick(IFocusFactory focuses, IRecipesGui recipes) {
                                // nativeMachineId must hold a valid resource location string,
                                // since ResourceLocation.parse throws otherwise.
                                Item machine = BuiltInRegistries.ITEM.get(ResourceLocation
                                        .parse(screen.nativeMachineId()));
                                FakeTier tier = AdaptiveKind.of(new ItemStack(machine)).fakeTier();
                                // A machine with a fake tier opens that tier's category directly;
                                // any other machine falls through to a catalyst focus, showing
                                // every recipe it catalyzes.
                                if (tier != null) {
                                    recipes.showTypes(List.of(fakeType(tier)));
                                    return;
                                }

                                recipes.show(List.of(focuses.createFocus(RecipeIngredientRole.CATALYST,
                                        VanillaTypes.ITEM_STACK, new ItemStack(machine))));
                            }
                        });
                    }
                });
    }
}
