/*
 * Lets a VirtueTools pick remove a chaos crystal, and kills a Draconic guardian when given either
 * its body or one of its parts. remove opens a thread-local scope naming the level and the root
 * crystal position, runs the passed supplier inside it, then restores the earlier scope. bypass
 * reports true for crystals inside that scope while the supplier runs.
 */
package com.zendetor.integration;

import com.zendetor.items.VirtueTools;
import com.brandon3055.draconicevolution.blocks.tileentity.TileChaosCrystal;
import com.brandon3055.draconicevolution.entity.guardian.DraconicGuardianEntity;
import com.brandon3055.draconicevolution.entity.guardian.DraconicGuardianPartEntity;

import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class DraconicVirtueTools {
    private record Removal(Level level, BlockPos root) {}

    private static final ThreadLocal<Removal> REMOVAL = new ThreadLocal<>();

    private DraconicVirtueTools() {}

    public static void killGuardian(Entity target) {
        // A part entity is resolved to the dragon it belongs to; any other entity yields null, and
        // then nothing happens.
        DraconicGuardianEntity guardian = target instanceof DraconicGuardianEntity dragon
                ? dragon
                : target instanceof DraconicGuardianPartEntity part ? part.dragon : null;
        if (guardian != null && !guardian.isRemoved()) {
            guardian.kill();
        }
    }

    public static boolean remove(Level level, BlockPos pos, Player player, BooleanSupplier original) {
        if (!VirtueTools.isPick(player.getMainHandItem())
                || !(level.getBlockEntity(pos) instanceof TileChaosCrystal tile)) {
            return original.getAsBoolean();
        }
        // A crystal without a parent position is taken as the root itself, and other crystal
        // blocks point at their root.
        BlockPos root = tile.parentPos.isNull() ? pos : tile.parentPos.get();
        if (!level.hasChunkAt(root) || !(level.getBlockEntity(root) instanceof TileChaosCrystal)) {
            return original.getAsBoolean();
        }
        // Saving the previous scope lets nested remove calls on the same thread restore the outer
        // scope instead of clearing it.
        Removal previous = REMOVAL.get();
        REMOVAL.set(new Removal(level, root.immutable()));
        try {
            return original.getAsBoolean();
        } finally {
            if (previous == null) {
                REMOVAL.remove();
            } else {
                REMOVAL.set(previous);
            }
        }
    }

    /**
     * 仅在 remove 设定的作用域内，对同一世界中的根水晶及其子方块返回 true。
     */
    public static boolean bypass(TileChaosCrystal tile) {
        Removal scope = REMOVAL.get();
        return scope != null
                && tile.getLevel() == scope.level
                && (tile.getBlockPos().equals(scope.root) || scope.root.equals(tile.parentPos.get()));
    }
}
