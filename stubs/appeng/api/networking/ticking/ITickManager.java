// Stand-in for AE2's ITickManager: a grid's scheduler of IGridTickable nodes (wake, sleep, alert).
package appeng.api.networking.ticking;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridService;

public interface ITickManager extends IGridService {

    boolean wakeDevice(IGridNode node);
}
