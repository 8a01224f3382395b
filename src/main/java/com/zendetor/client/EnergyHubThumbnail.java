/*
 * Supplies the energy hub thumbnail for a GUI. draw blits a bundled screenshot when the resource
 * manager has it. Otherwise it builds an isometric AWT picture of the structure through image,
 * copies it into a NativeImage, registers it once as a dynamic texture and reuses that cached
 * texture on every later call. image paints the cells back to front and draws only the east, south
 * and top faces whose neighbour cell is empty, handing each to face for projection and shading,
 * while color picks the tint from the block's registry path.
 */
package com.zendetor.client;

import com.zendetor.structure.EnergyHubFormation;
import com.zendetor.structure.MysticProjectionStructure;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Provides the blueprint preview and, when present, the real structure photo. */
public final class EnergyHubThumbnail {
    /**
     * Pixel size of the generated preview; the projection centre of 109 used in face is half of
     * this width.
     */
    private static final int WIDTH = 218;
    private static final int HEIGHT = 152;
    private static final ResourceLocation SCREENSHOT = ResourceLocation.parse(
            "ae2mm:textures/ae_energy_hub.png");
    /**
     * Cached preview texture, built on the first fallback draw and kept for every later call.
     */
    private static ResourceLocation texture;

    private EnergyHubThumbnail() {
    }

