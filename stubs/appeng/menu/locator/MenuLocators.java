// Stand-in for AE2's MenuLocators: makes menu locators for hosts.
package appeng.menu.locator;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class MenuLocators {
    private MenuLocators() {
    }

    public static MenuLocator forBlockEntity(BlockEntity blockEntity) {
        return new MenuLocator.BlockEntityLocator(blockEntity.getBlockPos());
    }
}
