// Stand-in for NeoForge's RegisterCapabilitiesEvent: mod-bus event that puts capability providers into the capabilities.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    private final List<String> registrations = new ArrayList<>();

    /** What was registered through this event, as "capability -> target" lines, for the host to show. */
    public List<String> registrations() {
        return registrations;
    }

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        if (blocks.length == 0) throw new IllegalArgumentException("No blocks given for " + capability);
        for (Block block : blocks) {
            capability.addBlockProvider(block, provider);
            registrations.add(capability.name() + " -> " + BuiltInRegistries.BLOCK.getKey(block));
        }
    }

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
            ICapabilityProvider<? super BE, C, T> provider) {
        ICapabilityProvider<BE, C, T> typed = (ICapabilityProvider<BE, C, T>) provider;
        capability.addBlockEntityProvider(type, (blockEntity, context) -> typed.getCapability((BE) blockEntity, context));
        registrations.add(capability.name() + " -> " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type));
    }

    /**
     * Item providers registered here are not added to registrations(), unlike the block and block
     * entity registrations above.
     */
    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        if (items.length == 0) throw new IllegalArgumentException("No items given for " + capability);
        for (ItemLike item : items) capability.addProvider(item.asItem(), provider);
    }
}
