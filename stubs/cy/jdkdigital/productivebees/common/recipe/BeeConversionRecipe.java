// Stand-in for cy.jdkdigital.productivebees.common.recipe.BeeConversionRecipe (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.common.recipe;

public class BeeConversionRecipe {
}
