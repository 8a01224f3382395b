/*
 * Backs a fusion core inside the owning factory block entity as a 22-slot container. Slots 0–15
 * hold materials, and slot 16 holds the injector that decides how many of those material slots are
 * usable. Slot 17 holds the center item, and slots 18–21 forward to the owner's upgrade slots
 * 12–15. Every change is reported to the owner, and nothing can be placed unless the owner's kind
 * is FUSION. tick() counts speed and overload cards and lets CoreProcessor run a batch. It then
 * writes back the remaining materials and center and hands multiplied products to the owner's
 * multiplication upgrade. While the result flag is set, work stops and the center slot refuses
 * items until slot 17 is emptied.
 */
package com.zendetor.adaptive;

import appeng.api.stacks.AEItemKey;

import com.zendetor.AdaptiveCompactFactoryBlockEntity;
import com.zendetor.InfusionUpgradeCards;
import com.zendetor.fusion.CoreInjectors;
import com.zendetor.fusion.CoreInventory;
import com.zendetor.fusion.CoreItemHandler;
import com.zendetor.fusion.CoreProcessor;
import com.zendetor.fusion.CoreRecipes;
import com.zendetor.production.MultiplicationUpgrade;

import java.util.LinkedHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** 合成核心负责材料、中心物品、增幅和自动化。 */
public final class AdaptiveFusion extends SimpleContainer implements CoreInventory {
    private final AdaptiveCompactFactoryBlockEntity owner;
    /**
     * Storage for slots 0–17. Because getItem and setItem are overridden, reads and writes go here
     * instead of the SimpleContainer's own array.
     */
    private final NonNullList<ItemStack> materials = NonNullList.withSize(18, ItemStack.EMPTY);
    private final CoreProcessor processing = new CoreProcessor();
    private final CoreItemHandler automation = new CoreItemHandler(this);
    /**
     * Set through restoreResultFlag and cleared whenever slot 17 becomes empty. While it is true,
     * tick only idles the processor.
     */
    private boolean result;

    public AdaptiveFusion(AdaptiveCompactFactoryBlockEntity owner) {
        // A size of 22 (18 local slots plus 4 forwarded upgrade slots) is what getContainerSize
        // reports, and isEmpty iterates over it.
        super(22);
        this.owner = owner;
    }

