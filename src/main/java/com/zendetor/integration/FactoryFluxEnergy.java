package com.zendetor.integration;

import appeng.api.stacks.AEKey;

import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;

/** Keeps AppFlux's key type behind this add-on's bridge classes. */
public final class FactoryFluxEnergy {
    private FactoryFluxEnergy() {
    }

    /**
     * The AppFlux key for FE energy; callers only ever see it as a plain AEKey.
     */
    public static AEKey feKey() {
        return FluxKey.of(EnergyType.FE);
    }
}
