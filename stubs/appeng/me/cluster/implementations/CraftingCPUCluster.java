// Stand-in for appeng.me.cluster.implementations.CraftingCPUCluster (skeleton: members are added from the mod's callers).
package appeng.me.cluster.implementations;

public class CraftingCPUCluster {
}
