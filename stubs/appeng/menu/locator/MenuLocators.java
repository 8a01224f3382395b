// Stand-in for appeng.menu.locator.MenuLocators (skeleton: members are added from the mod's callers).
package appeng.menu.locator;

public class MenuLocators {
}
