// Stand-in for Mojang's VertexFormat: a named vertex layout and the primitive modes buffers are built in.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "VertexFormat[" + name + "]"; }

    /**
     * Four of Minecraft's eight modes, keeping only primitive length.
     */
    public enum Mode {
        LINES(2),
        DEBUG_LINES(2),
        TRIANGLES(3),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
