// Stand-in for AE2's PatternProviderReturnInventory: slots for results sent back into a pattern provider, emptied into the network.
package appeng.helpers.patternprovider;

import appeng.api.behaviors.GenericInternalInventory;
import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.MEStorage;

import java.util.function.Consumer;

public class PatternProviderReturnInventory implements GenericInternalInventory {
    public static final int SLOTS = 9;
    private static final long SLOT_CAPACITY = 64L * 1000L;

    private final GenericStack[] stacks = new GenericStack[SLOTS];
    private final Runnable listener;

    public PatternProviderReturnInventory(Runnable listener) {
        this.listener = listener;
    }

    @Override
    public int size() {
        return SLOTS;
    }

    @Override
    public AEKey getKey(int slot) {
        return stacks[slot] == null ? null : stacks[slot].what();
    }

    @Override
    public long getAmount(int slot) {
        return stacks[slot] == null ? 0 : stacks[slot].amount();
    }

    private long capacity(AEKey what) {
        return SLOT_CAPACITY / 1000L * what.getAmountPerUnit();
    }

    @Override
    public long insert(int slot, AEKey what, long amount, Actionable mode) {
        if (what == null || amount <= 0) return 0;
        GenericStack current = stacks[slot];
        if (current != null && !current.what().equals(what)) return 0;
        long stored = current == null ? 0 : current.amount();
        long accepted = Math.min(amount, capacity(what) - stored);
        if (accepted <= 0) return 0;
        if (mode == Actionable.MODULATE) {
            stacks[slot] = new GenericStack(what, stored + accepted);
            changed();
        }
        return accepted;
    }

    @Override
    public long extract(int slot, AEKey what, long amount, Actionable mode) {
        GenericStack current = stacks[slot];
        if (current == null || amount <= 0 || what != null && !current.what().equals(what)) return 0;
        long taken = Math.min(amount, current.amount());
        if (mode == Actionable.MODULATE) {
            stacks[slot] = taken == current.amount() ? null : new GenericStack(current.what(), current.amount() - taken);
            changed();
        }
        return taken;
    }

    /** Spreads the amount over matching, then empty slots; returns what was accepted. */
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        long accepted = 0;
        for (int pass = 0; pass < 2 && accepted < amount; pass++) {
            for (int slot = 0; slot < SLOTS && accepted < amount; slot++) {
                boolean matching = stacks[slot] != null && stacks[slot].what().equals(what);
                if (pass == 0 ? matching : stacks[slot] == null) {
                    accepted += insert(slot, what, amount - accepted, mode);
                }
            }
        }
        return accepted;
    }

    /** Whether some slot is empty. */
    public boolean canInsert() {
        for (GenericStack stack : stacks) if (stack == null) return true;
        return false;
    }

    public boolean isEmpty() {
        for (GenericStack stack : stacks) if (stack != null) return false;
        return true;
    }

    /** Moves the slots' contents into the storage; returns whether anything moved. */
    public boolean injectIntoNetwork(MEStorage storage, IActionSource source, Consumer<GenericStack> onReturned) {
        boolean moved = false;
        for (int slot = 0; slot < SLOTS; slot++) {
            GenericStack current = stacks[slot];
            if (current == null) continue;
            long inserted = storage.insert(current.what(), current.amount(), Actionable.MODULATE, source);
            if (inserted > 0) {
                extract(slot, current.what(), inserted, Actionable.MODULATE);
                if (onReturned != null) onReturned.accept(new GenericStack(current.what(), inserted));
                moved = true;
            }
        }
        return moved;
    }

    public GenericStack getStack(int slot) {
        return stacks[slot];
    }

    public void setStack(int slot, GenericStack stack) {
        // Unlike AE2's GenericStackInv, whose setStack runs the change listener when a slot's
        // stack changes, this stub stores the stack without notifying the listener.
        stacks[slot] = stack;
    }

    private void changed() {
        if (listener != null) listener.run();
    }
}
