// Stand-in for com.brandon3055.draconicevolution.items.equipment.IModularTieredItem (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.items.equipment;

public class IModularTieredItem {
    public static class AttributeData {
    }
}
