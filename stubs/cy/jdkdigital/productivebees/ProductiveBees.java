// Stand-in for cy.jdkdigital.productivebees.ProductiveBees (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees;

public class ProductiveBees {
}
