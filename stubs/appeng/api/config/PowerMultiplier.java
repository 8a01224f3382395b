// Stand-in for appeng.api.config.PowerMultiplier (skeleton: members are added from the mod's callers).
package appeng.api.config;

public class PowerMultiplier {
}
