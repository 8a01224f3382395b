// Stand-in for Minecraft's ClientPacketListener: the client's handling of the server's menu packets (open, contents, slot, data, close).
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The server opened a menu: the client makes its own copy from the menu type (with the opening data, if written). */
    public void handleOpenScreen(int containerId, MenuType<?> type, RegistryFriendlyByteBuf extraData) {
        LocalPlayer player = minecraft.player;
        player.containerMenu = extraData == null ? type.create(containerId, player.getInventory())
                : type.create(containerId, player.getInventory(), new RegistryFriendlyByteBuf(extraData, minecraft.level.registryAccess()));
    }

    public void handleContainerContent(int containerId, List<ItemStack> items, ItemStack carried) {
        AbstractContainerMenu menu = open(containerId);
        if (menu != null) menu.initializeContents(0, items, carried);
    }

    public void handleContainerSetSlot(int containerId, int slot, ItemStack stack) {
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
