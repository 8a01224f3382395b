// Stand-in for Productive Bees' GeneAttribute: the bee traits genes describe.
package cy.jdkdigital.productivebees.util;

public enum GeneAttribute {
    PRODUCTIVITY,
    WEATHER_TOLERANCE,
    BEHAVIOR,
    TEMPER,
    ENDURANCE;

    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
