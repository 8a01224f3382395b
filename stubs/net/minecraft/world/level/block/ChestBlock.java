// Stand-in for Minecraft's ChestBlock: a chest that can join a neighbouring chest into a double chest.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class ChestBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(TYPE, ChestType.SINGLE));
    }

    @Override
    protected MapCodec<? extends ChestBlock> codec() { return simpleCodec(ChestBlock::new); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, TYPE); }

    /** The side on which the other half of a double chest is. */
    public static Direction getConnectedDirection(BlockState state) {
        Direction facing = state.getValue(FACING);
        return state.getValue(TYPE) == ChestType.LEFT ? Rotation.CLOCKWISE_90.rotate(facing) : Rotation.COUNTERCLOCKWISE_90.rotate(facing);
    }

    /** The chest's container, joined with the other half when both halves are chests with containers. */
    public static Container getContainer(ChestBlock chest, BlockState state, Level level, BlockPos pos, boolean ignoreBlocked) {
        // The ignoreBlocked argument is never read: this stub returns the container even when a
        // solid block or a sitting cat is above either half, where Minecraft returns null unless
        // ignoreBlocked is true.
        if (!(level.getBlockEntity(pos) instanceof Container self)) return null;
        if (state.getValue(TYPE) == ChestType.SINGLE) return self;
        BlockPos otherPos = pos.relative(getConnectedDirection(state));
        BlockState other = level.getBlockState(otherPos);
        if (!other.is(chest) || other.getValue(TYPE) == ChestType.SINGLE || !(level.getBlockEntity(otherPos) instanceof Container neighbour)) {
            return self;
        }
        return state.getValue(TYPE) == ChestType.RIGHT ? new CompoundContainer(self, neighbour) : new CompoundContainer(neighbour, self);
    }
}
