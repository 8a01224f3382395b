// Stand-in for AE2's PatternProviderLogicHost: the block entity a pattern provider's logic works for.
package appeng.helpers.patternprovider;

import appeng.api.networking.security.IActionHost;

import java.util.EnumSet;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface PatternProviderLogicHost extends IActionHost {
    PatternProviderLogic getLogic();

    BlockEntity getBlockEntity();

    /** Sides whose neighbours receive pushed pattern inputs. */
    default EnumSet<Direction> getTargets() {
        // This stub targets every side by default. AE2 gives this method no default, so each host
        // has to choose its own sides.
        return EnumSet.allOf(Direction.class);
    }

    void saveChanges();
}
