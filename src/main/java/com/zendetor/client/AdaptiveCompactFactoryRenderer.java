/*
 * Draws a one-line status readout on the face of a machine block every frame. The text and color
 * come from the block's ONLINE property and from the block entity's status code and display kind,
 * with Chinese strings used for one language and English for the rest. screenLine then adds bold,
 * marquee scrolling or trimming and an animated bolt suffix. The line is drawn full-bright on a
 * plane placed by the block's FACING.
 */
package com.zendetor.client;

import com.zendetor.AdaptiveCompactFactoryBlock;
import com.zendetor.AdaptiveCompactFactoryBlockEntity;
import com.zendetor.adaptive.AdaptiveKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;

public final class AdaptiveCompactFactoryRenderer
        implements BlockEntityRenderer<AdaptiveCompactFactoryBlockEntity> {
    /**
     * The width in font pixels available on the face; any longer line is scrolled or trimmed in
     * screenLine.
     */
    private static final int SCREEN_WIDTH = 63;
    private static final String TESLA_BOLT = "\u26A1";

    private final Font font;

    public AdaptiveCompactFactoryRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(AdaptiveCompactFactoryBlockEntity machine, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        var language = Minecraft.getInstance().getLanguageManager().getSelected();
        // Only the exact code "zh_cn" selects the Chinese strings; every other language gets
        // English.
        boolean chinese = "zh_cn".equals(language);
        // Without a level this is 0, so the dot and bolt animations stay on their first frame.
        long gameTime = machine.getLevel() == null ? 0 : machine.getLevel().getGameTime();
        var state = machine.getBlockState();

        // The default color is kept when offline, and for default-branch kinds that have no color
        // case of their own.
        int color = -0x2A5601;
        boolean bold = false;
        boolean tesla = false;
        String status;
        // An offline block never reads machine.status(), so no status code can override the
        // offline text.
        if (!state.getValue(AdaptiveCompactFactoryBlock.ONLINE)) {
            status = chinese ? "\u672A\u8054\u7F51" : "offline";
        } else {
            // Status codes 1, 2 and 4 to 8 pick fixed messages, and 3 describes the current
            // activity by kind. Any other value, 0 included, shows the name of the kind.
            switch (machine.status()) {
                case 1 -> {
                    status = chinese ? "\u5835\u585E" : "blockage";
                    color = -0x00AAAB;
                    // Bold is applied to the English text only.
                    bold = !chinese;
                }
                case 2 -> {
                    status = chinese ? "\u2639\u80FD\u91CF\u4E0D\u8DB3\u2639" : "\u2639energy\u2639";
                    color = -0x00AAAB;
                }
                case 3 -> {
                    var kind = machine.displayKind();
                    if (kind == AdaptiveKind.TESLA) {
                        tesla = true;
                        // Tesla text gets no dots; screenLine appends animated bolts instead.
                        status = machine.displayTeslaExtreme()
                                ? (chinese ? "\u6781\u9AD8\u538B" : "EHV")
                                : (chinese ? "\u9AD8\u538B" : "HV");
                        color = machine.displayTeslaExtreme() ? -0x007734 : -0x0D0D0E;
                    } else if (kind == AdaptiveKind.SIMULATION || kind.isCatalyzer()) {
                        // The dots cycle every 20 ticks through 0 to 3. At gameTime 65, 65/20 is 3
                        // and 3%4 is 3, which gives three dots.
                        status = (chinese ? "\u8FD0\u884C\u4E2D" : "running") + ".".repeat((int) (gameTime / 20 % 4));
                        color = -0x007734;
                    } else {
                        // REAL and the other fake kinds each get their own message, and non-fake
                        // kinds fall back to a generic run message.
                        String activity = kind.isFake()
                                ? (kind == AdaptiveKind.REAL ? (chinese ? "\u9020\u771F\u4E2D" : "making real")
                                : (chinese ? "\u9020\u5047\u4E2D" : "counterfeiting"))
                                : (chinese ? "\u8fd0\u884c\u4e2ding" : "run");
                        status = activity + ".".repeat((int) (gameTime / 20 % 4));
                        color = kind.isFake() ? -0x2A5601 : -0xAA00AB;
                    }
                }
                case 4 -> {
                    status = chinese ? "\u6B8B\u7559" : "residue";
                    color = -0x0000AB;
                }
                case 5 -> {
                    status = chinese ? "\u2639\u95EA\u7535\u7F3A\u5931\u2639" : "\u2639lightning\u2639";
                    color = -0x007734;
                }
                case 6 -> {
                    status = chinese ? "\u9020\u5047\u9002\u53EF\u800C\u6B62" : "enough counterfeiting";
                    color = -0x00AAAB;
                }
                case 7 -> {
                    status = chinese ? "\u95EA\u7535\u65E0\u6CD5\u5B58\u50A8" : "lightning storage full";
                    color = -0x00AAAB;
                }
                case 8 -> {
                    status = chinese ? "AE\u5B58\u50A8\u4E0D\u8DB3" : "AE storage full";
                    color = -0x00AAAB;
                }
                default -> {
                    var kind = machine.displayKind();
                    // Kinds with no case here show the standby text.
                    status = switch (kind) {
                        case CUTTER -> chinese ? "\u7535\u8DEF\u5207\u7247\u5668" : "circuit_cutter";
                        case ETCHER -> chinese ? "\u7535\u8DEF\u8680\u523B\u5668" : "circuit_etcher";
                        case REACTION -> chinese ? "\u53CD\u5E94\u4ED3" : "reaction_chamber";
                        case OVERLOAD -> chinese ? "\u8FC7\u8F7D\u5904\u7406\u5DE5\u5382"
                                : "overload_processing_factory";
                        case SIMULATION -> chinese ? "\u95EA\u7535\u6A21\u62DF\u5BA4" : "lightning simulation room";
                        case ASSEMBLER -> chinese ? "\u6C34\u6676\u88C5\u914D\u5668" : "crystal_assembler";
                        case TESLA -> chinese ? "\u7279\u65AF\u62C9\u7EBF\u5708" : "tesla_coil";
                        case CATALYZER -> chinese ? "\u6C34\u6676\u50AC\u5316\u5668" : "crystal catalyzer";
                        case REAL -> chinese ? "\u9020\u771F\u6838\u5FC3" : "real_core";
                        case FUSION -> chinese ? "AE\u805A\u5408\u6838\u5FC3" : "AE Crafting Core";
                        case FAKE -> chinese ? "\u5B8C\u7F8E\u9020\u5047\u6838\u5FC3" : "perfect_fake_core";
                        case FLAWED_FAKE -> chinese ? "\u7455\u75B5\u9020\u5047\u6838\u5FC3" : "flawed_fake_core";
                        default -> chinese ? "\u5F85\u673A\u4E2D" : "standby";
                    };
                    // Kinds with no case here keep the default color set above.
                    color = switch (kind) {
                        case CUTTER, ASSEMBLER -> -0xAA00AB;
                        case ETCHER -> -0x55BB34;
                        case OVERLOAD, SIMULATION, TESLA, CATALYZER -> -0x007734;
                        case REACTION -> -0xAA6601;
                        default -> color;
                    };
                }
            }
        }

        Component screen = screenLine(status, bold, tesla, gameTime);

        // Moves to the block centre, turns the face toward the block's front, shifts to the screen
        // area, and then scales. Each font pixel becomes about 0.0104 block, and the negative X
        // and Y factors flip the font's axes.
        pose.pushPose();
        pose.translate(0.5D, 0.5D, 0.5D);
        pose.mulPose(Axis.YP.rotationDegrees(180 - state.getValue(AdaptiveCompactFactoryBlock.FACING).toYRot()));
        pose.translate(0.328125D, 0.265625D, -0.4385D);
        pose.scale(-0.010416667F, -0.010416667F, 0.010416667F);
        // No shadow is drawn, and FULL_BRIGHT makes the readout ignore world lighting and
        // packedLight.
        font.drawInBatch(screen, 0, 0, color, false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }

    /**
     * Builds the shown line: a "> " prefix, optional bold, then fitting to the width and, for
     * tesla statuses, the bolt suffix.
     */
    private Component screenLine(String status, boolean bold, boolean tesla, long gameTime) {
        String line = "> " + status;
        Component component = Component.literal(line);
        if (bold) {
            component = component.copy().withStyle(ChatFormatting.BOLD);
        }

        // Too-wide text scrolls as a marquee; tesla statuses are cut to leave room for the bolts.
        int width = tesla ? Math.max(0, SCREEN_WIDTH - font.width(" " + TESLA_BOLT.repeat(3))) : SCREEN_WIDTH;
        // The styled width is measured, so bold text overflows sooner than plain text.
        if (font.width(component) > width) {
            String text = line;
            // Tesla lines are only trimmed and never scrolled.
            if (!tesla) {
                // The three trailing spaces keep the end of the text apart from its restart once
                // the rotated text wraps around.
                String marquee = line + "   ";
                int length = marquee.codePointCount(0, marquee.length());
                // The position advances every 8 ticks through length+8 steps, and the first 8
                // steps give offset 0, so the line rests at its start. For a 12-code-point marquee
                // at gameTime 96, start is 12%20=12 and offset is 4.
                int start = (int) (gameTime / 8 % (length + 8));
                int offset = Math.max(0, start - 8);
                // Working in code points keeps surrogate pairs whole when the text is rotated.
                int index = marquee.offsetByCodePoints(0, offset);
                text = marquee.substring(index) + marquee.substring(0, index);
            }
            // The result is cut to the width as a new plain literal, which drops any bold style.
            component = Component.literal(font.plainSubstrByWidth(text, width));
        }

        // One bolt is added every 20 ticks, cycling 0 to 3. With 0 bolts the line is returned with
        // no suffix.
        int bolts = tesla ? (int) (gameTime / 20 % 4) : 0;
        return bolts == 0 ? component : component.copy().append(" " + TESLA_BOLT.repeat(bolts));
    }
}
