// Stand-in for AE2's StackWatcher: the keys (or all keys) a storage watcher node wants change reports for.
package appeng.me.service;

import appeng.api.networking.IStackWatcher;
import appeng.api.networking.storage.IStorageWatcherNode;
import appeng.api.stacks.AEKey;

import java.util.HashSet;
import java.util.Set;

public final class StackWatcher implements IStackWatcher {
    private final IStorageWatcherNode host;
    private final Set<AEKey> keys = new HashSet<>();
    private boolean watchAll;

    StackWatcher(IStorageWatcherNode host) {
        this.host = host;
    }

    IStorageWatcherNode host() {
        return host;
    }

    boolean watches(AEKey key) {
        return watchAll || keys.contains(key);
    }

    boolean isEmpty() {
        return !watchAll && keys.isEmpty();
    }

    @Override
    public void setWatchAll(boolean watchAll) {
        this.watchAll = watchAll;
    }

    @Override
    public void add(AEKey key) {
        keys.add(key);
    }

    @Override
    public void remove(AEKey key) {
        keys.remove(key);
    }

    @Override
    public void reset() {
        keys.clear();
        watchAll = false;
    }
}
