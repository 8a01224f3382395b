// Stand-in for Powah's config: the energizing energy ratio and the energizing rod figures.
package owmii.powah.config;

public final class PowahConfig {
    /**
     * These are defaults only, whereas Powah reads them from its config file.
     */
    public final General general = new General();
    public final EnergizingRodConfig energizingRods = new EnergizingRodConfig();

    public static final class General {
        /** Multiplies every energizing recipe's energy. */
        public double energizing_energy_ratio = 1.0;
    }
}
