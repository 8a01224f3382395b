// Stand-in for AE2's StorageService: mounts node storages into the network inventory, caches its listing and feeds watchers.
package appeng.me.service;

import appeng.api.networking.IGridNode;
import appeng.api.networking.storage.IStorageService;
import appeng.api.networking.storage.IStorageWatcherNode;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.IStorageMounts;
import appeng.api.storage.IStorageProvider;
import appeng.api.storage.MEStorage;
import appeng.me.Grid;
import appeng.me.GridNode;
import appeng.me.storage.NetworkStorage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StorageService extends GridServiceBase implements IStorageService {
    private final NetworkStorage storage;
    private final Map<Object, List<MEStorage>> mounts = new IdentityHashMap<>();
    private final Map<GridNode, IStorageProvider> nodeProviders = new LinkedHashMap<>();
    private final Map<GridNode, StackWatcher> watchers = new LinkedHashMap<>();
    private KeyCounter cache;
    private long cacheTick = -1;
    private KeyCounter watchedSnapshot;

    public StorageService(Grid grid) {
        super(grid);
        this.storage = new NetworkStorage(grid);
    }

    @Override
    public void addNode(GridNode node) {
        IStorageProvider provider = node.getService(IStorageProvider.class);
        if (provider != null) {
            nodeProviders.put(node, provider);
            mountProvider(node, provider);
        }
        IStorageWatcherNode watcherNode = node.getService(IStorageWatcherNode.class);
        if (watcherNode != null) {
            StackWatcher watcher = new StackWatcher(watcherNode);
            watchers.put(node, watcher);
            watcherNode.updateWatcher(watcher);
        }
    }

    @Override
    public void removeNode(GridNode node) {
        if (nodeProviders.remove(node) != null) unmountAll(node);
        watchers.remove(node);
    }

    @Override
    public void absorb(GridServiceBase other) {
        StorageService from = (StorageService) other;
        storage.getStoredKeys().addAll(from.storage.getStoredKeys());
        from.storage.getStoredKeys().clear();
        invalidateCache();
    }

    private void mountProvider(Object owner, IStorageProvider provider) {
        List<MEStorage> mounted = new ArrayList<>();
        IStorageMounts collector = (inventory, priority) -> {
            if (inventory == null) return;
            storage.mount(priority, inventory);
            mounted.add(inventory);
        };
        provider.mountInventories(collector);
        mounts.put(owner, mounted);
        invalidateCache();
    }

    private void unmountAll(Object owner) {
        List<MEStorage> mounted = mounts.remove(owner);
        if (mounted != null) mounted.forEach(storage::unmount);
        invalidateCache();
    }

    @Override
    public MEStorage getInventory() {
        return storage;
    }

    @Override
    public KeyCounter getCachedInventory() {
        if (cache == null || cacheTick != grid.getTicks()) {
            cache = storage.getAvailableStacks();
            cacheTick = grid.getTicks();
        }
        return cache;
    }

    @Override
    public void invalidateCache() {
        cache = null;
    }

    @Override
    public void refreshNodeStorageProvider(IGridNode node) {
        if (!(node instanceof GridNode gridNode)) return;
        IStorageProvider provider = nodeProviders.get(gridNode);
        if (provider == null) return;
        unmountAll(gridNode);
        mountProvider(gridNode, provider);
    }

    /** Compares the inventory with last tick's and tells watchers the changed amounts. */
    @Override
    public void onServerTick() {
        if (watchers.isEmpty() || watchers.values().stream().allMatch(StackWatcher::isEmpty)) {
            watchedSnapshot = null;
            return;
        }
        KeyCounter now = storage.getAvailableStacks();
        KeyCounter before = watchedSnapshot;
        watchedSnapshot = now;
        if (before == null) return;
        Set<AEKey> keys = new HashSet<>(now.keySet());
        keys.addAll(before.keySet());
        for (AEKey key : keys) {
            long delta = now.get(key) - before.get(key);
            if (delta == 0) continue;
            for (StackWatcher watcher : List.copyOf(watchers.values())) {
                if (watcher.watches(key)) watcher.host().onStackChange(key, delta);
            }
        }
    }
}
