// Stand-in for AE2's ICraftingGridMenu: menus that can ask for missing ingredients to be crafted.
package appeng.helpers;

import appeng.api.stacks.AEKey;

import java.util.List;

public interface ICraftingGridMenu {
    /** A key to craft, once per listed slot. */
    record AutoCraftEntry(AEKey what, List<Integer> slots) {
    }
}
