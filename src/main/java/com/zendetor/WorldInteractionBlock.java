/*
 * Defines a horizontally facing machine block whose block state records lamp, window and whether a
 * lightning rod sits on the block above. Placement, right-click install and removal, and block
 * removal all keep the ROD flag in step with an actual upright lightning rod one block up. The
 * static attached test links a rod to the machine below it. The event listeners use that test to
 * stop attached rods from being broken, blown up or moved by pistons. The block entity supplies
 * the menu, stores the owner, drops contents on removal and ticks separately on client and server.
 */
package com.zendetor;

import com.mojang.serialization.MapCodec;
import com.zendetor.processing.MachineTime;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

/**
 * Horizontal machine block that can carry an upright lightning rod on the block above it.
 */
@EventBusSubscriber(modid = "ae2mm")
public final class WorldInteractionBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Lamp and window are plain state values with no logic in this class, defaulting to BLACK and
     * PANEL.
     */
    public static final EnumProperty<Lamp> LAMP = EnumProperty.create("lamp", Lamp.class);
    public static final EnumProperty<Window> WINDOW = EnumProperty.create("window", Window.class);
    /** Whether the machine carries a lightning rod on the block above. */
    public static final BooleanProperty ROD = BooleanProperty.create("rod");

    /** Whether a machine item/stack carries a lightning rod; stacks without a stored state do. */
    public static boolean itemHasRod(ItemStack stack) {
        // A stored state without the rod property yields null rather than false. Only an explicit
        // rod=false therefore means no rod: a stack with no BLOCK_STATE falls back to EMPTY, reads
        // null and counts as carrying a rod.
        return !Boolean.FALSE.equals(stack.getOrDefault(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY).get(ROD));
    }

    /**
     * Machine item that can't be hurt by explosions, lightning, fire and lava.
     */
    public static final class MachineItem extends BlockItem {
        public MachineItem(Block block) {
            super(block, new Item.Properties().fireResistant());
        }

        @Override
        public boolean canBeHurtBy(ItemStack stack, DamageSource damageSource) {
            // Explosion and lightning damage are refused here; fire and lava are covered by
            // fireResistant in the item properties.
            return !damageSource.is(DamageTypeTags.IS_EXPLOSION) && !damageSource.is(DamageTypes.LIGHTNING_BOLT) && super.canBeHurtBy(stack, damageSource);
        }
    }

    private static final MapCodec<WorldInteractionBlock> CODEC = simpleCodec(WorldInteractionBlock::new);

    public WorldInteractionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // ROD defaults to true, matching itemHasRod, which treats a stack with no stored state as
        // rod-equipped.
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(ROD, true)
                .setValue(LAMP, Lamp.BLACK)
                .setValue(WINDOW, Window.PANEL));
    }

    @Override
    protected MapCodec<WorldInteractionBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LAMP, WINDOW, ROD);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation that the mirror applies to the current facing, so
        // only FACING changes.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * Upright lightning rod for the given position, waterlogged if it replaces water.
     */
    private static BlockState rod(Level level, BlockPos pos) {
        // The rod is waterlogged whenever the target block is water. Placement and install paths
        // only let it replace a water source.
        return Blocks.LIGHTNING_ROD.defaultBlockState()
                .setValue(LightningRodBlock.FACING, Direction.UP)
                .setValue(LightningRodBlock.WATERLOGGED, level.getBlockState(pos).is(Blocks.WATER));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        // The clicked position here is where the machine will go, so pos is the cell that would
        // receive the rod.
        BlockPos pos = context.getClickedPos().above();
        Player player = context.getPlayer();

        // Items without a rod place only the machine itself.
        if (!itemHasRod(context.getItemInHand())) {
            return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(ROD, false);
        }

        // The block above must be free (air or water source) and usable for the rod.
        if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
            // Returning null refuses the whole placement, so a rod-carrying item is never placed
            // without room for its rod.
            return null;
        }
        BlockState state = level.getBlockState(pos);
        // Flowing water is rejected; only air or a water source may be replaced.
        if (!state.isAir() && !(state.is(Blocks.WATER) && state.getFluidState().isSource())) {
            return null;
        }
        // With no player, as in automated placement, the permission checks are skipped.
        if (player != null && (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, Direction.UP, context.getItemInHand()))) {
            return null;
        }

        // The rod must not collide with anything in the way.
        if (!level.isUnobstructed(rod(level, pos), pos, CollisionContext.empty())) {
            return null;
        }
        // The front faces back toward the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        BlockPos rodPos = pos.above();
        // Only rod-equipped machines place their rod above.
        if (state.getValue(ROD)) {
            // setBlock overwrites whatever is above, which placement already limited to air or a
            // water source.
            level.setBlock(rodPos, rod(level, rodPos), Block.UPDATE_ALL);
        }
        // Ownership is recorded only on the server and only for player placers.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof WorldInteractionBlockEntity wie) {
            wie.setOwner(player);
        }
    }

    /** Whether a block is an upward-facing lightning rod. */
    private static boolean upright(BlockState state) {
        return state.is(Blocks.LIGHTNING_ROD) && state.getValue(LightningRodBlock.FACING) == Direction.UP;
    }

    /**
     * Attached rod within one block of {@code hit} that is closest to {@code position}, or null if none.
     */
    public static BlockPos nearestRod(Level world, BlockPos hit, Vec3 position) {
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // This scans the 27 cells of the 3x3x3 cube around hit. betweenClosed reuses one mutable
        // position, so the winner must be copied with immutable(). On equal distances the first
        // cell scanned wins, because the comparison is strict.
        for (BlockPos scan : BlockPos.betweenClosed(hit.offset(-1, -1, -1), hit.offset(1, 1, 1))) {
            // Cells in unloaded chunks are skipped, so the scan never loads chunks.
            if (world.isOutsideBuildHeight(scan) || !world.hasChunkAt(scan) || !attached(world, scan)) {
                continue;
            }
            double distance = scan.getCenter().distanceToSqr(position);
            if (distance < bestDistance) {
                best = scan.immutable();
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Whether a block is an upright lightning rod sitting on a rod-equipped machine. */
    public static boolean attached(LevelAccessor level, BlockPos column) {
        // Short-circuiting means ROD is read only after the block below is known to be this
        // machine, since other blocks lack that property.
        BlockState beneath = level.getBlockState(column.below());
        return upright(level.getBlockState(column))
                && beneath.getBlock() instanceof WorldInteractionBlock
                && beneath.getValue(ROD);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A removed rod-equipped machine also removes its rod.
        if (!level.isClientSide && !newState.is(this) && state.getValue(ROD)
                && upright(level.getBlockState(pos.above()))) {
            level.removeBlock(pos.above(), false);
        }
        // Drop the machine's contents when it is removed.
        if (!newState.is(this) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof WorldInteractionBlockEntity wie) {
            // Contents are dropped before super.onRemove, while the block entity is still present.
            wie.dropContents();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WorldInteractionBlockEntity(pos, state);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Other block entity types get no ticker from this block.
        if (type != ModBlockEntities.AE_WORLD_INTERACTION_MACHINE.get()) {
            return null;
        }
        // Client ticks call clientTick directly. Server ticks run serverTick through
        // MachineTime.scheduled, with the supplier returning null.
        return (BlockEntityTicker<T>) (level.isClientSide
                ? (BlockEntityTicker<WorldInteractionBlockEntity>) (worldLevel, pos, blockState, blockEntity) -> blockEntity.clientTick()
                : (BlockEntityTicker<WorldInteractionBlockEntity>) (worldLevel, pos, blockState, blockEntity) ->
                        MachineTime.scheduled(blockEntity, null, () -> { blockEntity.serverTick(); return null; }));
    }

    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // The block entity itself is the menu provider.
        return level.getBlockEntity(pos) instanceof WorldInteractionBlockEntity wie ? wie : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof WorldInteractionBlockEntity wie) {
            player.openMenu(wie);
        }
        // The client gets SUCCESS for the arm swing and the server gets CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * HIGH priority runs this before normal-priority listeners. It does not check for prior
     * cancellation.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void rodInteraction(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        Player player = event.getEntity();
        BlockPos clicked = event.getPos();
        var stack = event.getItemStack();

        // Clicks on an attached rod act on the machine below it.
        BlockPos bottom = attached(level, clicked) ? clicked.below() : clicked;
        BlockState bottomState = level.getBlockState(bottom);
        if (!(bottomState.getBlock() instanceof WorldInteractionBlock) || player.isSpectator() || !player.getAbilities().mayBuild) {
            return;
        }

        BlockPos top = bottom.above();
        // Permission is required at the machine, at the clicked face and, below, at the rod cell.
        if (!level.mayInteract(player, bottom) || !player.mayUseItemAt(clicked, event.getFace(), stack)) {
            return;
        }
        if (!level.mayInteract(player, top)) {
            return;
        }

        // Shift+right-click with an empty hand takes the rod off; a lightning rod in hand installs one
        // if the block above is free (air or water source) and unobstructed.
        boolean remove = player.isShiftKeyDown() && stack.isEmpty()
                && bottomState.getValue(ROD)
                && attached(level, top);
        boolean install = stack.is(Items.LIGHTNING_ROD)
                && !bottomState.getValue(ROD)
                && !level.isOutsideBuildHeight(top)
                && (level.isEmptyBlock(top)
                || level.getBlockState(top).is(Blocks.WATER) && level.getFluidState(top).isSource())
                && level.isUnobstructed(rod(level, top), top, CollisionContext.empty());

        if (!remove && !install) {
            return;
        }

        if (!level.isClientSide) {
            if (remove) {
                // The rod is removed first, and ROD is cleared only if that succeeded, so the flag
                // never reports no rod while one remains.
                if (level.removeBlock(top, false)) {
                    level.setBlock(bottom, bottomState.setValue(ROD, false), Block.UPDATE_ALL);
                    if (!player.isCreative()) {
                        // Survival players get the rod back, matching the single rod consumed on
                        // install.
                        player.getInventory().placeItemBackInInventory(new ItemStack(Items.LIGHTNING_ROD));
                    }
                }
            } else if (level.setBlock(top, rod(level, top), Block.UPDATE_ALL)) {
                // ROD is set only after the rod was actually placed. One rod is then taken from
                // the hand outside creative.
                level.setBlock(bottom, bottomState.setValue(ROD, true), Block.UPDATE_ALL);
                if (!player.isCreative()) {
                    stack.shrink(1);
                }
            }
        }
        // Both sides cancel, so the held lightning rod is not also placed as a normal block.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide));
    }

    /** Attached rods cannot be broken directly. */
    @SubscribeEvent
    public static void onBreakRod(BlockEvent.BreakEvent event) {
        // Every direct break of an attached rod is cancelled, creative included. It can only go
        // through removal by empty hand or removal of the machine.
        if (attached(event.getLevel(), event.getPos())) {
            event.setCanceled(true);
        }
    }

    /** Explosions spare machines and their attached rods. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Both attached rods and the machines themselves are dropped from the blast's block list.
        event.getAffectedBlocks().removeIf(pos -> attached(event.getLevel(), pos)
                || event.getLevel().getBlockState(pos).getBlock() instanceof WorldInteractionBlock);
    }

    /** Pistons must not push or destroy attached rods. */
    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        PistonStructureResolver resolver = event.getStructureHelper();
        // The listener resolves the structure itself. If resolution fails, nothing is cancelled
        // here.
        if (resolver != null
                && resolver.resolve()
                && (resolver.getToPush().stream().anyMatch(pos -> attached(event.getLevel(), pos))
                || resolver.getToDestroy().stream().anyMatch(pos -> attached(event.getLevel(), pos)))) {
            event.setCanceled(true);
        }
    }

    public enum Lamp implements StringRepresentable {
        BLACK, GREEN, RED, YELLOW;

        @Override
        public String getSerializedName() {
            // The state value is the lowercase constant name, for example "black".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum Window implements StringRepresentable {
        PANEL, GHOST;

        @Override
        public String getSerializedName() {
            // The state values are "panel" and "ghost".
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
