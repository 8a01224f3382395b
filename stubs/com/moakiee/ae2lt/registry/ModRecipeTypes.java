// Stand-in for com.moakiee.ae2lt.registry.ModRecipeTypes (skeleton: members are added from the mod's callers).
package com.moakiee.ae2lt.registry;

public class ModRecipeTypes {
}
