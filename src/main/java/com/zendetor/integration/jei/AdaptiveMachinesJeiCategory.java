/*
 * Builds the JEI pages that list every item the adaptive compact factory accepts, and lays each
 * page out as a slot grid. pages() resolves each non-NONE AdaptiveKind id to a registered item and
 * keeps the stacks that AdaptiveCompactFactoryBlockEntity accepts. It appends the research note
 * item if that item is registered, then cuts the list into numbered pages of up to 27 stacks.
 * setRecipe turns a page into a grid nine slots wide. A note stack becomes a render-only slot with
 * an extra tooltip, and draw paints the fixed background.
 */
package com.zendetor.integration.jei;

import com.zendetor.AdaptiveCompactFactoryBlockEntity;
import com.zendetor.ModBlocks;
import com.zendetor.adaptive.AdaptiveKind;
import com.zendetor.adaptive.ResearchNotes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

final class AdaptiveMachinesJeiCategory implements IRecipeCategory<AdaptiveMachinesJeiCategory.Page> {
    private static final ResourceLocation TEXTURE = ResourceLocation.parse("ae2mm:textures/gui/jei/ae_adaptive_compact_factory_jei.png");
    private static final ResourceLocation RESEARCH_NOTE = ResourceLocation.parse("ae2lt:research_note");
    private static final int COLUMNS = 9;
    /**
     * Three rows of COLUMNS (9) slots per page.
     */
    private static final int CAPACITY = 27;

    /**
     * The index gives each page a distinct registry name. The compact constructor copies the list,
     * so a page never stays tied to the mutable list that pages() slices with subList.
     */
    record Page(int index, List<ItemStack> machines) {
        Page {
            machines = List.copyOf(machines);
        }
    }

    static List<Page> pages() {
        // Ids that are not in the item registry are dropped through the Optional stream before the
        // acceptsMachine filter runs.
        ArrayList<ItemStack> machines = new ArrayList<>(Arrays.stream(AdaptiveKind.values())
                .filter(kind -> kind != AdaptiveKind.NONE)
                .map(kind -> BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(kind.id)))
                .flatMap(Optional::stream)
                .map(ItemStack::new)
                .filter(AdaptiveCompactFactoryBlockEntity::acceptsMachine)
                .toList());

        // The note goes after all machines, so it lands in the last occupied slot of the last
        // page. It does not go through acceptsMachine.
        BuiltInRegistries.ITEM.getOptional(RESEARCH_NOTE).map(ItemStack::new).ifPresent(machines::add);

        ArrayList<Page> out = new ArrayList<>();
        // Example: 30 stacks give page 0 with stacks 0–26 and page 1 with stacks 27–29. An empty
        // list gives no pages.
        for (int start = 0; start < machines.size(); start += CAPACITY) {
            out.add(new Page(out.size(), machines.subList(start, Math.min(start + CAPACITY, machines.size()))));
        }
        return List.copyOf(out);
    }

    private final IDrawable icon;

    AdaptiveMachinesJeiCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableItemLike(ModBlocks.AE_ADAPTIVE_COMPACT_FACTORY.get());
    }

    @Override
    public RecipeType<Page> getRecipeType() {
        return AdaptiveJeiPlugin.SUPPORTED_MACHINES;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("gui.ae2mm.adaptive_supported_machines");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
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
    public ResourceLocation getRegistryName(Page page) {
        // Appending the page index keeps the names unique within this category.
        return ResourceLocation.fromNamespaceAndPath("ae2mm", "adaptive_supported_machines/" + page.index());
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Page page, IFocusGroup focuses) {
        // Slot i sits at x = 8 + (i % 9) * 18 and y = 7 + (i / 9) * 18. For example, i = 10 falls
        // in column 1, row 1, at (26, 25).
        for (int i = 0; i < page.machines().size(); i++) {
            ItemStack stack = page.machines().get(i);
            // A note slot is render-only, so the note is shown without being registered as an
            // input of the page.
            boolean note = ResearchNotes.isNote(stack);
            var slot = builder.addSlot(
                            note ? RecipeIngredientRole.RENDER_ONLY : RecipeIngredientRole.INPUT,
                            8 + i % COLUMNS * 18,
                            7 + i / COLUMNS * 18)
                    .addItemStack(stack.copy());
            if (note) {
                slot.addRichTooltipCallback((slotView, tooltip) -> tooltip.add(
                        Component.translatable("gui.ae2mm.adaptive_supported_research_note")));
            }
        }
    }

    @Override
    public void draw(Page page, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
        // Copies the top-left 176×100 region of the 256×256 texture as the background.
        graphics.blit(TEXTURE, 0, 0, 0, 0, getWidth(), getHeight(), 256, 256);
    }
}
