// Stand-in for appeng.menu.ISubMenu (skeleton: members are added from the mod's callers).
package appeng.menu;

public class ISubMenu {
}
