// Stand-in for AE2's MenuLocator: where a menu's host is found again (here: a block entity position).
package appeng.menu.locator;

import net.minecraft.core.BlockPos;

public interface MenuLocator {
    record BlockEntityLocator(BlockPos pos) implements MenuLocator {
    }
}
