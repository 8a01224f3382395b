/*
 * Tracks decoding progress for one bound research note: its nine materials read through
 * ResearchNotes, a tick counter capped at DURATION, and a running flag. bind resets progress when
 * the stack changes, start begins decoding, tick advances it while online, and revealed exposes a
 * growing prefix of the materials. Saved progress is restored only when the saved note matches the
 * current stack.
 */
package com.zendetor.adaptive;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class ResearchNoteDecoder {
    public static final int DURATION = 120;
    private ItemStack note = ItemStack.EMPTY;
    private List<ItemStack> materials = List.of();
    private int ticks;
    private boolean running;

    /**
     * ResearchNotes.read returns either exactly nine materials or an empty list.
     */
    public boolean valid() {
        return materials.size() == 9;
    }

    public int ticks() {
        return ticks;
    }

    public boolean running() {
        return running;
    }

    /**
     * The same item, components and count keep the existing progress.
     */
    public void bind(ItemStack stack) {
        if (stack.getCount() != note.getCount() || !ItemStack.isSameItemSameComponents(note, stack)) {
            reset(stack);
        }
    }

    public void reset(ItemStack stack) {
        note = stack.copy();
        materials = ResearchNotes.read(stack);
        ticks = 0;
        running = false;
    }

    public boolean start(boolean online) {
        // Refuses when offline, invalid, already running or already finished.
        if (!online || !valid() || running || ticks >= DURATION) return false;
        running = true;
        return true;
    }

    public boolean tick(boolean online) {
        if (!online || !valid() || !running) return false;
        ticks = Math.min(DURATION, ticks + 1);
        if (ticks == DURATION) running = false;
        return true;
    }

    public List<ItemStack> revealed(int elapsed) {
        if (!valid()) return List.of();
        // Reveals 3 materials plus one per 20 ticks: 0 gives 3, 60 gives 6 and 120 gives all 9, so
        // the sublist never exceeds nine.
        int count = 3 + Math.clamp(elapsed, 0, DURATION) / 20;
        return materials.subList(0, count).stream().map(ItemStack::copy).toList();
    }

    public CompoundTag save(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        // An invalid note saves an empty tag.
        if (valid()) {
            tag.put("Note", note.save(lookup));
            tag.putInt("Ticks", ticks);
            tag.putBoolean("Running", running);
        }
        return tag;
    }

    public void load(CompoundTag tag, ItemStack stack, HolderLookup.Provider lookup) {
        // Progress is applied only when the saved note has the same item and components as the
        // current one.
        reset(stack);
        if (!valid()) return;
        ItemStack saved = ItemStack.parseOptional(lookup, tag.getCompound("Note"));
        if (!ItemStack.isSameItemSameComponents(note, saved)) return;
        ticks = Math.clamp(tag.getInt("Ticks"), 0, DURATION);
        // A finished decode is never restored as running.
        running = tag.getBoolean("Running") && ticks < DURATION;
    }
}
