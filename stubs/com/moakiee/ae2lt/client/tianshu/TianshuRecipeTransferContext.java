// Stand-in for ae2lt's TianshuRecipeTransferContext: per-terminal transfer state, cleared before encoding.
// timesCleared reads back how often.
package com.moakiee.ae2lt.client.tianshu;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.inventory.AbstractContainerMenu;

public final class TianshuRecipeTransferContext {
    private static final Map<AbstractContainerMenu, Integer> CLEARED = new WeakHashMap<>();

    private TianshuRecipeTransferContext() {
    }

    public static synchronized void clear(AbstractContainerMenu menu) {
        CLEARED.merge(menu, 1, Integer::sum);
    }

    /** Stand-in-only. */
    public static synchronized int timesCleared(AbstractContainerMenu menu) {
        return CLEARED.getOrDefault(menu, 0);
    }
}
