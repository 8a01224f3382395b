// Stand-in for net.minecraft.core.component.DataComponentPatch (skeleton: members are added from the mod's callers).
package net.minecraft.core.component;

public class DataComponentPatch {
}
