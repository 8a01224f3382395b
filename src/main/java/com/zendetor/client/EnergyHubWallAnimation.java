/*
 * Loads an animated GIF from the resources on each resource reload, packs its frames into sprite
 * sheet textures and draws the current frame as a full-bright quad in front of a block face.
 * prepare decodes the file into a Clip in the background and turns any failure into an empty clip.
 * apply runs afterwards on the game thread: it frees the previous sheet textures, registers the
 * new ones, and publishes the frame UVs, cumulative end times and quad size in static fields.
 * render reads that shared state, picks a frame with frameAt from the elapsed time, and draws
 * nothing while no frames are loaded.
 */
package com.zendetor.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.w3c.dom.Node;

final class EnergyHubWallAnimation extends SimplePreparableReloadListener<EnergyHubWallAnimation.Clip> {
    private static final ResourceLocation GIF = ResourceLocation.parse(
            "ae2mm:textures/pig.gif");
    /**
     * Pause added after the last frame before the loop restarts; frameAt keeps the last frame
     * showing during it.
     */
    private static final int GAP_MS = 1_000;
    /**
     * Longest side, in pixels, that a frame is scaled down to on a sheet; smaller GIFs keep their
     * size.
     */
    private static final int FRAME_EDGE = 256;
    /**
     * Upper bound for sheet width and height, and for the GIF's logical screen size.
     */
    private static final int PAGE_EDGE = 1024;
    /**
     * Frameless result, returned when the GIF is missing or cannot be decoded, so apply clears the
     * animation.
     */
    private static final Clip EMPTY = new Clip(0, 0, new long[0], List.of());

    /**
     * Written by apply and read by render; each reload replaces these references rather than
     * editing them. frames[i] is the picture shown until frameEnds[i].
     */
    private static List<ResourceLocation> pages = List.of();
    private static Frame[] frames = new Frame[0];
    private static long[] frameEnds = new long[0];
    /**
     * Half the quad's width and height in blocks; the longer side is 1, so the picture spans two
     * blocks along it.
     */
    private static float halfWidth;
    private static float halfHeight;

    /**
     * One decoded animation: the frame cell size in pixels on the sheets, the cumulative end time
     * of each frame in milliseconds, and the sheets holding the frames in row-major order.
     */
    record Clip(int width, int height, long[] ends, List<BufferedImage> pages) {
    }

    private record Frame(ResourceLocation texture, float u0, float v0,
            float u1, float v1) {
    }

    @Override
    protected Clip prepare(ResourceManager manager, ProfilerFiller profiler) {
        Optional<Resource> resource = manager.getResource(GIF);
        if (resource.isEmpty()) {
            return EMPTY;
        }
        // Decoding errors, including malformed numbers in the metadata, are logged and replaced by
        // the empty clip so the reload still continues.
        try (InputStream stream = resource.get().open()) {
            return decode(stream);
        } catch (IOException | RuntimeException exception) {
            LogUtils.getLogger().warn("Could not load the AE Energy Hub animation {}", GIF, exception);
            return EMPTY;
        }
    }

    @Override
    protected void apply(Clip clip, ResourceManager manager, ProfilerFiller profiler) {
        TextureManager textures = Minecraft.getInstance().getTextureManager();
        // Frees the previous reload's sheets first; the ids restart at pig_0 each time.
        pages.forEach(textures::release);

        List<ResourceLocation> nextPages = new ArrayList<>();
        List<Frame> nextFrames = new ArrayList<>();
        for (BufferedImage page : clip.pages()) {
            ResourceLocation id = ResourceLocation.parse(
                    "ae2mm:energy_hub/pig_" + nextPages.size());
            int width = page.getWidth(), height = page.getHeight();
            NativeImage image = new NativeImage(width, height, false);
            int[] line = new int[width];
            for (int y = 0; y < height; y++) {
                page.getRGB(0, y, width, 1, line, 0, width);
                for (int x = 0; x < width; x++) {
                    int color = line[x];
                    image.setPixelRGBA(x, y, color & 0xFF00FF00
                            | ((color & 0xFF) << 16) | ((color >>> 16) & 0xFF));
                }
            }
            textures.register(id, new DynamicTexture(image));
            nextPages.add(id);
            // Walks the sheet's cells in the same row-major order decode filled them, stopping at
            // one frame per end time so blank cells on the last sheet are never added.
            for (int y = 0; y < height && nextFrames.size() < clip.ends().length; y += clip.height()) {
                for (int x = 0; x < width && nextFrames.size() < clip.ends().length; x += clip.width()) {
                    // UVs are inset by half a texel so sampling stays inside the cell instead of
                    // reaching the neighbouring frame.
                    nextFrames.add(new Frame(id,
                            (x + .5F) / width,
                            (y + .5F) / height,
                            (x + clip.width() - .5F) / width,
                            (y + clip.height() - .5F) / height));
                }
            }
        }
        pages = List.copyOf(nextPages);
        frames = nextFrames.toArray(Frame[]::new);
        frameEnds = clip.ends();
        // Normalises the quad so its longer side is 1: a 256 by 144 frame gives halfWidth 1 and
        // halfHeight 0.5625. The max with 1 avoids dividing by zero for the empty clip, whose
        // sizes are 0.
        int edge = Math.max(1, Math.max(clip.width(), clip.height()));
        halfWidth = (float) clip.width() / edge;
        halfHeight = (float) clip.height() / edge;
    }

