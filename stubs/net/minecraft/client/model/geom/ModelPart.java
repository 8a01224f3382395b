// Stand-in for Minecraft's ModelPart: a baked model part (boxes and children) that feeds its box faces to a vertex consumer.
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.Direction;
import org.joml.Quaternionf;

public final class ModelPart {
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private final PartPose pose;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children, PartPose pose) {
        this.cubes = cubes;
        this.children = children;
        this.pose = pose;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /**
     * There is no visibility flag here; Minecraft skips parts marked invisible.
     */
    public void render(PoseStack poseStack, VertexConsumer out, int light, int overlay) {
        poseStack.pushPose();
        poseStack.translate(pose.x() / 16.0F, pose.y() / 16.0F, pose.z() / 16.0F);
        if (pose.xRot() != 0.0F || pose.yRot() != 0.0F || pose.zRot() != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(pose.zRot(), pose.yRot(), pose.xRot()));
        }
        for (Cube cube : cubes) cube.emit(poseStack.last(), out, light, overlay);
        for (ModelPart child : children.values()) child.render(poseStack, out, light, overlay);
        poseStack.popPose();
    }

    /** An axis-aligned box in model units (1/16 block). */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        void emit(PoseStack.Pose pose, VertexConsumer out, int light, int overlay) {
            for (Direction face : Direction.values()) {
                for (int corner = 0; corner < 4; corner++) {
                    float[] p = corner(face, corner);
                    // Each face maps the whole 0 to 1 texture range, unlike Minecraft, whose cubes
                    // take their UVs from a texture offset and the layer's texture size; the
                    // colour is always white here.
                    out.addVertex(pose, p[0] / 16.0F, p[1] / 16.0F, p[2] / 16.0F).setColor(-1)
                            .setUv(corner == 1 || corner == 2 ? 1.0F : 0.0F, corner >= 2 ? 1.0F : 0.0F)
                            .setOverlay(overlay).setLight(light)
                            .setNormal(pose, face.getStepX(), face.getStepY(), face.getStepZ());
                }
            }
        }

        private float[] corner(Direction face, int corner) {
            boolean a = corner == 1 || corner == 2;
            boolean b = corner >= 2;
            return switch (face.getAxis()) {
                case X -> new float[] {face.getStepX() > 0 ? maxX : minX, a ? maxY : minY, b ? maxZ : minZ};
                case Y -> new float[] {a ? maxX : minX, face.getStepY() > 0 ? maxY : minY, b ? maxZ : minZ};
                case Z -> new float[] {a ? maxX : minX, b ? maxY : minY, face.getStepZ() > 0 ? maxZ : minZ};
            };
        }
    }
}
