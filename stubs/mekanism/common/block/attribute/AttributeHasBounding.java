// Stand-in for mekanism.common.block.attribute.AttributeHasBounding (skeleton: members are added from the mod's callers).
package mekanism.common.block.attribute;

public class AttributeHasBounding {
}
