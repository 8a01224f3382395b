// Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under minecraft:<name>.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    private static final Map<String, Block> VANILLA = new LinkedHashMap<>();

    public static final Block AIR = add("air", new Block(Properties.of().air().noCollission().replaceable().noLootTable()));
    public static final Block CAVE_AIR = add("cave_air", new Block(Properties.of().air().noCollission().replaceable().noLootTable()));
    public static final Block VOID_AIR = add("void_air", new Block(Properties.of().air().noCollission().replaceable().noLootTable()));
    public static final Block WATER = add("water", new LiquidBlock(Fluids.WATER,
            Properties.of().noCollission().replaceable().strength(100.0F).noLootTable().pushReaction(PushReaction.DESTROY)));
    public static final Block COBBLESTONE = add("cobblestone", new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block OBSIDIAN = add("obsidian", new Block(Properties.of().requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    /**
     * Magma, TNT and fire are plain Block here, so they do not hurt entities, ignite or spread as
     * MagmaBlock, TntBlock and FireBlock do in Minecraft.
     */
    public static final Block MAGMA_BLOCK = add("magma_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(0.5F).lightLevel(state -> 3)));
    public static final Block TNT = add("tnt", new Block(Properties.of().strength(0.0F)));
    public static final Block FIRE = add("fire", new Block(Properties.of().noCollission().replaceable().strength(0.0F)
            .lightLevel(state -> 15).noLootTable().pushReaction(PushReaction.DESTROY)));
    /**
     * This is a plain Block with no menu or block entity, unlike Minecraft's EnchantingTableBlock.
     */
    public static final Block ENCHANTING_TABLE = add("enchanting_table", new Block(Properties.of().requiresCorrectToolForDrops()
            .lightLevel(state -> 7).strength(5.0F, 1200.0F)));
    public static final Block CAULDRON = add("cauldron", new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    /**
     * This is a plain Block that copies the cauldron's properties, without the level property and
     * fill behaviour of Minecraft's LayeredCauldronBlock.
     */
    public static final Block WATER_CAULDRON = add("water_cauldron", new Block(Properties.ofFullCopy(CAULDRON)));
    public static final Block LIGHTNING_ROD = add("lightning_rod", new LightningRodBlock(Properties.of().requiresCorrectToolForDrops()
            .strength(3.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));

    /**
     * From here on, most blocks take a single strength value, which sets hardness and blast
     * resistance to the same number, so many differ from Minecraft: dirt and sand are 0.5 there,
     * deepslate is 3.0 with resistance 6.0, stone keeps resistance 6.0 and netherrack is 0.4.
     */
    public static final Block ACACIA_LOG = add("acacia_log", new RotatedPillarBlock(Properties.of().strength(1.5F)));
    public static final Block AMETHYST_BLOCK = add("amethyst_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block AMETHYST_CLUSTER = add("amethyst_cluster", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block ANCIENT_DEBRIS = add("ancient_debris", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block ANDESITE = add("andesite", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block BARRIER = add("barrier", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block BASALT = add("basalt", new RotatedPillarBlock(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block BEDROCK = add("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block BEE_NEST = add("bee_nest", new Block(Properties.of().strength(1.5F)));
    public static final Block BLACKSTONE = add("blackstone", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block BLUE_ICE = add("blue_ice", new Block(Properties.of().strength(0.3F).noOcclusion()));
    /**
     * Flowers are plain Block here rather than FlowerBlock, so nothing checks the ground they
     * stand on.
     */
    public static final Block BLUE_ORCHID = add("blue_orchid", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block BLUE_STAINED_GLASS = add("blue_stained_glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block BONE_BLOCK = add("bone_block", new RotatedPillarBlock(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block BREWING_STAND = add("brewing_stand", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block BROWN_MUSHROOM = add("brown_mushroom", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block BROWN_MUSHROOM_BLOCK = add("brown_mushroom_block", new Block(Properties.of().strength(1.5F)));
    public static final Block BUDDING_AMETHYST = add("budding_amethyst", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block CALCITE = add("calcite", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block CHEST = add("chest", new ChestBlock(Properties.of().strength(1.5F)));
    public static final Block CLAY = add("clay", new Block(Properties.of().strength(1.5F)));
    public static final Block COAL_BLOCK = add("coal_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block COAL_ORE = add("coal_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block COBBLED_DEEPSLATE = add("cobbled_deepslate", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block COBWEB = add("cobweb", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block COPPER_BLOCK = add("copper_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block COPPER_ORE = add("copper_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block CORNFLOWER = add("cornflower", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block CREEPER_HEAD = add("creeper_head", new Block(Properties.of().strength(1.5F)));
    public static final Block CRYING_OBSIDIAN = add("crying_obsidian", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block CYAN_STAINED_GLASS = add("cyan_stained_glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block DANDELION = add("dandelion", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block DEEPSLATE = add("deepslate", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DEEPSLATE_COAL_ORE = add("deepslate_coal_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DEEPSLATE_COPPER_ORE = add("deepslate_copper_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = add("deepslate_diamond_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DEEPSLATE_EMERALD_ORE = add("deepslate_emerald_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DEEPSLATE_GOLD_ORE = add("deepslate_gold_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DEEPSLATE_IRON_ORE = add("deepslate_iron_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DEEPSLATE_LAPIS_ORE = add("deepslate_lapis_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DEEPSLATE_REDSTONE_ORE = add("deepslate_redstone_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DIAMOND_BLOCK = add("diamond_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DIAMOND_ORE = add("diamond_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DIORITE = add("diorite", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block DIRT = add("dirt", new Block(Properties.of().strength(1.5F)));
    /**
     * The dragon egg is a plain Block, so it neither falls nor teleports, unlike Minecraft's
     * DragonEggBlock.
     */
    public static final Block DRAGON_EGG = add("dragon_egg", new Block(Properties.of().strength(1.5F)));
    public static final Block DRAGON_HEAD = add("dragon_head", new Block(Properties.of().strength(1.5F)));
    public static final Block DRIPSTONE_BLOCK = add("dripstone_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block EMERALD_BLOCK = add("emerald_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block EMERALD_ORE = add("emerald_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block END_PORTAL_FRAME = add("end_portal_frame", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block END_STONE = add("end_stone", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block GLASS_PANE = add("glass_pane", new Block(Properties.of().strength(0.3F).noOcclusion()));
    /**
     * Here glowstone needs the correct tool for drops and has strength 1.5, while in Minecraft it
     * has strength 0.3 and drops when broken by hand.
     */
    public static final Block GLOWSTONE = add("glowstone", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F).lightLevel(state -> 15)));
    public static final Block GOLD_BLOCK = add("gold_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block GOLD_ORE = add("gold_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block GRANITE = add("granite", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    /**
     * Gravel, and sand and red sand below, are plain Block here, so they do not fall as
     * Minecraft's falling blocks do.
     */
    public static final Block GRAVEL = add("gravel", new Block(Properties.of().strength(1.5F)));
    public static final Block HEAVY_CORE = add("heavy_core", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block HONEYCOMB_BLOCK = add("honeycomb_block", new Block(Properties.of().strength(1.5F)));
    public static final Block HONEY_BLOCK = add("honey_block", new Block(Properties.of().strength(1.5F)));
    /**
     * Ice has strength 0.3 and normal friction here, where Minecraft gives it 0.5 and a slippery
     * surface.
     */
    public static final Block ICE = add("ice", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block IRON_BLOCK = add("iron_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block IRON_ORE = add("iron_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block LAPIS_BLOCK = add("lapis_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block LAPIS_ORE = add("lapis_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block LARGE_AMETHYST_BUD = add("large_amethyst_bud", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block LIGHT_BLUE_STAINED_GLASS = add("light_blue_stained_glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block LIGHT_BLUE_STAINED_GLASS_PANE = add("light_blue_stained_glass_pane", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block LILY_OF_THE_VALLEY = add("lily_of_the_valley", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block MEDIUM_AMETHYST_BUD = add("medium_amethyst_bud", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block MOSS_BLOCK = add("moss_block", new Block(Properties.of().strength(1.5F)));
    public static final Block NETHERITE_BLOCK = add("netherite_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block NETHERRACK = add("netherrack", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block NETHER_GOLD_ORE = add("nether_gold_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block NETHER_QUARTZ_ORE = add("nether_quartz_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block OAK_LOG = add("oak_log", new RotatedPillarBlock(Properties.of().strength(1.5F)));
    public static final Block OCHRE_FROGLIGHT = add("ochre_froglight", new RotatedPillarBlock(Properties.of().strength(1.5F).lightLevel(state -> 15)));
    public static final Block OXEYE_DAISY = add("oxeye_daisy", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block PACKED_ICE = add("packed_ice", new Block(Properties.of().strength(0.3F).noOcclusion()));
    public static final Block PEARLESCENT_FROGLIGHT = add("pearlescent_froglight", new RotatedPillarBlock(Properties.of().strength(1.5F).lightLevel(state -> 15)));
    public static final Block POPPY = add("poppy", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block QUARTZ_BLOCK = add("quartz_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block RAW_COPPER_BLOCK = add("raw_copper_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block RAW_GOLD_BLOCK = add("raw_gold_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block RAW_IRON_BLOCK = add("raw_iron_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block REDSTONE_BLOCK = add("redstone_block", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block REDSTONE_ORE = add("redstone_ore", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block RED_SAND = add("red_sand", new Block(Properties.of().strength(1.5F)));
    public static final Block REINFORCED_DEEPSLATE = add("reinforced_deepslate", new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block ROSE_BUSH = add("rose_bush", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block SAND = add("sand", new Block(Properties.of().strength(1.5F)));
    public static final Block SEA_LANTERN = add("sea_lantern", new Block(Properties.of().strength(1.5F).lightLevel(state -> 15)));
    public static final Block SHROOMLIGHT = add("shroomlight", new Block(Properties.of().strength(1.5F).lightLevel(state -> 15)));
    public static final Block SKELETON_SKULL = add("skeleton_skull", new Block(Properties.of().strength(1.5F)));
    public static final Block SMALL_AMETHYST_BUD = add("small_amethyst_bud", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block SNOW_BLOCK = add("snow_block", new Block(Properties.of().strength(1.5F)));
    public static final Block STONE = add("stone", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block SUNFLOWER = add("sunflower", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block TUFF = add("tuff", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F)));
    public static final Block VERDANT_FROGLIGHT = add("verdant_froglight", new RotatedPillarBlock(Properties.of().strength(1.5F).lightLevel(state -> 15)));
    public static final Block WITHER_ROSE = add("wither_rose", new Block(Properties.of().noCollission().noOcclusion().strength(0.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block ZOMBIE_HEAD = add("zombie_head", new Block(Properties.of().strength(1.5F)));

    static {
        // Registered after every constant exists, so registry bootstrapping sees them all.
        VANILLA.forEach((name, block) -> Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block));
    }

    private Blocks() {}

    private static Block add(String name, Block block) {
        VANILLA.put(name, block);
        return block;
    }
}
