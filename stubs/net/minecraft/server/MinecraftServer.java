// Stand-in for Minecraft's MinecraftServer: one overworld, its players, recipes and registries; tickServer() runs one tick, reloadResources() reloads the data packs.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;
    private final ReloadableServerRegistries.Holder reloadableRegistries;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Thread serverThread = Thread.currentThread();
    private PotionBrewing potionBrewing = PotionBrewing.EMPTY;
    private int tickCount;

    /** A server with the given registries (built-in and data ones) and recipes; the host or tests fill them. */
    public MinecraftServer(RegistryAccess registryAccess, RecipeManager recipeManager) {
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
        this.reloadableRegistries = new ReloadableServerRegistries.Holder(registryAccess);
        // Only the overworld is created, unlike Minecraft, whose server creates a level for every
        // dimension it is configured with, so getLevel gives null for the Nether or the End here.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** A server over the given registries with an empty recipe manager. */
    public MinecraftServer(RegistryAccess registryAccess) { this(registryAccess, new RecipeManager(registryAccess)); }

    /** A server over the built-in registries only, with an empty recipe manager. */
    public MinecraftServer() { this(new RegistryAccess.ImmutableRegistryAccess(List.of())); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public PlayerList getPlayerList() { return playerList; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    public PotionBrewing potionBrewing() { return potionBrewing; }

    /** Stand-in setup: the brewing mixes of this server (the host gives the vanilla ones). */
    public void setPotionBrewing(PotionBrewing brewing) { potionBrewing = brewing; }

    public int getTickCount() { return tickCount; }

    /** True on the thread that made the server (the one that ticks it). */
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /**
     * One server tick: ServerTickEvent.Pre; for each level LevelTickEvent.Pre, the level's tick,
     * LevelTickEvent.Post; each player's tick between PlayerTickEvent.Pre and Post; ServerTickEvent.Post.
     */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : List.copyOf(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /**
     * Reloads the data packs, which here are the data files on the class path: the recipe files
     * (data/<namespace>/recipe/<path>.json) are read again into the recipe manager, then
     * TagsUpdatedEvent is posted. The stand-in RecipeManager.apply reads neither a resource manager
     * nor a profiler, so none is given.
     */
    public void reloadResources() {
        // Only recipe files are read again, and at once on the calling thread, unlike Minecraft's
        // reloadResources, which takes the selected pack ids, reloads all data-pack content
        // through the resource manager and returns a future.
        recipeManager.apply(recipeFiles(), null, null);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(registryAccess));
    }

    private static Map<ResourceLocation, JsonElement> recipeFiles() {
        Map<ResourceLocation, JsonElement> files = new TreeMap<>();
        try {
            for (URL url : Collections.list(MinecraftServer.class.getClassLoader().getResources("data"))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException opened) {
                        // read through the one already open
                    }
                }
                try (Stream<Path> namespaces = Files.list(Path.of(uri))) {
                    for (Path recipes : namespaces.map(namespace -> namespace.resolve("recipe")).filter(Files::isDirectory).toList()) {
                        String namespace = recipes.getParent().getFileName().toString().replace("/", "");
                        try (Stream<Path> paths = Files.walk(recipes)) {
                            for (Path file : paths.filter(path -> path.toString().endsWith(".json")).toList()) {
                                String path = recipes.relativize(file).toString().replace('\\', '/');
                                files.put(ResourceLocation.fromNamespaceAndPath(namespace, path.substring(0, path.length() - ".json".length())),
                                        JsonParser.parseString(Files.readString(file)));
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot read the recipe files", e);
        }
        return files;
    }

    /**
     * Stand-in start: the server becomes the running one, the data packs are loaded the first time
     * (as reloadResources does), saved tickets are validated, then ServerStarting/ServerStarted are posted.
     */
    public void start() {
        // Everything runs at once on the calling thread and no tick loop starts, unlike Minecraft,
        // which runs the server on its own thread and ticks it in a loop; here a tick happens only
        // when tickServer is called.
        ServerLifecycleHooks.setCurrentServer(this);
        reloadResources();
        for (ServerLevel level : levels.values()) TicketController.validateLoadedTickets(level);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Stand-in stop: ServerStopping, players leave, saved data is saved, levels unload, ServerStopped. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
}
