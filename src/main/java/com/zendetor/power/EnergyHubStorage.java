/*
 * Presents the active energy hub as ME storage holding one key, FE, whose amount is the hub's
 * stored energy. Each call first checks that appflux is loaded and then asks the supplier for the
 * current hub data. If either step yields nothing, the call reports no stacks or extracts zero.
 * `push` runs the other way, handing the hub a callback that inserts FE into a given network.
 */
package com.zendetor.power;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

import com.zendetor.integration.FactoryFluxEnergy;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;

/** Exposes the energy hub's stored energy as an FE key; no-op unless appflux is loaded. */
public final class EnergyHubStorage implements MEStorage {
    /**
     * Read on every call, so a change of active hub, or no hub, shows up at once.
     */
    private final Supplier<EnergyHubData> active;
    public EnergyHubStorage(Supplier<EnergyHubData> active) { this.active = active; }
    public static boolean available() { return ModList.get() != null && ModList.get().isLoaded("appflux"); }

    @Override public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        EnergyHubData data = available() ? active.get() : null;
        // Any key other than FE extracts nothing; a simulated extraction is passed to the hub as a
        // flag.
        return data != null && FactoryFluxEnergy.feKey().equals(what)
                ? data.extract(amount, mode == Actionable.SIMULATE) : 0;
    }

    @Override public void getAvailableStacks(KeyCounter out) {
        EnergyHubData data = available() ? active.get() : null;
        // An empty hub lists no stack rather than a zero entry.
        if (data != null && data.stored() > 0) out.add(FactoryFluxEnergy.feKey(), data.stored());
    }

    @Override public Component getDescription() { return Component.translatable("gui.ae2mm.energy_hub.title"); }

    /** Inserts FE into the network for real. */
    static long insertIntoNetwork(MEStorage network, long amount, IActionSource source) {
        return network.insert(FactoryFluxEnergy.feKey(), amount, Actionable.MODULATE, source);
    }

    public void push(MEStorage network, IActionSource source) {
        EnergyHubData data = available() ? active.get() : null;
        // The hub decides how much to offer, and the callback returns how much the network
        // actually accepted.
        if (data != null) data.push(amount -> insertIntoNetwork(network, amount, source));
    }
}
