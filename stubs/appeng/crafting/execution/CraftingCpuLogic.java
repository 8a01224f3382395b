// Stand-in for appeng.crafting.execution.CraftingCpuLogic (skeleton: members are added from the mod's callers).
package appeng.crafting.execution;

public class CraftingCpuLogic {
}
