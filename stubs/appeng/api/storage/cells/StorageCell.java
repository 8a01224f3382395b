// Stand-in for AE2's StorageCell: the storage inside a cell item, saved back into the item by persist().
package appeng.api.storage.cells;

import appeng.api.storage.MEStorage;

public interface StorageCell extends MEStorage {

    /** Writes pending changes into the cell item. */
    void persist();
}
