// Stand-in for Mekanism's SecurityMode: who may use a secured block.
package mekanism.api.security;

public enum SecurityMode {
    PUBLIC,
    PRIVATE,
    TRUSTED
}
