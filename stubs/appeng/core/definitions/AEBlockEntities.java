// Stand-in for AE2's AEBlockEntities: the block entity types of AE2's blocks, registered under ae2:<id>.
package appeng.core.definitions;

import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.crafting.PatternProviderBlockEntity;
import appeng.blockentity.misc.InscriberBlockEntity;
import appeng.blockentity.storage.SkyStoneTankBlockEntity;

import appeng.api.AECapabilities;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class AEBlockEntities {
    private AEBlockEntities() {
    }

    public static final BlockEntityType<InscriberBlockEntity> INSCRIBER = register("inscriber",
            BlockEntityType.Builder.<InscriberBlockEntity>of(
                    (pos, state) -> new InscriberBlockEntity(AEBlockEntities.INSCRIBER, pos, state),
                    AEBlocks.INSCRIBER.block()).build(null));

    public static final BlockEntityType<PatternProviderBlockEntity> PATTERN_PROVIDER = register("pattern_provider",
            BlockEntityType.Builder.<PatternProviderBlockEntity>of(
                    (pos, state) -> new PatternProviderBlockEntity(AEBlockEntities.PATTERN_PROVIDER, pos, state),
                    AEBlocks.PATTERN_PROVIDER.block()).build(null));

    public static final BlockEntityType<SkyStoneTankBlockEntity> SKY_STONE_TANK = register("sky_stone_tank",
            BlockEntityType.Builder.<SkyStoneTankBlockEntity>of(
                    (pos, state) -> new SkyStoneTankBlockEntity(AEBlockEntities.SKY_STONE_TANK, pos, state),
                    AEBlocks.SKY_STONE_TANK.block()).build(null));

    static {
        AEBlocks.INSCRIBER.block().setBlockEntity(InscriberBlockEntity.class, INSCRIBER, null, null);
        AEBlocks.PATTERN_PROVIDER.block().setBlockEntity(PatternProviderBlockEntity.class, PATTERN_PROVIDER, null,
                (level, pos, state, provider) -> provider.getLogic().tick());
        AEBlocks.SKY_STONE_TANK.block().setBlockEntity(SkyStoneTankBlockEntity.class, SKY_STONE_TANK, null, null);
        AEBaseBlockEntity.registerBlockEntityItem(INSCRIBER, AEBlocks.INSCRIBER.asItem());
        AEBaseBlockEntity.registerBlockEntityItem(PATTERN_PROVIDER, AEBlocks.PATTERN_PROVIDER.asItem());
        AEBaseBlockEntity.registerBlockEntityItem(SKY_STONE_TANK, AEBlocks.SKY_STONE_TANK.asItem());
        // Capabilities are registered once, when this class loads, through an event object built
        // here. In NeoForge, handlers instead register them when NeoForge posts
        // RegisterCapabilitiesEvent on the mod bus.
        registerCapabilities(new RegisterCapabilitiesEvent());
    }

    /** The capabilities AE2's own block entities offer. */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, INSCRIBER, (be, side) -> be);
        event.registerBlockEntity(AECapabilities.CRANKABLE, INSCRIBER, (be, side) -> be.getCrankable(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, INSCRIBER, (be, side) -> be.getExposedItemHandler(side));
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, INSCRIBER, (be, side) -> be.getEnergyStorage(side));
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, PATTERN_PROVIDER, (be, side) -> be);
        event.registerBlockEntity(AECapabilities.GENERIC_INTERNAL_INV, PATTERN_PROVIDER,
                (be, side) -> be.getLogic().getReturnInv());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, SKY_STONE_TANK, (be, side) -> be.getTank());
    }

    private static <T extends AEBaseBlockEntity> BlockEntityType<T> register(String id, BlockEntityType<T> type) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("ae2", id), type);
    }
}
