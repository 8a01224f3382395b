// Stand-in for Draconic Evolution's ModuleEntity: a module installed in a host (its own data is not simulated).
package com.brandon3055.draconicevolution.api.modules.lib;

public class ModuleEntity<T> {
}
