// Stand-in for AE2 Lightning Tech's LightningKey: the ME key of stored lightning, one per voltage tier.
package com.moakiee.ae2lt.me.key;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class LightningKey extends AEKey {
    public enum Tier {
        HIGH_VOLTAGE, EXTREME_HIGH_VOLTAGE;

        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Tier byName(String name) {
            for (Tier tier : values()) if (tier.getSerializedName().equals(name)) return tier;
            return null;
        }
    }

    private static final Codec<Tier> TIER_CODEC = Codec.STRING.comapFlatMap(name -> {
        Tier tier = Tier.byName(name);
        return tier == null ? DataResult.error(() -> "Unknown lightning tier " + name) : DataResult.success(tier);
    }, Tier::getSerializedName);

    public static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2lt", "lightning"),
            LightningKey.class, Component.literal("Lightning")) {
        @Override
        public Codec<LightningKey> codec() {
            return TIER_CODEC.fieldOf("tier").codec().xmap(LightningKey::of, LightningKey::tier);
        }
    };

    public static final LightningKey HIGH_VOLTAGE = new LightningKey(Tier.HIGH_VOLTAGE);
    public static final LightningKey EXTREME_HIGH_VOLTAGE = new LightningKey(Tier.EXTREME_HIGH_VOLTAGE);

    private final Tier tier;

    private LightningKey(Tier tier) {
        this.tier = tier;
    }

    public static LightningKey of(Tier tier) {
        return tier == Tier.EXTREME_HIGH_VOLTAGE ? EXTREME_HIGH_VOLTAGE : HIGH_VOLTAGE;
    }

    public Tier tier() {
        return tier;
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public Object getPrimaryKey() {
        return tier;
    }

    @Override
    public ResourceLocation getId() {
        return ResourceLocation.fromNamespaceAndPath("ae2lt", tier.getSerializedName());
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(tier == Tier.HIGH_VOLTAGE ? "High Voltage Lightning" : "Extreme High Voltage Lightning");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LightningKey key && key.tier == tier;
    }

    @Override
    public int hashCode() {
        return tier.hashCode();
    }
}
