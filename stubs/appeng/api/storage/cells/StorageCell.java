// Stand-in for appeng.api.storage.cells.StorageCell (skeleton: members are added from the mod's callers).
package appeng.api.storage.cells;

public class StorageCell {
}
