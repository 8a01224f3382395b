// Stand-in for Minecraft's FishingHook: the bobber entity (used as a loot context entity).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Has no owner, hooked entity or luck here.
 */
public class FishingHook extends Entity {
    public FishingHook(EntityType<? extends FishingHook> type, Level level) { super(type, level); }
}
