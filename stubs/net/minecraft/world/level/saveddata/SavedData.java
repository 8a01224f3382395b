// Stand-in for net.minecraft.world.level.saveddata.SavedData (skeleton: members are added from the mod's callers).
package net.minecraft.world.level.saveddata;

public class SavedData {
    public static class Factory<T> {
    }
}
