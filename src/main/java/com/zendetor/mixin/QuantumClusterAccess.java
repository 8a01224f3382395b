/*
 * Exposes quantum cluster fields through generated accessors. center and thisSide can only be set,
 * the latter taking a long frequency, while registered and connection can be both read and
 * written.
 */
package com.zendetor.mixin;

import appeng.blockentity.qnb.QuantumBridgeBlockEntity;
import appeng.me.cluster.implementations.QuantumCluster;
import appeng.me.service.helpers.ConnectionWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = QuantumCluster.class, remap = false)
public interface QuantumClusterAccess {
    @Accessor("center") void amm$setCenter(QuantumBridgeBlockEntity center);
    @Accessor("thisSide") void amm$setFrequency(long frequency);
    @Accessor("registered") boolean amm$isRegistered();
    @Accessor("registered") void amm$setRegistered(boolean registered);
    @Accessor("connection") ConnectionWrapper amm$getConnection();
    @Accessor("connection") void amm$setConnection(ConnectionWrapper connection);
}
