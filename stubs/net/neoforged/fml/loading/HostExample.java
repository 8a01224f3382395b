// Stand-in for NeoForge's mod loader and the game's start (the host example): loads ae2mm the way the
// loader does, starts a server with one level and ticks it.
package net.neoforged.fml.loading;

import com.zendetor.ZendeTor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import appeng.api.integrations.igtooltip.ClientRegistration;
import appeng.api.integrations.igtooltip.CommonRegistration;
import appeng.api.integrations.igtooltip.TooltipProvider;
import mezz.jei.library.load.PluginLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.flag.FeatureFlags;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class HostExample {
    /** The other mods (id, class): loading the class registers the mod's content (recipe types, items, blocks). */
    private static final List<Map.Entry<String, String>> OTHER_MODS = List.of(
            Map.entry("ae2", "appeng.core.AppEng"),
            Map.entry("mekanism", "mekanism.common.recipe.MekanismRecipeType"),
            Map.entry("mekanism", "mekanism.common.registries.MekanismBlocks"),
            Map.entry("draconicevolution", "com.brandon3055.draconicevolution.api.DraconicAPI"),
            Map.entry("productivebees", "cy.jdkdigital.productivebees.init.ModRecipeTypes"),
            Map.entry("actuallyadditions", "de.ellpeck.actuallyadditions.mod.crafting.ActuallyRecipes"),
            Map.entry("powah", "owmii.powah.block.energizing.EnergizingRecipe"),
            Map.entry("ae2lt", "com.moakiee.ae2lt.registry.ModRecipeTypes"),
            Map.entry("mysticalagriculture", "com.blakebr0.mysticalagriculture.crafting.recipe.InfusionRecipe"),
            Map.entry("mysticalagriculture", "com.blakebr0.mysticalagriculture.crafting.recipe.AwakeningRecipe"),
            Map.entry("apotheosis", "dev.shadowsoffire.apotheosis.affix.salvaging.SalvagingRecipe"),
            Map.entry("exdeorum", "thedarkcolour.exdeorum.recipe.sieve.SieveRecipe"),
            Map.entry("exdeorum", "thedarkcolour.exdeorum.recipe.sieve.CompressedSieveRecipe"),
            Map.entry("exdeorum", "thedarkcolour.exdeorum.recipe.hammer.HammerRecipe"),
            Map.entry("exdeorum", "thedarkcolour.exdeorum.recipe.hammer.CompressedHammerRecipe"),
            Map.entry("industrialforegoing", "com.buuz135.industrial.recipe.DissolutionChamberRecipe"),
            Map.entry("industrialforegoing", "com.buuz135.industrial.recipe.FluidExtractorRecipe"),
            Map.entry("industrialforegoing", "com.buuz135.industrial.recipe.LaserDrillFluidRecipe"),
            Map.entry("data_energistics", "com.fish_dan_.data_energistics.api.recipe.timeshift.TimeShiftRecipe"),
            Map.entry("occultism", "com.klikli_dev.occultism.crafting.recipe.RitualRecipe"));

    /** The loaded mod, its bus, and the running server. */
    public record Host(IEventBus modBus, MinecraftServer server, ServerLevel level,
                       RegisterCapabilitiesEvent capabilities, Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabs) {
    }

    /**
     * The client of an integrated game: its player, the model geometry loaders, the AE2 tooltip
     * registrations and the JEI plugins.
     */
    public record Client(ServerPlayer player, LocalPlayer localPlayer, Map<ResourceLocation, IGeometryLoader<?>> geometryLoaders,
                         CommonRegistration tooltipData, ClientRegistration tooltips, PluginLoader jei) {
    }

    private static Host host;
    private static Client client;

    private HostExample() {
    }

    /** Loads the mod once (later calls return the same host) and starts its server. */
    public static synchronized Host load() {
        // The host is fixed after the first call, so the registration events below never run
        // twice, even when loadClient calls load again.
        if (host != null) return host;
        for (Map.Entry<String, String> mod : OTHER_MODS) {
            // Other mods are brought up only by running the static init of one or more of their
            // classes, where NeoForge would construct each mod's entry class with a bus of its
            // own.
            if (ModList.get().isLoaded(mod.getKey())) initialize(mod.getValue());
        }
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        new ZendeTor(modBus);
        // Only subscriber classes whose sides include DEDICATED_SERVER are registered here, so a
        // class marked CLIENT alone is left for loadClient.
        registerSubscribers(modBus, side -> side.contains(Dist.DEDICATED_SERVER));

        // Registries: blocks, then items, then the rest, as NeoForge orders them.
        List<Registry<?>> registries = new ArrayList<>(List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM));
        BuiltInRegistries.REGISTRY.stream().filter(registry -> !registries.contains(registry)).forEach(registries::add);
        for (Registry<?> registry : registries) modBus.post(new RegisterEvent(registry.key(), registry));
        RegisterCapabilitiesEvent capabilities = modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterTicketControllersEvent());

        RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(List.of(new Registry<>(Registries.ENCHANTMENT),
                new Registry<>(Registries.DAMAGE_TYPE), new Registry<>(Registries.LOOT_TABLE)));
        var parameters = new CreativeModeTab.ItemDisplayParameters(FeatureFlags.DEFAULT_FLAGS, false, access);
        Map<ResourceKey<CreativeModeTab>, List<ItemStack>> tabs = new LinkedHashMap<>();
        // FUNCTIONAL_BLOCKS is visited first even when no tab is registered under that key, so
        // subscribers that fill that tab through BuildCreativeModeTabContentsEvent are still
        // reached.
        List<ResourceKey<CreativeModeTab>> tabKeys = new ArrayList<>(List.of(CreativeModeTabs.FUNCTIONAL_BLOCKS));
        BuiltInRegistries.CREATIVE_MODE_TAB.entrySet().forEach(entry -> tabKeys.add(entry.getKey()));
        for (ResourceKey<CreativeModeTab> key : tabKeys) {
            List<ItemStack> contents = new ArrayList<>();
            CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(key);
            if (tab != null) {
                tab.buildContents(parameters);
                contents.addAll(tab.getDisplayItems());
            }
            // Entries that subscribers add through the event come after the tab's own display
            // items, and a key with no registered tab keeps only these entries.
            contents.addAll(modBus.post(new BuildCreativeModeTabContentsEvent(key)).getEntries());
            tabs.put(key, contents);
        }

        MinecraftServer server = new MinecraftServer(access);
        server.start();
        server.tickServer();
        host = new Host(modBus, server, server.overworld(), capabilities, tabs);
        return host;
    }

    private static void initialize(String className) {
        try {
            Class.forName(className, true, HostExample.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the client of an integrated game on top of the loaded mod: registers the client-only
     * subscribers, posts the client loading events, joins a player with its client view, and hands
     * the mod to AE2's tooltip integration (META-INF/services) and to JEI (@JeiPlugin classes).
     */
    public static synchronized Client loadClient() {
        if (client != null) return client;
        Host loaded = load();
        // The client-only subscribers get the mod-bus events the common side already had
        // (payload handlers) on a bus of their own, then the client loading events.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // Classes that list both sides were already registered by load, so only those marked
        // CLIENT alone are taken here, and they sit on a second mod bus rather than the one load
        // used.
        registerSubscribers(modBus, side -> side.equals(List.of(Dist.CLIENT)));
        Minecraft minecraft = Minecraft.getInstance();
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterMenuScreensEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(new RegisterColorHandlersEvent.Block(minecraft.getBlockColors()));
        modBus.post(new RegisterColorHandlersEvent.Item(minecraft.getItemColors()));
        Map<ResourceLocation, IGeometryLoader<?>> geometryLoaders = new LinkedHashMap<>();
        modBus.post(new ModelEvent.RegisterGeometryLoaders(geometryLoaders));
        modBus.post(new RegisterClientReloadListenersEvent(new ArrayList<>()));
        modBus.post(new FMLClientSetupEvent());

        // The client's level and player come first, so that the joining player's chunk data reaches them.
        ServerPlayer player = new ServerPlayer(loaded.server(), loaded.level(), "Player", UUID.randomUUID());
        minecraft.level = new ClientLevel(loaded.level().dimension(), loaded.server().registryAccess(),
                loaded.server().getRecipeManager());
        LocalPlayer localPlayer = new LocalPlayer(minecraft.level, player.getName().getString(), player.getUUID());
        minecraft.player = localPlayer;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, player);
        PacketDistributor.clientPlayer = player;
        loaded.server().getPlayerList().placeNewPlayer(player);

        CommonRegistration tooltipData = new CommonRegistration();
        ClientRegistration tooltips = new ClientRegistration();
        for (TooltipProvider provider : ServiceLoader.load(TooltipProvider.class)) {
            provider.registerCommon(tooltipData);
            provider.registerClient(tooltips);
        }
        ClassLoader loader = HostExample.class.getClassLoader();
        PluginLoader jei = new PluginLoader(PluginLoader.discover(loader, "com.zendetor.integration.jei")).load();
        client = new Client(player, localPlayer, geometryLoaders, tooltipData, tooltips, jei);
        return client;
    }

    /**
     * Registers the static @SubscribeEvent methods of the mod's @EventBusSubscriber classes whose
     * sides match: events that are IModBusEvent go to the mod bus, the rest to NeoForge.EVENT_BUS.
     */
    static void registerSubscribers(IEventBus modBus, Predicate<List<Dist>> sides) {
        for (Class<?> type : modClasses()) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !sides.test(Arrays.asList(subscriber.value()))) continue;
            for (Method method : type.getDeclaredMethods()) {
                SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
                if (subscribe == null || !Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1) continue;
                addListener(IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0]) ? modBus : NeoForge.EVENT_BUS,
                        subscribe, method);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addListener(IEventBus bus, SubscribeEvent subscribe, Method method) {
        method.setAccessible(true);
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), (Class<T>) method.getParameterTypes()[0], event -> {
            try {
                method.invoke(null, event);
            } catch (ReflectiveOperationException e) {
                // The handler's own exception becomes the cause in place of the reflective
                // wrapper, so a failing subscriber stops the post with its real error.
                throw new IllegalStateException("Listener " + method + " failed", e.getCause() != null ? e.getCause() : e);
            }
        });
    }

    /** The mod's classes, found in the folder or jar that holds ZendeTor, without running their static init. */
    private static List<Class<?>> modClasses() {
        try {
            Path root = Path.of(ZendeTor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!Files.isDirectory(root)) root = java.nio.file.FileSystems.newFileSystem(root).getPath("/");
            Path base = root.resolve("com/zendetor");
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(base)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    String name = root.relativize(file).toString().replace('/', '.').replace('\\', '.');
                    // Passing false loads each class without running its static init, so listing
                    // the classes registers nothing by itself.
                    classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false,
                            HostExample.class.getClassLoader()));
                }
            }
            return classes;
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot list the mod's classes", e);
        }
    }

    /**
     * Loads the mod, starts the server, ticks it for a second and prints what was registered; with
     * the argument "client" it also starts the client and prints its renderers and JEI categories.
     */
    public static void main(String[] args) {
        Host loaded = load();
        for (int tick = 0; tick < 20; tick++) loaded.server().tickServer();
        print("blocks", ids(BuiltInRegistries.BLOCK));
        print("items", ids(BuiltInRegistries.ITEM));
        print("block entity types", ids(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        print("menus", ids(BuiltInRegistries.MENU));
        print("recipe types", ids(BuiltInRegistries.RECIPE_TYPE));
        print("recipe serializers", ids(BuiltInRegistries.RECIPE_SERIALIZER));
        print("creative tabs", ids(BuiltInRegistries.CREATIVE_MODE_TAB));
        print("payloads", PayloadRegistrar.registeredIds().stream().map(Object::toString)
                .filter(id -> id.startsWith(ZendeTor.MOD_ID + ":")).sorted().toList());
        print("ticket controllers", TicketController.registered().stream().map(c -> c.id().toString()).toList());
        print("capabilities", loaded.capabilities().registrations().stream().filter(line -> line.contains(ZendeTor.MOD_ID + ":")).toList());
        loaded.tabs().forEach((key, items) -> System.out.println("creative tab " + key.location() + ": " + items.size() + " items"));
        if (List.of(args).contains("client")) {
            Client started = loadClient();
            Minecraft minecraft = Minecraft.getInstance();
            var renderers = BlockEntityRenderers.createEntityRenderers(
                    new BlockEntityRendererProvider.Context(minecraft.getItemRenderer(), minecraft.font));
            print("block entity renderers", renderers.keySet().stream()
                    .map(type -> String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type))).sorted().toList());
            print("JEI categories", started.jei().getCategories().getCategories().stream()
                    .map(category -> category.getRecipeType().getUid().toString()).toList());
            started.jei().getErrors().forEach(error -> System.out.println("JEI plugin error in " + error.hook() + ": " + error.error()));
        }
        System.out.println("server ticked " + loaded.server().getTickCount() + " times");
        loaded.server().stop();
    }

    private static List<String> ids(Registry<?> registry) {
        return registry.keySet().stream().filter(id -> id.getNamespace().equals(ZendeTor.MOD_ID)).map(Object::toString).sorted().toList();
    }

    private static void print(String what, List<String> ids) {
        System.out.println(ids.size() + " " + what + ": " + String.join(", ", ids));
    }
}
