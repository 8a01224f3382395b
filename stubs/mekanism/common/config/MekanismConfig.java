// Stand-in for Mekanism's MekanismConfig: the config values the mod reads (general section).
package mekanism.common.config;

public final class MekanismConfig {
    public static final GeneralConfig general = new GeneralConfig();

    private MekanismConfig() {
    }
}
