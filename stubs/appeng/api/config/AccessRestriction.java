// Stand-in for appeng.api.config.AccessRestriction (skeleton: members are added from the mod's callers).
package appeng.api.config;

public class AccessRestriction {
}
