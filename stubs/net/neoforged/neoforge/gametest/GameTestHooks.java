// Stand-in for net.neoforged.neoforge.gametest.GameTestHooks (skeleton: members are added from the mod's callers).
package net.neoforged.neoforge.gametest;

public class GameTestHooks {
}
