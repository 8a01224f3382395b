// Stand-in for NeoForge's PistonEvent: a piston about to move blocks.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends Event {
    private final Level level;
    private final PistonStructureResolver structureHelper;

    protected PistonEvent(Level level, PistonStructureResolver structureHelper) {
        this.level = level;
        this.structureHelper = structureHelper;
    }

    public Level getLevel() {
        return level;
    }

    /** The resolver of the blocks the piston would push or destroy (resolve() fills it). */
    public PistonStructureResolver getStructureHelper() {
        // This stub returns the resolver it was given, unlike NeoForge, which builds a new one on
        // each call from the piston's position, direction and move type.
        return structureHelper;
    }

    /** Before the piston moves; cancelling stops the move. */
    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, PistonStructureResolver structureHelper) {
            super(level, structureHelper);
        }
    }
}
