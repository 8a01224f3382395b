// Stand-in for AppFlux's FluxKey: the ME key of stored energy of one energy type.
package com.glodblock.github.appflux.common.me.key;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;

import com.glodblock.github.appflux.common.me.key.type.EnergyType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class FluxKey extends AEKey {
    private static final Map<EnergyType, FluxKey> KEYS = new EnumMap<>(EnergyType.class);

    private static final Codec<EnergyType> ENERGY_CODEC = Codec.STRING.comapFlatMap(name -> {
        for (EnergyType type : EnergyType.values())
            if (type.name().toLowerCase(Locale.ROOT).equals(name)) return DataResult.success(type);
        return DataResult.error(() -> "Unknown energy type " + name);
    }, type -> type.name().toLowerCase(Locale.ROOT));

    public static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("appflux", "flux"),
            FluxKey.class, Component.literal("Energy")) {
        @Override
        public Codec<FluxKey> codec() {
            return ENERGY_CODEC.fieldOf("energy").codec().xmap(FluxKey::of, FluxKey::getEnergyType);
        }
    };

    private final EnergyType energyType;

    private FluxKey(EnergyType energyType) {
        this.energyType = energyType;
    }

    public static synchronized FluxKey of(EnergyType type) {
        return KEYS.computeIfAbsent(type, FluxKey::new);
    }

    public EnergyType getEnergyType() {
        return energyType;
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public Object getPrimaryKey() {
        return energyType;
    }

    @Override
    public ResourceLocation getId() {
        return ResourceLocation.fromNamespaceAndPath("appflux", energyType.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(energyType.name());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FluxKey key && key.energyType == energyType;
    }

    @Override
    public int hashCode() {
        return energyType.hashCode();
    }
}
