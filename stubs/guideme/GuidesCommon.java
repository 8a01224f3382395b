// Stand-in for guideme.GuidesCommon (skeleton: members are added from the mod's callers).
package guideme;

public class GuidesCommon {
}
