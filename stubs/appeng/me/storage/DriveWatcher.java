// Stand-in for AE2's DriveWatcher: a mounted storage cell that reports activity on changes.
package appeng.me.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;
import appeng.api.storage.cells.StorageCell;

import net.minecraft.network.chat.Component;

public class DriveWatcher implements MEStorage {
    private final StorageCell cell;
    private final Runnable activityCallback;

    public DriveWatcher(StorageCell cell, Runnable activityCallback) {
        this.cell = cell;
        this.activityCallback = activityCallback;
    }

    public StorageCell getCell() {
        return cell;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        long inserted = cell.insert(what, amount, mode, source);
        if (inserted > 0 && mode == Actionable.MODULATE && activityCallback != null) activityCallback.run();
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = cell.extract(what, amount, mode, source);
        if (extracted > 0 && mode == Actionable.MODULATE && activityCallback != null) activityCallback.run();
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        cell.getAvailableStacks(out);
    }

    @Override
    public Component getDescription() {
        return cell.getDescription();
    }
}
