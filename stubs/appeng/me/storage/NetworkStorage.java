// Stand-in for AE2's NetworkStorage: the network inventory: mounted storages by priority, then the grid's own key counter.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.me.Grid;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;

public class NetworkStorage implements MEStorage {
    private final Grid grid;
    /** Mounted storages grouped by priority, highest first. */
    private final NavigableMap<Integer, List<MEStorage>> priorityInventory = new TreeMap<>(Comparator.reverseOrder());
    /** The grid's own storage, used after every mounted one; it has no limit. */
    private final KeyCounter stored = new KeyCounter();
    private boolean busy;

    public NetworkStorage(Grid grid) {
        this.grid = grid;
    }

    public void mount(int priority, MEStorage storage) {
        priorityInventory.computeIfAbsent(priority, p -> new ArrayList<>()).add(storage);
    }

    public void unmount(MEStorage storage) {
        for (var it = priorityInventory.values().iterator(); it.hasNext();) {
            List<MEStorage> list = it.next();
            list.remove(storage);
            if (list.isEmpty()) it.remove();
        }
    }

    /** The grid's own key counter (what is not held by a mounted storage). */
    public KeyCounter getStoredKeys() {
        return stored;
    }

    private List<MEStorage> mountedInInsertOrder() {
        List<MEStorage> result = new ArrayList<>();
        for (List<MEStorage> group : priorityInventory.values()) result.addAll(group);
        return result;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (what == null || amount <= 0 || busy) return 0;
        busy = true;
        try {
            long remaining = amount - grid.crafting().insertIntoCpus(what, amount, mode);
            for (MEStorage storage : mountedInInsertOrder()) {
                if (remaining <= 0) break;
                remaining -= Math.clamp(storage.insert(what, remaining, mode, source), 0, remaining);
            }
            // Whatever the CPUs and mounted storages refuse goes into the unlimited grid counter,
            // and the full amount is reported as inserted; AE2's NetworkStorage has no such
            // counter and returns only what was actually accepted.
            if (remaining > 0 && mode == Actionable.MODULATE) stored.add(what, remaining);
            if (mode == Actionable.MODULATE) grid.storage().invalidateCache();
            return amount;
        } finally {
            busy = false;
        }
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (what == null || amount <= 0 || busy) return 0;
        busy = true;
        try {
            // Extraction takes from the grid's own counter first, then from the mounted storages,
            // lowest priority first.
            long taken = Math.min(amount, Math.max(0, stored.get(what)));
            if (taken > 0 && mode == Actionable.MODULATE) {
                stored.remove(what, taken);
                stored.removeZeros();
            }
            for (List<MEStorage> group : priorityInventory.descendingMap().values()) {
                for (MEStorage storage : group) {
                    if (taken >= amount) break;
                    taken += Math.clamp(storage.extract(what, amount - taken, mode, source), 0, amount - taken);
                }
            }
            if (taken > 0 && mode == Actionable.MODULATE) grid.storage().invalidateCache();
            return taken;
        } finally {
            busy = false;
        }
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        for (var entry : stored) {
            if (entry.getLongValue() > 0) out.add(entry.getKey(), entry.getLongValue());
        }
        for (List<MEStorage> group : priorityInventory.values()) {
            for (MEStorage storage : List.copyOf(group)) storage.getAvailableStacks(out);
        }
    }

    @Override
    public Component getDescription() {
        return Component.literal("ME Network Storage");
    }
}
