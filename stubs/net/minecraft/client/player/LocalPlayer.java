// Stand-in for Minecraft's LocalPlayer: the client's own player; closing a container also closes it on the server.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, String name, UUID uuid) {
        super(level, name, uuid);
    }

    /**
     * This is always false here, while Minecraft reads the game mode from the player's list info.
     */
    @Override
    public boolean isSpectator() { return false; }

    @Override
    public boolean isCreative() { return getAbilities().instabuild; }

    @Override
    public void closeContainer() {
        var gameMode = Minecraft.getInstance().gameMode;
        if (gameMode != null && containerMenu != null) gameMode.handleContainerClose(containerMenu.containerId);
        super.closeContainer();
    }
}
