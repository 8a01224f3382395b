// Stand-in for cy.jdkdigital.productivebees.common.recipe.BeeBreedingRecipe (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.common.recipe;

public class BeeBreedingRecipe {
}
