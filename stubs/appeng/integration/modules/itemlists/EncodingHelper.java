// Stand-in for appeng.integration.modules.itemlists.EncodingHelper (skeleton: members are added from the mod's callers).
package appeng.integration.modules.itemlists;

public class EncodingHelper {
}
