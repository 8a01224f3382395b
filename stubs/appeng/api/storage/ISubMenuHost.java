// Stand-in for appeng.api.storage.ISubMenuHost (skeleton: members are added from the mod's callers).
package appeng.api.storage;

public interface ISubMenuHost {
}
