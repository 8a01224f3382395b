// Stand-in for cy.jdkdigital.productivebees.init.ModRecipeTypes (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.init;

public class ModRecipeTypes {
}
