// Stand-in for Minecraft's ArmorItem: a piece of armour, worn in the slot of its type (its material and protection are left out).
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item implements Equipable {
    private final Type type;

    public ArmorItem(Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public EquipmentSlot getEquipmentSlot() {
        return type.getSlot();
    }

    /**
     * Only two types here; Minecraft's ArmorItem.Type also has CHESTPLATE, LEGGINGS and BODY.
     */
    public enum Type {
        HELMET(EquipmentSlot.HEAD),
        BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {
            this.slot = slot;
        }

        public EquipmentSlot getSlot() {
            return slot;
        }
    }
}
