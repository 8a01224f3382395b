// Stand-in for com.brandon3055.draconicevolution.api.modules.lib.ModuleHostImpl (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.api.modules.lib;

public class ModuleHostImpl {
}
