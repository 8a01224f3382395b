// Stand-in for owmii.powah.block.energizing.EnergizingRodBlock (skeleton: members are added from the mod's callers).
package owmii.powah.block.energizing;

public class EnergizingRodBlock {
}
