// Stand-in for net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.event.entity.living;

public class LivingEquipmentChangeEvent {
}
