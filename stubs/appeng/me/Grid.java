// Stand-in for appeng.me.Grid (skeleton: members are added from the mod's callers).
package appeng.me;

public class Grid {
}
