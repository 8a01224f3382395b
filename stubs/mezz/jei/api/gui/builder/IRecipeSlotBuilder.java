// Stand-in for JEI's IRecipeSlotBuilder: one slot of a recipe layout, also the laid-out drawable slot.
// Role, position, name, ingredients, renderers and tooltip callbacks are read back with the getters.
package mezz.jei.api.gui.builder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotTooltipCallback;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.RecipeIngredientRole;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * JEI keeps the slot builder and the laid-out slot as separate objects, but one class serves as
 * both here, so the layout's getters and its drawables view share the same instances.
 */
public class IRecipeSlotBuilder implements IIngredientAcceptor<IRecipeSlotBuilder>, IRecipeSlotDrawable {
    /** Stand-in-only: how a slot draws its fluids (capacity, whether it shows it, size). */
    public record FluidRenderer(long capacity, boolean showCapacity, int width, int height) {
    }

    /** Stand-in-only: a drawable laid over the slot at an offset. */
    public record Overlay(IDrawable drawable, int xOffset, int yOffset) {
    }

    private final RecipeIngredientRole role;
    private int x;
    private int y;
    private String name;
    private final List<ITypedIngredient<?>> ingredients = new ArrayList<>();
    private final Map<IIngredientType<?>, IIngredientRenderer<?>> renderers = new LinkedHashMap<>();
    private final List<IRecipeSlotTooltipCallback> tooltipCallbacks = new ArrayList<>();
    private final List<IRecipeSlotRichTooltipCallback> richTooltipCallbacks = new ArrayList<>();
    private FluidRenderer fluidRenderer;
    private Overlay overlay;
    private boolean standardBackground;
    private int displayedIndex;

    public IRecipeSlotBuilder(RecipeIngredientRole role, int x, int y) {
        this.role = role;
        this.x = x;
        this.y = y;
    }

    // --- building ---

    public IRecipeSlotBuilder setSlotName(String slotName) {
        this.name = slotName;
        return this;
    }

    @Override
    public <I> IRecipeSlotBuilder addIngredients(IIngredientType<I> type, List<I> values) {
        for (I value : values) {
            if (!isEmpty(value)) ingredients.add(ITypedIngredient.of(type, value));
        }
        return this;
    }

