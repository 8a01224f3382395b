// Stand-in for com.glodblock.github.appflux.common.me.key.FluxKey (skeleton: members are added from the mod's callers).
package com.glodblock.github.appflux.common.me.key;

public class FluxKey {
}
