/*
 * Registers the mod's client-side hooks on the NeoForge mod event bus, with one static handler per
 * registration event. The handlers cover setup work for the world interaction machine, its block
 * and item tint colors, and client callbacks for protection and bookmark payloads. They also
 * register a model geometry loader, block entity renderers and menu screens. The handlers share no
 * mutable state; the only value two of them share is the trim color. Many registrations first
 * check the registry holder field for null, so an unset holder is skipped instead of dereferenced.
 */
package com.zendetor.client;

import appeng.client.render.tesr.InscriberTESR;

import com.zendetor.AEBrewingMenu;
import com.zendetor.AEContainerProtectionMenu;
import com.zendetor.AEEnchantingTableMenu;
import com.zendetor.AEEnergizingMenu;
import com.zendetor.AEFishMenu;
import com.zendetor.AEHiddenBackupPowerMenu;
import com.zendetor.AdaptiveCompactFactoryMenu;
import com.zendetor.BeeGeneBankMenu;
import com.zendetor.BeeNestMenu;
import com.zendetor.CraftingCoreMenu;
import com.zendetor.DissolutionChamberMenu;
import com.zendetor.EmpowererMenu;
import com.zendetor.EnergyHubCardMenu;
import com.zendetor.EnergyHubMenu;
import com.zendetor.FactoryControllerMenu;
import com.zendetor.FactoryPatternMenu;
import com.zendetor.FluidLaserBaseMenu;
import com.zendetor.ImmersiveTowerMenu;
import com.zendetor.InfusionPedestaMenu;
import com.zendetor.LatexExtractionProcessorMenu;
import com.zendetor.ModBlockEntities;
import com.zendetor.ModBlocks;
import com.zendetor.ModMenus;
import com.zendetor.MultiblockDisplayMenu;
import com.zendetor.MysticProjectionMenu;
import com.zendetor.ReactorControllerMenu;
import com.zendetor.ReactorPatternMenu;
import com.zendetor.ReconstructorMenu;
import com.zendetor.SalvagingTableMenu;
import com.zendetor.SieveMenu;
import com.zendetor.TimeCrystalGrowerMenu;
import com.zendetor.WorldInteractionBlock;
import com.zendetor.WorldInteractionBlockEntity;
import com.zendetor.WorldInteractionMenu;
import com.zendetor.occultism.MysticMaterialBookmarks;
import com.zendetor.protection.ProtectionNetwork;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Client-side registrations.
 */
@EventBusSubscriber(
        modid = "ae2mm",
        value = Dist.CLIENT
)
public final class ClientModEvents
{
    /**
     * Trim tint as a 24-bit RGB value with no alpha byte. The block handler returns it unchanged,
     * while the item handler ORs in a full alpha byte, giving 0xFFB7E1E8.
     */
    private static final int WORLD_MACHINE_TRIM = 0xb7e1e8;

    /**
     * Holds only static event handlers, so no instances are made.
     */
    private ClientModEvents()
    {
    }

    /**
     * Client setup events are delivered off the main thread, so the work is queued with
     * enqueueWork to run on the main thread, where item property registration can run alongside
     * rendering.
     */
    @SubscribeEvent
    public static void worldMachineEffects(FMLClientSetupEvent event)
    {
        event.enqueueWork(() -> {
            // Passes the client-side effect callback in through a setter, so the reference to
            // WorldMachineBeeSound stays in this client-only class.
            WorldInteractionBlockEntity.setClientEffects(WorldMachineBeeSound::update);
            // The predicate ae2mm:no_rod is 0 when WorldInteractionBlock.itemHasRod reports a rod
            // on the stack and 1 otherwise. Item model overrides keyed on this id see 1 for a
            // stack without a rod.
            ItemProperties.register(
                    ModBlocks.AE_WORLD_INTERACTION_MACHINE_ITEM.get(),
                    ResourceLocation.parse("ae2mm:no_rod"),
                    (stack, level, entity, seed) -> WorldInteractionBlock.itemHasRod(stack)
                            ? 0F
                            : 1F);
        });
    }

