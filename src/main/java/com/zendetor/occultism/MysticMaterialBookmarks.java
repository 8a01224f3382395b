/*
 * Server-to-client network payload that carries a list of item stacks to a static client-side
 * consumer. The codec encodes each stack with the vanilla item stack codec and limits the list to
 * 512 entries. register installs the handler under protocol version "1". Until bindClient is
 * called, arriving lists go to a consumer that ignores them.
 */
package com.zendetor.occultism;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record MysticMaterialBookmarks(List<ItemStack> stacks) implements CustomPacketPayload {
    public static final Type<MysticMaterialBookmarks> TYPE = new Type<>(ResourceLocation.parse("ae2mm:mystic_material_bookmarks"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MysticMaterialBookmarks> CODEC =
            StreamCodec.composite(ItemStack.STREAM_CODEC.apply(ByteBufCodecs.list(512)),
                    MysticMaterialBookmarks::stacks,
                    MysticMaterialBookmarks::new);

    /**
     * Shared static handler that bindClient replaces outright, so only the most recently bound
     * consumer receives lists.
     */
    private static Consumer<List<ItemStack>> client = ignored -> {};

    public MysticMaterialBookmarks {
        // List.copyOf makes the record's list unmodifiable and throws on a null list or null
        // elements.
        stacks = List.copyOf(stacks);
    }

    @Override
    public Type<MysticMaterialBookmarks> type() {
        return TYPE;
    }

    public static void bindClient(Consumer<List<ItemStack>> consumer) {
        client = consumer;
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The lambda reads client each time a packet is handled, so binding after registration
        // still takes effect.
        event.registrar("1")
                .playToClient(TYPE, CODEC, (payload, context) -> client.accept(payload.stacks()));
    }
}
