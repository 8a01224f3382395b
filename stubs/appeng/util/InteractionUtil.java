// Stand-in for appeng.util.InteractionUtil (skeleton: members are added from the mod's callers).
package appeng.util;

public class InteractionUtil {
}
