// Stand-in for cy.jdkdigital.productivebees.setup.BeeReloadListener (skeleton: members are added from the mod's callers).
package cy.jdkdigital.productivebees.setup;

public class BeeReloadListener {
}
