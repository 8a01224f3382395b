// Stand-in for cn.dancingsnow.neoecoae.api.me.provider.ECOBatchDispatchContext (skeleton: members are added from the mod's callers).
package cn.dancingsnow.neoecoae.api.me.provider;

public class ECOBatchDispatchContext {
}
