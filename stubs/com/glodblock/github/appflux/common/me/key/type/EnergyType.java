// Stand-in for AppFlux's EnergyType: the kinds of energy AppFlux stores in ME networks.
package com.glodblock.github.appflux.common.me.key.type;

public enum EnergyType {
    FE
}
