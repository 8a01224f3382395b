// Stand-in for Draconic Evolution's DraconicGuardianPartEntity: a hit-box part of the guardian, linked to it.
package com.brandon3055.draconicevolution.entity.guardian;

import net.minecraft.world.entity.Entity;

public class DraconicGuardianPartEntity extends Entity {
    public final DraconicGuardianEntity dragon;

    public DraconicGuardianPartEntity(DraconicGuardianEntity dragon) {
        super(dragon.getType(), dragon.level());
        this.dragon = dragon;
    }
}
