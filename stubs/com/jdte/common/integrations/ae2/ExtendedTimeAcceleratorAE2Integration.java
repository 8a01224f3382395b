// Stand-in for JDTE's ExtendedTimeAcceleratorAE2Integration: gives AE2 grid machines extra grid ticks.
package com.jdte.common.integrations.ae2;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.ticking.IGridTickable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public class ExtendedTimeAcceleratorAE2Integration {
    /** Ticks given, whether the machine was accelerated, and whether it refused the extra time. */
    public record Result(int ticks, boolean accelerated, boolean blocked) {
    }

    /** True for a block entity with an AE2 grid tick and a grid node. */
    public static boolean hasTickable(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof IGridTickable tickable && tickable instanceof IInWorldGridNodeHost;
    }

    /** Runs the machine's grid tick the extra number of times. */
    public static Result accelerate(ServerLevel level, BlockPos pos, int extra) {
        if (!(level.getBlockEntity(pos) instanceof IGridTickable tickable)
                || !(tickable instanceof IInWorldGridNodeHost host)) return new Result(0, false, false);
        IGridNode node = host.getGridNode(null);
        if (node == null) return new Result(0, false, false);
        for (int i = 0; i < extra; i++) tickable.tickingRequest(node, 1);
        return new Result(extra, true, false);
    }
}
