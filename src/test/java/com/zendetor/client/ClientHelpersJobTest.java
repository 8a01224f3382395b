/*
 * Checks client-side helpers on a loaded client: the bee sound of the world interaction machine,
 * ghost-block projections drawn by controllers, and an attack held back until the server answers a
 * container-protection check. Each test sets up blocks on the server through TestWorld and ticks
 * so the client copy catches up. It then drives client objects (level ticks, sound manager, event
 * bus, game mode) directly and asserts on the result. ghostSections is the shared probe: it posts
 * one render-stage event with a recording frustum and returns the boxes the renderers asked about.
 */
package com.zendetor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zendetor.AEBrewingBlockEntity;
import com.zendetor.AEContainerProtectionBlockEntity;
import com.zendetor.AEContainerProtectionMenu;
import com.zendetor.TestWorld;
import com.zendetor.WorldInteractionBlockEntity;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.BeeConversionRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.HostExample;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ClientHelpersJobTest {
    private static final Minecraft MINECRAFT = Minecraft.getInstance();

    @Test
    void worldMachineBuzzesOnceNearThePlayerWhileItsBeeJobRuns() {
        var player = HostExample.loadClient().player();
        TestWorld.item("productivebees:spawn_egg_honey");
        // Adds a bee conversion recipe (vanilla bee to honey bee, with sugar) straight into the
        // server recipe manager, so the machine has a job for the bee spawn egg in slot 0 and the
        // sugar in slot 1.
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("productivebees:conversion/honey"),
                new BeeConversionRecipe(() -> new BeeIngredient(ResourceLocation.parse("minecraft:bee")),
                        () -> new BeeIngredient(ResourceLocation.parse("productivebees:honey")), Ingredient.of(Items.SUGAR))));
        var pos = TestWorld.freeSpot();
        WorldInteractionBlockEntity machine = TestWorld.place("ae_world_interaction_machine", pos, player);
        TestWorld.power(machine, 10_000_000);
        machine.setItem(0, new ItemStack(Items.BEE_SPAWN_EGG));
        machine.setItem(1, new ItemStack(Items.SUGAR));
        // Twenty server ticks let the bee job start before the client side is checked.
        TestWorld.tick(20);
        var sounds = MINECRAFT.getSoundManager();

        // Puts the client player on top of the machine; the two client level ticks give the sound
        // helper its chance to start playing.
        MINECRAFT.player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        MINECRAFT.level.tick();
        MINECRAFT.level.tick();
        // Exactly one WorldMachineBeeSound may be playing, so ticking the level again must not
        // start a second copy.
        assertEquals(1, sounds.playing().stream().filter(WorldMachineBeeSound.class::isInstance).count());
        // Moves the player 40 blocks away; a single sound-manager tick must then have stopped the
        // bee sound.
        MINECRAFT.player.moveTo(pos.getX() + 40, pos.getY() + 1, pos.getZ());
        sounds.tick(false);
        assertTrue(sounds.playing().stream().noneMatch(WorldMachineBeeSound.class::isInstance));
    }

    /** The world sections the projection renderers build ghost meshes for in one frame drawn at the player. */
    private static List<AABB> ghostSections() {
        // Ten client ticks let the projection state settle before the frame is drawn.
        for (int i = 0; i < 10; i++) MINECRAFT.level.tick();
        List<AABB> asked = new ArrayList<>();
        // The frustum answers every visibility query by recording the box and returning List.add's
        // result, which for an ArrayList is true, so every section considered is both logged and
        // drawn.
        var frustum = new Frustum(new Matrix4f(), new Matrix4f()) {
            @Override
            public boolean isVisible(AABB box) {
                return asked.add(box);
            }
        };
        var camera = new Camera();
        // The camera is set up at the client player, whom the test has just moved onto the
        // controller.
        camera.setup(MINECRAFT.level, MINECRAFT.player, false, false, 0);
        // Posting the AFTER_BLOCK_ENTITIES stage with identity matrices and the recording frustum
        // runs the projection renderers' handlers as for one frame.
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, new PoseStack(),
                new Matrix4f(), new Matrix4f(), DeltaTracker.ZERO, camera, frustum));
        return asked;
    }

    @Test
    void projectingControllersShowGhostBlocksAroundThem() {
        var player = HostExample.loadClient().player();
        // Each controller id maps to the menu buttons that switch its projection on: 201 for the
        // two controllers, 0 then 1 for the display; the last button of each list is clicked again
        // later to switch it off.
        var projectButtons = Map.of("ae_factory_controller", List.of(201), "ae_reactors_controller", List.of(201),
                "ae_multiblock_display", List.of(0, 1));
        projectButtons.forEach((controller, buttons) -> {
            var pos = TestWorld.freeSpot();
            TestWorld.place(controller, pos, player);
            TestWorld.use(player, pos);
            buttons.forEach(button -> MINECRAFT.gameMode.handleInventoryButtonClick(player.containerMenu.containerId, button));
            TestWorld.tick(1);
            MINECRAFT.player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
            var sections = ghostSections();
            assertFalse(sections.isEmpty(), controller);
            // Every requested section box must lie within 48 blocks (squared distance 2304) of the
            // controller's centre, so a projection never reaches far from its controller.
            assertTrue(sections.stream().allMatch(box -> box.distanceToSqr(Vec3.atCenterOf(pos)) < 48 * 48), controller);

            // Clicking the list's last button a second time switches the projection off; one tick
            // later no section may be requested at all.
            MINECRAFT.gameMode.handleInventoryButtonClick(player.containerMenu.containerId, buttons.getLast());
            TestWorld.tick(1);
            assertTrue(ghostSections().isEmpty(), controller);
        });
    }

    @Test
    void anAttackHeldBackForTheVerdictResumesBreakingWhenTheServerAllowsIt() {
        var player = HostExample.loadClient().player();
        var spot = TestWorld.freeSpot();
        AEContainerProtectionBlockEntity host = TestWorld.place("ae_container_protection", spot, player);
        TestWorld.power(host, 100_000);
        TestWorld.use(player, spot);
        var menu = player.containerMenu;
        // Clicks BEGIN, DIGIT + 9 and APPLY in that order on the protection menu, entering the
        // digit 9 and applying it before the menu is closed.
        for (int id : new int[] {AEContainerProtectionMenu.BEGIN, AEContainerProtectionMenu.DIGIT + 9, AEContainerProtectionMenu.APPLY})
            MINECRAFT.gameMode.handleInventoryButtonClick(menu.containerId, id);
        player.closeContainer();
        BlockPos first = spot.offset(2, 0, 0), second = spot.offset(-2, 0, 0);
        for (var pos : List.of(first, second)) {
            // Two brewing machines stand two blocks east and west of the protection host, each
            // holding five nether wart in slot 3 so that neither is empty.
            AEBrewingBlockEntity small = TestWorld.place("ae_brewing", pos, player);
            small.setItem(3, new ItemStack(Items.NETHER_WART, 5));
        }
        TestWorld.tick(2);
        MINECRAFT.setScreen(null);

        // The crosshair rests on the first machine for one client tick and then moves to the
        // second, which is the block the attack below aims at.
        MINECRAFT.hitResult = new BlockHitResult(Vec3.atCenterOf(first), Direction.UP, first, false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        MINECRAFT.hitResult = new BlockHitResult(Vec3.atCenterOf(second), Direction.UP, second, false);
        MINECRAFT.options.keyAttack.setDown(true);
        // The attack-key event on the second machine must be cancelled and no breaking begun,
        // because the attack waits for the server's verdict.
        assertTrue(NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, MINECRAFT.options.keyAttack,
                InteractionHand.MAIN_HAND)).isCanceled());
        assertFalse(MINECRAFT.gameMode.isDestroying());

        // One server tick lets the verdict arrive; over the following client ticks the held attack
        // must resume, which shows as isDestroying becoming true.
        TestWorld.tick(1);
        for (int i = 0; i < 20; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        assertTrue(MINECRAFT.gameMode.isDestroying());
        // Releases the attack key and stops breaking so no pending attack is left behind for later
        // tests.
        MINECRAFT.options.keyAttack.setDown(false);
        MINECRAFT.gameMode.stopDestroyBlock();
    }
}
