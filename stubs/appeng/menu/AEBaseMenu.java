// Stand-in for appeng.menu.AEBaseMenu (skeleton: members are added from the mod's callers).
package appeng.menu;

public class AEBaseMenu {
}
