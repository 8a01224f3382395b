// Stand-in for AE2's GridHelper: creates managed nodes and connections, and runs first-tick callbacks and grid ticks.
package appeng.api.networking;

import appeng.core.AppEng;
import appeng.me.Grid;
import appeng.me.GridConnection;
import appeng.me.GridNode;
import appeng.me.helpers.ManagedGridNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class GridHelper {
    private record Pending(BlockEntity blockEntity, Consumer<BlockEntity> callback) {
    }

    private static final List<Pending> PENDING = new ArrayList<>();

    static {
        AppEng.init();
        NeoForge.EVENT_BUS.addListener(LevelTickEvent.Post.class, event -> onLevelTick(event.getLevel()));
    }

    private GridHelper() {
    }

    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<? super T> listener) {
        return new ManagedGridNode(owner, listener);
    }

    /** Runs the callback on the next tick of the block entity's level (if it is still there). */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> void onFirstTick(T blockEntity, Consumer<? super T> callback) {
        synchronized (PENDING) {
            PENDING.add(new Pending(blockEntity, be -> ((Consumer<Object>) (Consumer<?>) callback).accept(be)));
        }
    }

    /** Links two nodes directly (not through adjacent sides). */
    public static IGridConnection createConnection(IGridNode a, IGridNode b) {
        return GridConnection.create((GridNode) a, (GridNode) b, null);
    }

    /**
     * End of a level tick: runs the first-tick callbacks of that level's block entities, then ticks the
     * grids that live in the level.
     */
    public static void onLevelTick(Level level) {
        if (level == null || level.isClientSide) return;
        List<Pending> due = new ArrayList<>();
        synchronized (PENDING) {
            for (Iterator<Pending> it = PENDING.iterator(); it.hasNext();) {
                Pending pending = it.next();
                if (pending.blockEntity().getLevel() == level) {
                    it.remove();
                    due.add(pending);
                }
            }
        }
        for (Pending pending : due) {
            if (!pending.blockEntity().isRemoved()) pending.callback().accept(pending.blockEntity());
        }
        for (Grid grid : Grid.liveGrids()) {
            if (!grid.isEmpty() && grid.getLevel() == level) grid.tick();
        }
    }
}