    /**
     * Block tint by layer index: index 0 is water and index 1 is the fixed trim. Any other index
     * gets -1 (0xFFFFFFFF, white), which leaves that layer's texture unchanged.
     */
    @SubscribeEvent
    public static void worldMachineWater(RegisterColorHandlersEvent.Block event)
    {
        event.register((state, world, pos, index) -> switch (index)
        {
            // With no world or position to sample, this falls back to the fixed color 0x3f76e4.
            // Otherwise it takes the biome-averaged water color at pos, so the machine matches the
            // water around it.
            case 0 -> world == null || pos == null
                    ? 0x3f76e4
                    : BiomeColors.getAverageWaterColor(world, pos);
            case 1 -> WORLD_MACHINE_TRIM;
            default -> -1;
        }, ModBlocks.AE_WORLD_INTERACTION_MACHINE.get());
    }

    /**
     * Item tints have no world position, so index 0 always uses the same fixed water color as the
     * block fallback. Both item colors carry an explicit 0xFF alpha byte, unlike the block
     * handler, and other indices return -1.
     */
    @SubscribeEvent
    public static void worldMachineItemWater(RegisterColorHandlersEvent.Item event)
    {
        event.register((stack, index) -> index == 0
                ? 0xFF3f76e4
                : index == 1
                ? 0xFF000000 | WORLD_MACHINE_TRIM
                : -1,
                ModBlocks.AE_WORLD_INTERACTION_MACHINE_ITEM.get());
    }

    /**
     * Runs during payload handler registration, so the client reactions are handed over before any
     * payload can arrive. ProtectionNetwork gets ContainerProtectionClient's state and reply
     * methods, and MysticMaterialBookmarks gets ResearchJeiBridge::bookmark, all as method
     * references.
     */
    @SubscribeEvent
    public static void bindProtectionClient(RegisterPayloadHandlersEvent event)
    {
        ProtectionNetwork.bindClient(ContainerProtectionClient::state,
                ContainerProtectionClient::reply);
        MysticMaterialBookmarks.bindClient(ResearchJeiBridge::bookmark);
    }

    @SubscribeEvent
    public static void registerGeometryLoaders(ModelEvent.RegisterGeometryLoaders event)
    {
        // Models that name the loader ae2mm:factory_casing are built through
        // FactoryCasingModel.LOADER. This id must match the loader name those model files use.
        event.register(ResourceLocation.fromNamespaceAndPath(
                "ae2mm", "factory_casing"),
                FactoryCasingModel.LOADER);
    }

