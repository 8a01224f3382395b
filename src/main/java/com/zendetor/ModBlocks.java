/*
 * Declares the mod's blocks and items in two deferred registers under the ae2mm namespace,
 * attaches them to the mod event bus and fills the functional blocks creative tab. Most machine
 * blocks go through registerMachine, which asks MachineAvailability and either queues the block
 * and records its id in MACHINE_IDS or returns null. registerMachineItem then turns a null block
 * into a null item field, so a disabled machine leaves both of its fields null. All fields are
 * static and built in declaration order during class initialization, which finishes before
 * register attaches the registers to the bus. isMachine later checks blocks against the ids
 * collected in that pass, and addCreativeTabContents reads the same fields to list items.
 */
package com.zendetor;

import appeng.block.AEBaseBlock;
import appeng.block.AEBaseBlockItem;
import appeng.block.misc.InscriberBlock;

import com.zendetor.adaptive.FakeTier;
import com.zendetor.items.FakeCoreItem;
import com.zendetor.items.VirtueToolItem;
import com.zendetor.structure.MysticRitualLightBlock;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@SuppressWarnings({"null"})
public final class ModBlocks {
    // Both registers use the ae2mm namespace, so each id below resolves to ae2mm:<name>, the same
    // form that register passes to addAlias.
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("ae2mm");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ae2mm");
    // Holds the ids of blocks queued through registerMachine, for isMachine. It must stay declared
    // above the first registerMachine call: static fields initialize in source order, so if it
    // came later it would still be null when registerMachine adds to it, and class loading would
    // fail with a NullPointerException.
    private static final Set<ResourceLocation> MACHINE_IDS = new HashSet<>();

