// Stand-in for FML's FMLLoader: launch facts; here the code never runs under a production launcher.
package net.neoforged.fml.loading;

public final class FMLLoader {
    private FMLLoader() {
    }

    public static boolean isProduction() {
        return false;
    }
}
