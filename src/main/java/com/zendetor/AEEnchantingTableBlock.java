/*
 * Provides an enchanting table whose AEEnchantingTableBlockEntity holds one item and acts as both
 * the container and the menu provider. When a player places the table, the server stores that
 * player as owner. Using the table with an empty hand opens the entity's menu on the server. When
 * the table is replaced by a different block, its item is spilled before super.onRemove runs,
 * while the entity can still be looked up.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** AE enchanting table: enchants the item in its single slot with grid power. */
public final class AEEnchantingTableBlock extends Block implements EntityBlock {
    /**
     * Built by simpleCodec from the properties constructor; codec() returns it.
     */
    private static final MapCodec<AEEnchantingTableBlock> CODEC = simpleCodec(AEEnchantingTableBlock::new);

    public AEEnchantingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<AEEnchantingTableBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AEEnchantingTableBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Called through MachineBlock by class name, since this block extends Block directly.
        return MachineBlock.serverTicker(level, type, ModBlockEntities.AE_ENCHANTING_TABLE.get(), AEEnchantingTableBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a Player placer becomes owner; any other LivingEntity placer leaves the table
        // without an owner.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof AEEnchantingTableBlockEntity table) {
            table.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AEEnchantingTableBlockEntity table) {
            // The table is its own menu provider and is opened only on the server.
            player.openMenu(table);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs before super, which clears the block entity the item comes from.
        if (!newState.is(this) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof AEEnchantingTableBlockEntity table) {
            // newState.is(this) is true when only this same block's state changes, and the item
            // must stay then; it is dropped only when the table becomes another block.
            Containers.dropContents(level, pos, table);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