    @Override
    public <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> type, I value) {
        return addIngredients(type, List.of(value));
    }

    @Override
    public IRecipeSlotBuilder addIngredients(Ingredient ingredient) {
        return addItemStacks(Arrays.asList(ingredient.getItems()));
    }

    @Override
    public IRecipeSlotBuilder addIngredientsUnsafe(List<?> values) {
        for (Object value : values) {
            if (!isEmpty(value)) ingredients.add(typed(value));
        }
        return this;
    }

    @Override
    public IRecipeSlotBuilder addItemStack(ItemStack stack) {
        return addIngredient(VanillaTypes.ITEM_STACK, stack);
    }

    @Override
    public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
        return addIngredients(VanillaTypes.ITEM_STACK, stacks);
    }

    @Override
    public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount) {
        return addIngredient(NeoForgeTypes.FLUID_STACK, new FluidStack(fluid, (int) Math.min(Integer.MAX_VALUE, amount)));
    }

    /**
     * The fluid renderer, overlay, custom renderers and background are only stored for the
     * getters; draw is empty, so none of them is ever drawn.
     */
    public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) {
        this.fluidRenderer = new FluidRenderer(capacity, showCapacity, width, height);
        return this;
    }

    public IRecipeSlotBuilder setOverlay(IDrawable drawable, int xOffset, int yOffset) {
        this.overlay = new Overlay(drawable, xOffset, yOffset);
        return this;
    }

    public <T> IRecipeSlotBuilder setCustomRenderer(IIngredientType<T> type, IIngredientRenderer<T> renderer) {
        renderers.put(type, renderer);
        return this;
    }

    public IRecipeSlotBuilder setStandardSlotBackground() {
        this.standardBackground = true;
        return this;
    }

    public IRecipeSlotBuilder addTooltipCallback(IRecipeSlotTooltipCallback callback) {
        tooltipCallbacks.add(callback);
        return this;
    }

    public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
        richTooltipCallbacks.add(callback);
        return this;
    }

    /** Empty stacks are not kept as ingredients. */
    private static boolean isEmpty(Object value) {
        return value == null || value instanceof ItemStack stack && stack.isEmpty()
                || value instanceof FluidStack stack && stack.isEmpty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ITypedIngredient<?> typed(Object value) {
        if (value instanceof ItemStack stack) return ITypedIngredient.of(VanillaTypes.ITEM_STACK, stack);
        if (value instanceof FluidStack stack) return ITypedIngredient.of(NeoForgeTypes.FLUID_STACK, stack);
        Class cls = value.getClass();
        return ITypedIngredient.of(IIngredientType.of(cls.getName(), cls), value);
    }

    // --- the laid-out slot ---

    @Override
    public RecipeIngredientRole getRole() {
        return role;
    }

    @Override
    public List<ITypedIngredient<?>> getAllIngredients() {
        return List.copyOf(ingredients);
    }

    /** The shown alternative; JEI cycles through them, here setDisplayedIndex picks it (first by default). */
    @Override
    public Optional<ITypedIngredient<?>> getDisplayedIngredient() {
        if (ingredients.isEmpty()) return Optional.empty();
        // floorMod wraps any index: with three ingredients, index 4 shows the second and -1 shows
        // the third.
        return Optional.of(ingredients.get(Math.floorMod(displayedIndex, ingredients.size())));
    }

    @Override
    public Optional<String> getSlotName() {
        return Optional.ofNullable(name);
    }

    @Override
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + getWidth() && mouseY >= y && mouseY < y + getHeight();
    }

    /** Drawing does nothing here. */
    @Override
    public void draw(GuiGraphics graphics, boolean hovered) {
    }

    // --- stand-in-only readback ---

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return fluidRenderer != null ? fluidRenderer.width() : 16;
    }

    public int getHeight() {
        return fluidRenderer != null ? fluidRenderer.height() : 16;
    }

    public void setDisplayedIndex(int index) {
        this.displayedIndex = index;
    }

    /** The values of one type, in the order they were added. */
    public <T> List<T> getIngredients(IIngredientType<T> type) {
        List<T> out = new ArrayList<>();
        for (ITypedIngredient<?> value : ingredients) value.getIngredient(type).ifPresent(out::add);
        return out;
    }

    public List<ItemStack> getItemStacks() {
        return getIngredients(VanillaTypes.ITEM_STACK);
    }

    public List<FluidStack> getFluidStacks() {
        return getIngredients(NeoForgeTypes.FLUID_STACK);
    }

    public Map<IIngredientType<?>, IIngredientRenderer<?>> getCustomRenderers() {
        return Map.copyOf(renderers);
    }

    public FluidRenderer getFluidRenderer() {
        return fluidRenderer;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public boolean hasStandardSlotBackground() {
        return standardBackground;
    }

    /** The lines the slot's tooltip callbacks add (plain ones first, then the rich ones). */
    public List<Component> getTooltipLines() {
        // The callbacks run again on every call, with this slot as the view, so a callback reading
        // getDisplayedIngredient sees the index set by setDisplayedIndex.
        List<Component> lines = new ArrayList<>();
        for (IRecipeSlotTooltipCallback callback : tooltipCallbacks) callback.onTooltip(this, lines);
        ITooltipBuilder builder = new ITooltipBuilder();
        for (IRecipeSlotRichTooltipCallback callback : richTooltipCallbacks) callback.onRichTooltip(this, builder);
        lines.addAll(builder.getLines());
        return lines;
    }

    @Override
    public String toString() {
        return "Slot[" + role + " " + x + "," + y + (name == null ? "" : " " + name) + " " + ingredients + "]";
    }
}
