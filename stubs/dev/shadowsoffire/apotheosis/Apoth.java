// Stand-in for dev.shadowsoffire.apotheosis.Apoth (skeleton: members are added from the mod's callers).
package dev.shadowsoffire.apotheosis;

public class Apoth {
    public static class Components {
    }
}
