// Stand-in for Ex Deorum's EConfig: the server config values the add-on reads.
package thedarkcolour.exdeorum.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public class EConfig {
    public static final Server SERVER;
    public static final ModConfigSpec SERVER_SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        SERVER = new Server(builder);
        SERVER_SPEC = builder.build();
    }

    public static class Server {
        /** Whether moss blocks in a sieve drop less. */
        public final ModConfigSpec.BooleanValue limitMossSieveDrops;

        Server(ModConfigSpec.Builder builder) {
            limitMossSieveDrops = builder.define("limitMossSieveDrops", true);
        }
    }
}
