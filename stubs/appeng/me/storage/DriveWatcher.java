// Stand-in for appeng.me.storage.DriveWatcher (skeleton: members are added from the mod's callers).
package appeng.me.storage;

public class DriveWatcher {
}
