// Stand-in for appeng.api.storage.StorageCells (skeleton: members are added from the mod's callers).
package appeng.api.storage;

public class StorageCells {
}
