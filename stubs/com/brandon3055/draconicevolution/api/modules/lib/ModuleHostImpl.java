// Stand-in for Draconic Evolution's ModuleHostImpl: a stack's module host; identity and properties come from the stack and are saved back on close.
package com.brandon3055.draconicevolution.api.modules.lib;

import com.brandon3055.draconicevolution.api.capability.ModuleHost;
import com.brandon3055.draconicevolution.init.ItemData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class ModuleHostImpl implements ModuleHost {
    private final ItemStack stack;
    private final List<ModuleEntity<?>> moduleEntities = new ArrayList<>();
    private UUID identity;
    /** True when the host has changes to save onto the stack. */
    private boolean isDirty;

    public ModuleHostImpl(ItemStack stack) {
        this.stack = stack;
        UUID saved = stack.get(ItemData.PROVIDER_IDENTITY);
        this.identity = saved != null ? saved : UUID.randomUUID();
        // A host without a saved identity starts with a new one to save.
        this.isDirty = saved == null;
    }

    @Override
    public UUID getIdentity() {
        return identity;
    }

    public void regenIdentity() {
        identity = UUID.randomUUID();
    }

    public List<ModuleEntity<?>> getModuleEntities() {
        return moduleEntities;
    }

    /** Moves the other host's modules into this one. */
    public void transferModules(ModuleHostImpl source) {
        moduleEntities.addAll(source.moduleEntities);
        source.moduleEntities.clear();
    }

    private CompoundTag properties() {
        CustomData data = stack.get(ItemData.CONFIG_PROPERTIES);
        return data == null ? new CompoundTag() : data.copyTag();
    }

    @Override
    public boolean hasDecimal(String name) {
        return properties().contains(name, Tag.TAG_DOUBLE);
    }

    @Override
    public DecimalProperty getDecimal(String name) {
        return new DecimalProperty(name, properties().getDouble(name));
    }

    @Override
    public boolean hasInt(String name) {
        return properties().contains(name, Tag.TAG_INT);
    }

    @Override
    public IntegerProperty getInt(String name) {
        return new IntegerProperty(name, properties().getInt(name));
    }

    /** Saves the identity onto the stack when the host changed. */
    @Override
    public void close() {
        if (!isDirty) return;
        stack.set(ItemData.PROVIDER_IDENTITY, identity);
        isDirty = false;
    }
}