    // Each machine pairs a DeferredBlock with a BlockItem of the same id; if MachineAvailability
    // disables ae_infusion_pedesta, this field and the item field below are both null.
    public static final DeferredBlock<InfusionPedestaBlock> AE_INFUSION_PEDESTA = registerMachine("ae_infusion_pedesta", () -> new InfusionPedestaBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_INFUSION_PEDESTA_ITEM = registerMachineItem(AE_INFUSION_PEDESTA);

    public static final DeferredBlock<CraftingCoreBlock> AE_CRAFTING_CORE = registerMachine("ae_crafting_core", () -> new CraftingCoreBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_CRAFTING_CORE_ITEM = registerMachineItem(AE_CRAFTING_CORE);

    // Copies every property of the vanilla enchanting table, such as hardness and sound, instead
    // of the 3.5 strength and metal sound the other machines use.
    public static final DeferredBlock<AEEnchantingTableBlock> AE_ENCHANTING_TABLE = registerMachine("ae_enchanting_table", () -> new AEEnchantingTableBlock(
            BlockBehaviour.Properties.ofFullCopy(Blocks.ENCHANTING_TABLE)));
    public static final DeferredItem<BlockItem> AE_ENCHANTING_TABLE_ITEM = registerMachineItem(AE_ENCHANTING_TABLE);

    public static final DeferredBlock<AEFishBlock> AE_FISH = registerMachine("ae_fish", () -> new AEFishBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_FISH_ITEM = registerMachineItem(AE_FISH);

    public static final DeferredBlock<FactoryPatternBlock> AE_FACTORY_PATTERN = registerMachine("ae_factory_pattern", () -> new FactoryPatternBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_FACTORY_PATTERN_ITEM = registerMachineItem(AE_FACTORY_PATTERN);

    public static final DeferredBlock<FactoryControllerBlock> AE_FACTORY_CONTROLLER = registerMachine("ae_factory_controller", () -> new FactoryControllerBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_FACTORY_CONTROLLER_ITEM = registerMachineItem(AE_FACTORY_CONTROLLER);

    public static final DeferredBlock<FactoryCasingBlock> AE_FACTORY_CASING = registerMachine("ae_factory_casing", () -> new FactoryCasingBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_FACTORY_CASING_ITEM = registerMachineItem(AE_FACTORY_CASING);

    public static final DeferredBlock<LatexExtractionProcessorBlock> AE_LATEX_EXTRACTION_PROCESSOR = registerMachine("ae_latex_extraction_processor", () -> new LatexExtractionProcessorBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_LATEX_EXTRACTION_PROCESSOR_ITEM = registerMachineItem(AE_LATEX_EXTRACTION_PROCESSOR);

    public static final DeferredBlock<DissolutionChamberBlock> AE_DISSOLUTION_CHAMBER_FRONT = registerMachine("ae_dissolution_chamber_front", () -> new DissolutionChamberBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_DISSOLUTION_CHAMBER_FRONT_ITEM = registerMachineItem(AE_DISSOLUTION_CHAMBER_FRONT);

    public static final DeferredBlock<FluidLaserBaseBlock> AE_FLUID_LASER_BASE = registerMachine("ae_fluid_laser_base", () -> new FluidLaserBaseBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_FLUID_LASER_BASE_ITEM = registerMachineItem(AE_FLUID_LASER_BASE);

    // noOcclusion tells the renderer not to cull neighbouring faces against this block, so a model
    // with gaps or transparent parts still shows what lies behind it.
    public static final DeferredBlock<SalvagingTableBlock> AE_SALVAGING_TABLE = registerMachine("ae_salvaging_table", () -> new SalvagingTableBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> AE_SALVAGING_TABLE_ITEM = registerMachineItem(AE_SALVAGING_TABLE);

    public static final DeferredBlock<TimeCrystalGrowerBlock> AE_TIME_CRYSTAL_GROWER = registerMachine("ae_time_crystal_grower", () -> new TimeCrystalGrowerBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> AE_TIME_CRYSTAL_GROWER_ITEM = registerMachineItem(AE_TIME_CRYSTAL_GROWER);

    public static final DeferredBlock<ReconstructorBlock> AE_ATOMIC_RECONSTRUCTOR = registerMachine("ae_atomic_reconstructor", () -> new ReconstructorBlock(BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> AE_ATOMIC_RECONSTRUCTOR_ITEM = registerMachineItem(AE_ATOMIC_RECONSTRUCTOR);

    // requiresCorrectToolForDrops makes the block drop nothing when it is mined without a tool
    // that counts as correct for it.
    public static final DeferredBlock<HammerBlock> AE_HAMMER = registerMachine("ae_hammer", () -> new HammerBlock(BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> AE_HAMMER_ITEM = registerMachineItem(AE_HAMMER);

    public static final DeferredBlock<SieveBlock> AE_SIEVE = registerMachine("ae_sieve", () -> new SieveBlock(BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).noOcclusion().requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> AE_SIEVE_ITEM = registerMachineItem(AE_SIEVE);

    public static final DeferredBlock<QuestDetectorBlock> AE_QUESTS_DETECTOR = registerMachine("ae_quests_detector", () -> new QuestDetectorBlock(BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> AE_QUESTS_DETECTOR_ITEM = registerMachineItem(AE_QUESTS_DETECTOR);

    public static final DeferredBlock<BeeNestBlock> AE_BEE_NEST = registerMachine("ae_bee_nest", () -> new BeeNestBlock(BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> AE_BEE_NEST_ITEM = registerMachineItem(AE_BEE_NEST);

    public static final DeferredBlock<BeeGeneBankBlock> AE_BEE_GENE_BANK = registerMachine("ae_bee_gene_bank", () -> new BeeGeneBankBlock(BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).noOcclusion().requiresCorrectToolForDrops()));
    public static final DeferredItem<BlockItem> AE_BEE_GENE_BANK_ITEM = registerMachineItem(AE_BEE_GENE_BANK);

    public static final DeferredBlock<EmpowererBlock> AE_EMPOWERER = registerMachine("ae_empowerer", () -> new EmpowererBlock(BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> AE_EMPOWERER_ITEM = registerMachineItem(AE_EMPOWERER);

    // Unbreakable, immovable by pistons, and emits light while its lamp shows green.
    public static final DeferredBlock<WorldInteractionBlock> AE_WORLD_INTERACTION_MACHINE = registerMachine("ae_world_interaction_machine", () -> new WorldInteractionBlock(BlockBehaviour.Properties.of()
            .strength(-1.0f, 3_600_000.0f)
            .sound(SoundType.METAL)
            .noOcclusion()
            .pushReaction(PushReaction.BLOCK)
            .lightLevel(state -> state.getValue(WorldInteractionBlock.LAMP) == WorldInteractionBlock.Lamp.GREEN ? 8 : 0)));
    // Registered straight on ITEMS instead of through registerMachineItem so that it can use
    // WorldInteractionBlock.MachineItem. The supplier calls get() on the block, which works
    // because NeoForge fills the block registry before the item registry.
    public static final DeferredItem<BlockItem> AE_WORLD_INTERACTION_MACHINE_ITEM = ITEMS.register("ae_world_interaction_machine", () -> new WorldInteractionBlock.MachineItem(AE_WORLD_INTERACTION_MACHINE.get()));

    // A plain Block with no behaviour class of its own, yet it still goes through registerMachine,
    // so its id lands in MACHINE_IDS like the other machines.
    public static final DeferredBlock<Block> AE_REACTORS_SHELL = registerMachine("ae_reactors_shell", () -> new Block(
            BlockBehaviour.Properties.of()
                    .strength(3.5f)
                    .sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_REACTORS_SHELL_ITEM = registerMachineItem(AE_REACTORS_SHELL);

    public static final DeferredBlock<ReactorControllerBlock> AE_REACTORS_CONTROLLER = registerMachine("ae_reactors_controller", () -> new ReactorControllerBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_REACTORS_CONTROLLER_ITEM = registerMachineItem(AE_REACTORS_CONTROLLER);

    public static final DeferredBlock<ReactorPatternBlock> AE_REACTORS_PATTERN = registerMachine("ae_reactors_pattern", () -> new ReactorPatternBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_REACTORS_PATTERN_ITEM = registerMachineItem(AE_REACTORS_PATTERN);

    // isSuffocating false keeps an entity inside the rod from taking suffocation damage, and
    // isViewBlocking false drops the in-wall overlay when the camera is inside it.
    public static final DeferredBlock<ReactorFuelRodBlock> AE_REACTORS_FUELROD = registerMachine("ae_reactors_fuelrod", () -> new ReactorFuelRodBlock(
            BlockBehaviour.Properties.of()
                    .strength(3.5f)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)));
    public static final DeferredItem<BlockItem> AE_REACTORS_FUELROD_ITEM = registerMachineItem(AE_REACTORS_FUELROD);

    public static final DeferredBlock<AEBrewingBlock> AE_BREWING = registerMachine("ae_brewing", () -> new AEBrewingBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_BREWING_ITEM = registerMachineItem(AE_BREWING);

    public static final DeferredBlock<AEEnergizingBlock> AE_ENERGIZING_ORB = registerMachine("ae_energizing_orb", () -> new AEEnergizingBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> AE_ENERGIZING_ORB_ITEM = registerMachineItem(AE_ENERGIZING_ORB);

    // Both inscribers reuse AE2's InscriberBlock class with its metal properties and differ here
    // only by id. Their items are AEBaseBlockItem instances registered directly, not through
    // registerMachineItem.
    public static final DeferredBlock<InscriberBlock> INSCRIBER_X8 = registerMachine("inscriber_x8", () -> new InscriberBlock(AEBaseBlock.metalProps().noOcclusion()));
    public static final DeferredItem<BlockItem> INSCRIBER_X8_ITEM = ITEMS.register("inscriber_x8", () -> new AEBaseBlockItem(INSCRIBER_X8.get(), new Item.Properties()));
    public static final DeferredBlock<InscriberBlock> INSCRIBER_X64 = registerMachine("inscriber_x64", () -> new InscriberBlock(AEBaseBlock.metalProps().noOcclusion()));
    public static final DeferredItem<BlockItem> INSCRIBER_X64_ITEM = ITEMS.register("inscriber_x64", () -> new AEBaseBlockItem(INSCRIBER_X64.get(), new Item.Properties()));

    public static final DeferredBlock<AEHiddenBackupPowerBlock> AE_HIDDEN_BACKUP_POWER = registerMachine("ae_hidden_backup_power", () -> new AEHiddenBackupPowerBlock(BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_HIDDEN_BACKUP_POWER_ITEM = registerMachineItem(AE_HIDDEN_BACKUP_POWER);

    // When a tool is disabled, its field is null and the item is not registered.
    public static final DeferredItem<VirtueToolItem> BLADE_OF_BENEVOLENCE = MachineAvailability.enabled("blade_of_benevolence")
            ? ITEMS.register("blade_of_benevolence", () -> new VirtueToolItem(true)) : null;
    public static final DeferredItem<VirtueToolItem> PICKAXE_OF_RIGHTEOUSNESS = MachineAvailability.enabled("pickaxe_of_righteousness")
            ? ITEMS.register("pickaxe_of_righteousness", () -> new VirtueToolItem(false)) : null;

    public static final DeferredBlock<AdaptiveCompactFactoryBlock> AE_ADAPTIVE_COMPACT_FACTORY = registerMachine("ae_adaptive_compact_factory", () -> new AdaptiveCompactFactoryBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL).noOcclusion()));
    public static final DeferredItem<BlockItem> AE_ADAPTIVE_COMPACT_FACTORY_ITEM = registerMachineItem(AE_ADAPTIVE_COMPACT_FACTORY);

    public static final DeferredBlock<AEContainerProtectionBlock> AE_CONTAINER_PROTECTION = registerMachine("ae_container_protection", () -> new AEContainerProtectionBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_CONTAINER_PROTECTION_ITEM = registerMachineItem(AE_CONTAINER_PROTECTION);

    public static final DeferredBlock<MultiblockDisplayBlock> AE_MULTIBLOCK_DISPLAY = registerMachine("ae_multiblock_display", () -> new MultiblockDisplayBlock(
            BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL)));
    public static final DeferredItem<BlockItem> AE_MULTIBLOCK_DISPLAY_ITEM = registerMachineItem(AE_MULTIBLOCK_DISPLAY);

    // Registered straight on BLOCKS, so it skips MachineAvailability, is never added to
    // MACHINE_IDS and gets no item here; the static create factory builds the block.
    public static final DeferredBlock<MysticRitualLightBlock> MYSTIC_RITUAL_LIGHT = BLOCKS.register("mystic_ritual_light",
            MysticRitualLightBlock::create);

    // Core items, one per quality tier; the old ae_fake id is aliased to ae_perfect_fake in register().
    public static final DeferredItem<FakeCoreItem> AE_FLAWED_FAKE = ITEMS.register("ae_flawed_fake", () -> new FakeCoreItem(FakeTier.FLAWED));
    public static final DeferredItem<FakeCoreItem> AE_PERFECT_FAKE = ITEMS.register("ae_perfect_fake", () -> new FakeCoreItem(FakeTier.PERFECT));
    // These three items are always registered, unlike the machines, so the creative tab reads them
    // without a null check.
    public static final DeferredItem<FakeCoreItem> AE_REAL = ITEMS.register("ae_real", () -> new FakeCoreItem(FakeTier.REAL));

    // A static holder that is never instantiated.
    private ModBlocks() {
    }

    // Returns null without touching either register when the id is disabled. Otherwise it queues
    // the factory, which runs later during registry events and not now, and records the full id.
    // For example, an enabled "ae_fish" adds ae2mm:ae_fish to MACHINE_IDS and returns the handle.
    // A disabled "ae_fish" returns null, and so does the matching registerMachineItem call.
    private static <T extends Block> DeferredBlock<T> registerMachine(String id, Supplier<T> factory) {
        if (!MachineAvailability.enabled(id)) return null;
        var block = BLOCKS.register(id, factory);
        // getId gives the namespaced id, such as ae2mm:ae_fish, which is the same key
        // BuiltInRegistries returns in isMachine, so the two can be compared directly.
        MACHINE_IDS.add(block.getId());
        return block;
    }

    // Looks up the block's registry key and tests it against MACHINE_IDS. AE_FISH.get() yields
    // ae2mm:ae_fish and gives true, while a vanilla block or mystic_ritual_light gives false
    // because neither was recorded by registerMachine.
    static boolean isMachine(Block block) {
        return MACHINE_IDS.contains(BuiltInRegistries.BLOCK.getKey(block));
    }

    // A null block, meaning a disabled machine, gives a null item and no registration. Otherwise a
    // plain BlockItem is queued under the block's own id.
    private static DeferredItem<BlockItem> registerMachineItem(DeferredBlock<?> block) {
        return block == null ? null : ITEMS.registerSimpleBlockItem(block);
    }

    // Any first use of this class, including this call, runs its static initialization before the
    // method body. Every enabled entry is therefore already queued when the registers are attached
    // below.
    public static void register(IEventBus modEventBus) {
        // Any lookup of ae2mm:ae_fake in the item registry resolves to ae2mm:ae_perfect_fake, so
        // stacks stored under the first id load as the perfect tier item.
        ITEMS.addAlias(ResourceLocation.parse("ae2mm:ae_fake"), ResourceLocation.parse("ae2mm:ae_perfect_fake"));
        // Attaching a register makes NeoForge create its queued entries during the registry event.
        // Calling get() on a field is only valid after that has happened.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        // The tab listener runs later, when creative tabs are built, and by then all registered
        // entries can be resolved with get().
        modEventBus.addListener(ModBlocks::addCreativeTabContents);
    }

    private static void addCreativeTabContents(BuildCreativeModeTabContentsEvent event) {
        // Returns at once for every tab except functional blocks, so other tabs get no entries
        // from here. Within this tab, items appear in the order they are accepted below.
        if (!event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) return;
        event.accept(AE_MULTIBLOCK_DISPLAY_ITEM.get());
        // The null check skips a machine that MachineAvailability turned off, whose item field
        // stays null from registerMachineItem.
        if (AE_INFUSION_PEDESTA_ITEM != null) event.accept(AE_INFUSION_PEDESTA_ITEM.get());
        if (AE_CRAFTING_CORE_ITEM != null) event.accept(AE_CRAFTING_CORE_ITEM.get());
        event.accept(AE_ENCHANTING_TABLE_ITEM.get());
        event.accept(AE_FISH_ITEM.get());
        event.accept(AE_BREWING_ITEM.get());
        event.accept(AE_ADAPTIVE_COMPACT_FACTORY_ITEM.get());
        // The three core items follow the factory, one per tier, in tier order from flawed to
        // real.
        event.accept(AE_FLAWED_FAKE.get());
        event.accept(AE_PERFECT_FAKE.get());
        event.accept(AE_REAL.get());
        if (AE_HIDDEN_BACKUP_POWER_ITEM != null) event.accept(AE_HIDDEN_BACKUP_POWER_ITEM.get());
        // The inscriber items come from their own fields, which hold the AEBaseBlockItem
        // registrations rather than simple block items.
        event.accept(INSCRIBER_X8_ITEM.get());
        event.accept(INSCRIBER_X64_ITEM.get());
        if (AE_ENERGIZING_ORB_ITEM != null) event.accept(AE_ENERGIZING_ORB_ITEM.get());
        if (AE_FACTORY_PATTERN_ITEM != null) event.accept(AE_FACTORY_PATTERN_ITEM.get());
        if (AE_FACTORY_CONTROLLER_ITEM != null) event.accept(AE_FACTORY_CONTROLLER_ITEM.get());
        if (AE_FACTORY_CASING_ITEM != null) event.accept(AE_FACTORY_CASING_ITEM.get());
        if (AE_LATEX_EXTRACTION_PROCESSOR_ITEM != null) event.accept(AE_LATEX_EXTRACTION_PROCESSOR_ITEM.get());
        if (AE_DISSOLUTION_CHAMBER_FRONT_ITEM != null) event.accept(AE_DISSOLUTION_CHAMBER_FRONT_ITEM.get());
        if (AE_FLUID_LASER_BASE_ITEM != null) event.accept(AE_FLUID_LASER_BASE_ITEM.get());
        if (AE_SALVAGING_TABLE_ITEM != null) event.accept(AE_SALVAGING_TABLE_ITEM.get());
        // Accepts the custom MachineItem registered for the world interaction machine, the item
        // that matches its unbreakable block.
        event.accept(AE_WORLD_INTERACTION_MACHINE_ITEM.get());
        if (AE_TIME_CRYSTAL_GROWER_ITEM != null) event.accept(AE_TIME_CRYSTAL_GROWER_ITEM.get());
        if (AE_ATOMIC_RECONSTRUCTOR_ITEM != null) event.accept(AE_ATOMIC_RECONSTRUCTOR_ITEM.get());
        if (AE_HAMMER_ITEM != null) event.accept(AE_HAMMER_ITEM.get());
        if (AE_SIEVE_ITEM != null) event.accept(AE_SIEVE_ITEM.get());
        if (AE_QUESTS_DETECTOR_ITEM != null) event.accept(AE_QUESTS_DETECTOR_ITEM.get());
        if (AE_BEE_NEST_ITEM != null) event.accept(AE_BEE_NEST_ITEM.get());
        if (AE_BEE_GENE_BANK_ITEM != null) event.accept(AE_BEE_GENE_BANK_ITEM.get());
        if (AE_EMPOWERER_ITEM != null) event.accept(AE_EMPOWERER_ITEM.get());
        // The reactor parts are added as a group: shell, fuel rod, pattern, then controller, each
        // skipped when its machine is disabled.
        if (AE_REACTORS_SHELL_ITEM != null) event.accept(AE_REACTORS_SHELL_ITEM.get());
        if (AE_REACTORS_FUELROD_ITEM != null) event.accept(AE_REACTORS_FUELROD_ITEM.get());
        if (AE_REACTORS_PATTERN_ITEM != null) event.accept(AE_REACTORS_PATTERN_ITEM.get());
        if (AE_REACTORS_CONTROLLER_ITEM != null) event.accept(AE_REACTORS_CONTROLLER_ITEM.get());
    }
}
