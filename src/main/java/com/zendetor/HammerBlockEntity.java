/*
 * Hammer variant of the sieve block entity: the base class drives the work and calls these hooks.
 * They hand progress, duration, saving and loading to one HammerWork, and they take accepted
 * materials and choices from the level's HammerRecipes.
 */
package com.zendetor;

import appeng.api.config.PowerUnit;

import com.zendetor.hammer.HammerRecipes;
import com.zendetor.hammer.HammerWork;
import com.zendetor.sieve.SieveWork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;

public final class HammerBlockEntity extends SieveBlockEntity {
    public static final String ID = "ae_hammer";

    /**
     * Holds the job in progress, which is persisted through saveWork and loadWork.
     */
    private final HammerWork hammer = new HammerWork();

    public HammerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.AE_HAMMER.get(), ModBlocks.AE_HAMMER.get(), pos, state, true);
    }

    @Override
    protected int workProgress() {
        return hammer.progress();
    }

    @Override
    protected int workDuration() {
        return hammer.duration();
    }

    @Override
    protected CompoundTag saveWork(HolderLookup.Provider registries) {
        return hammer.save(registries);
    }

    @Override
    protected void loadWork(CompoundTag tag, HolderLookup.Provider registries) {
        hammer.load(tag, registries);
    }

    @Override
    protected boolean acceptsMaterial(ItemStack stack) {
        return HammerRecipes.get(level).accepts(stack);
    }

    @Override
    public List<ItemStack> availableChoices() {
        return HammerRecipes.get(level).choices();
    }

    @Override
    protected boolean process(
            ServerLevel level,
            ItemStack accelerator,
            int speed,
            int overclock) {
        // A mace accelerator counts as speed level 5; any other accelerator uses its Efficiency
        // enchantment level, and SieveWork.duration combines that with speed and overclock.
        int speedLevel = accelerator.is(Items.MACE) ? 5 : enchant(accelerator, Enchantments.EFFICIENCY);
        // Energy is 1000 FE converted to AE units, and the loot context is passed as a supplier so
        // it is built only when the tick asks for it.
        return hammer.tick(
                this,
                9,
                HammerRecipes.get(level),
                accelerator,
                SieveWork.duration(speed, overclock, speedLevel),
                PowerUnit.FE.convertTo(PowerUnit.AE, 1000.0),
                () -> lootContext(level));
    }
}
