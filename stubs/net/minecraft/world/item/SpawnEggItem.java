// Stand-in for Minecraft's SpawnEggItem: an egg for one entity type (or the type named in its entity data).
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.CustomData;

public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new IdentityHashMap<>();
    private final EntityType<?> defaultType;

    public SpawnEggItem(EntityType<?> defaultType, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        BY_ID.put(defaultType, this);
    }

    public static SpawnEggItem byId(EntityType<?> type) {
        Items.AIR.asItem(); // the vanilla items register themselves when Items loads
        return BY_ID.get(type);
    }

    /**
     * Using the egg on a mob of the egg's type spawns another one at the position; the egg is used
     * up outside creative. Empty when the egg is for another type.
     */
    public Optional<Mob> spawnOffspringFromSpawnEgg(Player player, Mob parent, EntityType<? extends Mob> type,
            ServerLevel level, Vec3 pos, ItemStack egg) {
        if (getType(egg) != type) return Optional.empty();
        // Spawns an adult through type.create, unlike Minecraft, which makes a baby (breed
        // offspring of an ageable parent), names it from the egg and spawns nothing when it cannot
        // be a baby.
        Mob offspring = type.create(level);
        if (offspring == null) return Optional.empty();
        offspring.moveTo(pos);
        level.addFreshEntityWithPassengers(offspring);
        if (!player.getAbilities().instabuild) egg.shrink(1);
        return Optional.of(offspring);
    }

    /** The type in the stack's entity data "id", else the egg's own type. */
    public EntityType<?> getType(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.ENTITY_DATA, CustomData.EMPTY);
        if (data.contains("id")) {
            ResourceLocation id = ResourceLocation.tryParse(data.copyTag().getString("id"));
            if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return BuiltInRegistries.ENTITY_TYPE.get(id);
        }
        return defaultType;
    }
}
