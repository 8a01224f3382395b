// Stand-in for com.brandon3055.draconicevolution.entity.guardian.DraconicGuardianPartEntity (skeleton: members are added from the mod's callers).
package com.brandon3055.draconicevolution.entity.guardian;

public class DraconicGuardianPartEntity {
}
