/*
 * Holds a single multiplication card slot for a machine, plus output overflow, and pushes that
 * overflow into the machine's AE grid. The card only counts while its item id is registered. A
 * card installed in any partner returned for a machine makes that machine's amounts boosted.
 * Retained amounts live in pending, while saved data stays as raw tags in unresolved until tick or
 * takeDrops can decode it with the level's registries. Changes mark the owning block entity dirty
 * and, for grid-connected owners, wake its node.
 */
package com.zendetor.production;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.FactoryControllerBlockEntity;
import com.zendetor.FactoryUpgradeCards;
import com.zendetor.ReactorControllerBlockEntity;
import com.zendetor.ReactorUpgradeCards;
import com.zendetor.factory.FactoryAmounts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** One optional registry-gated card slot, retained overflow, and grid reinsertion. */
public final class MultiplicationUpgrade extends SimpleContainer {
    private static final ResourceLocation CARD =
            ResourceLocation.parse("data_energistics:multiplication_card");

    private final BlockEntity owner;
    /**
     * Insertion-ordered, so grid insertion and drops follow the order in which overflow was
     * retained; stored amounts are always positive.
     */
    private final Map<AEKey, Long> pending = new LinkedHashMap<>();
    /**
     * Holds saved pending entries that are not yet decoded; save writes them back unchanged, so a
     * reload before decoding loses nothing.
     */
    private ListTag unresolved = new ListTag();

    public MultiplicationUpgrade(BlockEntity owner) {
        super(1);
        this.owner = owner;
    }

    public static boolean enabled() {
        return BuiltInRegistries.ITEM.containsKey(CARD);
    }

