// Stand-in for Powah's main class: gives its config.
package owmii.powah;

import owmii.powah.config.PowahConfig;

public final class Powah {
    private static final PowahConfig CONFIG = new PowahConfig();

    private Powah() {
    }

    public static PowahConfig config() {
        return CONFIG;
    }
}
