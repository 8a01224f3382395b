/*
 * Strikes a lightning bolt at a player's feet when their raw chat text exactly equals a fixed
 * trigger string, but only while the ae2lt mod is loaded. The bolt gets a boolean persistent-data
 * flag under an ae2lt key before it is added to the world.
 */
package com.zendetor.world;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.ServerChatEvent;

public final class ChatLightning {
    private static final String TRIGGER = "\u6211\u662f\u841d\u8389\u63a7";
    private static final String NATURAL_WEATHER = "ae2lt.natural_weather_lightning";

    private ChatLightning() {
    }

    public static void onChat(ServerChatEvent event) {
        // Exact equals, so any extra space, prefix or suffix in the message stops the strike.
        if (!TRIGGER.equals(event.getRawText()) || !ModList.get().isLoaded("ae2lt"))
            return;
        ServerPlayer player = event.getPlayer();
        ServerLevel level = player.serverLevel();
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        // create can return null, in which case nothing is spawned.
        if (bolt == null)
            return;
        bolt.moveTo(player.getX(), player.getY(), player.getZ());
        bolt.getPersistentData().putBoolean(NATURAL_WEATHER, true);
        level.addFreshEntity(bolt);
    }
}
