// Stand-in for FML's ModList: the mods present are those whose classes stubs/ stands in for, narrowable by -Dae2mm.mods.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class ModList {
    /** Always present: the game, the loader and this mod. */
    private static final Set<String> BASE = Set.of("minecraft", "neoforge", "ae2mm");
    /** Mod id -> root package of its classes; the mod counts as loaded when that package is on the class path. */
    private static final Map<String, String> PACKAGES = new LinkedHashMap<>();

    static {
        PACKAGES.put("ae2", "appeng");
        PACKAGES.put("mekanism", "mekanism");
        PACKAGES.put("appmek", "me/ramidzkh/mekae2");
        PACKAGES.put("draconicevolution", "com/brandon3055/draconicevolution");
        PACKAGES.put("brandonscore", "com/brandon3055/brandonscore");
        PACKAGES.put("ftbquests", "dev/ftb/mods/ftbquests");
        PACKAGES.put("ftbteams", "dev/ftb/mods/ftbteams");
        PACKAGES.put("architectury", "dev/architectury");
        PACKAGES.put("productivebees", "cy/jdkdigital/productivebees");
        PACKAGES.put("actuallyadditions", "de/ellpeck/actuallyadditions");
        PACKAGES.put("powah", "owmii/powah");
        PACKAGES.put("apotheosis", "dev/shadowsoffire/apotheosis");
        PACKAGES.put("mysticalagriculture", "com/blakebr0/mysticalagriculture");
        PACKAGES.put("ae2lt", "com/moakiee/ae2lt");
        PACKAGES.put("thunderbolt", "com/moakiee/thunderbolt");
        PACKAGES.put("appflux", "com/glodblock/github/appflux");
        PACKAGES.put("neoecoae", "cn/dancingsnow/neoecoae");
        PACKAGES.put("molecularmanipulator", "com/atir/molecularmanipulator");
        PACKAGES.put("data_energistics", "com/fish_dan_/data_energistics");
        PACKAGES.put("jei", "mezz/jei");
        PACKAGES.put("ae2wtlib", "de/mari_023/ae2wtlib");
        PACKAGES.put("ae2wtlib_api", "de/mari_023/ae2wtlib/api");
        PACKAGES.put("guideme", "guideme");
        PACKAGES.put("justdirethings", "com/direwolf20/justdirethings");
        PACKAGES.put("exdeorum", "thedarkcolour/exdeorum");
        PACKAGES.put("industrialforegoing", "com/buuz135/industrial");
        PACKAGES.put("industrialforegoingextra", "net/yxiao233/industrialforegoingextra");
        PACKAGES.put("ifeu", "net/yxiao233/ifeu");
        PACKAGES.put("dysoncubeproject", "com/buuz135/dysoncubeproject");
        PACKAGES.put("bigreactors", "it/zerono/mods/extremereactors");
        PACKAGES.put("occultism", "com/klikli_dev/occultism");
        PACKAGES.put("modonomicon", "com/klikli_dev/modonomicon");
        PACKAGES.put("immersiveengineering", "blusunrize/immersiveengineering");
        PACKAGES.put("fluxnetworks", "sonar/fluxnetworks");
        PACKAGES.put("ae2cs", "io/github/lounode/ae2cs");
    }

    private static ModList instance;

    private final Set<String> loaded;

    private ModList(Set<String> loaded) {
        this.loaded = Set.copyOf(loaded);
    }

    /** Built on first use, so it answers before the mod is constructed. */
    public static synchronized ModList get() {
        if (instance == null) instance = new ModList(scan());
        return instance;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    private static Set<String> scan() {
        Set<String> found = new LinkedHashSet<>(BASE);
        ClassLoader loader = ModList.class.getClassLoader();
        PACKAGES.forEach((id, root) -> {
            // FML knows mods from their metadata, but here a mod counts as loaded when its package
            // folder resolves as a class path resource, which needs a directory or a jar that has
            // folder entries.
            if (loader.getResource(root + "/") != null) found.add(id);
        });
        // -Dae2mm.mods=a,b,c keeps only the listed mods (the base ones always stay).
        String only = System.getProperty("ae2mm.mods");
        if (only != null) {
            Set<String> allowed = new LinkedHashSet<>();
            // An empty ae2mm.mods still removes every mod outside BASE, because splitting the
            // empty string gives one empty id and that id matches nothing.
            for (String id : only.split(",")) allowed.add(id.trim());
            found.removeIf(id -> !BASE.contains(id) && !allowed.contains(id));
        }
        return found;
    }
}
