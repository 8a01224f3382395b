/*
 * Exposes the network storage's priorityInventory, a NavigableMap that groups lists of mounted
 * MEStorage under integer priority keys.
 */
package com.zendetor.mixin;

import appeng.api.storage.MEStorage;
import appeng.me.storage.NetworkStorage;

import java.util.List;
import java.util.NavigableMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NetworkStorage.class)
public interface ProtectionNetworkStorageAccess {
    @Accessor("priorityInventory")
    NavigableMap<Integer, List<MEStorage>> ae2mm$mountedStorage();
}
