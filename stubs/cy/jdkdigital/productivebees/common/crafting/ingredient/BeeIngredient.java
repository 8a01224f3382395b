// Stand-in for cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.common.crafting.ingredient;

public class BeeIngredient {
}
