// Stand-in for mekanism.client.recipe_viewer.jei.MekanismJEI (skeleton: members are added from the mod's callers).
package mekanism.client.recipe_viewer.jei;

public class MekanismJEI {
}
