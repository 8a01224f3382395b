// Stand-in for owmii.powah.block.Tier (skeleton: members are added from the mod's callers).
package owmii.powah.block;

public class Tier {
}
