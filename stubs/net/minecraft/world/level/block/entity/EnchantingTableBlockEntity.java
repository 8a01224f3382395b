// Stand-in for Minecraft's EnchantingTableBlockEntity: the enchanting table's block entity with its custom name.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Nameable;
import net.minecraft.world.level.block.state.BlockState;

public class EnchantingTableBlockEntity extends BlockEntity implements Nameable {
    private Component name;

    /** Subclasses give their own type through getType(). */
    public EnchantingTableBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Saves the custom name as plain text, unlike Minecraft, which stores it as a JSON text
        // component, so styling is lost.
        if (name != null) tag.putString("CustomName", name.getString());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        name = tag.contains("CustomName", 8) ? Component.literal(tag.getString("CustomName")) : null;
    }

    @Override
    public Component getName() { return name != null ? name : Component.translatable("container.enchant"); }

    @Override
    public Component getCustomName() { return name; }
}
