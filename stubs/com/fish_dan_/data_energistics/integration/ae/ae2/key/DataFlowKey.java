// Stand-in for Data Energistics' DataFlowKey: the single ME key of stored data flow.
package com.fish_dan_.data_energistics.integration.ae.ae2.key;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class DataFlowKey extends AEKey {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("data_energistics", "data_flow");
    private static final DataFlowKey INSTANCE = new DataFlowKey();

    public static final AEKeyType TYPE = new AEKeyType(ID, DataFlowKey.class, Component.literal("Data Flow")) {
        @Override
        public Codec<DataFlowKey> codec() {
            return MapCodec.unit(DataFlowKey::of).codec();
        }
    };

    private DataFlowKey() {
    }

    public static DataFlowKey of() {
        return INSTANCE;
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    public Object getPrimaryKey() {
        return ID;
    }

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    @Override
    public Component getDisplayName() {
        return Component.literal("Data Flow");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataFlowKey;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }
}
