// Stand-in for com.brandon3055.draconicevolution.items.equipment.IModularItem (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.items.equipment;

public class IModularItem {
    public static class DestroySpeedData {
    }
}
