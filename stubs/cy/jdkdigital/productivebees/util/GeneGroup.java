// Stand-in for Productive Bees' GeneGroup: a gene (trait, value name, purity %) as a honey treat carries it.
package cy.jdkdigital.productivebees.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record GeneGroup(GeneAttribute attribute, String value, int purity) {
    private static final Codec<GeneAttribute> ATTRIBUTE_CODEC =
            Codec.STRING.xmap(name -> GeneAttribute.valueOf(name.toUpperCase(java.util.Locale.ROOT)),
                    GeneAttribute::getSerializedName);
    public static final Codec<GeneGroup> CODEC = RecordCodecBuilder.create(i -> i.group(
            ATTRIBUTE_CODEC.fieldOf("attribute").forGetter(GeneGroup::attribute),
            Codec.STRING.fieldOf("value").forGetter(GeneGroup::value),
            Codec.INT.fieldOf("purity").forGetter(GeneGroup::purity))
            .apply(i, GeneGroup::new));
}
