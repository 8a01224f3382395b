// Stand-in for com.brandon3055.brandonscore.inventory.PlayerSlot (skeleton: members are added from the mod's callers).
package com.brandon3055.brandonscore.inventory;

public class PlayerSlot {
}
