// Stand-in for AE2's IStorageProvider: a grid node service that mounts storages into the network inventory.
package appeng.api.storage;

import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.storage.IStorageService;

public interface IStorageProvider {
    void mountInventories(IStorageMounts mounts);

    /** Asks the node's grid to mount the provider's storages again. */
    static void requestUpdate(IManagedGridNode managedNode) {
        var node = managedNode.getNode();
        if (node == null) return;
        var grid = node.getGrid();
        if (grid != null) grid.getService(IStorageService.class).refreshNodeStorageProvider(node);
    }
}
