// Stand-in for owmii.powah.lib.client.util.RenderTypes (skeleton: members are added from the mod's callers).
package owmii.powah.lib.client.util;

public class RenderTypes {
}