    /**
     * Maps elapsed time to a frame index, or to -1 when there are no frames. ends must strictly
     * increase, and decode guarantees this because every frame adds at least 10 ms.
     */
    static int frameAt(long[] ends, long elapsedMillis) {
        if (ends.length == 0) {
            return -1;
        }
        // A loop lasts the last end time plus the gap. Clamping keeps the position below the last
        // end during the gap, and searching for position + 1 returns the first frame whose end
        // exceeds the position. With ends 100, 200, 300, 0 ms gives frame 0, 100 ms frame 1, 250
        // ms frame 2, 1000 ms stays on frame 2, and 1300 ms wraps to frame 0; negative times count
        // as 0.
        long loop = ends[ends.length - 1] + GAP_MS;
        long position = Math.max(0, elapsedMillis) % loop;
        int found = Arrays.binarySearch(ends, Math.min(position, ends[ends.length - 1] - 1) + 1);
        // An exact hit means the position is that frame's last millisecond; otherwise the
        // insertion point is the frame.
        return found >= 0 ? found : -found - 1;
    }

    static void render(Direction front, double elapsedMillis, PoseStack pose,
            MultiBufferSource buffers) {
        int index = frameAt(frameEnds, (long) elapsedMillis);
        if (index < 0) {
            return;
        }

        Frame frame = frames[index];
        pose.pushPose();
        try {
            // Moves to the block centre and turns about the vertical axis by the facing's
            // rotation, so the later offsets are measured in the facing's frame.
            pose.translate(.5, .5, .5);
            pose.mulPose(Axis.YP.rotationDegrees(-front.toYRot()));
            // Puts the quad centre half a block sideways and a block and a half up, 0.003 beyond
            // the face that lies half a block from the centre, so it sits just in front of that
            // surface rather than in it.
            pose.translate(.5, 1.5, .503);
            VertexConsumer consumer = buffers.getBuffer(
                    RenderType.entityTranslucentEmissive(frame.texture()));
            // Corners run bottom-left, bottom-right, top-right, top-left, counter-clockwise seen
            // from +Z to match the normal. Bottom corners take v1 because texture v grows
            // downward. Full block and sky light make the picture lit the same
            // everywhere.
            for (int corner = 0; corner < 4; corner++) {
                boolean left = corner == 0 || corner == 3;
                boolean bottom = corner < 2;
                consumer.addVertex(pose.last(), left ? -halfWidth : halfWidth,
                                bottom ? -halfHeight : halfHeight, 0)
                        .setColor(255, 255, 255, 255)
                        .setUv(left ? frame.u0() : frame.u1(),
                                bottom ? frame.v1() : frame.v0())
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(LightTexture.FULL_BRIGHT)
                        .setNormal(pose.last(), 0, 0, 1);
            }
        } finally {
            // Restores the pose even if a draw call throws.
            pose.popPose();
        }
    }

