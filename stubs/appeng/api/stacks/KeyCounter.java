// Stand-in for AE2's KeyCounter: a map from keys to long amounts that can be added to and iterated.
package appeng.api.stacks;

import appeng.api.config.FuzzyMode;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> map = new Object2LongLinkedOpenHashMap<>();

    public void add(AEKey key, long amount) {
        map.addTo(key, amount);
    }

    public void remove(AEKey key, long amount) {
        map.addTo(key, -amount);
    }

    public void set(AEKey key, long amount) {
        map.put(key, amount);
    }

    public long get(AEKey key) {
        return map.getLong(key);
    }

    public void addAll(KeyCounter other) {
        for (var entry : other) add(entry.getKey(), entry.getLongValue());
    }

    /** Drops entries whose amount became zero. */
    public void removeZeros() {
        map.object2LongEntrySet().removeIf(entry -> entry.getLongValue() == 0);
    }

    /** Keys with the same primary key (item or fluid) as the template. */
    public Collection<Object2LongMap.Entry<AEKey>> findFuzzy(AEKey template, FuzzyMode mode) {
        // Every entry is scanned and tested with fuzzyEquals. That test ignores the mode here, so
        // all damage levels of the template's item come back whatever mode is passed, unlike AE2.
        var result = new ArrayList<Object2LongMap.Entry<AEKey>>();
        for (var entry : this) {
            if (template.fuzzyEquals(entry.getKey(), mode)) result.add(entry);
        }
        return result;
    }

    public Set<AEKey> keySet() {
        return map.keySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public void reset() {
        for (var entry : map.object2LongEntrySet()) entry.setValue(0);
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return map.object2LongEntrySet().iterator();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
