// Stand-in for Minecraft's FriendlyByteBuf: a growable byte buffer with the read/write methods the game uses.
package net.minecraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    /** The bytes and indices, shared by buffers that wrap one another. */
    private static final class Bytes {
        private byte[] data = new byte[64];
        private int readerIndex;
        private int writerIndex;
    }

    private final Bytes bytes;

    public FriendlyByteBuf() {
        this.bytes = new Bytes();
    }

    /** A view of the same bytes and indices as the source. */
    public FriendlyByteBuf(FriendlyByteBuf source) {
        this.bytes = source.bytes;
    }

    public int readableBytes() { return bytes.writerIndex - bytes.readerIndex; }

    private void ensure(int extra) {
        if (bytes.writerIndex + extra > bytes.data.length) {
            bytes.data = Arrays.copyOf(bytes.data, Math.max(bytes.data.length * 2, bytes.writerIndex + extra));
        }
    }

    private void need(int count) {
        if (readableBytes() < count) {
            throw new IndexOutOfBoundsException("Reading " + count + " bytes with only " + readableBytes() + " left");
        }
    }

    public FriendlyByteBuf writeByte(int value) {
        ensure(1);
        bytes.data[bytes.writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        need(1);
        return bytes.data[bytes.readerIndex++];
    }

    private FriendlyByteBuf writeBytes(byte[] values) {
        ensure(values.length);
        System.arraycopy(values, 0, bytes.data, bytes.writerIndex, values.length);
        bytes.writerIndex += values.length;
        return this;
    }

    private byte[] readBytes(int length) {
        need(length);
        byte[] out = Arrays.copyOfRange(bytes.data, bytes.readerIndex, bytes.readerIndex + length);
        bytes.readerIndex += length;
        return out;
    }

    public FriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }

    public boolean readBoolean() { return readByte() != 0; }

    public FriendlyByteBuf writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) writeByte(value >>> shift);
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) value = value << 8 | readByte() & 0xFF;
        return value;
    }

    public FriendlyByteBuf writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) writeByte((int) (value >>> shift));
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = value << 8 | readByte() & 0xFFL;
        return value;
    }

    /** Seven bits per byte, low bits first, high bit set while more follow. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    /**
     * No length limit on either side, unlike Minecraft, which caps strings at 32767 characters and
     * throws when writing or reading a longer one.
     */
    public FriendlyByteBuf writeUtf(String value) {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(encoded.length);
        return writeBytes(encoded);
    }

    public String readUtf() {
        int length = readVarInt();
        return new String(readBytes(length), StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }

    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf()); }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) { return writeLong(pos.asLong()); }

    public BlockPos readBlockPos() { return BlockPos.of(readLong()); }
}
