// Stand-in for AE2's AEBaseEntityBlock: a block bound to one block entity type, dropping the entity's contents when removed.
package appeng.block;

import appeng.blockentity.AEBaseBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AEBaseEntityBlock<T extends AEBaseBlockEntity> extends AEBaseBlock implements EntityBlock {
    private Class<T> blockEntityClass;
    private BlockEntityType<T> blockEntityType;
    private BlockEntityTicker<T> clientTicker;
    private BlockEntityTicker<T> serverTicker;

    public AEBaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Binds the block to its block entity type and the tickers (null for none) of each side. */
    public void setBlockEntity(Class<T> blockEntityClass, BlockEntityType<T> blockEntityType,
            BlockEntityTicker<T> clientTicker, BlockEntityTicker<T> serverTicker) {
        this.blockEntityClass = blockEntityClass;
        this.blockEntityType = blockEntityType;
        this.clientTicker = clientTicker;
        this.serverTicker = serverTicker;
    }

    public T getBlockEntity(BlockGetter level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntityClass != null && blockEntityClass.isInstance(blockEntity) ? blockEntityClass.cast(blockEntity) : null;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityType == null ? null : blockEntityType.create(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityTicker<E> getTicker(Level level, BlockState state, BlockEntityType<E> type) {
        if (type != blockEntityType) return null;
        return (BlockEntityTicker<E>) (level.isClientSide ? clientTicker : serverTicker);
    }

    /** A replaced block drops its block entity's contents (addAdditionalDrops) before the entity goes away. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!newState.is(this) && !level.isClientSide) {
            T blockEntity = getBlockEntity(level, pos);
            if (blockEntity != null) {
                List<ItemStack> drops = new ArrayList<>();
                blockEntity.addAdditionalDrops(level, pos, drops);
                for (ItemStack drop : drops) {
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), drop);
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
