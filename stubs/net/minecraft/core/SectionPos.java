// Stand-in for Minecraft's SectionPos: the 16x16x16 section that holds a block position.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    /**
     * This uses BlockPos packing, here and in asLong. Minecraft's SectionPos has its own bit
     * layout, so the longs differ from the game's.
     */
    public static SectionPos of(long packed) {
        BlockPos unpacked = BlockPos.of(packed);
        return new SectionPos(unpacked.getX(), unpacked.getY(), unpacked.getZ());
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    /** The section of the block position, packed the way BlockPos packs coordinates. */
    public static long asLong(BlockPos pos) {
        return BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public long asLong() { return BlockPos.asLong(getX(), getY(), getZ()); }

    /** The lowest block position in the section. */
    public BlockPos origin() { return new BlockPos(getX() << 4, getY() << 4, getZ() << 4); }
}
