// Stand-in for appeng.util.inv.filter.IAEItemFilter (skeleton: members are added from the mod's callers).
package appeng.util.inv.filter;

public class IAEItemFilter {
}
