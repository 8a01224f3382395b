// Stand-in for Minecraft's ShaderInstance: a compiled shader program (never created here, as there is no GL).
package net.minecraft.client.renderer;

public class ShaderInstance {
}
