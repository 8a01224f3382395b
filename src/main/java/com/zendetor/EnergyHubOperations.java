/*
 * Forms, publishes and tears down an Energy Hub multiblock anchored at one display block entity,
 * on the server only. refresh and place decide whether a placement may form from the owner's
 * unlocks, the owner's EnergyHubData index, the screen wall and the structure definition. publish
 * then claims the anchor in that index before binding the owner, registering chunks and marking
 * each screen slot as joined. invalidate undoes the chunk registration and screen bindings, and
 * remove also releases the controller's claim. place and dismantle hand the work to
 * MysticProjectionOperations with deferred checks and completion actions.
 */
package com.zendetor;

import com.zendetor.power.EnergyHubData;
import com.zendetor.structure.EnergyHubFormation;
import com.zendetor.structure.MultiblockChunks;
import com.zendetor.structure.StructureUnlocks;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/** Energy Hub formation, ownership publication and removal. */
public final class EnergyHubOperations {
    private EnergyHubOperations() {}

    /**
     * The placement depends only on the display's position and FACING, so an unmoved, unrotated
     * display yields an equal formation on every call.
     */
    public static EnergyHubFormation placement(MultiblockDisplayBlockEntity display) {
        return EnergyHubFormation.at(
                display.getBlockPos(), display.getBlockState().getValue(MultiblockDisplayBlock.FACING));
    }

    public static boolean refresh(ServerLevel level, MultiblockDisplayBlockEntity anchor) {
        var placement = placement(anchor);
        var previous = anchor.energyHub();
        // A display bound to a hub anchored elsewhere is a member screen, not this hub's anchor;
        // it reports true and leaves the hub to its own anchor.
        if (previous != null && !previous.anchor().equals(anchor.getBlockPos())) return true;
        // A binding that no longer equals the current placement, for example after the facing
        // changed, is cleared first so screens do not stay tied to the old layout.
        if (previous != null && !previous.equals(placement)) invalidate(level, previous);

        // Short-circuit order means the structure match runs only when the owner may form and
        // every screen slot is available.
        boolean active = mayForm(anchor)
                && wallAvailable(level, placement)
                && EnergyHubFormation.definition().matches(level, placement.origin(), placement.rotation());
        if (active) return publish(level, placement, anchor, anchor.energyOwner());
        // On failure only an equal existing binding still needs clearing; a different one was
        // already invalidated above.
        if (previous != null && previous.equals(placement)) invalidate(level, placement);
        return false;
    }

    static boolean maySelect(MultiblockDisplayBlockEntity display, UUID player) {
        if (player == null || !(display.getLevel() instanceof ServerLevel level)) return false;
        // A display already tied to another owner cannot be selected by this player.
        if (display.energyOwner() != null && !display.energyOwner().equals(player)) return false;
        return EnergyHubData.get(level, player).vacant();
    }

    static boolean mayForm(MultiblockDisplayBlockEntity display) {
        if (!(display.getLevel() instanceof ServerLevel level)) return false;
        UUID owner = display.energyOwner();
        if (owner == null || !StructureUnlocks.allowed(level, owner, StructureUnlocks.Structure.ENERGY)) return false;
        var hub = EnergyHubData.get(level, owner);
        // Migration runs before the vacant/owns test so that test sees the migrated index.
        hub.migrateLegacy(level, display.getBlockPos());
        return hub.vacant() || hub.owns(level, display.getBlockPos());
    }

