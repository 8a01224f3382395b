// Stand-in for AE2's mod entry point: loading it registers AE2's items, blocks, block entities, components, recipes and menus.
package appeng.core;

import appeng.api.ids.AEComponents;
import appeng.core.definitions.AEBlockEntities;
import appeng.core.definitions.AEBlocks;
import appeng.core.definitions.AEItems;
import appeng.menu.me.crafting.CraftConfirmMenu;
import appeng.recipes.AERecipeTypes;

public final class AppEng {
    private static boolean started;

    private AppEng() {
    }

    /** Registers AE2's content once; later (and nested) calls do nothing. */
    public static synchronized void init() {
        if (started) return;
        started = true;
        // Reading a field of each class runs its static registrations.
        Object[] loaded = { AEComponents.STORED_ENERGY, AEItems.SPEED_CARD, AEBlocks.INSCRIBER,
                AEBlockEntities.INSCRIBER, AERecipeTypes.INSCRIBER, CraftConfirmMenu.TYPE };
    }
}
