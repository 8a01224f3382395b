// Stand-in for Powah's Tier: the tiers of its devices (energizing rods among them).
package owmii.powah.block;

public enum Tier {
    STARTER,
    BASIC,
    HARDENED,
    BLAZING,
    NIOTIC,
    SPIRITED,
    NITRO,
    CREATIVE
}
