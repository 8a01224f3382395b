/*
 * Holds a single static, replaceable consumer that receives lists of item stacks to bookmark;
 * available reports whether one is bound, and bookmark passes stacks to it.
 */
package com.zendetor.client;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;

/** Optional bookmark hook; does nothing until an action is bound. */
public final class ResearchJeiBridge {
    private static Consumer<List<ItemStack>> bookmarks;

    private ResearchJeiBridge() {}

    public static void bind(Consumer<List<ItemStack>> action) {
        // A later bind replaces the earlier action, and binding null disables the hook again.
        bookmarks = action;
    }

    public static boolean available() {
        return bookmarks != null;
    }

    public static void bookmark(List<ItemStack> stacks) {
        if (bookmarks != null) bookmarks.accept(stacks);
    }
}
