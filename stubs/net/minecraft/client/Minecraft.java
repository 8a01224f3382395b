// Stand-in for Minecraft's Minecraft: the client game object - player, level, game mode, open screen, and the client managers.
package net.minecraft.client;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    /**
     * Fixed false; Minecraft's value is true on macOS.
     */
    public static final boolean ON_OSX = false;
    /** The GUI size screens are laid out in (a 1280x720 window at GUI scale 3). */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    private ResourceManager resourceManager = Minecraft::classpathResource;
    private final TextureManager textureManager = new TextureManager();
    private final Map<ResourceLocation, TextureAtlas> atlases = new ConcurrentHashMap<>();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final ClientPacketListener connection = new ClientPacketListener(this);

    public static Minecraft getInstance() { return INSTANCE; }

    /** Resources come from the class path, at assets/<namespace>/<path>. */
    private static Optional<Resource> classpathResource(ResourceLocation id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader loader = Minecraft.class.getClassLoader();
        if (loader.getResource(path) == null) return Optional.empty();
        return Optional.of(new Resource(() -> loader.getResourceAsStream(path)));
    }

    /** Closes the open screen (removed()) and opens the given one, laid out at the GUI size; null shows the game. */
    public void setScreen(Screen next) {
        if (screen != null && screen != next) screen.removed();
        // null always clears the screen here; Minecraft opens the title screen when there is no
        // level, or the death screen when the player is dead.
        screen = next;
        // Screens always get 427x240 here, while Minecraft lays them out at the window's current
        // scaled GUI size.
        if (next != null) next.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public ResourceManager getResourceManager() { return resourceManager; }

    public void setResourceManager(ResourceManager manager) { resourceManager = manager; }

    public TextureManager getTextureManager() { return textureManager; }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new)::getSprite;
    }

    public SoundManager getSoundManager() { return soundManager; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }

    public ItemRenderer getItemRenderer() { return itemRenderer; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public BlockColors getBlockColors() { return blockColors; }

    public ItemColors getItemColors() { return itemColors; }

    /** The client's connection to the server, once it has a player. */
    public ClientPacketListener getConnection() { return player == null ? null : connection; }
}
