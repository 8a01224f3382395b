/*
 * Wires the mod into NeoForge at load time and later tells NeoForge and AE2 which handlers each
 * machine block exposes. The constructor runs once with the mod event bus. It hands that bus to
 * the content registers and attaches lifecycle handlers there. Click, chat, tick, block-break and
 * tag-reload listeners go on the game bus, with priorities that decide which handler sees an event
 * first. registerCapabilities runs later, when NeoForge fires RegisterCapabilitiesEvent, and maps
 * each block entity type to its grid node, energy, item, fluid, crank or ME storage providers.
 * Optional machines are left out everywhere when their static ModBlocks or ModBlockEntities field
 * is null.
 */
package com.zendetor;

import appeng.api.AECapabilities;
import appeng.api.stacks.AEKey;

import com.zendetor.adaptive.AdaptiveDataFlowStorage;
import com.zendetor.adaptive.CatalyzerSelectionPacket;
import com.zendetor.adaptive.NativeRecipes;
import com.zendetor.brewing.BrewingRecipes;
import com.zendetor.dissolution.DissolutionRecipes;
import com.zendetor.energizing.EnergizingRecipes;
import com.zendetor.factory.FactoryRecipes;
import com.zendetor.factory.FactoryUpgradeFeedback;
import com.zendetor.fishing.FishingLoot;
import com.zendetor.fusion.CoreRecipes;
import com.zendetor.hammer.HammerRecipes;
import com.zendetor.items.VirtueTools;
import com.zendetor.laser.FluidLaserRecipes;
import com.zendetor.latex.LatexRecipes;
import com.zendetor.occultism.MysticMaterialBookmarks;
import com.zendetor.occultism.OccultismRecipes;
import com.zendetor.power.EnergyHubCardFeedback;
import com.zendetor.processing.FixedBindingRecipe;
import com.zendetor.processing.MachineProcessingRecipe;
import com.zendetor.processing.SeedRecipes;
import com.zendetor.production.MultiplicationInteraction;
import com.zendetor.protection.ProtectionNetwork;
import com.zendetor.protection.ProtectionService;
import com.zendetor.quests.FtbQuestDetector;
import com.zendetor.reactor.ReactorRecipes;
import com.zendetor.sieve.SieveChoicesPacket;
import com.zendetor.sieve.SieveCompaction;
import com.zendetor.sieve.SieveRecipes;
import com.zendetor.structure.MultiblockChunks;
import com.zendetor.structure.StructureUnlockRecipe;
import com.zendetor.tower.TowerTaskDisplay;
import com.zendetor.world.AnvilRecipe;
import com.zendetor.world.ChatLightning;
import com.zendetor.world.WorldRecipes;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

import org.slf4j.Logger;

/**
 * Entry point for the ZendeTor Minecraft mod (modid: {@value #MOD_ID}).
 */
@Mod(ZendeTor.MOD_ID)
public final class ZendeTor {

    /**
     * The mod's identifier.
     */
    public static final String MOD_ID = "ae2mm";

