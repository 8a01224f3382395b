// Stand-in for AE2's CalculationStrategy: whether a crafting calculation reports missing items or only craftable amounts.
package appeng.api.networking.crafting;

public enum CalculationStrategy {
    REPORT_MISSING_ITEMS
}
