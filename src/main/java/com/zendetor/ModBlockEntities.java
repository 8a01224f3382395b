/*
 * Declares the block entity type for each machine in a deferred register under the ae2mm
 * namespace, and attaches that register to the mod event bus. Most holders are created only when
 * the matching block holder in ModBlocks is non-null. A machine whose block is absent therefore
 * leaves its type field null, and users of that field must check for null. The suppliers run
 * later, when the registry fires, and fetch their block at that point. The two inscriber tiers
 * reuse the appeng InscriberBlockEntity type through a custom builder that also links the new type
 * back to the block and its item.
 */
package com.zendetor;

import appeng.block.misc.InscriberBlock;
import appeng.blockentity.AEBaseBlockEntity;
import appeng.blockentity.misc.InscriberBlockEntity;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Static initializers run top to bottom, so this register must be declared before any holder
     * field that calls register on it. Otherwise those calls would hit a null register while the
     * class initializes.
     */
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ae2mm");

    /**
     * The null test on the ModBlocks holder runs during this class's static initialization, and
     * reading the field first initializes ModBlocks. A machine whose block was skipped therefore
     * has its type skipped too. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InfusionPedestaBlockEntity>> AE_INFUSION_PEDESTA = ModBlocks.AE_INFUSION_PEDESTA == null ? null : BLOCK_ENTITIES.register("ae_infusion_pedesta",
            () -> BlockEntityType.Builder.of(InfusionPedestaBlockEntity::new, ModBlocks.AE_INFUSION_PEDESTA.get()).build(null));
    /**
     * Same conditional pattern: the type field is null exactly when the block holder is null,
     * which keeps the two registries in step.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingCoreBlockEntity>> AE_CRAFTING_CORE = ModBlocks.AE_CRAFTING_CORE == null ? null : BLOCK_ENTITIES.register("ae_crafting_core",
            () -> BlockEntityType.Builder.of(CraftingCoreBlockEntity::new, ModBlocks.AE_CRAFTING_CORE.get()).build(null));
    /**
     * Registered without a null check, so ModBlocks.AE_ENCHANTING_TABLE must always be registered,
     * or the supplier fails when the registry fires. The same holds for fish, brewing, both
     * inscribers, the adaptive compact factory, container protection and the multiblock display.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AEEnchantingTableBlockEntity>> AE_ENCHANTING_TABLE = BLOCK_ENTITIES.register("ae_enchanting_table",
            () -> BlockEntityType.Builder.of(AEEnchantingTableBlockEntity::new, ModBlocks.AE_ENCHANTING_TABLE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AEFishBlockEntity>> AE_FISH = BLOCK_ENTITIES.register("ae_fish",
            () -> BlockEntityType.Builder.of(AEFishBlockEntity::new, ModBlocks.AE_FISH.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FactoryControllerBlockEntity>> AE_FACTORY_CONTROLLER = ModBlocks.AE_FACTORY_CONTROLLER == null ? null : BLOCK_ENTITIES.register("ae_factory_controller",
            () -> BlockEntityType.Builder.of(FactoryControllerBlockEntity::new, ModBlocks.AE_FACTORY_CONTROLLER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FactoryPatternBlockEntity>> AE_FACTORY_PATTERN = ModBlocks.AE_FACTORY_PATTERN == null ? null : BLOCK_ENTITIES.register("ae_factory_pattern",
            () -> BlockEntityType.Builder.of(FactoryPatternBlockEntity::new, ModBlocks.AE_FACTORY_PATTERN.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LatexExtractionProcessorBlockEntity>> AE_LATEX_EXTRACTION_PROCESSOR = ModBlocks.AE_LATEX_EXTRACTION_PROCESSOR == null ? null : BLOCK_ENTITIES.register("ae_latex_extraction_processor",
            () -> BlockEntityType.Builder.of(LatexExtractionProcessorBlockEntity::new, ModBlocks.AE_LATEX_EXTRACTION_PROCESSOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DissolutionChamberBlockEntity>> AE_DISSOLUTION_CHAMBER_FRONT = ModBlocks.AE_DISSOLUTION_CHAMBER_FRONT == null ? null : BLOCK_ENTITIES.register("ae_dissolution_chamber_front",
            () -> BlockEntityType.Builder.of(DissolutionChamberBlockEntity::new, ModBlocks.AE_DISSOLUTION_CHAMBER_FRONT.get()).build(null));
    /**
     * MachineAvailability applies an extra addon check to this machine; this holder does not
     * repeat it and depends only on the block holder being non-null.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidLaserBaseBlockEntity>> AE_FLUID_LASER_BASE = ModBlocks.AE_FLUID_LASER_BASE == null ? null : BLOCK_ENTITIES.register("ae_fluid_laser_base",
            () -> BlockEntityType.Builder.of(FluidLaserBaseBlockEntity::new, ModBlocks.AE_FLUID_LASER_BASE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SalvagingTableBlockEntity>> AE_SALVAGING_TABLE = ModBlocks.AE_SALVAGING_TABLE == null ? null : BLOCK_ENTITIES.register("ae_salvaging_table",
            () -> BlockEntityType.Builder.of(SalvagingTableBlockEntity::new, ModBlocks.AE_SALVAGING_TABLE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TimeCrystalGrowerBlockEntity>> AE_TIME_CRYSTAL_GROWER = ModBlocks.AE_TIME_CRYSTAL_GROWER == null ? null : BLOCK_ENTITIES.register("ae_time_crystal_grower",
            () -> BlockEntityType.Builder.of(TimeCrystalGrowerBlockEntity::new, ModBlocks.AE_TIME_CRYSTAL_GROWER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReconstructorBlockEntity>> AE_ATOMIC_RECONSTRUCTOR = ModBlocks.AE_ATOMIC_RECONSTRUCTOR == null ? null : BLOCK_ENTITIES.register("ae_atomic_reconstructor",
            () -> BlockEntityType.Builder.of(ReconstructorBlockEntity::new, ModBlocks.AE_ATOMIC_RECONSTRUCTOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HammerBlockEntity>> AE_HAMMER = ModBlocks.AE_HAMMER == null ? null : BLOCK_ENTITIES.register("ae_hammer",
            () -> BlockEntityType.Builder.of(HammerBlockEntity::new, ModBlocks.AE_HAMMER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SieveBlockEntity>> AE_SIEVE = ModBlocks.AE_SIEVE == null ? null : BLOCK_ENTITIES.register("ae_sieve",
            () -> BlockEntityType.Builder.of(SieveBlockEntity::new, ModBlocks.AE_SIEVE.get()).build(null));
    /**
     * The quests detector needs two mods in the availability table, but here only the block holder
     * decides whether its type exists.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<QuestDetectorBlockEntity>> AE_QUESTS_DETECTOR = ModBlocks.AE_QUESTS_DETECTOR == null ? null : BLOCK_ENTITIES.register("ae_quests_detector",
            () -> BlockEntityType.Builder.of(QuestDetectorBlockEntity::new, ModBlocks.AE_QUESTS_DETECTOR.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BeeNestBlockEntity>> AE_BEE_NEST = ModBlocks.AE_BEE_NEST == null ? null : BLOCK_ENTITIES.register("ae_bee_nest",
            () -> BlockEntityType.Builder.of(BeeNestBlockEntity::new, ModBlocks.AE_BEE_NEST.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BeeGeneBankBlockEntity>> AE_BEE_GENE_BANK = ModBlocks.AE_BEE_GENE_BANK == null ? null : BLOCK_ENTITIES.register("ae_bee_gene_bank",
            () -> BlockEntityType.Builder.of(BeeGeneBankBlockEntity::new, ModBlocks.AE_BEE_GENE_BANK.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EmpowererBlockEntity>> AE_EMPOWERER = ModBlocks.AE_EMPOWERER == null ? null : BLOCK_ENTITIES.register("ae_empowerer",
            () -> BlockEntityType.Builder.of(EmpowererBlockEntity::new, ModBlocks.AE_EMPOWERER.get()).build(null));
    /**
     * Null-checked even though its availability entry lists no required mods, so the block holder
     * alone decides whether this type is created.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WorldInteractionBlockEntity>> AE_WORLD_INTERACTION_MACHINE = ModBlocks.AE_WORLD_INTERACTION_MACHINE == null ? null : BLOCK_ENTITIES.register("ae_world_interaction_machine",
            () -> BlockEntityType.Builder.of(WorldInteractionBlockEntity::new, ModBlocks.AE_WORLD_INTERACTION_MACHINE.get()).build(null));
    /**
     * The reactor controller and pattern get block entity types, while the reactor shell and fuel
     * rod entries in the availability table have none here.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReactorControllerBlockEntity>> AE_REACTORS_CONTROLLER = ModBlocks.AE_REACTORS_CONTROLLER == null ? null : BLOCK_ENTITIES.register("ae_reactors_controller",
            () -> BlockEntityType.Builder.of(ReactorControllerBlockEntity::new, ModBlocks.AE_REACTORS_CONTROLLER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReactorPatternBlockEntity>> AE_REACTORS_PATTERN = ModBlocks.AE_REACTORS_PATTERN == null ? null : BLOCK_ENTITIES.register("ae_reactors_pattern",
            () -> BlockEntityType.Builder.of(ReactorPatternBlockEntity::new, ModBlocks.AE_REACTORS_PATTERN.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AEBrewingBlockEntity>> AE_BREWING = BLOCK_ENTITIES.register("ae_brewing",
            () -> BlockEntityType.Builder.of(AEBrewingBlockEntity::new, ModBlocks.AE_BREWING.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AEEnergizingBlockEntity>> AE_ENERGIZING_ORB = ModBlocks.AE_ENERGIZING_ORB == null ? null : BLOCK_ENTITIES.register("ae_energizing_orb",
            () -> BlockEntityType.Builder.of(AEEnergizingBlockEntity::new, ModBlocks.AE_ENERGIZING_ORB.get()).build(null));
    /**
     * The inscriber tiers go through createInscriber instead of a constructor reference because
     * each entity must be given its own type when it is built. The caller fixes the parallel
     * count: 8 here and 64 for the next tier.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InscriberBlockEntity>> INSCRIBER_X8 = BLOCK_ENTITIES.register("inscriber_x8",
            () -> createInscriber(ModBlocks.INSCRIBER_X8.get(), 8));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InscriberBlockEntity>> INSCRIBER_X64 = BLOCK_ENTITIES.register("inscriber_x64",
            () -> createInscriber(ModBlocks.INSCRIBER_X64.get(), 64));

    // The block entity needs its own type, so the type is handed to the factory through a holder filled after building.
    private static BlockEntityType<InscriberBlockEntity> createInscriber(InscriberBlock block, int parallel) {
        // The holder starts empty. The factory lambda reads it only when an entity is created, and
        // set is called right after build returns.
        var holder = new AtomicReference<BlockEntityType<InscriberBlockEntity>>();
        // Each entity gets the shared tier type, its position and state, and the tier's parallel
        // count. For example, every INSCRIBER_X64 entity receives 64.
        var type = BlockEntityType.Builder.<InscriberBlockEntity>of((pos, state) -> new ParallelInscriberBlockEntity(
                holder.get(), pos, state, parallel), block).build(null);
        holder.set(type);
        // Points the appeng inscriber block at this tier's type. This has to happen inside the
        // supplier, because the block is fetched only when the registry fires.
        block.setBlockEntity(InscriberBlockEntity.class, type, null, null);
        // Associates the block's item with the new type in AEBaseBlockEntity. This is done per
        // tier because each tier builds a distinct type.
        AEBaseBlockEntity.registerBlockEntityItem(type, block.asItem());
        return type;
    }
    /**
     * Null-checked like most machines; its availability entry names one required mod.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AEHiddenBackupPowerBlockEntity>> AE_HIDDEN_BACKUP_POWER = ModBlocks.AE_HIDDEN_BACKUP_POWER == null ? null : BLOCK_ENTITIES.register("ae_hidden_backup_power",
            () -> BlockEntityType.Builder.of(AEHiddenBackupPowerBlockEntity::new, ModBlocks.AE_HIDDEN_BACKUP_POWER.get()).build(null));

    /**
     * Unconditional; its availability entry lists no required mods.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AdaptiveCompactFactoryBlockEntity>> AE_ADAPTIVE_COMPACT_FACTORY = BLOCK_ENTITIES.register("ae_adaptive_compact_factory",
            () -> BlockEntityType.Builder.of(AdaptiveCompactFactoryBlockEntity::new, ModBlocks.AE_ADAPTIVE_COMPACT_FACTORY.get()).build(null));
    /**
     * Unconditional as well, so its block holder in ModBlocks must never be null.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AEContainerProtectionBlockEntity>> AE_CONTAINER_PROTECTION = BLOCK_ENTITIES.register("ae_container_protection",
            () -> BlockEntityType.Builder.of(AEContainerProtectionBlockEntity::new, ModBlocks.AE_CONTAINER_PROTECTION.get()).build(null));

    private ModBlockEntities() {
    }
    /**
     * Declared after the constructor but still after BLOCK_ENTITIES, which is the only ordering
     * that matters for these fields.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MultiblockDisplayBlockEntity>> AE_MULTIBLOCK_DISPLAY = BLOCK_ENTITIES.register("ae_multiblock_display",
            () -> BlockEntityType.Builder.of(MultiblockDisplayBlockEntity::new, ModBlocks.AE_MULTIBLOCK_DISPLAY.get()).build(null));

    /**
     * Must be called with the mod event bus before the block entity registry event fires. Without
     * it, none of these suppliers run, and calling get on any holder fails.
     */
    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
