// Stand-in for appeng.menu.implementations.InscriberMenu (skeleton: members are added from the mod's callers).
package appeng.menu.implementations;

public class InscriberMenu {
}
