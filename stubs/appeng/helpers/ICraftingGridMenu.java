// Stand-in for appeng.helpers.ICraftingGridMenu (skeleton: members are added from the mod's callers).
package appeng.helpers;

public class ICraftingGridMenu {
    public static class AutoCraftEntry {
    }
}
