// Stand-in for com.moakiee.ae2lt.item.FixedInfiniteCellItem (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.item;

public class FixedInfiniteCellItem {
}
