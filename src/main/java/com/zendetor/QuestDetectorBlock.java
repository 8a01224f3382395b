/*
 * Quest detector block that extends Block directly, unlike the machines. It has no FACING, no menu
 * and no drop handling of its own, and it registers no ticker, since getTicker keeps EntityBlock's
 * default. When a player places it, the server hands that player to the detector entity, and each
 * server-side click flips the detector's auto-claim setting.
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Quest detector: the placer owns it, and a click toggles whether it claims rewards itself. */
public final class QuestDetectorBlock extends Block implements EntityBlock {
    private static final MapCodec<QuestDetectorBlock> CODEC = simpleCodec(QuestDetectorBlock::new);

    public QuestDetectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<QuestDetectorBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new QuestDetectorBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner sets the team the detector works for and its placement order.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof QuestDetectorBlockEntity detector) {
            detector.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The toggle happens only on the server, so two clicks in a row turn the setting off and
        // back on.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof QuestDetectorBlockEntity detector) {
            detector.toggleAutoClaim();
        }
        // Success is reported on both sides whether or not the entity exists, so the click is
        // always consumed and the arm swings on the client.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
