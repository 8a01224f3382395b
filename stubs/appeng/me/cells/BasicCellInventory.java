// Stand-in for AE2's BasicCellInventory: the byte- and type-limited storage of a basic cell item.
package appeng.me.cells;

import appeng.api.config.Actionable;
import appeng.api.ids.AEComponents;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.ISaveProvider;
import appeng.api.storage.cells.IBasicCellItem;
import appeng.api.storage.cells.StorageCell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class BasicCellInventory implements StorageCell {
    /** Stored units per byte, times the key type's unit size. */
    private static final long UNITS_PER_BYTE = 8;

    private final ItemStack i;
    private final IBasicCellItem cellType;
    private final AEKeyType keyType;
    private final ISaveProvider container;
    /**
     * Always false here, so overflow is never voided; in AE2 a cell with a void card accepts and
     * deletes what does not fit.
     */
    private final boolean hasVoidUpgrade = false;
    private final KeyCounter stored = new KeyCounter();
    private boolean dirty;

    private BasicCellInventory(IBasicCellItem cellType, ItemStack stack, ISaveProvider container) {
        this.i = stack;
        this.cellType = cellType;
        this.keyType = cellType.getKeyType();
        this.container = container;
        List<GenericStack> content = stack.getOrDefault(AEComponents.STORAGE_CELL_INV, List.of());
        for (GenericStack entry : content) {
            if (entry != null && entry.amount() > 0) stored.add(entry.what(), entry.amount());
        }
    }

    /** Null when the stack is not a basic cell. */
    public static BasicCellInventory createInventory(ItemStack stack, ISaveProvider container) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof IBasicCellItem cell)) return null;
        return new BasicCellInventory(cell, stack, container);
    }

    public static boolean isCell(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.getItem() instanceof IBasicCellItem;
    }

    private long unitsPerByte() {
        return UNITS_PER_BYTE * keyType.getAmountPerUnit();
    }

    private long storedUnits() {
        long total = 0;
        for (var entry : stored) total += entry.getLongValue();
        return total;
    }

    /** Free room in units, if the cell held the given number of types. */
    private long freeUnits(int types) {
        long bytes = cellType.getBytes(i) - (long) types * cellType.getBytesPerType(i);
        return Math.max(0, bytes * unitsPerByte() - storedUnits());
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        // This stub checks no partition list, so any key of the cell's type is accepted; AE2 cells
        // also refuse keys that their partition does not allow.
        if (amount <= 0 || what == null || !keyType.contains(what)) return 0;
        boolean known = stored.get(what) > 0;
        if (!known && stored.size() >= cellType.getTotalTypes(i)) return 0;
        long accepted = Math.min(amount, freeUnits(known ? stored.size() : stored.size() + 1));
        if (accepted > 0 && mode == Actionable.MODULATE) {
            stored.add(what, accepted);
            changed();
        }
        return accepted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long removed = Math.min(amount, stored.get(what));
        if (removed <= 0) return 0;
        if (mode == Actionable.MODULATE) {
            stored.remove(what, removed);
            stored.removeZeros();
            changed();
        }
        return removed;
    }

    private void changed() {
        dirty = true;
        if (container == null) persist();
        else container.saveChanges();
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        out.addAll(stored);
    }

    @Override
    public void persist() {
        if (!dirty) return;
        var content = new ArrayList<GenericStack>();
        for (var entry : stored) {
            if (entry.getLongValue() > 0) content.add(new GenericStack(entry.getKey(), entry.getLongValue()));
        }
        if (content.isEmpty()) i.remove(AEComponents.STORAGE_CELL_INV);
        else i.set(AEComponents.STORAGE_CELL_INV, List.copyOf(content));
        dirty = false;
    }

    @Override
    public Component getDescription() {
        return i.getHoverName();
    }
}
