/*
 * Recognizes research note stacks by registry id and reads their nine recipe materials by calling
 * the note item's getData through reflection. Any mismatch or failure yields an empty list.
 */
package com.zendetor.adaptive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ResearchNotes {
    private static final ResourceLocation ITEM = ResourceLocation.parse("ae2lt:research_note");

    private ResearchNotes() {
    }

    public static boolean isNote(ItemStack stack) {
        return !stack.isEmpty()
            && ITEM.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static List<ItemStack> read(ItemStack stack) {
        // Only single-item stacks are read.
        if (!isNote(stack) || stack.getCount() != 1) {
            return List.of();
        }
        try {
            Object data = NativeRecipes.staticCall("com.moakiee.ae2lt.item.ResearchNoteItem",
                "getData", stack);
            // A consumed note yields no materials.
            if (data == null || (Boolean) NativeRecipes.call(data, "consumed")) {
                return List.of();
            }
            @SuppressWarnings("unchecked")
            List<Object> ids = (List<Object>) NativeRecipes.call(data, "recipeItems");
            // Exactly nine ids are required.
            if (ids.size() != 9) {
                return List.of();
            }
            List<ItemStack> result = new ArrayList<>(9);
            for (Object value : ids) {
                // A single non-ResourceLocation or unregistered id voids the whole list.
                if (!(value instanceof ResourceLocation id)
                        || !BuiltInRegistries.ITEM.containsKey(id)) {
                    return List.of();
                }
                ItemStack item = new ItemStack(BuiltInRegistries.ITEM.get(id));
                if (item.isEmpty()) {
                    return List.of();
                }
                result.add(item);
            }
            return List.copyOf(result);
        } catch (RuntimeException | LinkageError error) {
            NativeRecipes.report(ITEM.toString(), error);
            return List.of();
        }
    }
}
