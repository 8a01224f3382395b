/*
 * Provides a backup power block whose stored energy travels with its item form. When loot is
 * built, getDrops writes the block entity's energy into each dropped stack of this block's item.
 * On placement, setPlacedBy reads that energy back into the new entity and records a placing
 * player as owner. The entity is also the container and menu provider: using the block opens its
 * menu, and replacing the block with a different one spills its inventory before super.onRemove
 * clears the entity.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;

import java.util.List;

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
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/** Hidden backup power: its stored AE leaves with the dropped block item and returns on placement. */
public final class AEHiddenBackupPowerBlock extends Block implements EntityBlock {
    private static final MapCodec<AEHiddenBackupPowerBlock> CODEC = simpleCodec(AEHiddenBackupPowerBlock::new);

    public AEHiddenBackupPowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<AEHiddenBackupPowerBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AEHiddenBackupPowerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Uses MachineBlock's static helper by class name, since this block extends Block.
        return MachineBlock.serverTicker(level, type, ModBlockEntities.AE_HIDDEN_BACKUP_POWER.get(), AEHiddenBackupPowerBlockEntity::serverTick);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AEHiddenBackupPowerBlockEntity machine) {
            // Energy is restored for any placer, but only a Player also becomes owner.
            machine.restoreItemEnergy(stack);
            if (placer instanceof Player player) {
                machine.setOwner(player);
            }
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AEHiddenBackupPowerBlockEntity machine) {
            // Opened only on the server, with the block entity as the menu provider.
            player.openMenu(machine);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The storage cell drops; runs before super, which clears the block entity.
        if (!newState.is(this) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof AEHiddenBackupPowerBlockEntity machine) {
            // newState.is(this) keeps the cell in place when only this block's state changes.
            Containers.dropContents(level, pos, machine);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The list from super is returned as it is; only its matching stacks are passed to
        // storeItemEnergy.
        var drops = super.getDrops(state, params);
        // BLOCK_ENTITY is an optional loot parameter, so when the context lacks this block's
        // entity the drops carry no stored energy.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof AEHiddenBackupPowerBlockEntity machine) {
            // Only stacks of this block's own item receive the energy, and all other loot is left
            // untouched; if there are two such stacks, each is passed to storeItemEnergy.
            drops.stream().filter(stack -> stack.is(asItem())).forEach(machine::storeItemEnergy);
        }
        return drops;
    }
}
