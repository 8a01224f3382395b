// Stand-in for com.brandon3055.draconicevolution.api.capability.DECapabilities (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.api.capability;

public class DECapabilities {
}
