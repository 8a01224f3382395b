// Stand-in for appeng.api.networking.GridHelper (skeleton: members are added from the mod's callers).
package appeng.api.networking;

public class GridHelper {
}
