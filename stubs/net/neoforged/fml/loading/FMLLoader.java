// Stand-in for net.neoforged.fml.loading.FMLLoader (skeleton: members are added from the mod's callers).
package net.neoforged.fml.loading;

public class FMLLoader {
}
