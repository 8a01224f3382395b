// Stand-in for appeng.api.storage.IStorageMounts (skeleton: members are added from the mod's callers).
package appeng.api.storage;

public class IStorageMounts {
}
