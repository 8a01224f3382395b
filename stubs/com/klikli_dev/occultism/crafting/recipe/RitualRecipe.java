// Stand-in for Occultism's RitualRecipe: a pentacle ritual started by an activation item, crafting an item or summoning entities.
package com.klikli_dev.occultism.crafting.recipe;

import com.klikli_dev.occultism.registry.OccultismDataComponents;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class RitualRecipe implements Recipe<RecipeInput> {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("occultism", "ritual");
    public static final RecipeType<RitualRecipe> TYPE =
            Registry.register(BuiltInRegistries.RECIPE_TYPE, ID, RecipeType.<RitualRecipe>simple(ID));

    static {
        // Occultism's data components (the spirit name its rituals write) come with its rituals.
        Objects.requireNonNull(OccultismDataComponents.SPIRIT_NAME);
    }

    /** What the ritual does and where: its kind, its pentacle and what starts it. */
    public record Setup(ResourceLocation ritualType, ResourceLocation pentacleId, Ingredient activationItem,
            boolean requiresSacrifice, Ingredient itemToUse, String command) {
    }

    /** What a summoning ritual calls up: a fixed entity and/or a tag of them, their data, count and job. */
    public record Summon(EntityType<?> entity, TagKey<EntityType<?>> entityTag, CompoundTag entityNbt, int count,
            ResourceLocation spiritJobType) {
        public static final Summon NONE = new Summon(null, null, null, 1, null);
    }

    private final Setup setup;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    private final Summon summon;

    public RitualRecipe(Setup setup, List<Ingredient> ingredients, ItemStack result, Summon summon) {
        this.setup = setup;
        this.ingredients = NonNullList.create();
        this.ingredients.addAll(ingredients);
        this.result = result;
        this.summon = summon;
    }

    public ResourceLocation getRitualType() {
        return setup.ritualType();
    }

    public ResourceLocation getPentacleId() {
        return setup.pentacleId();
    }

    public Ingredient getActivationItem() {
        return setup.activationItem();
    }

    public boolean requiresSacrifice() {
        return setup.requiresSacrifice();
    }

    /** Null when no item must be held. */
    public Ingredient getItemToUse() {
        return setup.itemToUse();
    }

    public String getCommand() {
        return setup.command();
    }

    public EntityType<?> getEntityToSummon() {
        return summon.entity();
    }

    public TagKey<EntityType<?>> getEntityTagToSummon() {
        return summon.entityTag();
    }

    public CompoundTag getEntityNbt() {
        return summon.entityNbt();
    }

    public int getSummonNumber() {
        return summon.count();
    }

    public ResourceLocation getSpiritJobType() {
        return summon.spiritJobType();
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        return ingredients;
    }

    /** Slot 0 holds the activation item, the others the bowl contents in any order. */
    @Override
    public boolean matches(RecipeInput in, Level level) {
        if (in.size() == 0 || !setup.activationItem().test(in.getItem(0))) return false;
        List<Ingredient> open = new java.util.ArrayList<>(ingredients);
        for (int i = 1; i < in.size(); i++) {
            ItemStack stack = in.getItem(i);
            if (stack.isEmpty()) continue;
            int at = -1;
            for (int j = 0; j < open.size() && at < 0; j++) if (open.get(j).test(stack)) at = j;
            if (at < 0) return false;
            open.remove(at);
        }
        return open.isEmpty();
    }

    @Override
    public ItemStack assemble(RecipeInput in, HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    /** Built in code here, never read from data files. */
    @Override
    public RecipeSerializer<?> getSerializer() {
        // This stub returns null, unlike Occultism, which loads ritual recipes from data packs
        // through a registered serializer.
        return null;
    }

    @Override
    public RecipeType<?> getType() {
        return TYPE;
    }
}
