// Stand-in for cy.jdkdigital.productivebees.init.ModDataComponents (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.init;

public class ModDataComponents {
}
