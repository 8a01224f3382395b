// Stand-in for net.minecraft.client.renderer.Sheets (skeleton: members are added from the mod's callers).
package net.minecraft.client.renderer;

public class Sheets {
}
