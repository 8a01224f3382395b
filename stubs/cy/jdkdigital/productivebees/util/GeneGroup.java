// Stand-in for cy.jdkdigital.productivebees.util.GeneGroup (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.util;

public class GeneGroup {
}
