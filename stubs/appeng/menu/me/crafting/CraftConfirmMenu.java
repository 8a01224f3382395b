// Stand-in for appeng.menu.me.crafting.CraftConfirmMenu (skeleton: members are added from the mod's callers).
package appeng.menu.me.crafting;

public class CraftConfirmMenu {
}
