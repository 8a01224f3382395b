// Stand-in for AE2's IStackWatcher: the set of keys a storage watcher node is told about.
package appeng.api.networking;

import appeng.api.stacks.AEKey;

public interface IStackWatcher {
    void setWatchAll(boolean watchAll);

    void add(AEKey key);

    void remove(AEKey key);

    void reset();
}
