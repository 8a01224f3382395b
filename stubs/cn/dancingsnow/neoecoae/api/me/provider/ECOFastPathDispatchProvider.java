// Stand-in for cn.dancingsnow.neoecoae.api.me.provider.ECOFastPathDispatchProvider (skeleton: members are added from the mod's callers).
package cn.dancingsnow.neoecoae.api.me.provider;

public interface ECOFastPathDispatchProvider {
    public static class Preparation {
    }
}
