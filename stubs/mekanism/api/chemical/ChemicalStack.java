// Stand-in for mekanism.api.chemical.ChemicalStack (skeleton: members are added from the mod's callers).
package mekanism.api.chemical;

public class ChemicalStack {
}
