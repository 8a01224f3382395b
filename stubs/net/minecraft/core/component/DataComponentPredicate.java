// Stand-in for net.minecraft.core.component.DataComponentPredicate (skeleton: members are added from the mod's callers).
package net.minecraft.core.component;

public class DataComponentPredicate {
}
