// Stand-in for appeng.api.networking.crafting.CalculationStrategy (skeleton: members are added from the mod's callers).
package appeng.api.networking.crafting;

public class CalculationStrategy {
}
