// Stand-in for Minecraft's GameType: survival, creative, adventure or spectator, and the abilities each gives.
package net.minecraft.world.level;

import java.util.Locale;
import net.minecraft.world.entity.player.Abilities;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public String getName() { return name().toLowerCase(Locale.ROOT); }

    public boolean isCreative() { return this == CREATIVE; }

    public boolean isBlockPlacingRestricted() { return this == ADVENTURE || this == SPECTATOR; }

    public void updatePlayerAbilities(Abilities abilities) {
        abilities.mayfly = this == CREATIVE || this == SPECTATOR;
        abilities.instabuild = this == CREATIVE;
        abilities.invulnerable = this == CREATIVE || this == SPECTATOR;
        // A spectator's flying is left as it was here; Minecraft turns flying on for spectators.
        if (!abilities.mayfly) abilities.flying = false;
        abilities.mayBuild = !isBlockPlacingRestricted();
    }
}
