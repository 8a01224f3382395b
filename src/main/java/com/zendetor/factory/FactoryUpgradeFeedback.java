/*
 * Carries the result of an upgrade check from server to client: the target menu's container id,
 * whether patterns are missing, and the material keys. The record travels through a composite
 * codec, and the client handler passes it to the player's open factory controller menu only when
 * that menu's container id matches.
 */
package com.zendetor.factory;

import appeng.api.stacks.AEKey;

import com.zendetor.FactoryControllerMenu;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Result of an upgrade preflight/submission, delivered to the client's open
 * factory controller menu with the matching container id.
 */
public record FactoryUpgradeFeedback(int containerId, boolean missingPatterns, List<AEKey> materials)
        implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FactoryUpgradeFeedback> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.parse("ae2mm:factory_upgrade_feedback"));
    /**
     * Codec field order (var-int id, boolean, list of AE keys) fixes the wire layout and must
     * match the record's constructor parameter order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FactoryUpgradeFeedback> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, FactoryUpgradeFeedback::containerId,
                    ByteBufCodecs.BOOL, FactoryUpgradeFeedback::missingPatterns,
                    AEKey.STREAM_CODEC.apply(ByteBufCodecs.list()), FactoryUpgradeFeedback::materials,
                    FactoryUpgradeFeedback::new);

    public FactoryUpgradeFeedback {
        // Copies materials into an immutable list so later changes to the caller's list do not
        // show through; a null list or null element throws.
        materials = List.copyOf(materials);
    }

    @Override
    public CustomPacketPayload.Type<FactoryUpgradeFeedback> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Registered under network version "1" as a clientbound play payload.
        event.registrar("1").playToClient(TYPE, CODEC, (FactoryUpgradeFeedback packet, IPayloadContext context) -> {
            AbstractContainerMenu menu = context.player().containerMenu;
            // The id check drops feedback aimed at an earlier menu, even when another factory
            // controller menu is now open.
            if (menu instanceof FactoryControllerMenu factory && factory.containerId == packet.containerId()) {
                factory.receiveUpgradeFeedback(packet);
            }
        });
    }
}
