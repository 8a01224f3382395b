// Stand-in for appeng.menu.implementations.UpgradeableMenu (skeleton: members are added from the mod's callers).
package appeng.menu.implementations;

public class UpgradeableMenu<T> {
}
