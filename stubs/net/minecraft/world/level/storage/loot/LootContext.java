// Stand-in for Minecraft's LootContext: a loot roll in progress (its parameters and random source).
package net.minecraft.world.level.storage.loot;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;

    private LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public ServerLevel getLevel() { return params.getLevel(); }

    public RandomSource getRandom() { return random; }

    public float getLuck() { return params.getLuck(); }

    public boolean hasParam(LootContextParam<?> param) { return params.hasParam(param); }

    public <T> T getParamOrNull(LootContextParam<T> param) { return params.getParamOrNull(param); }

    public static class Builder {
        private final LootParams params;

        public Builder(LootParams params) { this.params = params; }

        /** The context; it rolls with the level's random source (random sequences are not kept here). */
        public LootContext create(Optional<ResourceLocation> randomSequence) {
            return new LootContext(params, params.getLevel().getRandom());
        }
    }
}
