// Stand-in for mezz.jei.api.IModPlugin (skeleton: members are added from the mod's callers).
package mezz.jei.api;

public interface IModPlugin {
}
