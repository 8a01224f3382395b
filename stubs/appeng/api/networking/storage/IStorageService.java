// Stand-in for AE2's IStorageService: a grid's network inventory, its cached listing and the storage providers.
package appeng.api.networking.storage;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridService;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public interface IStorageService extends IGridService {
    MEStorage getInventory();

    /** The listing of the network inventory, refreshed after changes. */
    KeyCounter getCachedInventory();

    void invalidateCache();

    /** Mounts the node's IStorageProvider storages again. */
    void refreshNodeStorageProvider(IGridNode node);
}
