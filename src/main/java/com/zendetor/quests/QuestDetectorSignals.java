/*
 * Relays block-entity, storage and AE crafting events to one pluggable Handler held in a static
 * field, and each relay does nothing (primary returns false) while no handler is set. Some relays
 * filter or reshape their input. CPU and storage receipts pass only positive amounts, and CPU
 * receipts are attributed to the grid's storage inventory. Crafting orders are reported only after
 * a successful submission on a link that is not canceled. The two crafting relays catch
 * RuntimeException and LinkageError and log them, so a failure while reading AE objects does not
 * reach the caller. submitted and finished share the crafting ID, which pairs an order's result
 * with its submission.
 */
package com.zendetor.quests;

import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingLink;
import appeng.api.networking.crafting.ICraftingPlan;
import appeng.api.networking.crafting.ICraftingSubmitResult;
import appeng.api.stacks.AEItemKey;
import appeng.api.storage.MEStorage;

import com.zendetor.ZendeTor;
import com.zendetor.QuestDetectorBlockEntity;

import java.util.UUID;

public final class QuestDetectorSignals {
    /**
     * Package-private and set from within the package; while it is null every public relay below
     * is a no-op.
     */
    static Handler handler;

    interface Handler {
        void changed(QuestDetectorBlockEntity detector);

        void removed(QuestDetectorBlockEntity detector);

        boolean primary(QuestDetectorBlockEntity detector);

        void received(MEStorage mount, AEItemKey item, long held);

        /**
         * By default a storage insertion is handled exactly like any other receipt, so a handler
         * only overrides this to tell the two apart.
         */
        default void receivedInStorage(MEStorage mount, AEItemKey item, long added) {
            received(mount, item, added);
        }

        /**
         * Empty defaults let a handler ignore crafting orders entirely.
         */
        default void submitted(IGrid grid, ICraftingPlan plan, UUID order) {
        }

        default void finished(UUID order, boolean complete) {
        }

        void mountsChanged(MEStorage mount);
    }

    private QuestDetectorSignals() {
    }

    public static void changed(QuestDetectorBlockEntity detector) {
        if (handler != null) {
            handler.changed(detector);
        }
    }

    public static void removed(QuestDetectorBlockEntity detector) {
        if (handler != null) {
            handler.removed(detector);
        }
    }

    public static boolean primary(QuestDetectorBlockEntity detector) {
        return handler != null && handler.primary(detector);
    }

    /**
     * Always passes a held amount of zero, whereas the other two receipt relays forward only
     * positive amounts.
     */
    public static void received(MEStorage mount, AEItemKey item) {
        if (handler != null) {
            handler.received(mount, item, 0L);
        }
    }

    /**
     * Nothing is relayed without a grid or for a held amount of zero or less.
     */
    public static void receivedByCpu(IGrid grid, AEItemKey item, long held) {
        if (handler != null && grid != null && held > 0L) {
            handler.received(grid.getStorageService().getInventory(), item, held);
        }
    }

    public static void receivedInStorage(MEStorage inventory, AEItemKey item, long added) {
        if (handler != null && added > 0L) {
            handler.receivedInStorage(inventory, item, added);
        }
    }

    public static void submitted(IGrid grid, ICraftingPlan plan, ICraftingSubmitResult result, ICraftingLink nativeLink) {
        if (handler != null && result != null && result.successful() && grid != null) {
            try {
                // The link handed in directly wins, and the one carried by the submit result is
                // the fallback.
                var link = nativeLink != null ? nativeLink : result.link();
                if (link != null && !link.isCanceled()) {
                    var id = link.getCraftingID();
                    handler.submitted(grid, plan, id);
                    // An order that is already done is reported as finished right away.
                    if (link.isDone()) {
                        handler.finished(id, true);
                    }
                }
            } catch (RuntimeException | LinkageError failure) {
                ZendeTor.LOGGER.warn("Could not observe the AE crafting order for quests", failure);
            }
        }
    }

    public static void finished(ICraftingLink link, boolean sawOutput) {
        if (handler != null && link != null) {
            try {
                // An order counts as complete only if output was seen and its link was not
                // canceled, so sawOutput true on a canceled link reports false.
                handler.finished(link.getCraftingID(), sawOutput && !link.isCanceled());
            } catch (RuntimeException | LinkageError failure) {
                ZendeTor.LOGGER.warn("Could not observe the AE crafting order result for quests", failure);
            }
        }
    }

    public static void mountsChanged(MEStorage mount) {
        if (handler != null) {
            handler.mountsChanged(mount);
        }
    }
}
