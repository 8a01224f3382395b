// Stand-in for com.brandon3055.draconicevolution.init.EquipCfg (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.init;

public class EquipCfg {
}