    /** Every screen slot must be loaded, face the front and accept joining this formation. */
    private static boolean wallAvailable(ServerLevel level, EnergyHubFormation placement) {
        // Screens must face the formation's front, which is SOUTH turned by the placement's
        // rotation.
        Direction front = placement.rotation().rotate(Direction.SOUTH);
        for (BlockPos offset : EnergyHubFormation.SCREENS) {
            BlockPos pos = placement.position(offset);
            // An unloaded chunk counts as unavailable, so a wall is never accepted while part of
            // it cannot be inspected.
            if (!level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof MultiblockDisplayBlockEntity screen)
                    || screen.getBlockState().getValue(MultiblockDisplayBlock.FACING) != front
                    || !screen.canJoinEnergyHub(placement, offset)) return false;
        }
        return true;
    }

    /** Publishes only after the player-owned index has accepted the claim. */
    private static boolean publish(
            ServerLevel level,
            EnergyHubFormation placement,
            MultiblockDisplayBlockEntity anchor,
            UUID owner) {
        // If the claim is refused nothing is changed: owner binding, chunk registration and screen
        // updates all come after it.
        if (owner == null || !EnergyHubData.get(level, owner).claim(level, placement.anchor())) {
            return false;
        }

        anchor.bindEnergyOwner(owner);
        MultiblockChunks.energyHub(level, placement);
        for (BlockPos offset : EnergyHubFormation.SCREENS) {
            if (level.getBlockEntity(placement.position(offset))
                    instanceof MultiblockDisplayBlockEntity screen) {
                screen.updateEnergyHub(placement, offset, true, level.getGameTime());
            }
        }
        return true;
    }

    /** Releases the controller's claim and clears the formation when a screen is removed. */
    static void remove(MultiblockDisplayBlockEntity screen) {
        if (!(screen.getLevel() instanceof ServerLevel level)) return;

        if (screen.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER) {
            // The screen's wallet is preferred; the level-wide data is consulted only when no
            // wallet and no owner are recorded, and only if it owns this position.
            EnergyHubData owner = screen.energyWallet();
            if (owner == null && screen.energyOwner() == null) {
                EnergyHubData legacy = EnergyHubData.get(level);
                if (legacy.owns(level, screen.getBlockPos())) owner = legacy;
            }
            if (owner != null) {
                // Credit the generator has not stored is handed to the owner's overflow before the
                // claim is released.
                owner.keepOverflow(screen.generator().takeUnstoredCredit());
                owner.release(level, screen.getBlockPos());
            }
        }

        // A bound screen clears its whole formation; an unbound controller still drops the chunk
        // registration kept under its own position.
        if (screen.energyHub() != null) invalidate(level, screen.energyHub());
        else if (screen.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER)
            MultiblockChunks.removeEnergyHub(level, screen.getBlockPos());
    }

    /** Clears every loaded screen still bound to the given Energy Hub placement. */
    private static void invalidate(ServerLevel level, EnergyHubFormation placement) {
        MultiblockChunks.removeEnergyHub(level, placement.anchor());
        for (BlockPos offset : EnergyHubFormation.SCREENS) {
            BlockPos pos = placement.position(offset);
            // Only screens whose current binding equals this placement are cleared, so unloaded
            // screens and screens in another formation are left alone.
            if (level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof MultiblockDisplayBlockEntity screen
                    && placement.equals(screen.energyHub())) {
                screen.updateEnergyHub(placement, offset, false, level.getGameTime());
            }
        }
    }

    static void place(MultiblockDisplayBlockEntity display, Player player) {
        if (!(display.getLevel() instanceof ServerLevel level) || display.formed()) return;
        if (!display.mayUseStructure(player, StructureUnlocks.Structure.ENERGY)) return;
        // claim is the first-time selection path; rebuild is only tried when claim fails, for an
        // existing controller the player may manage.
        boolean claim = display.canOpenSetup() && maySelect(display, player.getUUID());
        boolean rebuild = !claim && display.role() == MultiblockDisplayBlockEntity.Role.ENERGY_HUB_CONTROLLER
                && display.mayManageEnergy(player) && mayForm(display);
        if (!claim && !rebuild) return;

        UUID owner = player.getUUID();
        var placement = placement(display);
        // The availability check is a supplier evaluated by the blueprint helper, and publish is
        // its completion action, so both see the world as it is then.
        MysticProjectionOperations.placeBlueprint(display, player, EnergyHubFormation.definition(),
                placement.origin(), placement.rotation(), "energy_hub",
                () -> (maySelect(display, owner)
                        || display.mayManageEnergy(player) && mayForm(display))
                        && wallAvailable(level, placement),
                () -> publish(level, placement, display, owner));
    }

    static void dismantle(MultiblockDisplayBlockEntity display, Player player) {
        if (!(display.getLevel() instanceof ServerLevel level) || !display.mayManageEnergy(player)
                || !display.formed() || display.energyHub() == null || !refresh(level, display)) return;
        var placement = display.energyHub();
        // The anchor and upgrade positions are excluded from dismantling, and invalidate runs as
        // the completion action.
        Set<BlockPos> retained = Set.of(
                placement.anchor(),
                placement.position(EnergyHubFormation.UPGRADE));
        MysticProjectionOperations.dismantleBlueprint(display, player,
                EnergyHubFormation.definition(), placement.origin(), placement.rotation(),
                retained, "energy_hub", () -> invalidate(level, placement));
    }
}
