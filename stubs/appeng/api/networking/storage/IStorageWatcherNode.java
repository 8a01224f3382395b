// Stand-in for AE2's IStorageWatcherNode: a node service told when watched keys change in the network inventory.
package appeng.api.networking.storage;

import appeng.api.networking.IStackWatcher;
import appeng.api.stacks.AEKey;

public interface IStorageWatcherNode {
    void updateWatcher(IStackWatcher newWatcher);

    void onStackChange(AEKey what, long amount);
}
