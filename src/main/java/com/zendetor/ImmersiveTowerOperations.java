/*
 * Keeps an immersive tower's recorded formation in step with the world. A formation is keyed by
 * its anchor display. placement reuses the recorded formation when this display is its anchor, and
 * otherwise builds one at the display from its view rotation or block facing. refresh revalidates
 * a recorded tower or searches every rotation for a new one. matches requires the owner's tower
 * unlock, every screen to be loaded and willing to join, and the block definition. publish
 * registers an active tower and pushes its state to the loaded screens, invalidate unregisters it,
 * and place and dismantle run these from blueprint callbacks.
 */
package com.zendetor;

import com.zendetor.structure.ImmersiveTowerFormation;
import com.zendetor.structure.MultiblockChunks;
import com.zendetor.structure.StructureUnlocks;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Rotation;

/**
 * Orchestrates the Immersive Tower beside MultiblockDisplayBlockEntity's per-block state.
 */
public final class ImmersiveTowerOperations {
    private ImmersiveTowerOperations() {
    }

    public static ImmersiveTowerFormation placement(MultiblockDisplayBlockEntity display) {
        // A display that records a tower anchored somewhere else is a member screen, so it falls
        // through and gets a fresh formation anchored at its own position.
        if (display.immersiveTower() != null && display.immersiveTower().anchor().equals(display.getBlockPos())) {
            return display.immersiveTower();
        }
        // A stored view rotation takes precedence over the block's FACING property.
        return display.towerViewRotation() != null
                ? ImmersiveTowerFormation.at(display.getBlockPos(), display.towerViewRotation())
                : ImmersiveTowerFormation.at(display.getBlockPos(), display.getBlockState().getValue(MultiblockDisplayBlock.FACING));
    }

    /**
     * Returns true when the display belongs to a working tower after the call. Any recorded tower
     * that fails to match is torn down as a side effect.
     */
    public static boolean refresh(ServerLevel level, MultiblockDisplayBlockEntity display) {
        ImmersiveTowerFormation recorded = display.immersiveTower();
        if (recorded != null) {
            // A member screen that is not the anchor reports true without checking, because
            // validation happens through the anchor's refresh.
            if (!recorded.anchor().equals(display.getBlockPos())) {
                return true;
            }
            // Republishing a still-valid tower re-registers it and restamps every screen with the
            // current game time.
            if (matches(level, recorded)) {
                publish(level, recorded, true);
                return true;
            }
            invalidate(level, recorded);
            return false;
        }
        ImmersiveTowerFormation placement = placement(display);
        if (tryForm(level, placement)) {
            return true;
        }
        // Tries the remaining rotations in enum order and skips the one already tested. For
        // example, if placement used NONE, the order is CLOCKWISE_90, CLOCKWISE_180, then
        // COUNTERCLOCKWISE_90, and the first match is published.
        for (Rotation rotation : Rotation.values()) {
            if (rotation != placement.rotation()
                    && tryForm(level, ImmersiveTowerFormation.at(display.getBlockPos(), rotation))) {
                return true;
            }
        }
        return false;
    }

    private static boolean tryForm(ServerLevel level, ImmersiveTowerFormation formation) {
        if (!matches(level, formation)) {
            return false;
        }
        publish(level, formation, true);
        return true;
    }

    private static boolean matches(ServerLevel level, ImmersiveTowerFormation formation) {
        // The anchor must be a display block entity, because its formationOwner decides the unlock
        // check. The checks short-circuit in order, so the full definition match runs last.
        return level.getBlockEntity(formation.anchor()) instanceof MultiblockDisplayBlockEntity anchor
                && StructureUnlocks.allowed(level, anchor.formationOwner(), StructureUnlocks.Structure.TOWER)
                && wallAvailable(level, formation)
                && ImmersiveTowerFormation.definition().matches(level, formation.origin(), formation.rotation());
    }

