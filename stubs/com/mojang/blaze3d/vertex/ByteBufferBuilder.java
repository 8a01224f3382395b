// Stand-in for Mojang's ByteBufferBuilder: the memory a BufferBuilder writes into; nothing is stored here.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {}
}