    /**
     * Binds a renderer factory to each block entity type. Holders without a null check are
     * dereferenced with get() directly and must be set, or registration throws.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event)
    {
        event.registerBlockEntityRenderer(
                ModBlockEntities.AE_MULTIBLOCK_DISPLAY.get(),
                MultiblockDisplayRenderer::new
        );
        event.registerBlockEntityRenderer(
                ModBlockEntities.AE_WORLD_INTERACTION_MACHINE.get(),
                WorldInteractionRenderer::new
        );
        event.registerBlockEntityRenderer(
                ModBlockEntities.AE_ADAPTIVE_COMPACT_FACTORY.get(),
                AdaptiveCompactFactoryRenderer::new
        );
        // The null check is on the holder field itself. When it is null, no reconstructor renderer
        // is registered and get() is never called.
        if (ModBlockEntities.AE_ATOMIC_RECONSTRUCTOR != null)
        {
            event.registerBlockEntityRenderer(
                    ModBlockEntities.AE_ATOMIC_RECONSTRUCTOR.get(),
                    ReconstructorRenderer::new
            );
        }
        if (ModBlockEntities.AE_EMPOWERER != null)
        {
            event.registerBlockEntityRenderer(
                    ModBlockEntities.AE_EMPOWERER.get(),
                    EmpowererRenderer::new
            );
        }
        if (ModBlockEntities.AE_SIEVE != null)
        {
            event.registerBlockEntityRenderer(
                    ModBlockEntities.AE_SIEVE.get(),
                    SieveRenderer::new
            );
        }
        if (ModBlockEntities.AE_BEE_GENE_BANK != null)
        {
            event.registerBlockEntityRenderer(
                    ModBlockEntities.AE_BEE_GENE_BANK.get(),
                    BeeGeneBankRenderer::new
            );
        }
        // Both inscriber variants reuse AE2's InscriberTESR constructor as their factory instead
        // of a renderer from this mod.
        event.registerBlockEntityRenderer(
                ModBlockEntities.INSCRIBER_X8.get(),
                InscriberTESR::new
        );
        event.registerBlockEntityRenderer(
                ModBlockEntities.INSCRIBER_X64.get(),
                InscriberTESR::new
        );
        event.registerBlockEntityRenderer(
                ModBlockEntities.AE_ENCHANTING_TABLE.get(),
                AEEnchantingTableRenderer::new
        );
        // Guarded the same way as the energizing orb menu registration in registerScreens.
        if (ModBlockEntities.AE_ENERGIZING_ORB != null)
        {
            event.registerBlockEntityRenderer(
                    ModBlockEntities.AE_ENERGIZING_ORB.get(),
                    AEEnergizingRenderer::new
            );
        }
    }

    /**
     * The warnings are suppressed for the raw menu-type and cast usage below. Each lambda casts
     * the menu to the class its screen expects, so a menu type that creates a different class
     * fails with ClassCastException only when that screen opens.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event)
    {
        event.register(
                ModMenus.AE_IMMERSIVE_TOWER.get(),
                (menu, inv, title) -> new ImmersiveTowerScreen(
                        (ImmersiveTowerMenu) menu,
                        inv,
                        title
                )
        );
        event.register(
                ModMenus.AE_MULTIBLOCK_DISPLAY.get(),
                (menu, inv, title) -> new MultiblockDisplayScreen(
                        (MultiblockDisplayMenu) menu,
                        inv,
                        title
                )
        );
        // The controller and upgrade menu types both open EnergyHubScreen, so both must create an
        // EnergyHubMenu.
        event.register(
                ModMenus.AE_ENERGY_HUB_CONTROLLER.get(),
                (menu, inv, title) -> new EnergyHubScreen(
                        (EnergyHubMenu) menu,
                        inv,
                        title
                )
        );
        event.register(
                ModMenus.AE_ENERGY_HUB_UPGRADE.get(),
                (menu, inv, title) -> new EnergyHubScreen(
                        (EnergyHubMenu) menu,
                        inv,
                        title
                )
        );
        event.register(
                ModMenus.AE_ENERGY_HUB_CARDS.get(),
                (menu, inv, title) -> new EnergyHubCardScreen(
                        (EnergyHubCardMenu) menu,
                        inv,
                        title
                )
        );
        // The mystic projection pattern menu reuses FactoryPatternScreen, which is also registered
        // for AE_FACTORY_PATTERN further down. It must therefore create a FactoryPatternMenu.
        event.register(
                ModMenus.AE_MYSTIC_PROJECTION_PATTERN.get(),
                (menu, inv, title) -> new FactoryPatternScreen(
                        (FactoryPatternMenu) menu,
                        inv,
                        title
                )
        );
        // The controller and slot menu types both open MysticProjectionScreen with a
        // MysticProjectionMenu.
        event.register(
                ModMenus.AE_MYSTIC_PROJECTION_CONTROLLER.get(),
                (menu, inv, title) -> new MysticProjectionScreen(
                        (MysticProjectionMenu) menu, inv, title
                )
        );
        event.register(
                ModMenus.AE_MYSTIC_PROJECTION_SLOT.get(),
                (menu, inv, title) -> new MysticProjectionScreen(
                        (MysticProjectionMenu) menu, inv, title
                )
        );
        event.register(
                ModMenus.AE_CONTAINER_PROTECTION.get(),
                (menu, inv, title) -> new AEContainerProtectionScreen(
                        (AEContainerProtectionMenu) menu, inv, title
                )
        );
        event.register(
                ModMenus.AE_ADAPTIVE_COMPACT_FACTORY.get(),
                (menu, inv, title) -> new AdaptiveCompactFactoryScreen(
                        (AdaptiveCompactFactoryMenu) menu,
                        inv,
                        title
                )
        );
        // This if has no braces, so it guards only the single register call after it. Any
        // statement added below it would run whether or not the holder is set.
        if (ModMenus.AE_INFUSION_PEDESTA != null)
        event.register(
                ModMenus.AE_INFUSION_PEDESTA.get(),
                (menu, inv, title) -> new InfusionPedestaScreen(
                        (InfusionPedestaMenu) menu,
                        inv,
                        title
                )
        );
        if (ModMenus.AE_CRAFTING_CORE != null)
        event.register(
                ModMenus.AE_CRAFTING_CORE.get(),
                (menu, inv, title) -> new CraftingCoreScreen(
                        (CraftingCoreMenu) menu,
                        inv,
                        title
                )
        );
        // Adaptive fusion reuses CraftingCoreScreen, so its menu type must create a
        // CraftingCoreMenu, as AE_CRAFTING_CORE does.
        if (ModMenus.AE_ADAPTIVE_FUSION != null)
        event.register(
                ModMenus.AE_ADAPTIVE_FUSION.get(),
                (menu, inv, title) -> new CraftingCoreScreen(
                        (CraftingCoreMenu) menu,
                        inv,
                        title
                )
        );
        event.register(
                ModMenus.AE_ENCHANTING_TABLE.get(),
                (menu, inv, title) -> new AEEnchantingTableScreen(
                        (AEEnchantingTableMenu) menu,
                        inv,
                        title
                )
        );
        event.register(
                ModMenus.AE_FISH.get(),
                (menu, inv, title) -> new AEFishScreen(
                        (AEFishMenu) menu,
                        inv,
                        title
                )
        );
        event.register(
                ModMenus.AE_BREWING.get(),
                (menu, inv, title) -> new AEBrewingScreen(
                        (AEBrewingMenu) menu,
                        inv,
                        title
                )
        );
        // From here on the null-guarded registrations use braces, so extra statements stay inside
        // the guard.
        if (ModMenus.AE_ENERGIZING_ORB != null)
        {
            event.register(
                    ModMenus.AE_ENERGIZING_ORB.get(),
                    (menu, inv, title) -> new AEEnergizingScreen(
                            (AEEnergizingMenu) menu,
                            inv,
                            title
                    )
            );
        }
        if (ModMenus.AE_HIDDEN_BACKUP_POWER != null)
        {
            event.register(
                    ModMenus.AE_HIDDEN_BACKUP_POWER.get(),
                    (menu, inv, title) -> new AEHiddenBackupPowerScreen(
                            (AEHiddenBackupPowerMenu) menu,
                            inv,
                            title
                    )
            );
        }
        if (ModMenus.AE_FLUID_LASER_BASE != null)
        {
            event.register(
                    ModMenus.AE_FLUID_LASER_BASE.get(),
                    (menu, inv, title) -> new FluidLaserBaseScreen(
                            (FluidLaserBaseMenu) menu,
                            inv,
                            title
                    )
            );
        }
        if (ModMenus.AE_SALVAGING_TABLE != null)
        {
            event.register(
                    ModMenus.AE_SALVAGING_TABLE.get(),
                    (menu, inv, title) -> new SalvagingTableScreen(
                            (SalvagingTableMenu) menu,
                            inv,
                            title
                    )
            );
        }
        if (ModMenus.AE_TIME_CRYSTAL_GROWER != null)
        {
            event.register(
                    ModMenus.AE_TIME_CRYSTAL_GROWER.get(),
                    (menu, inv, title) -> new TimeCrystalGrowerScreen(
                            (TimeCrystalGrowerMenu) menu,
                            inv,
                            title
                    )
            );
        }
        if (ModMenus.AE_ATOMIC_RECONSTRUCTOR != null)
        {
            event.register(
                    ModMenus.AE_ATOMIC_RECONSTRUCTOR.get(),
                    (menu, inv, title) -> new ReconstructorScreen(
                            (ReconstructorMenu) menu,
                            inv,
                            title
                    )
            );
        }
        // The hammer menu opens SieveScreen, the same screen as AE_SIEVE below, and both casts
        // expect a SieveMenu.
        if (ModMenus.AE_HAMMER != null)
        {
            event.register(
                    ModMenus.AE_HAMMER.get(),
                    (menu, inv, title) -> new SieveScreen(
                            (SieveMenu) menu,
                            inv,
                            title
                    )
            );
        }
        if (ModMenus.AE_SIEVE != null)
        {
            event.register(
                    ModMenus.AE_SIEVE.get(),
                    (menu, inv, title) -> new SieveScreen(
                            (SieveMenu) menu,
                            inv,
                            title
                    )
            );
        }
        if (ModMenus.AE_BEE_NEST != null)
        {
            event.register(
                    ModMenus.AE_BEE_NEST.get(),
                    (menu, inv, title) -> new BeeNestScreen(
                            (BeeNestMenu) menu,
                            inv,
                            title
                    )
            );
        }
        if (ModMenus.AE_BEE_GENE_BANK != null)
        {
            event.register(
                    ModMenus.AE_BEE_GENE_BANK.get(),
                    (menu, inv, title) -> new BeeGeneBankScreen(
                            (BeeGeneBankMenu) menu,
                            inv,
                            title
                    )
            );
        }
        if (ModMenus.AE_EMPOWERER != null)
        {
            event.register(
                    ModMenus.AE_EMPOWERER.get(),
                    (menu, inv, title) -> new EmpowererScreen(
                            (EmpowererMenu) menu,
                            inv,
                            title
                    )
            );
        }
        // The menu holder is null-checked here, although the block tint, item and renderer
        // registrations above call get() on the machine's holders without a check.
        if (ModMenus.AE_WORLD_INTERACTION_MACHINE != null)
        {
            event.register(
                    ModMenus.AE_WORLD_INTERACTION_MACHINE.get(),
                    (menu, inv, title) -> new WorldInteractionScreen(
                            (WorldInteractionMenu) menu, inv, title
                    )
            );
        }
        if (ModMenus.AE_DISSOLUTION_CHAMBER_FRONT != null)
        {
            event.register(
                    ModMenus.AE_DISSOLUTION_CHAMBER_FRONT.get(),
                    (menu, inv, title) -> new DissolutionChamberScreen(
                            (DissolutionChamberMenu) menu, inv, title
                    )
            );
        }
        if (ModMenus.AE_LATEX_EXTRACTION_PROCESSOR != null)
        {
            event.register(
                    ModMenus.AE_LATEX_EXTRACTION_PROCESSOR.get(),
                    (menu, inv, title) -> new LatexExtractionProcessorScreen(
                            (LatexExtractionProcessorMenu) menu, inv, title
                    )
            );
        }
        if (ModMenus.AE_FACTORY_PATTERN != null)
        {
            event.register(
                    ModMenus.AE_FACTORY_PATTERN.get(),
                    (menu, inv, title) -> new FactoryPatternScreen(
                            (FactoryPatternMenu) menu, inv, title
                    )
            );
        }
        if (ModMenus.AE_FACTORY_CONTROLLER != null)
        {
            event.register(
                    ModMenus.AE_FACTORY_CONTROLLER.get(),
                    (menu, inv, title) -> new FactoryControllerScreen(
                            (FactoryControllerMenu) menu, inv, title
                    )
            );
        }
        // Only AE_REACTORS_CONTROLLER is checked. The pattern registration inside the same block
        // calls AE_REACTORS_PATTERN.get() and relies on that holder being set whenever the
        // controller's is.
        if (ModMenus.AE_REACTORS_CONTROLLER != null)
        {
            event.register(
                    ModMenus.AE_REACTORS_CONTROLLER.get(),
                    (menu, inv, title) -> new ReactorControllerScreen(
                            (ReactorControllerMenu) menu, inv, title
                    )
            );
            event.register(
                    ModMenus.AE_REACTORS_PATTERN.get(),
                    (menu, inv, title) -> new ReactorPatternScreen(
                            (ReactorPatternMenu) menu, inv, title
                    )
            );
        }
    }
}
