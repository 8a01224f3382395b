// Stand-in for net.neoforged.neoforge.common.util.TriState (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.common.util;

public class TriState {
}
