// Stand-in for com.glodblock.github.appflux.common.me.key.type.EnergyType (skeleton: members are added from the mod's callers).
package com.glodblock.github.appflux.common.me.key.type;

public class EnergyType {
}
