// Stand-in for appeng.api.features.Locatables (skeleton: members are added from the mod's callers).
package appeng.api.features;

public class Locatables {
}