    /** Draws the screenshot when it exists, with the AWT preview as a fallback. */
    public static void draw(GuiGraphics graphics, int x, int y, int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getResourceManager().getResource(SCREENSHOT).isPresent()) {
            // Fits the 415 by 348 screenshot inside the box without distortion. For a 218 by 152
            // box the width becomes min(218, 152*415/348 = 181) = 181 and the height becomes
            // min(152, 218*348/415 = 182) = 152, so the picture is centred with an 18 pixel margin
            // on each side. Math.max keeps both sizes at least 1.
            int drawnWidth = Math.max(1, Math.min(width, height * 415 / 348));
            int drawnHeight = Math.max(1, Math.min(height, width * 348 / 415));
            graphics.blit(SCREENSHOT, x + (width - drawnWidth) / 2,
                    y + (height - drawnHeight) / 2, drawnWidth, drawnHeight,
                    0.0F, 0.0F, 415, 348, 415, 348);
            return;
        }
        // Built only once because the preview does not depend on the arguments.
        if (texture == null) {
            BufferedImage preview = image();

            NativeImage nativeImage = new NativeImage(WIDTH, HEIGHT, false);
            for (int imageY = 0; imageY < HEIGHT; imageY++) {
                for (int imageX = 0; imageX < WIDTH; imageX++) {
                    int argb = preview.getRGB(imageX, imageY);
                    // NativeImage.setPixelRGBA takes the colour packed as ABGR, so red and blue
                    // swap while alpha and green stay: 0xFF112233 becomes 0xFF332211.
                    int abgr = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF);
                    nativeImage.setPixelRGBA(imageX, imageY, abgr);
                }
            }
            texture = minecraft.getTextureManager().register("ae2mm_energy_hub",
                    new DynamicTexture(nativeImage));
        }
        // Unlike the screenshot, the preview is stretched to fill the whole box whatever its
        // aspect.
        graphics.blit(texture, x, y, width, height, 0.0F, 0.0F, WIDTH, HEIGHT, WIDTH, HEIGHT);
    }

    /** Creates one static isometric rendering of the blueprint. */
    public static BufferedImage image() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
        List<MysticProjectionStructure.Cell> cells = EnergyHubFormation.definition().cells();
        // Positions of all cells, used to skip faces that an adjacent cell hides.
        Set<BlockPos> occupied = cells.stream()
                .map(MysticProjectionStructure.Cell::offset)
                .collect(Collectors.toSet());

        // Sorts by depth so that cells nearer the viewer, with larger x+z or y, are painted later
        // and cover those behind them; cells with equal keys keep their list order because the
        // stream sort is stable.
        List<MysticProjectionStructure.Cell> ordered = cells.stream()
                .sorted(Comparator.comparingInt(cell -> {
                    BlockPos position = cell.offset();
                    return 4 * (position.getX() + position.getZ()) + 3 * position.getY();
                }))
                .toList();
        Graphics2D graphics = image.createGraphics();
        try {
            for (MysticProjectionStructure.Cell cell : ordered) {
                BlockPos position = cell.offset();
                int baseColor = color(BuiltInRegistries.BLOCK.getKey(
                        cell.state().getBlock()).getPath());
                int x = position.getX(), y = position.getY(), z = position.getZ();
                // Only the east, south and top faces can face the viewer in this projection, and a
                // face touching another cell is hidden. The neighbour position passed first is
                // also that face's first corner.
                if (!occupied.contains(position.east())) {
                    // Side faces are darkened, east more than south, so the three visible planes
                    // read as distinct.
                    face(graphics, baseColor, .69, position.east(),
                            new BlockPos(x + 1, y, z + 1), new BlockPos(x + 1, y + 1, z + 1),
                            new BlockPos(x + 1, y + 1, z));
                }
                if (!occupied.contains(position.south())) {
                    face(graphics, baseColor, .86, position.south(),
                            new BlockPos(x + 1, y, z + 1), new BlockPos(x + 1, y + 1, z + 1),
                            new BlockPos(x, y + 1, z + 1));
                }
                if (!occupied.contains(position.above())) {
                    face(graphics, baseColor, 1.0, position.above(),
                            new BlockPos(x + 1, y + 1, z), new BlockPos(x + 1, y + 1, z + 1),
                            new BlockPos(x, y + 1, z + 1));
                }
            }
        } finally {
            graphics.dispose();
        }
        return image;
    }

    private static void face(Graphics2D graphics, int baseColor, double brightness,
            BlockPos... corners) {
        int[] xs = new int[4];
        int[] ys = new int[4];
        for (int i = 0; i < corners.length; i++) {
            BlockPos corner = corners[i];
            // Projects a block corner to pixels around the point (109, 70). x moves 1.96 per unit
            // of x minus z, and y moves down 0.7 per unit of x plus z and up 2.18 per block of
            // height, so corner (10, 0, 0) lands at (129, 77).
            xs[i] = (int) Math.round(109 + (corner.getX() - corner.getZ()) * 1.96);
            ys[i] = (int) Math.round(70 + (corner.getX() + corner.getZ()) * .7
                    - corner.getY() * 2.18);
        }
        // Each channel is scaled by brightness and truncated, so an orange red byte of 0xDA at
        // 0.69 gives 150.
        graphics.setColor(new Color(
                (int) (((baseColor >> 16) & 0xFF) * brightness),
                (int) (((baseColor >> 8) & 0xFF) * brightness),
                (int) ((baseColor & 0xFF) * brightness)));
        graphics.fillPolygon(xs, ys, 4);
    }

    /**
     * Matches substrings of the registry path in a fixed order and returns the first hit, so the
     * order settles overlaps: "white_stained_glass" gets the quartz white, not the glass tint.
     * Unmatched blocks fall back to a neutral grey.
     */
    private static int color(String block) {
        if (block.contains("orange") || block.contains("magma") || block.contains("campfire")) {
            return 0xDA7836;
        }
        if (block.contains("deepslate") || block.contains("black")) {
            return 0x414654;
        }
        if (block.contains("quartz") || block.contains("diorite") || block.contains("white")) {
            return 0xE2E0D9;
        }
        if (block.contains("lantern") || block.contains("beacon") || block.contains("end_rod")) {
            return 0xD7F4EE;
        }
        if (block.contains("glass") || block.contains("cyan")) {
            return 0x72999E;
        }
        if (block.contains("red_sandstone")) {
            return 0xA85F42;
        }
        if (block.contains("display")) {
            return 0x63578C;
        }
        if (block.contains("iron")) {
            return 0xA1A7AC;
        }
        if (block.contains("hay")) {
            return 0xBDA259;
        }
        if (block.contains("gray")) {
            return 0x757981;
        }
        return 0xA4A6AA;
    }
}
