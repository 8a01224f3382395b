// Stand-in for AE2's AEBlocks: the AE2 blocks the mod names, with their items, registered under ae2:<id>.
package appeng.core.definitions;

import appeng.block.AEBaseBlock;
import appeng.block.AEBaseBlockItem;
import appeng.block.crafting.PatternProviderBlock;
import appeng.block.misc.InscriberBlock;
import appeng.block.storage.SkyStoneTankBlock;
import appeng.core.AppEng;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AEBlocks {
    private AEBlocks() {
    }

    public static final BlockDefinition<InscriberBlock> INSCRIBER = block("inscriber",
            () -> new InscriberBlock(AEBaseBlock.metalProps().noOcclusion()));
    public static final BlockDefinition<PatternProviderBlock> PATTERN_PROVIDER = block("pattern_provider",
            () -> new PatternProviderBlock(AEBaseBlock.metalProps()));
    public static final BlockDefinition<AEBaseBlock> QUANTUM_RING = block("quantum_ring",
            () -> new AEBaseBlock(AEBaseBlock.metalProps()));
    public static final BlockDefinition<AEBaseBlock> QUANTUM_LINK = block("quantum_link",
            () -> new AEBaseBlock(AEBaseBlock.metalProps()));
    public static final BlockDefinition<AEBaseBlock> SKY_STONE_BLOCK = block("sky_stone_block",
            () -> new AEBaseBlock(BlockBehaviour.Properties.of().strength(50f)));
    public static final BlockDefinition<SkyStoneTankBlock> SKY_STONE_TANK = block("sky_stone_tank",
            () -> new SkyStoneTankBlock(BlockBehaviour.Properties.of().strength(50f).noOcclusion()));

    static {
        // Using AE2's blocks loads the rest of AE2 (its block entity types bind to these blocks).
        AppEng.init();
    }

    private static <T extends Block> BlockDefinition<T> block(String id, Supplier<T> factory) {
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("ae2", id);
        // Each block and its item are registered directly into the built-in registries as this
        // class loads. AE2 itself registers its blocks through NeoForge deferred registers.
        T block = Registry.register(BuiltInRegistries.BLOCK, key, factory.get());
        BlockItem item = Registry.register(BuiltInRegistries.ITEM, key, new AEBaseBlockItem(block, new Item.Properties()));
        return new BlockDefinition<>(key, block, item);
    }
}