    /**
     * The shared logger for the mod.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registers the mod's content, event listeners and block capabilities.
     *
     * @param modEventBus   The bus for listening to specific mod loading events.
     */
    public ZendeTor(IEventBus modEventBus) {
        // Each register call gets the mod bus, so what it attaches runs during mod loading rather
        // than at this point; the recipe types go first.
        AnvilRecipe.register(modEventBus);
        MachineProcessingRecipe.register(modEventBus);
        FixedBindingRecipe.register(modEventBus);
        StructureUnlockRecipe.register(modEventBus);
        MultiblockChunks.register(modEventBus);
        // At HIGH priority the wrench handler runs before every LOWEST upgrade listener below, so
        // it sees a right-click first; listeners added with default settings are not called once
        // an earlier listener cancels the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, MachineWrenchInteraction::rightClick);
        // Block harvesting gets the same HIGH priority, so the wrench logic runs ahead of the
        // LOWEST break handlers registered later.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, MachineWrenchInteraction::harvest);
        // LOWEST priority places this after all higher-priority right-click listeners, including
        // the wrench handler above.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, WorldInteractionUpgradeInteraction::onRightClickBlock);
        // Chat is handled at LOWEST, after any chat listener of higher priority has run and had
        // the chance to cancel the message.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ChatLightning::onChat);
        // ModBlocks.register runs before the first ModBlocks null check below; each conditional
        // block in this constructor reads those static fields, and a null field means that
        // machine's listeners are never attached.
        ModBlocks.register(modEventBus);
        // These go on the mod bus, not the game bus; the event type of each is taken from its
        // method's parameter, and they fire later during loading.
        modEventBus.addListener(ProtectionNetwork::register);
        modEventBus.addListener(SieveChoicesPacket::register);
        modEventBus.addListener(CatalyzerSelectionPacket::register);
        modEventBus.addListener(TowerTaskDisplay::register);
        modEventBus.addListener(FactoryUpgradeFeedback::register);
        modEventBus.addListener(EnergyHubCardFeedback::register);
        modEventBus.addListener(MysticMaterialBookmarks::register);
        // The protection network handles server ticks, player logout and server stop at the
        // default priority, so it runs between the HIGHEST and LOWEST listeners for those events.
        NeoForge.EVENT_BUS.addListener(ProtectionNetwork::tick);
        NeoForge.EVENT_BUS.addListener(ProtectionNetwork::logout);
        NeoForge.EVENT_BUS.addListener(ProtectionNetwork::stopped);
        // HIGHEST priority lets the protection service see left-clicks before
        // MysticProjectionOperations and the other LOWEST listeners, so a cancel here keeps
        // default-registered later listeners from running.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, ProtectionService::leftClick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MysticProjectionOperations::leftClick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MysticProjectionOperations::rightClick);
        // Block-break protection runs at LOWEST, after every higher-priority break listener has
        // acted on the event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ProtectionService::breaking);
        // ProtectionNetwork and ProtectionService each get their own server-stop handler, so both
        // clear up on shutdown.
        NeoForge.EVENT_BUS.addListener(ProtectionService::stopped);
        // The virtue tool listeners are added only when the blade block exists; with it null,
        // attacks, left-clicks and breaks skip VirtueTools entirely.
        if (ModBlocks.BLADE_OF_BENEVOLENCE != null) {
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, VirtueTools::attack);
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, VirtueTools::leftClick);
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, VirtueTools::breakBlock);
        }
        // Creative tabs, block entity types and menus follow the blocks; the ModBlockEntities
        // fields are read later by registerCapabilities.
        ModCreativeTabs.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModMenus.register(modEventBus);
        // Capability registration is deferred to the mod-bus event, because capabilities can only
        // be registered when NeoForge fires RegisterCapabilitiesEvent.
        modEventBus.addListener(ZendeTor::registerCapabilities);
        // The quest detector hook is set up only when its block exists, matching the
        // ModBlockEntities.AE_QUESTS_DETECTOR guard in registerCapabilities.
        if (ModBlocks.AE_QUESTS_DETECTOR != null) {
            FtbQuestDetector.register();
        }
        // Upgrade right-click handlers all run at LOWEST, after the HIGH wrench handler, and these
        // five are attached without any block check.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, MultiplicationInteraction::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, InfusionUpgradeInteraction::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DissolutionUpgradeInteraction::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AdaptiveUpgradeInteraction::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BrewingUpgradeInteraction::onRightClickBlock);
        // Each of the upgrade handlers from here on is guarded by its own machine's ModBlocks
        // field, so a missing machine leaves no listener behind.
        if (ModBlocks.AE_ENERGIZING_ORB != null) {
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EnergizingUpgradeInteraction::onRightClickBlock);
        }
        if (ModBlocks.AE_FLUID_LASER_BASE != null) {
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FluidLaserUpgradeInteraction::onRightClickBlock);
        }
        // SalvageProgress attaches its own listeners, so the priorities it uses are set inside it
        // rather than here.
        if (ModBlocks.AE_SALVAGING_TABLE != null) {
            SalvageProgress.registerEvents();
        }
        if (ModBlocks.AE_TIME_CRYSTAL_GROWER != null) {
            NeoForge.EVENT_BUS.addListener(
                EventPriority.LOWEST,
                TimeCrystalGrowerUpgradeInteraction::onRightClickBlock);
        }
        if (ModBlocks.AE_ATOMIC_RECONSTRUCTOR != null) {
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ReconstructorUpgradeInteraction::onRightClickBlock);
        }
        if (ModBlocks.AE_SIEVE != null) {
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SieveUpgradeInteraction::onRightClickBlock);
        }
        if (ModBlocks.AE_BEE_NEST != null) {
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BeeNestUpgradeInteraction::onRightClickBlock);
        }
        if (ModBlocks.AE_BEE_GENE_BANK != null) {
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BeeGeneBankUpgradeInteraction::onRightClickBlock);
        }
        if (ModBlocks.AE_EMPOWERER != null) {
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EmpowererUpgradeInteraction::onRightClickBlock);
        }
        // The latex and factory tier upgrade handlers are attached without any ModBlocks check.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, LatexUpgradeInteraction::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FactoryTierUpgradeInteraction::onRightClickBlock);
        // Drop cached recipe lookups whenever tags are reloaded
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent event) -> {
            // Each invalidate call drops that class's cached lookups; the event fires whenever
            // tags are loaded or synced, so results built from the old tag contents are not
            // reused.
            NativeRecipes.invalidate();
            // The energizing cache is cleared only when the orb block exists, the same condition
            // used for its upgrade listener above.
            if (ModBlocks.AE_ENERGIZING_ORB != null) {
                EnergizingRecipes.invalidate();
            }
            WorldRecipes.invalidate();
            SeedRecipes.invalidate();
            BrewingRecipes.invalidate();
            HammerRecipes.invalidate();
            SieveCompaction.invalidate();
            SieveRecipes.invalidate();
            FluidLaserRecipes.invalidate();
            DissolutionRecipes.invalidate();
            LatexRecipes.invalidate();
            CoreRecipes.invalidate();
            FishingLoot.invalidate();
            FactoryRecipes.invalidate();
            OccultismRecipes.invalidate();
            ReactorRecipes.invalidate();
        });

        // The message includes the fully qualified name of AE2's AEKey class, which the JVM can
        // only produce when the AE2 API is on the classpath.
        LOGGER.info("Applied:MoreMachines loaded; AE2 API: {}", AEKey.class.getName());
    }

    /**
     * Every registration below ties one capability to one block entity type through a provider
     * that NeoForge calls with the block entity and the queried side. Providers that return the
     * block entity itself mean that type is its own AE2 grid node host. Providers that ignore the
     * side expose the same handler on every face, while side-aware ones let the block entity
     * answer per face. Each optional type is guarded by a null check, because calling get() on a
     * null field would throw while capabilities are registered. A type that is never registered
     * simply has no capability, and lookups for it come back empty.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Only registered when the detector exists, the same guard used for FtbQuestDetector in
        // the constructor.
        if (ModBlockEntities.AE_QUESTS_DETECTOR != null) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_QUESTS_DETECTOR.get(),
                (blockEntity, context) -> blockEntity);
        }

        // The multiblock display is unconditional, so its ModBlockEntities field must be non-null
        // whenever this event fires.
        event.registerBlockEntity(
            AECapabilities.IN_WORLD_GRID_NODE_HOST,
            ModBlockEntities.AE_MULTIBLOCK_DISPLAY.get(),
            (blockEntity, context) -> blockEntity);

        // The protection container is both a grid node host and a Forge Energy store.
        event.registerBlockEntity(
            AECapabilities.IN_WORLD_GRID_NODE_HOST,
            ModBlockEntities.AE_CONTAINER_PROTECTION.get(),
            (blockEntity, context) -> blockEntity);
        // The side argument is ignored here, so the same energy storage answers on every face.
        event.registerBlockEntity(
            Capabilities.EnergyStorage.BLOCK,
            ModBlockEntities.AE_CONTAINER_PROTECTION.get(),
            (blockEntity, side) -> blockEntity.getForgeEnergyStorage());

        // The adaptive factory is the only type here that exposes items, fluids, energy and ME
        // storage together.
        event.registerBlockEntity(
            AECapabilities.IN_WORLD_GRID_NODE_HOST,
            ModBlockEntities.AE_ADAPTIVE_COMPACT_FACTORY.get(),
            (blockEntity, context) -> blockEntity);
        // Items and fluids both pass the queried side to the block entity, which can then hand
        // different handlers to different faces.
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.AE_ADAPTIVE_COMPACT_FACTORY.get(),
            (blockEntity, side) -> blockEntity.getAutomationInventory(side));
        event.registerBlockEntity(
            Capabilities.FluidHandler.BLOCK,
            ModBlockEntities.AE_ADAPTIVE_COMPACT_FACTORY.get(),
            (blockEntity, side) -> blockEntity.getFluidHandler(side));
        // AdaptiveDataFlowStorage.create gets the block entity and the query context directly and
        // builds the ME storage view that AE2 asks for.
        event.registerBlockEntity(
            AECapabilities.ME_STORAGE,
            ModBlockEntities.AE_ADAPTIVE_COMPACT_FACTORY.get(),
            AdaptiveDataFlowStorage::create);
        event.registerBlockEntity(
            Capabilities.EnergyStorage.BLOCK,
            ModBlockEntities.AE_ADAPTIVE_COMPACT_FACTORY.get(),
            (blockEntity, side) -> blockEntity.getForgeEnergyStorage());

        // The hidden backup power passes the side into getForgeEnergyStorage, unlike most energy
        // registrations in this method.
        if (ModBlockEntities.AE_HIDDEN_BACKUP_POWER != null) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_HIDDEN_BACKUP_POWER.get(),
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.AE_HIDDEN_BACKUP_POWER.get(),
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage(side));
        }

        // Both inscriber types share one set of providers; List.of rejects null elements, so each
        // supplier here must resolve to a non-null type.
        for (var type : List.of(ModBlockEntities.INSCRIBER_X8.get(), ModBlockEntities.INSCRIBER_X64.get())) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                type,
                (blockEntity, context) -> blockEntity);
            // Energy, items and crank access all forward the queried side, so an inscriber can
            // choose per face what each one exposes.
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getEnergyStorage(side));
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getExposedItemHandler(side));
            // CRANKABLE is AE2's capability for turning a machine by hand crank; here it is
            // registered only for the two inscriber types.
            event.registerBlockEntity(
                AECapabilities.CRANKABLE,
                type,
                (blockEntity, side) -> blockEntity.getCrankable(side));
        }

        // The energizing orb's three registrations are guarded by the same block entity field, so
        // they are all registered or all skipped.
        if (ModBlockEntities.AE_ENERGIZING_ORB != null) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_ENERGIZING_ORB.get(),
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.AE_ENERGIZING_ORB.get(),
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.AE_ENERGIZING_ORB.get(),
                (blockEntity, side) -> blockEntity.getAutomationInventory());
        }

        // Brewing is registered without a guard and offers grid node, energy, items and fluids.
        event.registerBlockEntity(
            AECapabilities.IN_WORLD_GRID_NODE_HOST,
            ModBlockEntities.AE_BREWING.get(),
            (blockEntity, context) -> blockEntity);
        event.registerBlockEntity(
            Capabilities.EnergyStorage.BLOCK,
            ModBlockEntities.AE_BREWING.get(),
            (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.AE_BREWING.get(),
            (blockEntity, side) -> blockEntity.getAutomationInventory());
        // The fluid capability is served by getWaterDisplay, so fluid queries on any face reach
        // that handler.
        event.registerBlockEntity(
            Capabilities.FluidHandler.BLOCK,
            ModBlockEntities.AE_BREWING.get(),
            (blockEntity, side) -> blockEntity.getWaterDisplay());

        // The pattern type is registered inside the controller's null check, so the two are
        // registered together or not at all.
        if (ModBlockEntities.AE_REACTORS_CONTROLLER != null) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_REACTORS_CONTROLLER.get(),
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_REACTORS_PATTERN.get(),
                (blockEntity, context) -> blockEntity);
        }

        // The fluid laser base ignores the side for energy but passes it to getFluidHandler.
        if (ModBlockEntities.AE_FLUID_LASER_BASE != null) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_FLUID_LASER_BASE.get(),
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.AE_FLUID_LASER_BASE.get(),
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
            // The fluid handler gets the side, so the laser base can answer differently per face.
            event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.AE_FLUID_LASER_BASE.get(),
                (blockEntity, side) -> blockEntity.getFluidHandler(side));
        }

        // The type is fetched once into a local and reused for all three registrations.
        if (ModBlockEntities.AE_SALVAGING_TABLE != null) {
            var type = ModBlockEntities.AE_SALVAGING_TABLE.get();
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                type,
                (blockEntity, context) -> blockEntity);
            // The method reference fits the provider shape, so getAutomationInventory receives the
            // queried side.
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                SalvagingTableBlockEntity::getAutomationInventory);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The time crystal grower follows the same pattern: grid node, side-aware items,
        // side-agnostic energy.
        if (ModBlockEntities.AE_TIME_CRYSTAL_GROWER != null) {
            var grower = ModBlockEntities.AE_TIME_CRYSTAL_GROWER.get();
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                grower,
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                grower,
                TimeCrystalGrowerBlockEntity::getAutomationInventory);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                grower,
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The world interaction machine uses the same three-capability layout.
        if (ModBlockEntities.AE_WORLD_INTERACTION_MACHINE != null) {
            var type = ModBlockEntities.AE_WORLD_INTERACTION_MACHINE.get();
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                type,
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                WorldInteractionBlockEntity::getAutomationInventory);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // Atomic reconstructor items are supplied through a method reference that receives the
        // side.
        if (ModBlockEntities.AE_ATOMIC_RECONSTRUCTOR != null) {
            var type = ModBlockEntities.AE_ATOMIC_RECONSTRUCTOR.get();
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                type,
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                ReconstructorBlockEntity::getAutomationInventory);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The empowerer uses the same grid node, items and energy layout.
        if (ModBlockEntities.AE_EMPOWERER != null) {
            var type = ModBlockEntities.AE_EMPOWERER.get();
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                type,
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                EmpowererBlockEntity::getAutomationInventory);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The hammer type is served by SieveBlockEntity's accessor, which compiles only if this
        // type yields SieveBlockEntity instances or subclasses.
        if (ModBlockEntities.AE_HAMMER != null) {
            var type = ModBlockEntities.AE_HAMMER.get();
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                type,
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                SieveBlockEntity::getAutomationInventory);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The sieve uses the same accessor as the hammer, with items fetched per side.
        if (ModBlockEntities.AE_SIEVE != null) {
            var type = ModBlockEntities.AE_SIEVE.get();
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                type,
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                SieveBlockEntity::getAutomationInventory);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The bee nest exposes grid node, side-aware items and energy.
        if (ModBlockEntities.AE_BEE_NEST != null) {
            var type = ModBlockEntities.AE_BEE_NEST.get();
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                type,
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                BeeNestBlockEntity::getAutomationInventory);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The bee gene bank mirrors the bee nest's registrations.
        if (ModBlockEntities.AE_BEE_GENE_BANK != null) {
            var type = ModBlockEntities.AE_BEE_GENE_BANK.get();
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                type,
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                type,
                BeeGeneBankBlockEntity::getAutomationInventory);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                type,
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The dissolution chamber front passes the side to both its item and fluid handlers.
        if (ModBlockEntities.AE_DISSOLUTION_CHAMBER_FRONT != null) {
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.AE_DISSOLUTION_CHAMBER_FRONT.get(),
                (blockEntity, side) -> blockEntity.getAutomationInventory(side));
            event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.AE_DISSOLUTION_CHAMBER_FRONT.get(),
                (blockEntity, side) -> blockEntity.getFluidHandler(side));
            // Its grid node host is registered after the handlers; each registration is
            // independent, so this order has no effect.
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_DISSOLUTION_CHAMBER_FRONT.get(),
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.AE_DISSOLUTION_CHAMBER_FRONT.get(),
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The latex processor exposes items and fluids per side, plus energy on every face.
        if (ModBlockEntities.AE_LATEX_EXTRACTION_PROCESSOR != null) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_LATEX_EXTRACTION_PROCESSOR.get(),
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.AE_LATEX_EXTRACTION_PROCESSOR.get(),
                (blockEntity, side) -> blockEntity.getAutomationInventory(side));
            event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                ModBlockEntities.AE_LATEX_EXTRACTION_PROCESSOR.get(),
                (blockEntity, side) -> blockEntity.getFluidHandler(side));
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.AE_LATEX_EXTRACTION_PROCESSOR.get(),
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The fishing machine is unconditional and returns a single automation inventory for every
        // side.
        event.registerBlockEntity(
            AECapabilities.IN_WORLD_GRID_NODE_HOST,
            ModBlockEntities.AE_FISH.get(),
            (blockEntity, context) -> blockEntity);
        event.registerBlockEntity(
            Capabilities.ItemHandler.BLOCK,
            ModBlockEntities.AE_FISH.get(),
            (blockEntity, side) -> blockEntity.getAutomationInventory());
        event.registerBlockEntity(
            Capabilities.EnergyStorage.BLOCK,
            ModBlockEntities.AE_FISH.get(),
            (blockEntity, side) -> blockEntity.getForgeEnergyStorage());

        // The enchanting table exposes only a grid node and energy, so item handler lookups on it
        // return nothing.
        event.registerBlockEntity(
            AECapabilities.IN_WORLD_GRID_NODE_HOST,
            ModBlockEntities.AE_ENCHANTING_TABLE.get(),
            (blockEntity, context) -> blockEntity);
        event.registerBlockEntity(
            Capabilities.EnergyStorage.BLOCK,
            ModBlockEntities.AE_ENCHANTING_TABLE.get(),
            (blockEntity, side) -> blockEntity.getForgeEnergyStorage());

        // The infusion pedestal's registrations depend on its field, spelled AE_INFUSION_PEDESTA,
        // being non-null.
        if (ModBlockEntities.AE_INFUSION_PEDESTA != null) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_INFUSION_PEDESTA.get(),
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.AE_INFUSION_PEDESTA.get(),
                (blockEntity, side) -> blockEntity.getAutomationInventory());
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.AE_INFUSION_PEDESTA.get(),
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The crafting core exposes grid node, items and energy, none of them tied to a side.
        if (ModBlockEntities.AE_CRAFTING_CORE != null) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_CRAFTING_CORE.get(),
                (blockEntity, context) -> blockEntity);
            event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.AE_CRAFTING_CORE.get(),
                (blockEntity, side) -> blockEntity.getAutomationInventory());
            event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.AE_CRAFTING_CORE.get(),
                (blockEntity, side) -> blockEntity.getForgeEnergyStorage());
        }

        // The factory controller is always a grid node host once its type exists, formed or not.
        if (ModBlockEntities.AE_FACTORY_CONTROLLER != null) {
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_FACTORY_CONTROLLER.get(),
                (blockEntity, context) -> blockEntity);
        }

        // When isStructureFormed is false the provider returns null, so the capability lookup for
        // that pattern block comes back empty.
        if (ModBlockEntities.AE_FACTORY_PATTERN != null) {
            // Pattern blocks only expose a grid node once the structure is formed
            event.registerBlockEntity(
                AECapabilities.IN_WORLD_GRID_NODE_HOST,
                ModBlockEntities.AE_FACTORY_PATTERN.get(),
                (blockEntity, context) -> blockEntity.isStructureFormed() ? blockEntity : null);
        }

    }
}
