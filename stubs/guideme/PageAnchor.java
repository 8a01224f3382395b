// Stand-in for guideme.PageAnchor (skeleton: members are added from the mod's callers).
package guideme;

public class PageAnchor {
}
