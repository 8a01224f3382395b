// Stand-in for AE2's AECapabilities: the block capabilities AE2 looks up on blocks (grid node hosts, ME storage...).
package appeng.api;

import appeng.api.behaviors.GenericInternalInventory;
import appeng.api.implementations.blockentities.ICrankable;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.storage.MEStorage;
import appeng.core.AppEng;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * Loading this class runs AppEng.init() from a static block, which AE2's own class does not do;
 * there it only declares the capability constants.
 */
public final class AECapabilities {
    private AECapabilities() {
    }

    public static final BlockCapability<IInWorldGridNodeHost, Direction> IN_WORLD_GRID_NODE_HOST =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ae2", "inworld_gridnode_host"),
                    IInWorldGridNodeHost.class);

    public static final BlockCapability<MEStorage, Direction> ME_STORAGE =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ae2", "me_storage"), MEStorage.class);

    public static final BlockCapability<ICrankable, Direction> CRANKABLE =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ae2", "crankable"), ICrankable.class);

    public static final BlockCapability<GenericInternalInventory, Direction> GENERIC_INTERNAL_INV =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("ae2", "generic_internal_inv"),
                    GenericInternalInventory.class);

    static {
        // AE2 registers its content when its API is first used (it counts as loaded).
        AppEng.init();
    }
}
