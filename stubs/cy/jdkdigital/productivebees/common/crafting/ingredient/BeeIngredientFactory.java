// Stand-in for cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredientFactory (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.common.crafting.ingredient;

public class BeeIngredientFactory {
}
