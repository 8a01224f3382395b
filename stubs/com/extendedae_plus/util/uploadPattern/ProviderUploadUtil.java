// Stand-in for ExtendedAE Plus's ProviderUploadUtil: finds where a pattern host is, so patterns can be uploaded to it.
package com.extendedae_plus.util.uploadPattern;

import appeng.helpers.patternprovider.PatternContainer;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class ProviderUploadUtil {
    private ProviderUploadUtil() {
    }

    /** A host's place: its packed block position, a sub-key (empty for a whole block) and its dimension id. */
    public record HostLocator(long pos, String key, String dimension) {
    }

    /** The locator of a block entity host in a level; null for any other container. */
    public static HostLocator getHostLocator(PatternContainer container) {
        if (!(container instanceof BlockEntity host) || host.getLevel() == null) return null;
        return new HostLocator(host.getBlockPos().asLong(), "", host.getLevel().dimension().location().toString());
    }
}
