// Stand-in for mekanism.client.recipe_viewer.jei.ChemicalStackRenderer (skeleton: members are added from the mod's callers).
package mekanism.client.recipe_viewer.jei;

public class ChemicalStackRenderer {
}
