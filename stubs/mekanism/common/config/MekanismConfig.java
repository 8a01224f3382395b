// Stand-in for mekanism.common.config.MekanismConfig (skeleton: members are added from the mod's callers).
package mekanism.common.config;

public class MekanismConfig {
}
