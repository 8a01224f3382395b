/*
 * Provides a block whose AEContainerProtectionBlockEntity records the placing player as owner and
 * opens as a menu when used. Ownership is set once, in setPlacedBy on the server, so the block
 * entity must already exist when placement finishes. A block placed by anything other than a
 * player gets no owner. Ticking uses MachineBlock's static serverTicker helper, although this
 * class extends plain Block rather than MachineBlock.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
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

/** Container protection: only the player who placed it may change its settings. */
public final class AEContainerProtectionBlock extends Block implements EntityBlock {
    /**
     * Built by simpleCodec from the properties constructor, since the block has no codec fields of
     * its own.
     */
    private static final MapCodec<AEContainerProtectionBlock> CODEC = simpleCodec(AEContainerProtectionBlock::new);

    public AEContainerProtectionBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<AEContainerProtectionBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AEContainerProtectionBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The static helper is called by class name because this block does not inherit from
        // MachineBlock.
        return MachineBlock.serverTicker(level, type, ModBlockEntities.AE_CONTAINER_PROTECTION.get(), AEContainerProtectionBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Without an owner nobody can edit the block and it protects nobody's containers.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof AEContainerProtectionBlockEntity machine) {
            machine.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AEContainerProtectionBlockEntity machine) {
            // The menu is opened only on the server, and the block entity itself serves as the
            // menu provider.
            player.openMenu(machine);
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the click is used
        // up on both sides and no further handling runs.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
