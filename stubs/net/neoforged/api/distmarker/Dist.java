// Stand-in for net.neoforged.api.distmarker.Dist (skeleton: members are added from the mod's callers).
package net.neoforged.api.distmarker;

public class Dist {
}
