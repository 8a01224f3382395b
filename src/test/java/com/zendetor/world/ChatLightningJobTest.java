/*
 * Checks that a chat message exactly equal to PHRASE strikes lightning at the player who sends it.
 * Messages go in through the player's server connection, as a client's chat packet would. Bolts
 * are found by searching a box around the player's block.
 */
package com.zendetor.world;

import com.zendetor.TestWorld;

import java.util.List;

import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatLightningJobTest {
    private static final String PHRASE = "\u6211\u662f\u841d\u8389\u63a7";

    private static List<LightningBolt> bolts(ServerPlayer player) {
        // Only bolts within 2 blocks of the player's block in each direction are found.
        return TestWorld.level().getEntitiesOfClass(LightningBolt.class, new AABB(player.blockPosition()).inflate(2, 2, 2));
    }

    private static void say(ServerPlayer player, String text) {
        player.connection.handleChat(new ServerboundChatPacket(text));
    }

    @Test
    void thePhraseInChatStrikesLightningAtThePlayer() {
        var player = TestWorld.player();
        var pos = TestWorld.freeSpot();
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);

        say(player, "hello");
        // Unrelated text, and the phrase with a trailing space, strike nothing, so the message
        // must match exactly, with no trimming or substring match.
        say(player, PHRASE + " ");
        assertTrue(bolts(player).isEmpty());

        say(player, PHRASE);
        var bolt = bolts(player);
        assertEquals(1, bolt.size());
        // The bolt sits exactly at the player's position and carries the persistent flag
        // ae2lt.natural_weather_lightning set to true.
        assertEquals(player.position(), bolt.getFirst().position());
        assertTrue(bolt.getFirst().getPersistentData().getBoolean("ae2lt.natural_weather_lightning"));
    }
}