    static Clip decode(InputStream stream) throws IOException {
        Iterator<ImageReader> found = ImageIO.getImageReadersByFormatName("gif");
        if (!found.hasNext()) {
            throw new IOException("GIF decoder unavailable");
        }
        ImageReader reader = found.next();
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(stream)) {
            reader.setInput(input);
            Node global = reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
            Node screen = child(global, "LogicalScreenDescriptor");
            int width = integer(screen, "logicalScreenWidth", 0);
            int height = integer(screen, "logicalScreenHeight", 0);
            // Passing true makes the reader scan the whole stream to count frames. Accepted input
            // is at most 1024 pixels per side and 1 to 128 frames.
            int count = reader.getNumImages(true);
            if (width < 1 || height < 1 || width > PAGE_EDGE || height > PAGE_EDGE || count < 1 || count > 128) {
                throw new IOException("Unsupported Energy Hub GIF dimensions or frame count");
            }

            // Scales frames down, never up, so the longer side is 256. A 480 by 270 GIF gives 256
            // by 144 cells, 4 columns and 7 rows, which is 28 frames per sheet; a 100 by 50 GIF
            // keeps its size.
            int longest = Math.max(FRAME_EDGE, Math.max(width, height));
            int frameWidth = Math.max(1, width * FRAME_EDGE / longest);
            int frameHeight = Math.max(1, height * FRAME_EDGE / longest);
            int columns = PAGE_EDGE / frameWidth;
            int capacity = columns * (PAGE_EDGE / frameHeight);
            List<BufferedImage> sheets = new ArrayList<>();
            long[] ends = new long[count];
            long time = 0;

            // GIF frames are patches drawn at an offset over what came before, so this canvas
            // keeps the full picture between frames.
            BufferedImage offscreen = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D painter = offscreen.createGraphics();
            try {
                BufferedImage page = null;
                for (int i = 0; i < count; i++) {
                    int cell = i % capacity;
                    // A new sheet starts every capacity frames and is sized to the frames it will
                    // hold, so with 30 frames and capacity 28 the second sheet is 512 by 144.
                    if (cell == 0) {
                        int frames = Math.min(count - i, capacity);
                        page = new BufferedImage(frameWidth * Math.min(frames, columns),
                                frameHeight * Math.ceilDiv(frames, columns), BufferedImage.TYPE_INT_ARGB);
                        sheets.add(page);
                    }
                    Node metadata = reader.getImageMetadata(i)
                            .getAsTree("javax_imageio_gif_image_1.0");
                    Node frame = child(metadata, "ImageDescriptor");
                    int left = integer(frame, "imageLeftPosition", 0);
                    int top = integer(frame, "imageTopPosition", 0);
                    Node graphic = child(metadata, "GraphicControlExtension");
                    String disposal = attribute(graphic, "disposalMethod", "none");
                    // restoreToPrevious needs the canvas as it was before this frame, so it is
                    // copied before drawing and put back after the cut.
                    WritableRaster saved = disposal.equals("restoreToPrevious")
                            ? offscreen.copyData(null) : null;
                    BufferedImage source = reader.read(i);
                    painter.setComposite(AlphaComposite.SrcOver);
                    painter.drawImage(source, left, top, null);

                    Graphics2D cut = page.createGraphics();
                    try {
                        // Src replaces the cell's pixels, alpha included, instead of blending
                        // them, and bilinear filtering smooths the downscale.
                        cut.setComposite(AlphaComposite.Src);
                        cut.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        cut.drawImage(offscreen, cell % columns * frameWidth,
                                cell / columns * frameHeight, frameWidth, frameHeight, null);
                    } finally {
                        cut.dispose();
                    }

                    // delayTime is in hundredths of a second. A zero delay counts as 10 ms and a
                    // missing control block as 100 ms, and ends holds running totals.
                    time += 10L * Math.max(1, integer(graphic, "delayTime", 10));
                    ends[i] = time;
                    if (saved != null) {
                        offscreen.setData(saved);
                    } else if (disposal.equals("restoreToBackgroundColor")) {
                        painter.setComposite(AlphaComposite.Src);
                        painter.setColor(background(global, graphic));
                        painter.fillRect(left, top, source.getWidth(), source.getHeight());
                    }
                }
            } finally {
                painter.dispose();
            }
            return new Clip(frameWidth, frameHeight, ends, List.copyOf(sheets));
        } finally {
            reader.dispose();
        }
    }

    /**
     * Fill colour for restoreToBackgroundColor: the global palette entry at backgroundColorIndex.
     * It is fully transparent when there is no global table, when the frame sets the transparency
     * flag, or when no entry has that index.
     */
    private static Color background(Node global, Node graphic) {
        Node palette = child(global, "GlobalColorTable");
        int index = integer(palette, "backgroundColorIndex", -1);
        if (palette == null || Boolean.parseBoolean(attribute(graphic, "transparentColorFlag", "false"))) {
            return new Color(0, true);
        }
        for (Node color = palette.getFirstChild(); color != null; color = color.getNextSibling()) {
            // The two fallbacks differ (-1 and -2), so an entry without an index never matches a
            // missing background index.
            if (integer(color, "index", -2) == index) {
                return new Color(integer(color, "red", 0), integer(color, "green", 0),
                        integer(color, "blue", 0));
            }
        }
        return new Color(0, true);
    }

    /**
     * Returns the first direct child with the given name, or null.
     */
    private static Node child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (name.equals(node.getNodeName())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Returns the fallback when the node or its attribute is absent, so callers can chain lookups
     * over missing nodes.
     */
    private static String attribute(Node node, String name, String fallback) {
        Node attribute = node == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? fallback : attribute.getNodeValue();
    }

    /**
     * A non-numeric value throws NumberFormatException, which prepare catches as a
     * RuntimeException.
     */
    private static int integer(Node node, String name, int fallback) {
        return Integer.parseInt(attribute(node, name, Integer.toString(fallback)));
    }
}
