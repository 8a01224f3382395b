// Stand-in for com.brandon3055.draconicevolution.api.capability.ModuleHost (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.api.capability;

public class ModuleHost {
}
