// Stand-in for appeng.api.networking.storage.IStorageWatcherNode (skeleton: members are added from the mod's callers).
package appeng.api.networking.storage;

public interface IStorageWatcherNode {
}
