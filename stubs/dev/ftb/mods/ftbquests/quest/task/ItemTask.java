// Stand-in for FTB Quests' ItemTask: collect a count of an item (or of what an item filter accepts).
package dev.ftb.mods.ftbquests.quest.task;

import dev.ftb.mods.ftbquests.integration.item_filtering.ItemMatchingSystem;
import dev.ftb.mods.ftbquests.quest.Quest;

import net.minecraft.world.item.ItemStack;

public class ItemTask extends Task {
    private ItemStack itemStack = ItemStack.EMPTY;
    private long count = 1L;
    private boolean consumeItems;
    private boolean onlyFromCrafting;
    private boolean taskScreenOnly;
    private boolean matchComponents;

    public ItemTask(long id, Quest quest) {
        super(id, quest);
    }

    public ItemTask setStackAndCount(ItemStack stack, long count) {
        this.itemStack = stack.copyWithCount(1);
        this.count = Math.max(1L, count);
        return this;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    @Override
    public long getMaxProgress() {
        return count;
    }

    @Override
    public boolean consumesResources() {
        return consumeItems;
    }

    public void setConsumeItems(boolean consumeItems) {
        this.consumeItems = consumeItems;
    }

    public boolean isOnlyFromCrafting() {
        return onlyFromCrafting;
    }

    public void setOnlyFromCrafting(boolean onlyFromCrafting) {
        this.onlyFromCrafting = onlyFromCrafting;
    }

    public boolean isTaskScreenOnly() {
        return taskScreenOnly;
    }

    public void setTaskScreenOnly(boolean taskScreenOnly) {
        this.taskScreenOnly = taskScreenOnly;
    }

    public void setMatchComponents(boolean matchComponents) {
        this.matchComponents = matchComponents;
    }

    @Override
    public boolean submitItemsOnInventoryChange() {
        return true;
    }

    /** Filters decide for themselves; otherwise the same item, and the same components if asked. */
    public boolean test(ItemStack stack) {
        if (itemStack.isEmpty() || stack.isEmpty()) {
            return false;
        }
        if (ItemMatchingSystem.INSTANCE.isItemFilter(itemStack)) {
            return ItemMatchingSystem.INSTANCE.doesItemMatch(itemStack, stack);
        }
        return matchComponents ? ItemStack.isSameItemSameComponents(itemStack, stack)
                : stack.is(itemStack.getItem());
    }
}
