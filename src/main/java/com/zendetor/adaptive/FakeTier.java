/*
 * Fake-item tiers, ordered from lowest to highest, each with an id, energy, parallel count, quota
 * limit and display color.
 */
package com.zendetor.adaptive;

import net.minecraft.ChatFormatting;

public enum FakeTier {
    FLAWED("ae_flawed_fake", 256_000, 1, 1024, ChatFormatting.GRAY),
    PERFECT("ae_perfect_fake", 512_000, 2, 8192, ChatFormatting.GOLD),
    REAL("ae_real", 1_000_000, 8, 0, ChatFormatting.LIGHT_PURPLE);

    public final String id;
    public final int energy;
    public final int parallel;
    /**
     * Zero means no quota, as FakeQuotaData treats it.
     */
    public final int limit;
    public final ChatFormatting color;

    FakeTier(String id, int energy, int parallel, int limit, ChatFormatting color) {
        this.id = id;
        this.energy = energy;
        this.parallel = parallel;
        this.limit = limit;
        this.color = color;
    }

    /**
     * Compares ordinals, so REAL supports every tier and FLAWED only itself.
     */
    public boolean supports(FakeTier required) { return ordinal() >= required.ordinal(); }
}
