// Stand-in for AE2's IGrid: a set of connected nodes with storage, energy, tick and crafting services.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.energy.IEnergyService;
import appeng.api.networking.events.GridEvent;
import appeng.api.networking.storage.IStorageService;
import appeng.api.networking.ticking.ITickManager;

import java.util.Set;

public interface IGrid {
    <T extends IGridService> T getService(Class<T> serviceClass);

    default IStorageService getStorageService() {
        return getService(IStorageService.class);
    }

    default IEnergyService getEnergyService() {
        return getService(IEnergyService.class);
    }

    default ICraftingService getCraftingService() {
        return getService(ICraftingService.class);
    }

    default ITickManager getTickManager() {
        return getService(ITickManager.class);
    }

    <T extends GridEvent> T postEvent(T event);

    Iterable<IGridNode> getNodes();

    /** Nodes whose owner is an instance of the class. */
    Iterable<IGridNode> getMachineNodes(Class<?> machineClass);

    /** Owners of the grid's nodes that are instances of the class. */
    <T> Set<T> getMachines(Class<T> machineClass);

    int size();

    boolean isEmpty();
}
