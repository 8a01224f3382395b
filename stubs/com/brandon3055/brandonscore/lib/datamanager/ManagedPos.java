// Stand-in for Brandon's Core's ManagedPos: a named, saved block position field that may be unset.
package com.brandon3055.brandonscore.lib.datamanager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public class ManagedPos {
    private final String name;
    private BlockPos value;

    public ManagedPos(String name) {
        this.name = name;
    }

    public BlockPos get() {
        return value;
    }

    public void set(BlockPos value) {
        this.value = value == null ? null : value.immutable();
    }

    public boolean isNull() {
        return value == null;
    }

    public void save(CompoundTag tag) {
        if (value != null) {
            tag.putLong(name, value.asLong());
        }
    }

    public void load(CompoundTag tag) {
        value = tag.contains(name) ? BlockPos.of(tag.getLong(name)) : null;
    }
}
