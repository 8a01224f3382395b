package com.zendetor.factory;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.stacks.KeyCounter;

import com.zendetor.occultism.MysticOrders;
import com.zendetor.occultism.OccultismRecipes;
import com.zendetor.reactor.ReactorProcessingData;
import com.zendetor.tower.TowerOrders;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/// Per-thread AE2 crafting-job identity visible only during provider dispatch.
public final class FactoryJobContext {

    /**
     * Per thread, so concurrent dispatches never see each other's link. It is set only inside
     * call.
     */
    private static final ThreadLocal<ICraftingLink> CURRENT = new ThreadLocal<>();

    private FactoryJobContext() {
    }

    /// The link whose provider method is executing on this thread.
    public static ICraftingLink current() {
        return CURRENT.get();
    }

    /// Runs [action] with [link] published, restoring the prior value on exit.
    public static void run(ICraftingLink link, Runnable action) {
        call(link, () -> {
            action.run();
            return null;
        });
    }

    /// Calls [task] with [link] published, nesting safely and finally restoring.
    public static <T> T call(ICraftingLink link, Supplier<T> task) {
        // The outer value is saved so nested calls restore it instead of clearing it.
        ICraftingLink previous = CURRENT.get();
        if (link == null) {
            // A null link hides any outer link from the task for its duration.
            CURRENT.remove();
        } else {
            CURRENT.set(link);
        }
        try {
            return task.get();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /// `pushPattern` with [link] published for the whole provider call.
    public static boolean push(
            ICraftingLink link,
            ICraftingProvider provider,
            IPatternDetails details,
            KeyCounter[] inputs
    ) {
        return call(link, () -> provider.pushPattern(details, inputs));
    }

    /// Applied Energistics has cancelled [link]; cancels every order of that job.
    public static void cancel(ICraftingLink link) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With a null link or no running server, nothing is cancelled.
        if (link != null && server != null) {
            FactoryProcessingData.get(server).cancel(link.getCraftingID());
            TowerOrders.get(server).cancel(link.getCraftingID());
            // Optional order stores are touched only when their mod is loaded.
            if (OccultismRecipes.loaded()) {
                MysticOrders.get(server).cancel(link.getCraftingID());
            }
            if (ModList.get().isLoaded("bigreactors")) {
                ReactorProcessingData.get(server).cancel(link.getCraftingID());
            }
        }
    }
}
