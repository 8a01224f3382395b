// Stand-in for Minecraft's ClientPacketListener: the client's handling of the server's packets: blocks, block entity
// data and chunk data into the client level; menus (open, contents, slot, data, close).
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection = new Connection();

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The block's new state goes into the client level (a block entity comes or goes with its block). */
    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        minecraft.level.setBlock(packet.getPos(), packet.getBlockState(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
    }

    /** The client block entity of the packet's type at its position takes the packet. */
    @Override
    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity entity = minecraft.level.getBlockEntity(packet.getPos());
        if (entity != null && entity.getType() == packet.getType()) entity.onDataPacket(connection, packet, minecraft.level.registryAccess());
    }

    /** The chunk data's blocks go into the client level, then each block entity there takes its update tag. */
    @Override
    public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
        packet.blocks().forEach((pos, state) -> minecraft.level.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE));
        packet.blockEntityTags().forEach((pos, tag) -> {
            BlockEntity entity = minecraft.level.getBlockEntity(pos);
            if (entity != null) entity.handleUpdateTag(tag, minecraft.level.registryAccess());
        });
    }

    /** The server opened a menu: the client makes its own copy from the menu type (with the opening data, if written). */
    public void handleOpenScreen(int containerId, MenuType<?> type, RegistryFriendlyByteBuf extraData) {
        // Only the client menu is made here; Minecraft also builds the registered screen and shows
        // it.
        LocalPlayer player = minecraft.player;
        player.containerMenu = extraData == null ? type.create(containerId, player.getInventory())
                : type.create(containerId, player.getInventory(), new RegistryFriendlyByteBuf(extraData, minecraft.level.registryAccess()));
    }

    public void handleContainerContent(int containerId, List<ItemStack> items, ItemStack carried) {
        // Packets for the player's inventory menu are dropped here while another menu is open;
        // Minecraft sends container id 0 to the inventory menu.
        AbstractContainerMenu menu = open(containerId);
        if (menu != null) menu.initializeContents(0, items, carried);
    }

    public void handleContainerSetSlot(int containerId, int slot, ItemStack stack) {
        // Minecraft also takes the special container ids that set the carried stack or an
        // inventory slot directly; here those are dropped unless they match the open menu.
        AbstractContainerMenu menu = open(containerId);
        if (menu != null) menu.setItem(slot, 0, stack);
    }

    public void handleSetCarried(int containerId, ItemStack stack) {
        AbstractContainerMenu menu = open(containerId);
        if (menu != null) menu.setCarried(stack);
    }

    public void handleContainerSetData(int containerId, int id, int value) {
        AbstractContainerMenu menu = open(containerId);
        if (menu != null) menu.setData(id, value);
    }

    /** The server closed the menu: the client's player is back at its inventory. */
    public void handleContainerClose(int containerId) {
        if (open(containerId) != null) minecraft.player.containerMenu = minecraft.player.inventoryMenu;
    }

    /** The client's open menu when it is the one the packet is for; packets for another container are dropped. */
    private AbstractContainerMenu open(int containerId) {
        LocalPlayer player = minecraft.player;
        return player != null && player.containerMenu != null && player.containerMenu.containerId == containerId
                ? player.containerMenu : null;
    }
}
