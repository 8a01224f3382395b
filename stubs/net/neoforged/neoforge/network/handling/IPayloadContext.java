// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the delivery (player, reply, work queue).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player for a payload to the server, the receiving player for one to the client. */
    Player player();

    /** Sends a payload back the other way. */
    void reply(CustomPacketPayload payload);

    /** Runs the work at once (there is no separate main thread here). */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
