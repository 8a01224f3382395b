// Stand-in for cy.jdkdigital.productivebees.util.GeneValue (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.util;

public class GeneValue {
}
