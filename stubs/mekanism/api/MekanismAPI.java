// Stand-in for mekanism.api.MekanismAPI (skeleton: members are added from the mod's callers).
package mekanism.api;

public class MekanismAPI {
}
