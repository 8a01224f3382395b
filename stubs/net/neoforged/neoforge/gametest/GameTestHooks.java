// Stand-in for NeoForge's GameTestHooks: game tests are not enabled here, so there is nothing to register.
package net.neoforged.neoforge.gametest;

public final class GameTestHooks {
    private GameTestHooks() {
    }

    public static boolean isGametestEnabled() {
        // Fixed false here, unlike NeoForge's check.
        return false;
    }

    /** Target of the mod's DevelopmentGameTestMixin; no game test holders are collected here. */
    public static void registerGametests() {
    }
}
