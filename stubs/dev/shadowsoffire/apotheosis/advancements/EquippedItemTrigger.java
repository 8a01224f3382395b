// Stand-in for dev.shadowsoffire.apotheosis.advancements.EquippedItemTrigger (skeleton: members are added from the mod's callers).
package dev.shadowsoffire.apotheosis.advancements;

public class EquippedItemTrigger {
    public static class TriggerInstance {
    }
}
