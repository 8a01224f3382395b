// Stand-in for Mekanism's MekanismBlocks: registers, when loaded, the Mekanism blocks other mods name by id (machines with block items, the bounding block).
package mekanism.common.registries;

import java.util.List;

import mekanism.common.block.BlockBounding;
import mekanism.common.block.attribute.AttributeHasBounding;
import mekanism.common.block.prefab.BlockTile;
import mekanism.common.content.blocktype.BlockType;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The static block registers straight into the built-in registries when the class loads, not
 * through deferred registers as Mekanism does, so it has to load before those registries freeze or
 * Registry.register throws.
 */
public final class MekanismBlocks {
    /** Machines of one block. */
    private static final List<String> MACHINES = List.of(
            "ultimate_smelting_factory", "ultimate_enriching_factory", "ultimate_crushing_factory",
            "ultimate_sawing_factory", "ultimate_purifying_factory", "ultimate_injecting_factory",
            "ultimate_infusing_factory", "ultimate_compressing_factory", "chemical_infuser", "chemical_oxidizer",
            "chemical_crystallizer", "electrolytic_separator", "chemical_dissolution_chamber", "chemical_washer",
            "pressurized_reaction_chamber", "rotary_condensentrator", "thermal_evaporation_controller",
            "nutritional_liquifier", "antiprotonic_nucleosynthesizer", "sps_port");
    /** Machines two blocks tall, whose upper block is a bounding block. */
    private static final List<String> TALL_MACHINES = List.of("solar_neutron_activator", "isotopic_centrifuge");

    public static final BlockBounding BOUNDING_BLOCK;

    static {
        BOUNDING_BLOCK = new BlockBounding(BlockBehaviour.Properties.of());
        ResourceLocation bounding = AttributeHasBounding.BOUNDING_BLOCK;
        Registry.register(BuiltInRegistries.BLOCK, bounding, BOUNDING_BLOCK);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, bounding, BOUNDING_BLOCK.getTileType());
        // Each one-block machine gets an empty BlockType, so Attribute.get finds nothing on it,
        // while Mekanism's machines carry attributes such as facing and energy.
        MACHINES.forEach(name -> machine(name, new BlockType()));
        TALL_MACHINES.forEach(name -> machine(name, new BlockType(AttributeHasBounding.ABOVE_ONLY)));
    }

    private MekanismBlocks() {
    }

    private static void machine(String name, BlockType type) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("mekanism", name);
        BlockTile block = Registry.register(BuiltInRegistries.BLOCK, id, new BlockTile(type, BlockBehaviour.Properties.of()));
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, block.getTileType());
    }
}
