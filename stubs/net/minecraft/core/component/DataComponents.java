// Stand-in for net.minecraft.core.component.DataComponents (skeleton: members are added from the mod's callers).
package net.minecraft.core.component;

public class DataComponents {
}
