// Stand-in for Productive Bees' BeeAttributesHandler: a bee's trait values, saved as NBT in an attachment.
package cy.jdkdigital.productivebees.capabilities.attributes;

import cy.jdkdigital.productivebees.util.GeneAttribute;
import cy.jdkdigital.productivebees.util.GeneValue;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public class BeeAttributesHandler {
    private final Map<GeneAttribute, GeneValue> values = new EnumMap<>(GeneAttribute.class);

    public BeeAttributesHandler() {
        values.put(GeneAttribute.PRODUCTIVITY, GeneValue.PRODUCTIVITY_NORMAL);
        values.put(GeneAttribute.WEATHER_TOLERANCE, GeneValue.WEATHER_TOLERANCE_NONE);
        values.put(GeneAttribute.BEHAVIOR, GeneValue.BEHAVIOR_DIURNAL);
        values.put(GeneAttribute.TEMPER, GeneValue.TEMPER_NORMAL);
        values.put(GeneAttribute.ENDURANCE, GeneValue.ENDURANCE_NORMAL);
    }

    public GeneValue getAttributeValue(GeneAttribute attribute) {
        return values.get(attribute);
    }

    public void setAttributeValue(GeneAttribute attribute, GeneValue value) {
        if (value.getAttribute() == attribute) {
            values.put(attribute, value);
        }
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        values.forEach((attribute, value) -> tag.putString(attribute.getSerializedName(), value.getSerializedName()));
        return tag;
    }

    /** Unknown or missing entries keep their current value. */
    public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
        for (GeneAttribute attribute : GeneAttribute.values()) {
            GeneValue value = GeneValue.byName(attribute, tag.getString(attribute.getSerializedName()));
            if (value != null) {
                values.put(attribute, value);
            }
        }
    }
}
