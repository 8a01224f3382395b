// Stand-in for AE2's AEBaseBlockEntity: base of AE2's block entities: tag load/save hooks, drops and a first-tick hook.
package appeng.blockentity;

import appeng.api.networking.GridHelper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class AEBaseBlockEntity extends BlockEntity {
    private static final Map<BlockEntityType<?>, Item> ITEM_BY_TYPE = new ConcurrentHashMap<>();

    public AEBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Records which item a block entity type belongs to. */
    public static void registerBlockEntityItem(BlockEntityType<?> type, Item item) {
        ITEM_BY_TYPE.put(type, item);
    }

    public Item getItemFromBlockEntity() {
        return ITEM_BY_TYPE.get(getType());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loadTag(tag, registries);
    }

    /** Reads the block entity's own data. */
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
    }

    /** Adds what should drop besides the block itself when the block is broken. */
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
    }

    /**
     * This stub calls setChanged at once, while AE2 queues the setChanged call to run at the end
     * of the server tick.
     */
    public void saveChanges() {
        setChanged();
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        GridHelper.onFirstTick(this, AEBaseBlockEntity::onReady);
    }

    /** Runs on the first tick after the block entity was placed or loaded. */
    public void onReady() {
    }
}
