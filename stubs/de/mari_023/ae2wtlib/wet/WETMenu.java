// Stand-in for de.mari_023.ae2wtlib.wet.WETMenu (skeleton: members are added from the mod's callers).
package de.mari_023.ae2wtlib.wet;

public interface WETMenu {
}
