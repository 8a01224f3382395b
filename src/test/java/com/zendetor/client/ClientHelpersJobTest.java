package com.zendetor.client;

import com.zendetor.TestWorld;
import com.zendetor.WorldInteractionBlockEntity;

import cy.jdkdigital.productivebees.common.crafting.ingredient.BeeIngredient;
import cy.jdkdigital.productivebees.common.recipe.BeeConversionRecipe;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.loading.HostExample;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ClientHelpersJobTest {
    @Test
    void worldMachineBuzzesNearThePlayerWhileItsBeeJobRuns() {
        var player = HostExample.loadClient().player();
        var minecraft = Minecraft.getInstance();
        TestWorld.item("productivebees:spawn_egg_honey");
        TestWorld.host().server().getRecipeManager().add(new RecipeHolder<>(ResourceLocation.parse("productivebees:conversion/honey"),
                new BeeConversionRecipe(() -> new BeeIngredient(ResourceLocation.parse("minecraft:bee")),
                        () -> new BeeIngredient(ResourceLocation.parse("productivebees:honey")), Ingredient.of(Items.SUGAR))));
        var pos = TestWorld.freeSpot();
        WorldInteractionBlockEntity machine = TestWorld.place("ae_world_interaction_machine", pos, player);
        TestWorld.power(machine, 10_000_000);
        machine.setItem(0, new ItemStack(Items.BEE_SPAWN_EGG));
        machine.setItem(1, new ItemStack(Items.SUGAR));
        for (int i = 0; i < 40 && machine.displayKind() == null; i++) TestWorld.tick(1);
        System.out.println("KIND " + machine.displayKind() + " power " + machine.getAECurrentPower());
        WorldInteractionBlockEntity client = TestWorld.toClient(pos);
        System.out.println("CLIENT KIND " + client.displayKind());
        minecraft.player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        minecraft.level.tick();
        System.out.println("SOUNDS " + minecraft.getSoundManager().playing());
        minecraft.player.moveTo(pos.getX() + 40, pos.getY() + 1, pos.getZ() + 0.5);
        minecraft.getSoundManager().tick(false);
        System.out.println("SOUNDS " + minecraft.getSoundManager().playing());
    }

    @Test
    void ghosts() throws Exception {
        Class.forName("mekanism.common.registries.MekanismBlocks");
        var player = HostExample.loadClient().player();
        var minecraft = Minecraft.getInstance();
        var pos = TestWorld.freeSpot();
        com.zendetor.FactoryControllerBlockEntity controller = TestWorld.place("ae_factory_controller", pos, player);
        TestWorld.use(player, pos);
        minecraft.gameMode.handleInventoryButtonClick(player.containerMenu.containerId, 201);
        System.out.println("PROJ " + controller.projectionEnabled() + " enabled " + com.zendetor.factory.FactoryStructures.enabled());
        com.zendetor.FactoryControllerBlockEntity client = TestWorld.toClient(pos);
        System.out.println("CLIENT PROJ " + client.projectionEnabled());
        minecraft.player.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
        var asked = new java.util.ArrayList<net.minecraft.world.phys.AABB>();
        var frustum = new net.minecraft.client.renderer.culling.Frustum(new org.joml.Matrix4f(), new org.joml.Matrix4f()) {
            @Override public boolean isVisible(net.minecraft.world.phys.AABB box) { asked.add(box); return true; }
        };
        var camera = new net.minecraft.client.Camera();
        camera.setup(minecraft.level, minecraft.player, false, false, 0);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(
                net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, new com.mojang.blaze3d.vertex.PoseStack(),
                new org.joml.Matrix4f(), new org.joml.Matrix4f(), net.minecraft.client.DeltaTracker.ZERO, camera, frustum));
        System.out.println("ASKED " + asked + " around " + pos);
    }
}
