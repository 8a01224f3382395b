// Stand-in for appeng.api.ids.AEComponents (skeleton: members are added from the mod's callers).
package appeng.api.ids;

public class AEComponents {
}
