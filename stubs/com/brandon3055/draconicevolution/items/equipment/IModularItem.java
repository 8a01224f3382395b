// Stand-in for Draconic Evolution's IModularItem: an item that holds modules.
package com.brandon3055.draconicevolution.items.equipment;

public interface IModularItem {
    /** Mining speed: the speed used, the configured setting and the area of effect. */
    record DestroySpeedData(float speed, float setting, float aoe) {
    }
}
