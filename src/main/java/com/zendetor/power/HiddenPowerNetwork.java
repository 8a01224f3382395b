/*
 * Pays an energy request across AE2 grids from backup power hosts in a fixed order. First, one
 * host per grid draws FE from that grid's storage; next, every host draws from its own disk; last,
 * every host's buffer is drained. A thread-local depth counter makes any extract started on the
 * same thread while one is running return 0.
 */
package com.zendetor.power;

import appeng.api.config.Actionable;
import appeng.api.config.PowerUnit;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;

import com.zendetor.AEHiddenBackupPowerBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

public final class HiddenPowerNetwork {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private HiddenPowerNetwork() {
    }

    public static boolean bypassed() {
        return DEPTH.get() != 0;
    }

    public static double bypass(DoubleSupplier operation) {
        int previous = DEPTH.get();
        DEPTH.set(previous + 1);
        try {
            return operation.getAsDouble();
        } finally {
            // Removes the thread-local at the outermost level instead of leaving a zero attached
            // to the thread. The finally block restores the depth even when the operation throws.
            if (previous == 0)
                DEPTH.remove();
            else
                DEPTH.set(previous);
        }
    }

    public static double extract(List<IGrid> grids, double amount, Actionable mode) {
        if (!Double.isFinite(amount) || amount <= 0 || bypassed())
            return 0;
        return bypass(() -> extractOrdered(grids, amount, mode));
    }

    private static double extractOrdered(List<IGrid> grids, double amount, Actionable mode) {
        var groups = new LinkedHashMap<IGrid, List<AEHiddenBackupPowerBlockEntity>>();
        for (var grid : grids) {
            var hosts = new ArrayList<AEHiddenBackupPowerBlockEntity>();
            for (var host : grid.getMachines(AEHiddenBackupPowerBlockEntity.class))
                if (host.hasChannel() && !host.isRemoved())
                    hosts.add(host);
            // Sorting by packed block position gives a fixed order, so the same host leads each
            // grid on every call.
            hosts.sort(Comparator.comparingLong(h -> h.getBlockPos().asLong()));
            if (!hosts.isEmpty())
                groups.put(grid, hosts);
        }
        if (groups.isEmpty())
            return 0;

        // AE obtained per FE unit. Each Draw uses it to turn whole FE units into AE.
        double ratio = PowerUnit.FE.convertTo(PowerUnit.AE, 1);
        // Keeps one Draw per host, keyed by identity, so credit bought in the grid pass carries
        // over into that host's disk pass.
        var draws = new IdentityHashMap<AEHiddenBackupPowerBlockEntity, HiddenPowerEnergy.Draw>();
        double paid = 0;
        for (Map.Entry<IGrid, List<AEHiddenBackupPowerBlockEntity>> group : groups.entrySet()) {
            if (paid >= amount) {
                break;
            }
            var host = group.getValue().getFirst();
            var draw = draws.computeIfAbsent(host, h -> h.energy().draw(mode, ratio));
            paid += draw.take(amount - paid, n -> group.getKey().getStorageService().getInventory()
                    .extract(HiddenPowerCell.key(), n, mode, IActionSource.ofMachine(host)));
        }
        // Every host, including each grid's leader, now buys units from its own disk, reusing the
        // credit left in its Draw.
        for (var hosts : groups.values()) {
            for (var host : hosts) {
                if (paid >= amount) {
                    break;
                }
                var draw = draws.computeIfAbsent(host, h -> h.energy().draw(mode, ratio));
                paid += draw.take(amount - paid, n -> host.extractDisk(n, mode));
            }
        }
        // Last resort: takes straight from each host's stored buffer. This step does not use
        // credit.
        for (var hosts : groups.values()) {
            for (var host : hosts) {
                if (paid >= amount) {
                    break;
                }
                paid += host.energy().extract(amount - paid, mode);
            }
        }
        return Math.min(amount, paid);
    }
}
