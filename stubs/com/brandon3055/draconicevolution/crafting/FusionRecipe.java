// Stand-in for Draconic Evolution's FusionRecipe: a fusion craft built from its catalyst, ingredients, tier and energy.
package com.brandon3055.draconicevolution.crafting;

import com.brandon3055.brandonscore.api.TechLevel;
import com.brandon3055.draconicevolution.api.DraconicAPI;
import com.brandon3055.draconicevolution.api.crafting.IFusionInjector;
import com.brandon3055.draconicevolution.api.crafting.IFusionInventory;
import com.brandon3055.draconicevolution.api.crafting.IFusionRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class FusionRecipe implements IFusionRecipe {
    private final ItemStack result;
    private final Ingredient catalyst;
    private final long totalEnergy;
    private final TechLevel tier;
    private final List<IFusionIngredient> ingredients;

    public FusionRecipe(ItemStack result, Ingredient catalyst, long totalEnergy, TechLevel tier,
            List<FusionIngredient> ingredients) {
        this.result = result.copy();
        this.catalyst = catalyst;
        this.totalEnergy = totalEnergy;
        this.tier = tier;
        this.ingredients = List.copyOf(ingredients);
    }

    public record FusionIngredient(Ingredient get, boolean consume) implements IFusionIngredient {
    }

    @Override
    public Ingredient getCatalyst() {
        return catalyst;
    }

    @Override
    public List<IFusionIngredient> fusionIngredients() {
        return ingredients;
    }

    @Override
    public TechLevel getRecipeTier() {
        return tier;
    }

    @Override
    public long getEnergyCost() {
        return totalEnergy;
    }

    /** The catalyst matches and the filled injectors pair off one-to-one with the ingredients. */
    @Override
    public boolean matches(IFusionInventory inventory, Level level) {
        if (!catalyst.test(inventory.getCatalystStack())) {
            return false;
        }
        List<ItemStack> stacks = new ArrayList<>();
        for (IFusionInjector injector : inventory.getInjectors()) {
            if (!injector.getInjectorStack().isEmpty()) {
                stacks.add(injector.getInjectorStack());
            }
        }
        return stacks.size() == ingredients.size() && assign(0, stacks, new boolean[stacks.size()]);
    }

    private boolean assign(int index, List<ItemStack> stacks, boolean[] used) {
        if (index == ingredients.size()) {
            return true;
        }
        for (int i = 0; i < stacks.size(); i++) {
            if (!used[i] && ingredients.get(index).get().test(stacks.get(i))) {
                used[i] = true;
                if (assign(index + 1, stacks, used)) {
                    return true;
                }
                used[i] = false;
            }
        }
        return false;
    }

    /** Injectors must reach the recipe's tier and the output slot must be free. */
    @Override
    public boolean canStartCraft(IFusionInventory inventory, Level level, Consumer<Component> status) {
        if (inventory.getMinimumTier().index < tier.index) {
            if (status != null) {
                status.accept(Component.translatable("fusion_status.draconicevolution.tier_low"));
            }
            return false;
        }
        if (!inventory.getOutputStack().isEmpty()) {
            if (status != null) {
                status.accept(Component.translatable("fusion_status.draconicevolution.output_obstructed"));
            }
            return false;
        }
        return true;
    }

    @Override
    public ItemStack assemble(IFusionInventory inventory, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    /** Built in code here, not read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // Draconic Evolution's own fusion recipes are loaded from data packs through a registered
        // serializer, which this stub leaves out.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return DraconicAPI.FUSION_RECIPE_TYPE;
    }
}
