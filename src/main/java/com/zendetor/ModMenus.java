/*
 * Declares every menu type in the "ae2mm" namespace on one deferred register, which register
 * attaches to the mod event bus. Most entries are guarded by the matching ModBlocks field: when
 * that block holder is null, the menu holder here is also null and no id is registered, so callers
 * must null-check before calling get. Static fields initialize top to bottom, and reading
 * ModBlocks first triggers its own static initialization. Some menu classes back several types
 * that differ only in their factory or constructor flags.
 */
package com.zendetor;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    /**
     * Uses the same namespace string as the creative tab register.
     */
    private static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "ae2mm");

    /**
     * The conditional runs during class initialization. If ModBlocks left this block unset, no
     * "ae_infusion_pedesta" id exists, and the field stays null for the life of the game.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<InfusionPedestaMenu>> AE_INFUSION_PEDESTA =
            ModBlocks.AE_INFUSION_PEDESTA == null ? null : MENUS.register(
                    "ae_infusion_pedesta",
                    () -> new MenuType<>(InfusionPedestaMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<CraftingCoreMenu>> AE_CRAFTING_CORE =
            ModBlocks.AE_CRAFTING_CORE == null ? null : MENUS.register(
                    "ae_crafting_core",
                    () -> new MenuType<>(CraftingCoreMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * Guarded by AE_CRAFTING_CORE in this class rather than by a block. It is therefore only
     * correct while it stays below that field, because declaring it earlier would read null and
     * silently skip registration. It reuses CraftingCoreMenu but with the adaptiveClient factory,
     * giving a separate type id over the same menu class.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<CraftingCoreMenu>> AE_ADAPTIVE_FUSION =
            AE_CRAFTING_CORE == null ? null : MENUS.register(
                    "ae_adaptive_fusion",
                    () -> new MenuType<>(CraftingCoreMenu::adaptiveClient, FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * This type has no null guard and is always registered, as are fish, brewing, container
     * protection, multiblock display, immersive tower, adaptive compact factory and the mystic
     * projection and energy hub types.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AEEnchantingTableMenu>> AE_ENCHANTING_TABLE =
            MENUS.register(
                    "ae_enchanting_table",
                    () -> new MenuType<>(AEEnchantingTableMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<AEFishMenu>> AE_FISH =
            MENUS.register(
                    "ae_fish",
                    () -> new MenuType<>(AEFishMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * FactoryPatternMenu is also the menu class behind AE_MYSTIC_PROJECTION_PATTERN below. That
     * type is registered unconditionally and builds its menu with an explicit type and container.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FactoryPatternMenu>> AE_FACTORY_PATTERN =
            ModBlocks.AE_FACTORY_PATTERN == null ? null : MENUS.register(
                    "ae_factory_pattern",
                    () -> new MenuType<>(FactoryPatternMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<FactoryControllerMenu>> AE_FACTORY_CONTROLLER =
            ModBlocks.AE_FACTORY_CONTROLLER == null ? null : MENUS.register(
                    "ae_factory_controller",
                    () -> new MenuType<>(FactoryControllerMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<LatexExtractionProcessorMenu>> AE_LATEX_EXTRACTION_PROCESSOR =
            ModBlocks.AE_LATEX_EXTRACTION_PROCESSOR == null ? null : MENUS.register(
                    "ae_latex_extraction_processor",
                    () -> new MenuType<>(LatexExtractionProcessorMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * IMenuTypeExtension.create supplies the extra data buffer to the client-side factory. The
     * buffer must begin with the block position written when the menu was opened. The block entity
     * at that position in the client player's level is cast to AdaptiveCompactFactoryBlockEntity,
     * so any other block entity there makes the cast throw. If no block entity is present, null is
     * passed to the constructor.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<AdaptiveCompactFactoryMenu>> AE_ADAPTIVE_COMPACT_FACTORY =
            MENUS.register(
                    "ae_adaptive_compact_factory",
                    () -> IMenuTypeExtension.create((id, inventory, buffer) -> new AdaptiveCompactFactoryMenu(
                            id,
                            inventory,
                            (AdaptiveCompactFactoryBlockEntity) inventory.player.level()
                                    .getBlockEntity(buffer.readBlockPos())
                    ))
            );

    public static final DeferredHolder<MenuType<?>, MenuType<DissolutionChamberMenu>> AE_DISSOLUTION_CHAMBER_FRONT =
            ModBlocks.AE_DISSOLUTION_CHAMBER_FRONT == null ? null : MENUS.register(
                    "ae_dissolution_chamber_front",
                    () -> new MenuType<>(DissolutionChamberMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<FluidLaserBaseMenu>> AE_FLUID_LASER_BASE =
            ModBlocks.AE_FLUID_LASER_BASE == null ? null : MENUS.register(
                    "ae_fluid_laser_base",
                    () -> new MenuType<>(FluidLaserBaseMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<SalvagingTableMenu>> AE_SALVAGING_TABLE =
            ModBlocks.AE_SALVAGING_TABLE == null ? null : MENUS.register(
                    "ae_salvaging_table",
                    () -> new MenuType<>(SalvagingTableMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<TimeCrystalGrowerMenu>> AE_TIME_CRYSTAL_GROWER =
            ModBlocks.AE_TIME_CRYSTAL_GROWER == null ? null : MENUS.register(
                    "ae_time_crystal_grower",
                    () -> new MenuType<>(TimeCrystalGrowerMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<ReconstructorMenu>> AE_ATOMIC_RECONSTRUCTOR =
            ModBlocks.AE_ATOMIC_RECONSTRUCTOR == null ? null : MENUS.register(
                    "ae_atomic_reconstructor",
                    () -> new MenuType<>(ReconstructorMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * The hammer and the sieve share SieveMenu. The hammer goes through the hammerMenu factory, so
     * each has its own type id while opening the same menu class.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<SieveMenu>> AE_HAMMER =
            ModBlocks.AE_HAMMER == null ? null : MENUS.register(
                    "ae_hammer",
                    () -> new MenuType<>(SieveMenu::hammerMenu, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<SieveMenu>> AE_SIEVE =
            ModBlocks.AE_SIEVE == null ? null : MENUS.register(
                    "ae_sieve",
                    () -> new MenuType<>(SieveMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<BeeNestMenu>> AE_BEE_NEST =
            ModBlocks.AE_BEE_NEST == null ? null : MENUS.register(
                    "ae_bee_nest",
                    () -> new MenuType<>(BeeNestMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<BeeGeneBankMenu>> AE_BEE_GENE_BANK =
            ModBlocks.AE_BEE_GENE_BANK == null ? null : MENUS.register(
                    "ae_bee_gene_bank",
                    () -> new MenuType<>(BeeGeneBankMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<EmpowererMenu>> AE_EMPOWERER =
            ModBlocks.AE_EMPOWERER == null ? null : MENUS.register(
                    "ae_empowerer",
                    () -> new MenuType<>(EmpowererMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<WorldInteractionMenu>> AE_WORLD_INTERACTION_MACHINE =
            ModBlocks.AE_WORLD_INTERACTION_MACHINE == null ? null : MENUS.register(
                    "ae_world_interaction_machine",
                    () -> new MenuType<>(WorldInteractionMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<ReactorControllerMenu>> AE_REACTORS_CONTROLLER =
            ModBlocks.AE_REACTORS_CONTROLLER == null ? null : MENUS.register(
                    "ae_reactors_controller",
                    () -> new MenuType<>(ReactorControllerMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<ReactorPatternMenu>> AE_REACTORS_PATTERN =
            ModBlocks.AE_REACTORS_PATTERN == null ? null : MENUS.register(
                    "ae_reactors_pattern",
                    () -> new MenuType<>(ReactorPatternMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<AEBrewingMenu>> AE_BREWING =
            MENUS.register(
                    "ae_brewing",
                    () -> new MenuType<>(AEBrewingMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<AEEnergizingMenu>> AE_ENERGIZING_ORB =
            ModBlocks.AE_ENERGIZING_ORB == null ? null : MENUS.register(
                    "ae_energizing_orb",
                    () -> new MenuType<>(AEEnergizingMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<AEHiddenBackupPowerMenu>> AE_HIDDEN_BACKUP_POWER =
            ModBlocks.AE_HIDDEN_BACKUP_POWER == null ? null : MENUS.register(
                    "ae_hidden_backup_power",
                    () -> new MenuType<>(AEHiddenBackupPowerMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<AEContainerProtectionMenu>> AE_CONTAINER_PROTECTION =
            MENUS.register(
                    "ae_container_protection",
                    () -> new MenuType<>(AEContainerProtectionMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<MultiblockDisplayMenu>> AE_MULTIBLOCK_DISPLAY =
            MENUS.register(
                    "ae_multiblock_display",
                    () -> new MenuType<>(MultiblockDisplayMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * The registry id ends in "_controller" even though the field name does not. Lookups by id
     * must use the registered string.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ImmersiveTowerMenu>> AE_IMMERSIVE_TOWER =
            MENUS.register(
                    "ae_immersive_tower_controller",
                    () -> new MenuType<>(ImmersiveTowerMenu::new, FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * The client factory creates a fresh SimpleContainer sized PATTERN_SLOT_COUNT and passes in
     * this holder's own type. The lambda runs only when a menu is opened, long after the holder
     * has been assigned, so the self-reference resolves.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<FactoryPatternMenu>> AE_MYSTIC_PROJECTION_PATTERN =
            MENUS.register(
                    "ae_mystic_projection_pattern",
                    () -> new MenuType<>((id, playerInventory) -> new FactoryPatternMenu(
                            mysticPatternMenuType(),
                            id,
                            playerInventory,
                            new SimpleContainer(FactoryPatternMenu.PATTERN_SLOT_COUNT)
                    ), FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * A lambda inside a field's own initializer may not name that field by its simple name, so the
     * lookup goes through this method. It is valid only after class initialization and registry
     * resolution.
     */
    private static MenuType<FactoryPatternMenu> mysticPatternMenuType() {
        return AE_MYSTIC_PROJECTION_PATTERN.get();
    }

    /**
     * Controller and slot variants share MysticProjectionMenu and differ only in the boolean
     * argument, false here and true below. Both pass null as the last argument when built by this
     * client-side factory.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<MysticProjectionMenu>> AE_MYSTIC_PROJECTION_CONTROLLER =
            MENUS.register(
                    "ae_mystic_projection_controller",
                    () -> new MenuType<>((id, playerInventory) -> new MysticProjectionMenu(
                            id,
                            playerInventory,
                            false,
                            null
                    ), FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<MysticProjectionMenu>> AE_MYSTIC_PROJECTION_SLOT =
            MENUS.register(
                    "ae_mystic_projection_slot",
                    () -> new MenuType<>((id, playerInventory) -> new MysticProjectionMenu(
                            id,
                            playerInventory,
                            true,
                            null
                    ), FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * The energy hub follows the same pairing: the controller passes false and the upgrade type
     * passes true, both with a null last argument.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<EnergyHubMenu>> AE_ENERGY_HUB_CONTROLLER =
            MENUS.register(
                    "ae_energy_hub_controller",
                    () -> new MenuType<>((id, playerInventory) -> new EnergyHubMenu(
                            id,
                            playerInventory,
                            false,
                            null
                    ), FeatureFlags.DEFAULT_FLAGS)
            );

    public static final DeferredHolder<MenuType<?>, MenuType<EnergyHubMenu>> AE_ENERGY_HUB_UPGRADE =
            MENUS.register(
                    "ae_energy_hub_upgrade",
                    () -> new MenuType<>((id, playerInventory) -> new EnergyHubMenu(
                            id,
                            playerInventory,
                            true,
                            null
                    ), FeatureFlags.DEFAULT_FLAGS)
            );

    /**
     * The card menu takes no flag and passes null as its third argument from this factory.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<EnergyHubCardMenu>> AE_ENERGY_HUB_CARDS =
            MENUS.register(
                    "ae_energy_hub_cards",
                    () -> new MenuType<>((id, playerInventory) -> new EnergyHubCardMenu(
                            id,
                            playerInventory,
                            null
                    ), FeatureFlags.DEFAULT_FLAGS)
            );

    private ModMenus() {
    }

    /**
     * Must be called with the mod event bus before registration runs. Until then, no holder in
     * this class resolves, and get on any holder will fail.
     */
    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
