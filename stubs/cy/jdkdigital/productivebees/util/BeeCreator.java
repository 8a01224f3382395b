// Stand-in for cy.jdkdigital.productivebees.util.BeeCreator (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.util;

public class BeeCreator {
}
