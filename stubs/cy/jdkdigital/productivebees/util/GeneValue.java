// Stand-in for Productive Bees' GeneValue: the values each bee trait can take.
package cy.jdkdigital.productivebees.util;

public enum GeneValue {
    PRODUCTIVITY_NORMAL(GeneAttribute.PRODUCTIVITY, "normal"),
    PRODUCTIVITY_MEDIUM(GeneAttribute.PRODUCTIVITY, "medium"),
    PRODUCTIVITY_HIGH(GeneAttribute.PRODUCTIVITY, "high"),
    PRODUCTIVITY_VERY_HIGH(GeneAttribute.PRODUCTIVITY, "very_high"),
    WEATHER_TOLERANCE_NONE(GeneAttribute.WEATHER_TOLERANCE, "none"),
    WEATHER_TOLERANCE_RAIN(GeneAttribute.WEATHER_TOLERANCE, "rain"),
    WEATHER_TOLERANCE_ANY(GeneAttribute.WEATHER_TOLERANCE, "any"),
    BEHAVIOR_DIURNAL(GeneAttribute.BEHAVIOR, "diurnal"),
    BEHAVIOR_NOCTURNAL(GeneAttribute.BEHAVIOR, "nocturnal"),
    BEHAVIOR_METATURNAL(GeneAttribute.BEHAVIOR, "metaturnal"),
    TEMPER_AGGRESSIVE(GeneAttribute.TEMPER, "aggressive"),
    TEMPER_HOSTILE(GeneAttribute.TEMPER, "hostile"),
    TEMPER_NORMAL(GeneAttribute.TEMPER, "normal"),
    TEMPER_PASSIVE(GeneAttribute.TEMPER, "passive"),
    ENDURANCE_WEAK(GeneAttribute.ENDURANCE, "weak"),
    ENDURANCE_NORMAL(GeneAttribute.ENDURANCE, "normal"),
    ENDURANCE_MEDIUM(GeneAttribute.ENDURANCE, "medium"),
    ENDURANCE_STRONG(GeneAttribute.ENDURANCE, "strong");

    private final GeneAttribute attribute;
    private final String name;

    GeneValue(GeneAttribute attribute, String name) {
        this.attribute = attribute;
        this.name = name;
    }

    public GeneAttribute getAttribute() {
        return attribute;
    }

    public String getSerializedName() {
        return name;
    }

    /** The attribute's value with that name, or null. */
    public static GeneValue byName(GeneAttribute attribute, String name) {
        for (GeneValue value : values()) {
            if (value.attribute == attribute && value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }
}
