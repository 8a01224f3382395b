// Stand-in for GuideME's GuidesCommon: opens a guide page for a player, finding the page in the client's resources.
package guideme;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class GuidesCommon {
    /** AE2's guide (ae2:guide) reads the pages of every namespace from its ae2guide folder. */
    private static final ResourceLocation AE2_GUIDE = ResourceLocation.fromNamespaceAndPath("ae2", "guide");
    private static final String AE2_GUIDE_FOLDER = "ae2guide";

    private static volatile ResourceLocation lastGuideId;
    private static volatile PageAnchor lastAnchor;
    private static volatile String lastPage;

    private GuidesCommon() {
    }

    /**
     * Shows the page: its source is read from the resources (assets/namespace/ae2guide/path for AE2's guide); a page
     * that is not there is shown as missing. The guide screen itself is client drawing and is not drawn.
     */
    public static void openGuide(Player player, ResourceLocation guideId, PageAnchor anchor) {
        lastGuideId = guideId;
        lastAnchor = anchor;
        lastPage = guideId.equals(AE2_GUIDE) ? read(ResourceLocation.fromNamespaceAndPath(anchor.pageId().getNamespace(),
                AE2_GUIDE_FOLDER + "/" + anchor.pageId().getPath())) : null;
    }

    private static String read(ResourceLocation location) {
        var resource = Minecraft.getInstance().getResourceManager().getResource(location);
        if (resource.isEmpty()) return null;
        try (InputStream input = resource.get().open()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stand-in only: id of the guide last asked to open, or null. */
    public static ResourceLocation lastOpenedGuideId() {
        return lastGuideId;
    }

    /** Stand-in only: page anchor last asked to open, or null. */
    public static PageAnchor lastOpenedPage() {
        return lastAnchor;
    }

    /** Stand-in only: the source of the page last shown, or null when it was missing. */
    public static String lastShownPage() {
        return lastPage;
    }

    /** Stand-in only: forgets the last request. */
    public static void clearLastOpened() {
        lastGuideId = null;
        lastAnchor = null;
        lastPage = null;
    }
}
