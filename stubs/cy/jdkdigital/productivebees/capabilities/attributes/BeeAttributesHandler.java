// Stand-in for cy.jdkdigital.productivebees.capabilities.attributes.BeeAttributesHandler (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.capabilities.attributes;

public class BeeAttributesHandler {
}
