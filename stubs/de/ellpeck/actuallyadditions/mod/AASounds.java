// Stand-in for de.ellpeck.actuallyadditions.mod.AASounds (skeleton: members are added from the mod's callers).
package de.ellpeck.actuallyadditions.mod;

public class AASounds {
}
