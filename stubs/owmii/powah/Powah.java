// Stand-in for owmii.powah.Powah (skeleton: members are added from the mod's callers).
package owmii.powah;

public class Powah {
}
