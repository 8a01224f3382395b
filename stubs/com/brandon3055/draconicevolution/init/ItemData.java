// Stand-in for com.brandon3055.draconicevolution.init.ItemData (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.init;

public class ItemData {
}
