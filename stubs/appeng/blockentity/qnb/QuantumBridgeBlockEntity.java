// Stand-in for appeng.blockentity.qnb.QuantumBridgeBlockEntity (skeleton: members are added from the mod's callers).
package appeng.blockentity.qnb;

public class QuantumBridgeBlockEntity {
}
