// Stand-in for appeng.api.networking.storage.IStorageService (skeleton: members are added from the mod's callers).
package appeng.api.networking.storage;

public class IStorageService {
}
