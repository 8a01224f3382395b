// Stand-in for mekanism.api.chemical.Chemical (skeleton: members are added from the mod's callers).
package mekanism.api.chemical;

public class Chemical {
}
