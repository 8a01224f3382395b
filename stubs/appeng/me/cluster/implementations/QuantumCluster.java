// Stand-in for appeng.me.cluster.implementations.QuantumCluster (skeleton: members are added from the mod's callers).
package appeng.me.cluster.implementations;

public class QuantumCluster {
}
