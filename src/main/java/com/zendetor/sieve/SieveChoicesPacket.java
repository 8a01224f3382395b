/*
 * Carries a sieve menu's list of choosable input stacks and its selected stack from server to
 * client. The client handler passes the packet to the open SieveMenu only when that menu's
 * container id matches, so a packet for a menu that has since closed or changed is dropped. The
 * codec writes the id as a varint, the choices as a length-capped list and the selection as an
 * optional stack.
 */
package com.zendetor.sieve;

import com.zendetor.SieveMenu;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SieveChoicesPacket(int containerId, List<ItemStack> choices, ItemStack selected) implements CustomPacketPayload {

    /**
     * Upper bound on how many choices the list codec will read or write in one packet.
     */
    public static final int MAX_CHOICES = 4_096;

    public static final Type<SieveChoicesPacket> TYPE = new Type<>(
            ResourceLocation.parse("ae2mm:sieve_choices"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SieveChoicesPacket> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SieveChoicesPacket::containerId,
                    ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_CHOICES)), SieveChoicesPacket::choices,
                    ItemStack.OPTIONAL_STREAM_CODEC, SieveChoicesPacket::selected,
                    SieveChoicesPacket::new);

    @Override
    public Type<SieveChoicesPacket> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under protocol version "1" and handled on the receiving client, where
        // context.player() is the local player.
        event.registrar("1").playToClient(TYPE, CODEC, (SieveChoicesPacket packet, IPayloadContext context) -> {
            AbstractContainerMenu container = context.player().containerMenu;
            if (container instanceof SieveMenu menu && menu.containerId == packet.containerId()) {
                menu.receiveChoices(packet);
            }
        });
    }
}
