/*
 * Client-bound packet with a tower task summary: the menu's container id, a recipe string, a copy
 * count and up to OUTPUT_LIMIT output stacks. register() installs a handler that passes it only to
 * the player's open ImmersiveTowerMenu with the same container id.
 */
package com.zendetor.tower;

import appeng.api.stacks.GenericStack;

import com.zendetor.ImmersiveTowerMenu;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Compact client display snapshot of a tower task. */
public record TowerTaskDisplay(int containerId, String recipe, int copies, List<GenericStack> outputs) implements CustomPacketPayload {
    /**
     * The list codec rejects output lists longer than this.
     */
    public static final int OUTPUT_LIMIT = 128;
    public static final Type<TowerTaskDisplay> TYPE = new Type<>(ResourceLocation.parse("ae2mm:immersive_tower_task"));
    public static final StreamCodec<RegistryFriendlyByteBuf, TowerTaskDisplay> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TowerTaskDisplay::containerId,
            ByteBufCodecs.STRING_UTF8, TowerTaskDisplay::recipe,
            ByteBufCodecs.VAR_INT, TowerTaskDisplay::copies,
            GenericStack.STREAM_CODEC.apply(ByteBufCodecs.list(OUTPUT_LIMIT)), TowerTaskDisplay::outputs,
            TowerTaskDisplay::new);

    /**
     * The copy makes the list immutable and rejects null elements.
     */
    public TowerTaskDisplay { outputs = List.copyOf(outputs); }
    @Override public Type<TowerTaskDisplay> type() { return TYPE; }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(TYPE, CODEC, (payload, context) -> {
            // The id check drops packets meant for a menu the player has since closed or replaced.
            if (context.player().containerMenu instanceof ImmersiveTowerMenu menu && menu.containerId == payload.containerId())
                menu.receiveTask(payload);
        });
    }
}
