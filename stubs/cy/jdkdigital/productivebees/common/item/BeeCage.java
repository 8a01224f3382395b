// Stand-in for cy.jdkdigital.productivebees.common.item.BeeCage (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.common.item;

public class BeeCage {
}
