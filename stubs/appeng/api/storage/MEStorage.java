// Stand-in for appeng.api.storage.MEStorage (skeleton: members are added from the mod's callers).
package appeng.api.storage;

public class MEStorage {
}
