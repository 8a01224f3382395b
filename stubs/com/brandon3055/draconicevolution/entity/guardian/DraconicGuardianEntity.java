// Stand-in for Draconic Evolution's DraconicGuardianEntity: the chaos guardian dragon.
package com.brandon3055.draconicevolution.entity.guardian;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class DraconicGuardianEntity extends Entity {
    public DraconicGuardianEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
