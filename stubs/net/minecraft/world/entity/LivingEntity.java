// Stand-in for Minecraft's LivingEntity: an entity with health, items in its hands and armor slots, whose changes it reports each tick.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health = getMaxHealth();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    /**
     * Does nothing here; in Minecraft, swing starts the arm animation and a server broadcasts it.
     */
    public void swing(InteractionHand hand) {}

    /** Every living entity here has the game's default maximum health (no attributes are modelled). */
    public float getMaxHealth() { return 20.0F; }

    public float getHealth() { return health; }

    /** Takes the damage off the health; at none left the entity is killed. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || level().isClientSide || amount <= 0.0F) return false;
        health = Math.max(0.0F, health - amount);
        if (health == 0.0F) kill();
        return true;
    }

    /** On the server, posts a LivingEquipmentChangeEvent for each slot whose item changed since the last tick. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (ItemStack.matches(lastEquipment.getOrDefault(slot, ItemStack.EMPTY), getItemBySlot(slot))) continue;
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot));
            lastEquipment.put(slot, getItemBySlot(slot).copy());
        }
    }

    /**
     * Always false here; in Minecraft it is true while an item such as food or a bow is in use.
     */
    public boolean isUsingItem() { return false; }
}
