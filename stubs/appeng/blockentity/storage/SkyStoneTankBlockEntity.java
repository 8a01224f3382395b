// Stand-in for appeng.blockentity.storage.SkyStoneTankBlockEntity (skeleton: members are added from the mod's callers).
package appeng.blockentity.storage;

public class SkyStoneTankBlockEntity {
}
