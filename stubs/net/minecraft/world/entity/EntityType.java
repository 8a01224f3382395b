// Stand-in for Minecraft's EntityType: a registered kind of entity with its factory and size.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.Util;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> VANILLA = new LinkedHashMap<>();

    public static final EntityType<Bee> BEE = vanilla("bee", Bee::new, 0.7F, 0.6F);
    /**
     * Here the chicken type creates a plain Mob, while Minecraft's chicken type creates a Chicken.
     */
    public static final EntityType<Mob> CHICKEN = vanilla("chicken", Mob::new, 0.4F, 0.7F);
    public static final EntityType<FishingHook> FISHING_BOBBER = vanilla("fishing_bobber", FishingHook::new, 0.25F, 0.25F);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", LightningBolt::new, 0.0F, 0.0F);
    public static final EntityType<Player> PLAYER = vanilla("player", null, 0.6F, 1.8F);

    static {
        // Registered after every constant exists, so registry bootstrapping sees them all.
        VANILLA.forEach((name, type) -> Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type));
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private String descriptionId;

    /**
     * Only a factory and a size are taken, so create never checks feature flags, unlike
     * Minecraft's type, which has them and gives null when the level does not enable them.
     */
    public EntityType(EntityFactory<T> factory, float width, float height) {
        this.factory = factory;
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, EntityFactory<T> factory, float width, float height) {
        EntityType<T> type = new EntityType<>(factory, width, height);
        VANILLA.put(name, type);
        return type;
    }

    /** A new entity of this type in the level, or null when the type cannot be created from a factory. */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public String getDescriptionId() {
        if (descriptionId == null) descriptionId = Util.makeDescriptionId("entity", BuiltInRegistries.ENTITY_TYPE.getKey(this));
        return descriptionId;
    }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
