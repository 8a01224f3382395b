// Stand-in for Mekanism's BlockType: the attributes a Mekanism block has, by class.
package mekanism.common.content.blocktype;

import java.util.LinkedHashMap;
import java.util.Map;

import mekanism.common.block.attribute.Attribute;

public class BlockType {
    private final Map<Class<? extends Attribute>, Attribute> attributes = new LinkedHashMap<>();

    public BlockType(Attribute... attributes) {
        for (Attribute attribute : attributes) {
            this.attributes.put(attribute.getClass(), attribute);
        }
    }

    public <T extends Attribute> T get(Class<T> type) {
        return type.cast(attributes.get(type));
    }
}
