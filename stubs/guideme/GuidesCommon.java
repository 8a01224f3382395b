// Stand-in for GuideME's GuidesCommon: opens a guide page for a player; here it remembers which page was asked for.
package guideme;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class GuidesCommon {
    private static volatile ResourceLocation lastGuideId;
    private static volatile PageAnchor lastAnchor;

    private GuidesCommon() {
    }

    /** The guide screen is client drawing and is not shown; the request is recorded. */
    public static void openGuide(Player player, ResourceLocation guideId, PageAnchor anchor) {
        lastGuideId = guideId;
        lastAnchor = anchor;
    }

    /** Stand-in only: id of the guide last asked to open, or null. */
    public static ResourceLocation lastOpenedGuideId() {
        return lastGuideId;
    }

    /** Stand-in only: page anchor last asked to open, or null. */
    public static PageAnchor lastOpenedPage() {
        return lastAnchor;
    }

    /** Stand-in only: forgets the last request. */
    public static void clearLastOpened() {
        lastGuideId = null;
        lastAnchor = null;
    }
}
