// Stand-in for mezz.jei.api.JeiPlugin (skeleton: members are added from the mod's callers).
package mezz.jei.api;

public @interface JeiPlugin {
}
