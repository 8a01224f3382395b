/*
 * Runs the mod's client rendering pieces on a loaded client. Every registered block entity
 * renderer is built and asked to render a freshly placed instance read from the client level. The
 * atomic reconstructor's synced display item, and the world interaction machine's block and item
 * tints and its no_rod item property, are checked. The factory casing geometry is then baked
 * against the fake JSON context CASING_JSON to check how its faces split next to another casing.
 */
package com.zendetor.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.zendetor.ModBlocks;
import com.zendetor.ReconstructorBlockEntity;
import com.zendetor.TestWorld;
import com.zendetor.WorldInteractionBlock;


import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.HostExample;
import net.neoforged.neoforge.client.RenderTypeGroup;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RenderersJobTest {
    /** What a casing model JSON gives its geometry: the "all" and "connected" textures. */
    private static final IGeometryBakingContext CASING_JSON = new IGeometryBakingContext() {
        // Any texture name the geometry asks for resolves to ae2mm:block/casing_<name> on the
        // block atlas, so "connected" becomes block/casing_connected.
        public Material getMaterial(String name) {
            return new Material(TextureAtlas.LOCATION_BLOCKS, ResourceLocation.fromNamespaceAndPath("ae2mm", "block/casing_" + name));
        }
        public boolean useAmbientOcclusion() { return true; }
        public boolean useBlockLight() { return true; }
        public boolean isGui3d() { return true; }
        public ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
        public ResourceLocation getRenderTypeHint() { return null; }
        public RenderTypeGroup getRenderType(ResourceLocation name) { return RenderTypeGroup.EMPTY; }
    };

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void registeredRenderersColoursAndCasingModelRun() {
        var player = HostExample.loadClient().player();
        var minecraft = Minecraft.getInstance();
        // Builds every registered block entity renderer provider; the map must hold exactly 11
        // renderers, so adding or dropping a registration fails here first.
        var renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(minecraft.getItemRenderer(), minecraft.font));
        assertEquals(11, renderers.size());
        // Each renderer is used through a raw cast so any block entity can be passed to it; it
        // draws at partial tick 0.5, full brightness and with no overlay.
        renderers.forEach((type, renderer) -> {
            var at = TestWorld.freeSpot();
            // Places the block named by the type's registry path, so each type's path has to be a
            // placeable block id.
            TestWorld.place(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type).getPath(), at, player);
            // Reads from minecraft.level, the client's copy, so the renderer gets what the client
            // would draw.
            BlockEntity shown = minecraft.level.getBlockEntity(at);
            assertEquals(type, shown.getType());
            ((BlockEntityRenderer) renderer).render(shown, 0.5F, new PoseStack(), minecraft.renderBuffers().bufferSource(),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        });

        var spot = TestWorld.freeSpot();
        ReconstructorBlockEntity reconstructor = TestWorld.place("ae_atomic_reconstructor", spot, player);
        // The server copy gets three netherrack; after one tick the client copy is a separate
        // object whose displayed material is netherrack with a count of 1, whatever the input
        // count.
        reconstructor.setItem(ReconstructorBlockEntity.INPUT, new ItemStack(Items.NETHERRACK, 3));
        TestWorld.tick(1);
        var shown = (ReconstructorBlockEntity) minecraft.level.getBlockEntity(spot);
        assertNotSame(reconstructor, shown);
        assertTrue(shown.displayedMaterial().is(Items.NETHERRACK));
        assertEquals(1, shown.displayedMaterial().getCount());

        var pos = TestWorld.freeSpot();
        var machine = ModBlocks.AE_WORLD_INTERACTION_MACHINE.get().defaultBlockState();
        // Tint indices 0 and 1 return fixed colours and index 2 returns -1, meaning no tint.
        assertEquals(0x3f76e4, minecraft.getBlockColors().getColor(machine, TestWorld.level(), pos, 0));
        assertEquals(0xb7e1e8, minecraft.getBlockColors().getColor(machine, TestWorld.level(), pos, 1));
        assertEquals(-1, minecraft.getBlockColors().getColor(machine, TestWorld.level(), pos, 2));
        var item = new ItemStack(ModBlocks.AE_WORLD_INTERACTION_MACHINE_ITEM.get());
        // The item's tint for index 1 is the same RGB as block index 1, with the alpha byte set to
        // FF.
        assertEquals(0xFFb7e1e8, minecraft.getItemColors().getColor(item, 1));
        var noRod = ResourceLocation.parse("ae2mm:no_rod");
        // With no BLOCK_STATE component the no_rod property reads 0; once the item's block state
        // has ROD set to false it reads 1.
        assertEquals(0F, ItemProperties.getProperty(item, noRod).call(item, null, null, 0));
        item.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(WorldInteractionBlock.ROD, false));
        assertEquals(1F, ItemProperties.getProperty(item, noRod).call(item, null, null, 0));
    }

    @Test
    void casingModelSplitsFacesThatTouchAnotherCasing() {
        var loaders = HostExample.loadClient().geometryLoaders();
        var sprites = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        // The factory_casing loader reads an empty JSON object, and the result is baked against
        // CASING_JSON with sprites looked up on the block atlas.
        var model = loaders.get(ResourceLocation.parse("ae2mm:factory_casing")).read(new JsonObject(), null)
                .bake(CASING_JSON, null, material -> sprites.apply(material.texture()), null, ItemOverrides.EMPTY);

        var pos = TestWorld.freeSpot();
        var casing = ModBlocks.AE_FACTORY_CASING.get().defaultBlockState();
        TestWorld.level().setBlockAndUpdate(pos, casing);
        TestWorld.level().setBlockAndUpdate(pos.east(), casing);
        // Model data is computed from the level at pos, so it reflects the casing placed just to
        // the east.
        var data = model.getModelData(TestWorld.level(), pos, casing, ModelData.EMPTY);
        var random = RandomSource.create(0);
        // With that neighbour the UP face splits into 4 quads while the touching EAST face is 1
        // quad; with empty model data UP is a single quad.
        assertEquals(4, model.getQuads(casing, Direction.UP, random, data, null).size());
        assertEquals(1, model.getQuads(casing, Direction.EAST, random, data, null).size());
        assertEquals(1, model.getQuads(casing, Direction.UP, random, ModelData.EMPTY, null).size());
    }
}