    private static boolean wallAvailable(ServerLevel level, ImmersiveTowerFormation formation) {
        for (int i = 0; i < ImmersiveTowerFormation.SCREENS.size(); i++) {
            BlockPos position = formation.screen(i);
            // A screen position in an unloaded chunk, one without a display, or one that refuses
            // index i makes the whole wall unavailable.
            if (!level.hasChunkAt(position) || !(level.getBlockEntity(position) instanceof MultiblockDisplayBlockEntity screen)
                    || !screen.canJoinImmersiveTower(formation, i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places the tower blueprint and activates the tower once every screen accepts it.
     */
    static void place(MultiblockDisplayBlockEntity display, Player player) {
        if (!(display.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Refuses when the display is already formed, when setup cannot be opened and the display
        // is not already the tower controller, or when the player may not use the tower structure.
        if (display.formed() || (!display.canOpenSetup()
                && display.role() != MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER)
                || !display.mayUseStructure(player, StructureUnlocks.Structure.TOWER)) {
            return;
        }
        ImmersiveTowerFormation formation = placement(display);
        MysticProjectionOperations.placeBlueprint(display, player, ImmersiveTowerFormation.definition(),
                formation.origin(), formation.rotation(), "immersive_tower", true,
                () -> wallAvailable(level, formation), () -> {
                    // The owner is set only if none is recorded yet, and it is set before publish.
                    // Later matches calls then check the unlock against this owner.
                    if (display.formationOwner() == null) {
                        display.setOwner(player);
                    }
                    publish(level, formation, true);
                });
    }

    static boolean confirmWork(MultiblockDisplayBlockEntity anchor) {
        // Requires a formed anchor with a recorded tower. Because refresh can invalidate a tower
        // that no longer matches, this check may tear down a broken tower.
        return anchor.formed() && anchor.immersiveTower() != null && anchor.getLevel() instanceof ServerLevel level
                && refresh(level, anchor);
    }

    /**
     * Dismantles the tower blueprint and invalidates the tower.
     */
    static void dismantle(MultiblockDisplayBlockEntity anchor, Player player) {
        // The second instanceof only binds level, since confirmWork has already ensured a server
        // level.
        if (!confirmWork(anchor) || !(anchor.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ImmersiveTowerFormation formation = anchor.immersiveTower();
        MysticProjectionOperations.dismantleBlueprint(anchor, player, ImmersiveTowerFormation.definition(),
                formation.origin(), formation.rotation(), Set.of(formation.anchor()), "immersive_tower",
                () -> invalidate(level, formation));
    }

    /**
     * Runs for a display being removed. If it records a tower, the whole tower is invalidated. A
     * controller without a recorded formation still has its chunk registration cleared by its own
     * position.
     */
    static void remove(MultiblockDisplayBlockEntity screen) {
        if (!(screen.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (screen.immersiveTower() != null) {
            invalidate(level, screen.immersiveTower());
        } else if (screen.role() == MultiblockDisplayBlockEntity.Role.IMMERSIVE_TOWER_CONTROLLER) {
            MultiblockChunks.removeImmersiveTower(level, screen.getBlockPos());
        }
    }

    private static void invalidate(ServerLevel level, ImmersiveTowerFormation formation) {
        MultiblockChunks.removeImmersiveTower(level, formation.anchor());
        publish(level, formation, false);
    }

    /**
     * When active is true, the tower is registered first and then every loaded screen is updated.
     * When active is false, only screens whose recorded formation equals this one are updated, so
     * a screen that already joined another tower keeps its state.
     */
    private static void publish(ServerLevel level, ImmersiveTowerFormation formation, boolean active) {
        if (active) {
            MultiblockChunks.immersiveTower(level, formation);
        }
        for (int i = 0; i < ImmersiveTowerFormation.SCREENS.size(); i++) {
            BlockPos position = formation.screen(i);
            if (level.hasChunkAt(position)
                    && level.getBlockEntity(position) instanceof MultiblockDisplayBlockEntity screen
                    && (active || formation.equals(screen.immersiveTower()))) {
                screen.updateImmersiveTower(formation, i, active, level.getGameTime());
            }
        }
    }
}
