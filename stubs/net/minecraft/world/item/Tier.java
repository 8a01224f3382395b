// Stand-in for Minecraft's Tier: a tool material's stats (only its attack damage bonus here).
package net.minecraft.world.item;

public interface Tier {
    float getAttackDamageBonus();
}