    /**
     * Indices 0 and 1 read and write the owner's own settings. Indices 2–5 expose processor ticks,
     * duration, working and result as ints and are read-only, because set ignores them.
     */
    private final ContainerData settings = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 2 -> processing.ticks();
                case 3 -> processing.duration();
                case 4 -> isWorking() ? 1 : 0;
                case 5 -> isResult() ? 1 : 0;
                case 0, 1 -> owner.getSettings().get(index);
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0 || index == 1) {
                owner.getSettings().set(index, value);
            }
        }

        @Override
        public int getCount() {
            return 6;
        }
    };

    public boolean active() {
        return owner.kind().isFusion();
    }

    @Override
    public Level getLevel() {
        return owner.getLevel();
    }

    @Override
    public boolean stillValid(Player player) {
        return active() && owner.stillValid(player);
    }

    @Override
    public int parallelLimit() {
        // The owner's machine count acts as the parallel limit. It is 0 when inactive, which also
        // feeds materialLimit in slotLimit.
        return active() ? owner.machines() : 0;
    }

    @Override
    public boolean isResult() {
        return result;
    }

    @Override
    public boolean isWorking() {
        return processing.working();
    }

    @Override
    public int unlockedSlots() {
        // The injector in slot 16 sets how many leading material slots canPlaceItem will accept.
        return CoreInjectors.unlocked(getItem(16));
    }

    @Override
    public void restoreResultFlag(boolean value) {
        result = value;
        setChanged();
    }

    @Override
    public ContainerData getOutputSettings() {
        return settings;
    }

    public CoreItemHandler automation() {
        return automation;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (!active()) return false;
        // The injector can only change while no batch is working, and only items with tier 0 or
        // above qualify.
        if (slot == 16) return !isWorking() && CoreInjectors.tier(stack) >= 0;
        if (slot == 17) return !result;
        if (slot >= 18) return InfusionUpgradeCards.accepts(stack);
        return slot >= 0 && slot < unlockedSlots();
    }

    @Override
    public int slotLimit(int slot, ItemStack stack) {
        // The injector is capped at 16, each upgrade card at 1, and materials and the center by
        // materialLimit scaled by the parallel limit.
        if (slot == 16) return Math.min(16, stack.getMaxStackSize());
        if (slot >= 18) return 1;
        return CoreInventory.materialLimit(stack, parallelLimit());
    }

    /** 第 18 格起的加速卡槽映射到所有者从第 12 格开始的升级槽。 */
    private static int upgradeSlot(int slot) {
        // For example, slot 18 maps to owner slot 12 and slot 21 to owner slot 15.
        return 12 + slot - 18;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 18 ? owner.getItem(upgradeSlot(slot)) : materials.get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 18) {
            owner.setItem(upgradeSlot(slot), stack);
            return;
        }
        materials.set(slot, stack);
        // Emptying the center clears the result flag, so canPlaceItem and tick resume normal
        // behaviour.
        if (slot == 17 && stack.isEmpty()) result = false;
        setChanged();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot >= 18) return owner.removeItem(upgradeSlot(slot), amount);
        // split shrinks the slot's stack in place. Passing that same stack back through setItem
        // runs the slot-17 result reset and the change notification.
        var taken = getItem(slot).split(amount);
        if (!taken.isEmpty()) setItem(slot, getItem(slot));
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Going through removeItem means the owner is marked changed and an emptied slot 17 clears
        // the result flag, just like any other removal.
        return removeItem(slot, getItem(slot).getCount());
    }

    @Override
    public boolean isEmpty() {
        // Covers all 22 slots, so upgrade cards held by the owner also count as contents.
        for (int index = 0; index < getContainerSize(); index++) if (!getItem(index).isEmpty()) return false;
        return true;
    }

    @Override
    public void setChanged() {
        owner.setChanged();
    }

    public boolean hasMaterials() {
        // Includes slots 16 and 17, since the materials list holds the injector and center as
        // well.
        return materials.stream().anyMatch(stack -> !stack.isEmpty());
    }

    public void resetWork() {
        processing.idle(this::setChanged);
    }

    public void tick() {
        var level = getLevel();
        if (result) {
            resetWork();
            return;
        }
        int speed = 0;
        int overload = 0;
        // Overload is checked first, so a card that counts as overload is never also counted as a
        // speed card.
        for (int slot = 18; slot < 22; slot++) {
            if (InfusionUpgradeCards.isOverload(getItem(slot))) overload++;
            else if (InfusionUpgradeCards.accepts(getItem(slot))) speed++;
        }
        // Captured once so the prepare callback and tickBatch use the same machine count.
        int machines = parallelLimit();
        // The processor receives a recipe-preparation callback, a duration derived from the card
        // counts, the machine count and a completion callback that applies the finished batch.
        processing.tickBatch(this, owner, CoreRecipes.get(level),
                (recipe, limit) -> recipe.prepareBatch(level, level.registryAccess(), this, limit, machines),
                CoreInjectors.duration(speed, overload), machines, batch -> {
                    // Slot 16 is not rewritten, so the injector survives the batch unchanged.
                    for (int slot = 0; slot < 16; slot++) setItem(slot, batch.materialsAfter().get(slot));
                    setItem(17, batch.centerAfter());
                    // A LinkedHashMap keeps first-seen order. Equal item keys are summed with
                    // addExact, which throws on long overflow instead of wrapping.
                    var products = new LinkedHashMap<AEItemKey, Long>();
                    for (var stack : batch.results())
                        products.merge(AEItemKey.of(stack),
                                MultiplicationUpgrade.amount(owner, stack.getCount(), 1L), Math::addExact);
                    owner.multiplicationUpgrade().retain(products);
                }, this::setChanged);
    }

    public CompoundTag save(HolderLookup.Provider lookup) {
        var tag = new CompoundTag();
        var list = new ListTag();
        // All 18 entries are written in slot order, so a list index equals its slot number on
        // load.
        for (var stack : materials) list.add(AdaptiveCompactFactoryBlockEntity.saveStack(stack, lookup));
        tag.put("Items", list);
        tag.put("Work", processing.save(lookup));
        tag.putBoolean("Result", result);
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider lookup) {
        // Missing entries load as empty, and entries past slot 17 are ignored.
        var list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int slot = 0; slot < materials.size(); slot++)
            materials.set(slot, slot < list.size()
                    ? AdaptiveCompactFactoryBlockEntity.loadStack(list.getCompound(slot), lookup) : ItemStack.EMPTY);
        processing.load(tag.getCompound("Work"), lookup);
        // A saved result flag only survives if the center slot loaded non-empty. Otherwise work
        // would stay blocked with nothing left to remove.
        result = tag.getBoolean("Result") && !getItem(17).isEmpty();
    }
}
