// Stand-in for net.minecraft.util.FormattedCharSequence (skeleton: members are added from the mod's callers).
package net.minecraft.util;

public class FormattedCharSequence {
}
