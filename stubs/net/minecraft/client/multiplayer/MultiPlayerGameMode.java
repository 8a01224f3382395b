// Stand-in for Minecraft's MultiPlayerGameMode: the client's requests to the server, here applied at once to the server player's open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final Player serverPlayer;
    private BlockPos destroyBlockPos;
    private boolean isDestroying;

    /** A game mode whose requests reach this server-side player. */
    public MultiPlayerGameMode(Minecraft minecraft, Player serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    private AbstractContainerMenu openMenu(int containerId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        return menu != null && menu.containerId == containerId && !serverPlayer.isSpectator() && menu.stillValid(serverPlayer)
                ? menu : null;
    }

    /** A menu button press: the server menu's clickMenuButton, then its changes are sent. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = openMenu(containerId);
        if (menu != null && menu.clickMenuButton(serverPlayer, buttonId)) menu.broadcastChanges();
    }

    /** A slot click: the server menu's clicked, then its changes are sent. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        AbstractContainerMenu menu = openMenu(containerId);
        if (menu == null || !menu.isValidSlotIndex(slotId)) return;
        // The player argument is ignored and the click reaches only the server player's menu,
        // while Minecraft clicks the given player's menu and sends a packet.
        menu.clicked(slotId, button, type, serverPlayer);
        menu.broadcastChanges();
    }

    /** The screen closed its menu: the server player closes it too. */
    public void handleContainerClose(int containerId) {
        if (serverPlayer.containerMenu != null && serverPlayer.containerMenu.containerId == containerId) serverPlayer.closeContainer();
    }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        if (serverPlayer.isSpectator() || !serverPlayer.level().mayInteract(serverPlayer, pos)) return false;
        // This only records the target: the face is unused and nothing is mined or sent, unlike
        // Minecraft.
        destroyBlockPos = pos.immutable();
        isDestroying = true;
        return true;
    }

    public void stopDestroyBlock() {
        isDestroying = false;
        destroyBlockPos = null;
    }

    public boolean isDestroying() { return isDestroying; }
}
