// Stand-in for AE2's Locatables: per-level registries of things found by a long key (quantum bridges by frequency).
package appeng.api.features;

import appeng.me.cluster.implementations.QuantumCluster;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.Level;

public final class Locatables {
    private static final Type<QuantumCluster> QUANTUM_NETWORK_BRIDGES = new Type<>();

    private Locatables() {
    }

    public static Type<QuantumCluster> quantumNetworkBridges() {
        return QUANTUM_NETWORK_BRIDGES;
    }

    /** Entries by level and key. */
    public static final class Type<T> {
        private final Map<Level, Map<Long, T>> entries = new HashMap<>();

        /** Null when nothing is registered under the key in the level. */
        public synchronized T get(Level level, long key) {
            Map<Long, T> inLevel = entries.get(level);
            return inLevel == null ? null : inLevel.get(key);
        }

        public synchronized void register(Level level, long key, T value) {
            entries.computeIfAbsent(level, l -> new HashMap<>()).put(key, value);
        }

        public synchronized void unregister(Level level, long key) {
            Map<Long, T> inLevel = entries.get(level);
            if (inLevel == null) return;
            inLevel.remove(key);
            if (inLevel.isEmpty()) entries.remove(level);
        }
    }
}
