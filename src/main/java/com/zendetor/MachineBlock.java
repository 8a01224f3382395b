/*
 * Shared base for the horizontal machines. It keeps one FACING property, turns it toward the
 * placer and carries it through rotation and mirroring. On placement the server records a player
 * owner, and a click on the server opens the menu when hasMenu allows. When the block is replaced
 * by a different one, dropContents empties the entity before it is cleared. hasMenu, openMenu and
 * dropContents are package hooks that subclasses override, and every subclass getTicker uses
 * serverTicker.
 */
package com.zendetor;

import appeng.me.helpers.IGridConnectedBlockEntity;

import com.zendetor.processing.MachineTime;
import com.zendetor.production.MultiplicationHost;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Horizontal machine block whose front faces the player who placed it. The block entity, when
 * there is one, gets the placer as owner, opens its menu on use and drops what it holds on
 * removal. Subclasses add the block entity through EntityBlock.
 */
abstract class MachineBlock extends HorizontalDirectionalBlock {
    protected MachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING starts at NORTH, so every state built from defaultBlockState has a value;
        // subclasses that add properties call registerDefaultState again, building on this state.
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Subclasses that add properties must call super here first, or FACING is missing from
        // their states and setting it fails.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front points back at the placer, so a player looking north gets a block facing
        // south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Structure rotation turns the facing; for example, CLOCKWISE_90 takes NORTH to EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirror.getRotation expresses mirroring a horizontal facing as the matching rotation, so
        // mirroring goes through rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Ownership is recorded only on the server, and only for player placers.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof IGridConnectedBlockEntity machine) {
            machine.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The lookup runs on both sides, so client and server agree on whether the click is
        // handled.
        var machine = level.getBlockEntity(pos);
        if (machine == null || !hasMenu(machine)) {
            // When there is no block entity, or one without a menu, the click goes to the default
            // block behaviour.
            return super.useWithoutItem(state, level, pos, player, hitResult);
        }
        if (!level.isClientSide) {
            openMenu(machine, player);
        }
        // sidedSuccess gives SUCCESS on the client, so the arm swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Whether a click on the machine opens a menu. */
    boolean hasMenu(BlockEntity machine) {
        // By default any MenuProvider block entity qualifies; subclasses can narrow this.
        return machine instanceof MenuProvider;
    }

    /** Opens the machine's menu; runs on the server only. */
    void openMenu(BlockEntity machine, Player player) {
        // The cast relies on hasMenu having accepted this block entity, so a subclass that widens
        // hasMenu must also override openMenu.
        player.openMenu((MenuProvider) machine);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change of the same block keeps everything. Runs before super, which clears the
        // block entity the contents come from.
        var machine = level.getBlockEntity(pos);
        // Only a change to another block drops items, so rotating the block or toggling a property
        // such as FORMED keeps the contents; the client never drops.
        if (!newState.is(this) && !level.isClientSide && machine != null) {
            dropContents(level, pos, machine);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Drops the multiplication card with its retained overflow, then every inventory slot.
     * Machines that hold items elsewhere drop those first and then call this.
     */
    void dropContents(Level level, BlockPos pos, BlockEntity machine) {
        if (machine instanceof MultiplicationHost host) {
            // takeDrops hands over the card and any overflow it held, and each stack then goes
            // through drop so that oversized counts are split.
            host.multiplicationUpgrade().takeDrops().forEach(stack -> drop(level, pos, stack));
        }
        if (machine instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                drop(level, pos, container.getItem(slot));
            }
        }
    }

    /**
     * Machine slots can hold more than a stack, so the stack drops in pieces of at most its max
     * stack size. The stack is used up.
     */
    static void drop(Level level, BlockPos pos, ItemStack stack) {
        // The loop runs until split has taken the whole count: 150 of an item that stacks to 64
        // drops as 64, 64 and 22, and leaves the stack empty.
        while (!stack.isEmpty()) {
            // split shrinks the passed stack, which is what ends the loop, so callers must not
            // reuse the stack afterwards.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack.split(stack.getMaxStackSize()));
        }
    }

    /**
     * Server ticker for block entities of the expected type; null on the client and for other types.
     * The tick runs inside MachineTime's schedule, which admits it once per server tick.
     */
    @SuppressWarnings("unchecked")
    static <T extends BlockEntity, E extends BlockEntity> BlockEntityTicker<T> serverTicker(
            Level level, BlockEntityType<T> type, BlockEntityType<E> expected, Consumer<E> tick) {
        // The unchecked cast holds because the type was just matched.
        return level.isClientSide || type != expected ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<E>) (world, pos, state, machine) ->
                        MachineTime.scheduled(machine, null, () -> { tick.accept(machine); return null; });
    }
}
