// Stand-in for Minecraft's MenuType: a registered factory of client-side menus.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;

public class MenuType<T extends AbstractContainerMenu> {
    private final MenuSupplier<T> constructor;
    /**
     * Stored but never read in this stub; Minecraft's MenuType reports it through
     * requiredFeatures().
     */
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public T create(int id, Inventory inventory) { return constructor.create(id, inventory); }

    /** Builds the menu from the extra data the server wrote when it opened the menu. */
    public T create(int id, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        return constructor.create(id, inventory, extraData);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory);

        /** Factories that read extra data (NeoForge's IContainerFactory) override this one. */
        default T create(int id, Inventory inventory, RegistryFriendlyByteBuf extraData) { return create(id, inventory); }
    }
}
