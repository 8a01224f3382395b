// Stand-in for AE2 Lightning Tech's ResearchNoteItem: a note whose data component lists nine recipe items.
package com.moakiee.ae2lt.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ResearchNoteItem extends Item {
    /** consumed marks a note already used up; recipeItems are item ids. */
    public record ResearchNoteData(boolean consumed, List<ResourceLocation> recipeItems) {
        public static final Codec<ResearchNoteData> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.fieldOf("consumed").forGetter(ResearchNoteData::consumed),
                ResourceLocation.CODEC.listOf().fieldOf("recipe_items").forGetter(ResearchNoteData::recipeItems))
                .apply(i, ResearchNoteData::new));

        public ResearchNoteData {
            recipeItems = List.copyOf(recipeItems);
        }
    }

    public static final DataComponentType<ResearchNoteData> DATA = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("ae2lt", "research_note_data"),
            DataComponentType.<ResearchNoteData>builder().persistent(ResearchNoteData.CODEC).build());

    public ResearchNoteItem(Item.Properties properties) {
        super(properties);
    }

    /** Null when the stack carries no note data. */
    public static ResearchNoteData getData(ItemStack stack) {
        return stack.get(DATA);
    }
}
