// Stand-in for dev.shadowsoffire.apotheosis.affix.salvaging.SalvagingRecipe (skeleton: members are added from the mod's callers).
package dev.shadowsoffire.apotheosis.affix.salvaging;

public class SalvagingRecipe {
    public static class OutputData {
    }
}
