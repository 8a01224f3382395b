// Stand-in for cy.jdkdigital.productivebees.util.GeneAttribute (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.util;

public class GeneAttribute {
}