    public static boolean isCard(ItemStack stack) {
        return !stack.isEmpty()
                && CARD.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public boolean installed() {
        return isCard(getItem(0));
    }

    /**
     * Factory and reactor controllers resolve their linked controllers. Any other owner must
     * itself be a host, or the cast throws.
     */
    private List<? extends MultiplicationHost> partners() {
        if (owner instanceof FactoryControllerBlockEntity factory) {
            return FactoryUpgradeCards.controllers(factory);
        } else if (owner instanceof ReactorControllerBlockEntity reactor) {
            return ReactorUpgradeCards.controllers(reactor);
        } else {
            return List.of((MultiplicationHost) owner);
        }
    }

    /** Active when the card is registered and installed in any linked machine. */
    public static boolean active(Object machine) {
        if (machine instanceof MultiplicationHost host && enabled()) {
            return host.multiplicationUpgrade().partners().stream()
                    .anyMatch(partner -> partner.multiplicationUpgrade().installed());
        }
        return false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the card may go in slot 0, and never into a factory controller that is acting as an
        // upgrade controller.
        if (slot != 0 || !isCard(stack)
                || owner instanceof FactoryControllerBlockEntity factory && factory.isUpgradeController()) {
            return false;
        } else {
            // Allows at most one card across partners: placement is refused while another
            // partner's slot holds anything. An upgrade with no owner skips this check.
            return owner == null || partners().stream()
                    .allMatch(host -> host == owner || host.multiplicationUpgrade().isEmpty());
        }
    }

    public void moveCardTo(MultiplicationUpgrade target) {
        // Moves only when this slot holds a card and the target slot is empty, so no card is
        // overwritten.
        if (installed() && target.isEmpty()) {
            var card = getItem(0);
            setItem(0, ItemStack.EMPTY);
            target.setItem(0, card);
        }
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        if (owner != null) {
            owner.setChanged();
            if (owner instanceof IGridConnectedBlockEntity host) {
                host.getMainNode().ifPresent((grid, node) -> grid.getTickManager().wakeDevice(node));
            }
        }
    }

    /**
     * Adds half the amount, rounded up. Example: 5 gives 5 + 2 + 1 = 8, and 4 gives 6. addExact
     * throws instead of wrapping near Long.MAX_VALUE.
     */
    public static long boost(long amount) {
        if (amount < 0) {
            throw new IllegalArgumentException("Negative production");
        }
        return Math.addExact(amount, amount / 2 + amount % 2);
    }

    public static long amount(Object machine, long base, long sizeMultiplier) {
        // The boost applies before the size multiplier, so base 5 with multiplier 3 gives 24 when
        // active and 15 otherwise.
        return Math.multiplyExact(active(machine) ? boost(base) : base, sizeMultiplier);
    }

    public static ItemStack product(Object machine, ItemStack base, int sizeMultiplier) {
        return base.isEmpty()
                ? ItemStack.EMPTY
                : base.copyWithCount(Math.toIntExact(amount(machine, base.getCount(), sizeMultiplier)));
    }

    public void retain(Map<? extends AEKey, Long> overflow) {
        overflow.forEach((key, amount) -> {
            if (amount > 0) {
                // Zero and negative amounts are ignored, but any non-empty map still marks the
                // container changed.
                pending.merge(key, amount, Math::addExact);
            }
        });
        if (!overflow.isEmpty()) {
            setChanged();
        }
    }

    public void retain(AEKey key, long amount) {
        if (amount > 0) {
            retain(Map.of(key, amount));
        }
    }

    public boolean hasPending() {
        return !pending.isEmpty() || !unresolved.isEmpty();
    }

    public boolean hasUnresolvedPending() {
        return !unresolved.isEmpty();
    }

    public Map<AEKey, Long> pendingSnapshot() {
        return new LinkedHashMap<>(pending);
    }

    public void clearPending() {
        if (!pending.isEmpty() || !unresolved.isEmpty()) {
            pending.clear();
            unresolved = new ListTag();
            setChanged();
        }
    }

    /** Pushes retained overflow into the grid; returns true once nothing is pending. */
    public boolean tick() {
        // Without a server-side level nothing is pushed, and the result only reports whether
        // anything is still pending.
        if (owner == null || owner.getLevel() == null || owner.getLevel().isClientSide) {
            return !hasPending();
        } else {
            if (!unresolved.isEmpty()) {
                var recovered = FactoryAmounts.load(unresolved, owner.getLevel().registryAccess());
                // A null result leaves the raw tags in place so a later tick can retry.
                if (recovered != null) {
                    retain(recovered);
                    unresolved = new ListTag();
                    setChanged();
                }
            }
            if (pending.isEmpty()) {
                return !hasPending();
            } else if (!(owner instanceof IGridConnectedBlockEntity host) || !host.getMainNode().isActive()) {
                // With no active grid node nothing is transferred this tick, and the result
                // reports the work as unfinished.
                return false;
            } else {
                var grid = host.getMainNode().getGrid();
                if (grid == null) {
                    return false;
                } else {
                    var storage = grid.getStorageService().getInventory();
                    var source = IActionSource.ofMachine(host);
                    var iterator = pending.entrySet().iterator();
                    while (iterator.hasNext()) {
                        var entry = iterator.next();
                        var accepted = storage.insert(entry.getKey(), entry.getValue(), Actionable.MODULATE, source);
                        // The accepted amount is clamped to the range 0 to the pending amount, so
                        // a storage reply outside that range cannot push the entry negative or
                        // above what is owed.
                        var inserted = Math.clamp(accepted, 0, entry.getValue());
                        if (inserted == 0) {
                            continue;
                        }
                        if (inserted == entry.getValue()) {
                            iterator.remove();
                        } else {
                            // A partial insert keeps the remainder for a later tick. Entries with
                            // nothing accepted were skipped above without marking a change.
                            entry.setValue(entry.getValue() - inserted);
                        }
                        setChanged();
                    }
                    return !hasPending();
                }
            }
        }
    }

    public void save(CompoundTag root, HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        tag.put("Card", getItem(0).saveOptional(lookup));
        var saved = FactoryAmounts.save(pending, lookup);
        // Undecoded tags are appended after the freshly encoded pending entries, so both kinds
        // survive a save.
        for (Tag encoded : unresolved) {
            saved.add(encoded.copy());
        }
        tag.put("Pending", saved);
        root.put("MultiplicationUpgrade", tag);
    }

    public void load(CompoundTag root, HolderLookup.Provider lookup) {
        var tag = root.getCompound("MultiplicationUpgrade");
        setItem(0, ItemStack.parseOptional(lookup, tag.getCompound("Card")));
        pending.clear();
        // Pending is not decoded here; it waits as raw tags until tick or takeDrops has the
        // level's registry access.
        unresolved = tag.getList("Pending", Tag.TAG_COMPOUND).copy();
    }

    /** Returns the card and retained item overflow as drops; other retained keys are discarded. */
    public List<ItemStack> takeDrops() {
        var drops = new ArrayList<ItemStack>();
        if (owner != null && owner.getLevel() != null && !unresolved.isEmpty()) {
            var recovered = FactoryAmounts.load(unresolved, owner.getLevel().registryAccess());
            if (recovered != null) {
                retain(recovered);
                unresolved = new ListTag();
            }
        }
        if (!getItem(0).isEmpty()) {
            drops.add(removeItemNoUpdate(0));
        }
        pending.forEach((key, amount) -> {
            if (key instanceof AEItemKey itemKey) {
                var remaining = amount;
                while (remaining > 0) {
                    // Item overflow is split into stacks of the item's max size. For example, 150
                    // of a 64-stack item drops 64, 64 and 22.
                    var moved = (int) Math.min(remaining, itemKey.getReadOnlyStack().getMaxStackSize());
                    drops.add(itemKey.toStack(moved));
                    remaining -= moved;
                }
            }
        });
        // Everything pending, whether dropped or not, is cleared, along with any tags that still
        // could not be decoded.
        pending.clear();
        unresolved = new ListTag();
        setChanged();
        return drops;
    }
}
