// Stand-in for appeng.me.storage.NetworkStorage (skeleton: members are added from the mod's callers).
package appeng.me.storage;

public class NetworkStorage {
}
