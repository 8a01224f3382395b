// Stand-in for Minecraft's ServerPlayer: a player on the server who opens menus, breaks blocks and earns advancements.
package net.minecraft.server.level;

import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private int containerCounter;

    /** Sends the open menu's contents and changes to this player's client; data slot values travel as shorts. */
    private final ContainerSynchronizer containerSynchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            // The client's handlers are called directly rather than through a packet sent over the
            // connection as in Minecraft, so menu contents never appear in connection.sentPackets.
            ClientPacketListener client = client();
            if (client == null) return;
            client.handleContainerContent(menu.containerId, items.stream().map(ServerPlayer.this::sent).toList(), sent(carried));
            for (int i = 0; i < data.length; i++) client.handleContainerSetData(menu.containerId, i, (short) data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            ClientPacketListener client = client();
            if (client != null) client.handleContainerSetSlot(menu.containerId, slot, sent(stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            ClientPacketListener client = client();
            if (client != null) client.handleSetCarried(menu.containerId, sent(stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            ClientPacketListener client = client();
            if (client != null) client.handleContainerSetData(menu.containerId, id, (short) value);
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, UUID uuid) {
        super(level, name, uuid);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
        GameType.SURVIVAL.updatePlayerAbilities(getAbilities());
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    public PlayerAdvancements getAdvancements() { return advancements; }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    /** Closes the open menu, then makes the provider's menu with the next container id and opens it. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) { return open(provider, null); }

    /** As openMenu, also writing the extra data the client builds its copy of the menu from. */
    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) { return open(provider, extraData); }

    private OptionalInt open(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf data = null;
        if (extraData != null) {
            data = new RegistryFriendlyByteBuf(new FriendlyByteBuf(), registryAccess());
            extraData.accept(data);
        }
        ClientPacketListener client = client();
        if (client != null) client.handleOpenScreen(menu.containerId, menu.getType(), data);
        // No PlayerContainerEvent.Open is posted here, unlike NeoForge's openMenu.
        containerMenu = menu;
        menu.setSynchronizer(containerSynchronizer);
        menu.broadcastChanges();
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        ClientPacketListener client = client();
        if (client != null) client.handleContainerClose(containerMenu.containerId);
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /**
     * The started client's packet handling when that client's player is this one; other players have no client here
     * (as PacketDistributor.sendToPlayer).
     */
    public ClientPacketListener client() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.getUUID().equals(getUUID()) ? minecraft.getConnection() : null;
    }

    /** A stack as the client reads it from the packet: written with the item stream codec and read back. */
    private ItemStack sent(ItemStack stack) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(new FriendlyByteBuf(), registryAccess());
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
        return ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
    }

    @Override
    public void tick() {
        super.tick();
        // The menu is not checked with stillValid here, unlike Minecraft's tick, which closes a
        // menu the player can no longer use.
        containerMenu.broadcastChanges();
    }
}
