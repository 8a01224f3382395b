/*
 * Checks the two tools' special rules against Draconic Evolution's guardian. The blade removes a
 * guardian at once, also when it hits a part belonging to that guardian, while leaving other mobs
 * unhurt. The pickaxe in creative mode breaks only chaos crystals, and in survival it fails to
 * destroy ordinary stone. Helpers put a tool in a test player's main hand, spawn entities into the
 * test level and supply the chaos crystal block. A second test shows an ordinary pickaxe damaging
 * a chicken without removing the guardian.
 */
package com.zendetor.items;

import com.brandon3055.draconicevolution.entity.guardian.DraconicGuardianEntity;
import com.brandon3055.draconicevolution.entity.guardian.DraconicGuardianPartEntity;
import com.zendetor.ModBlocks;
import com.zendetor.TestWorld;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VirtueToolsJobTest {
    /**
     * A guardian entity type built directly, 16 wide and 8 high, passed to every guardian made
     * here.
     */
    private static final EntityType<DraconicGuardianEntity> GUARDIAN = new EntityType<>(DraconicGuardianEntity::new, 16F, 8F);

    /**
     * Reuses the registered draconicevolution:chaos_crystal block when present; otherwise
     * registers a plain block under that id, so later calls find it through getOptional.
     */
    private static Block chaosCrystal() {
        var id = ResourceLocation.fromNamespaceAndPath("draconicevolution", "chaos_crystal");
        return BuiltInRegistries.BLOCK.getOptional(id)
                .orElseGet(() -> Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of())));
    }

    private static ServerPlayer holding(ItemStack stack) {
        var player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return player;
    }

    private static <T extends Entity> T spawn(T entity) {
        TestWorld.level().addFreshEntity(entity);
        return entity;
    }

    @Test
    void bladeKillsTheChaosGuardianAndPickaxeMinesOnlyChaosCrystals() {
        var blade = holding(new ItemStack(ModBlocks.BLADE_OF_BENEVOLENCE.get()));
        var guardian = spawn(new DraconicGuardianEntity(GUARDIAN, TestWorld.level()));
        var chicken = spawn(EntityType.CHICKEN.create(TestWorld.level()));
        blade.attack(guardian);
        assertTrue(guardian.isRemoved());
        blade.attack(chicken);
        // The blade leaves the chicken at full health, so its effect is limited to the guardian.
        assertEquals(chicken.getMaxHealth(), chicken.getHealth());

        var pickaxe = holding(new ItemStack(ModBlocks.PICKAXE_OF_RIGHTEOUSNESS.get()));
        BlockPos crystal = TestWorld.freeSpot();
        // Stone sits directly above the crystal, and the player is moved to the block above the
        // stone, next to both targets.
        BlockPos stone = crystal.above();
        TestWorld.level().setBlockAndUpdate(crystal, chaosCrystal().defaultBlockState());
        TestWorld.level().setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        pickaxe.moveTo(Vec3.atCenterOf(stone.above()));
        pickaxe.setGameMode(GameType.CREATIVE);
        // Both breaks go through the creative break action, and only the crystal may turn to air.
        pickaxe.gameMode.handleBlockBreakAction(stone, Direction.UP);
        pickaxe.gameMode.handleBlockBreakAction(crystal, Direction.UP);
        assertTrue(TestWorld.level().getBlockState(stone).is(Blocks.STONE));
        assertTrue(TestWorld.level().getBlockState(crystal).isAir());
        // Back in survival, destroyBlock on the stone must report false and leave the stone in
        // place.
        pickaxe.setGameMode(GameType.SURVIVAL);
        assertFalse(pickaxe.gameMode.destroyBlock(stone));
        assertTrue(TestWorld.level().getBlockState(stone).is(Blocks.STONE));
    }

    @Test
    void aHitOnAGuardianPartKillsItsDragonWhileOtherWeaponsAttackAsUsual() {
        var guardian = spawn(new DraconicGuardianEntity(GUARDIAN, TestWorld.level()));
        var chicken = spawn(EntityType.CHICKEN.create(TestWorld.level()));
        // The part is built around the guardian but never added to the level; the blade hitting it
        // must still remove the guardian it belongs to.
        var part = new DraconicGuardianPartEntity(guardian);
        var pickaxe = holding(new ItemStack(Items.DIAMOND_PICKAXE));
        // A plain diamond pickaxe attacks as usual: the guardian stays and the chicken loses
        // health.
        pickaxe.attack(guardian);
        pickaxe.attack(chicken);
        assertFalse(guardian.isRemoved());
        assertTrue(chicken.getHealth() < chicken.getMaxHealth());
        holding(new ItemStack(ModBlocks.BLADE_OF_BENEVOLENCE.get())).attack(part);
        assertTrue(guardian.isRemoved());
    }
}
