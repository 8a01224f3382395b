// Stand-in for cn.dancingsnow.neoecoae.api.me.provider.ECOJobAwareCraftingProvider (skeleton: members are added from the mod's callers).
package cn.dancingsnow.neoecoae.api.me.provider;

public interface ECOJobAwareCraftingProvider {
}
