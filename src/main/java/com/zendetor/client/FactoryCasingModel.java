/*
 * Bakes a connected-texture cube for blocks of the same kind. Geometry.bake builds a plain cube
 * whose six culled faces show the "all" texture and wraps it in FactoryCasingModel. The
 * constructor precomputes, for every face and every 8-bit neighbour mask, the quads to draw.
 * getModelData probes, per block position, the eight blocks around it in the plane of each face
 * and packs the six masks into one long under CONNECTIONS; getQuads only unpacks that face's byte
 * and returns the precomputed list. Face space is (u rightwards, v downwards) in 0..16 texels, and
 * right, up and point must agree on it so a neighbour bit and the quarter it shapes line up.
 */
package com.zendetor.client;

import java.util.List;
import java.util.function.Function;

import javax.annotation.ParametersAreNonnullByDefault;

import net.minecraft.MethodsReturnNonnullByDefault;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelState;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.RenderTypeGroup;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;
import net.neoforged.neoforge.client.model.geometry.IGeometryBakingContext;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.model.geometry.IUnbakedGeometry;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
public final class FactoryCasingModel extends BakedModelWrapper<BakedModel> {
    /**
     * The loader reads nothing from the model JSON; all inputs come from the "all" and "connected"
     * textures at bake time.
     */
    public static final IGeometryLoader<Geometry> LOADER = (json, context) -> new Geometry();

    /**
     * Byte n of this value (bits 8n..8n+7) holds the neighbour mask for the face with ordinal n,
     * so six faces use 48 bits.
     */
    private static final ModelProperty<Long> CONNECTIONS = new ModelProperty<>();

    // Eight neighbour offsets in (right, down) face space, clockwise starting straight up.
    private static final int[] DX = { 0, 1, 1, 1, 0, -1, -1, -1 };
    /**
     * Index i is also bit i of a face mask: 0 up, 2 right, 4 down, 6 left, and odd bits are the
     * diagonals between them; tile relies on these fixed bit numbers.
     */
    private static final int[] DY = { -1, -1, 0, 1, 1, 1, 0, -1 };

    /**
     * Lookup table indexed by face ordinal and mask, 6 by 256 lists, filled once in the
     * constructor so getQuads never builds a list.
     */
    private final List<BakedQuad>[][] faces = new List[6][256];

    private FactoryCasingModel(BakedModel original, TextureAtlasSprite base, TextureAtlasSprite connected) {
        super(original);
        var baker = new FaceBakery();
        for (var face : Direction.values()) {
            // Corner 0..3 is the top-left, top-right, bottom-left or bottom-right 8×8 quarter of
            // the face; tile 0 samples the matching quarter of the base sprite, while tiles 1 to 4
            // take a 4×4 texel piece from one 8×8 quadrant of the connected sprite (1 top-left, 2
            // top-right, 3 bottom-left, 4 bottom-right).
            var quads = new BakedQuad[4][5];
            for (int corner = 0; corner < 4; corner++) {
                for (int tile = 0; tile < 5; tile++) {
                    int x = corner & 1, y = corner >> 1;
                    var sprite = tile == 0 ? base : connected;
                    // Example: corner 3 (x = 1, y = 1) with tile 4 gives u = 4 + 8 = 12, v = 12
                    // and size 4, so UV 12..16 on both axes.
                    float u = tile == 0 ? x * 8.0f : x * 4 + (tile == 2 || tile == 4 ? 8 : 0);
                    float v = tile == 0 ? y * 8.0f : y * 4 + (tile == 3 || tile == 4 ? 8 : 0);
                    float s = tile == 0 ? 8.0f : 4.0f;
                    quads[corner][tile] = bakeFace(baker, face, x * 8, y * 8, x * 8 + 8, y * 8 + 8,
                            sprite, new float[] { u, v, u + s, v + s });
                }
            }
            // Mask 0 (no matching neighbours) reuses the wrapped model's culled quads for this
            // face, the full faces added in Geometry.bake, instead of four base quarters.
            for (int mask = 0; mask < 256; mask++) {
                faces[face.ordinal()][mask] = mask == 0
                        ? original.getQuads(null, face, RandomSource.create(0), ModelData.EMPTY, null)
                        : List.of(quads[0][tile(mask, 0)], quads[1][tile(mask, 1)],
                                quads[2][tile(mask, 2)], quads[3][tile(mask, 3)]);
            }
        }
    }

    /**
     * Picks the tile for one corner quarter from two edge bits: the corner's horizontal side (6
     * for left corners, 2 for right) and its vertical side (0 for top, 4 for bottom); the diagonal
     * bit matters only when both are set. Example: mask 0x41 (up and left) at corner 0 sets both
     * edges, diagonal bit 7 is clear, so the result is 4; with bit 7 also set it is 1.
     */
    static int tile(int mask, int corner) {
        boolean rightSees = (mask & (1 << ((corner & 1) == 0 ? 6 : 2))) != 0;
        boolean forwardSees = (mask & (1 << ((corner & 2) == 0 ? 0 : 4))) != 0;
        if (!rightSees && !forwardSees) {
            return 0;
        }
        if (!rightSees) {
            return 2;
        }
        if (!forwardSees) {
            return 3;
        }
        // Diagonal between the two edges checked above: up-left, up-right, down-left, down-right
        // for corners 0 to 3.
        int diagonal = switch (corner) {
            case 0 -> 7;
            case 1 -> 1;
            case 2 -> 5;
            default -> 3;
        };
        return (mask & (1 << diagonal)) != 0 ? 1 : 4;
    }

    /**
     * World direction that face-space u runs along when the face is seen from outside; point must
     * place u along the same axis.
     */
    static Direction right(Direction face) {
        return switch (face) {
            case NORTH -> Direction.WEST;
            case SOUTH, UP, DOWN -> Direction.EAST;
            case WEST -> Direction.SOUTH;
            case EAST -> Direction.NORTH;
        };
    }

    /**
     * World direction of face-space up, opposite to growing v; UP and DOWN use north and south so
     * that, with right giving east for both, the four axes stay consistent.
     */
    static Direction up(Direction face) {
        return switch (face) {
            case UP -> Direction.NORTH;
            case DOWN -> Direction.SOUTH;
            default -> Direction.UP;
        };
    }

    @Override
    public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) {
        long connections = 0;
        for (var face : Direction.values()) {
            int mask = 0;
            for (int i = 0; i < 8; i++) {
                // DY is negative for up, so it is negated before moving along up(face); i = 0
                // probes one block along up(face).
                var probe = pos.relative(right(face), DX[i]).relative(up(face), -DY[i]);
                if (level.getBlockState(probe).is(state.getBlock())) {
                    mask |= 1 << i;
                }
            }
            // Example: a NORTH face (ordinal 2) with mask 0x41 lands in bits 16..23, adding
            // 0x410000.
            connections |= (long) mask << (face.ordinal() * 8);
        }
        return data.derive().with(CONNECTIONS, connections).build();
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side,
            RandomSource random, ModelData data, @Nullable RenderType renderType) {
        var connections = data.get(CONNECTIONS);
        // Unculled requests (side null) and model data without CONNECTIONS fall back to the
        // wrapped model.
        if (side == null || connections == null) {
            return originalModel.getQuads(state, side, random, data, renderType);
        }
        // Unsigned shift plus the 0xff mask keep the index within 0..255, so the lookup stays
        // inside the table.
        return faces[side.ordinal()][(int) (connections >>> (side.ordinal() * 8)) & 0xff];
    }

    /**
     * Turns a face-space rectangle into the axis-aligned box FaceBakery expects; min and max are
     * needed because point can flip an axis, e.g. NORTH maps u to x = 16 - u, so a larger u gives
     * a smaller x.
     */
    private static BakedQuad bakeFace(FaceBakery baker, Direction face, float u0, float v0,
            float u1, float v1, TextureAtlasSprite sprite, float[] uv) {
        var a = point(face, u0, v0);
        var b = point(face, u1, v1);
        var min = new Vector3f(a).min(b);
        var max = new Vector3f(a).max(b);
        return baker.bakeQuad(min, max,
                new BlockElementFace(face, -1, "", new BlockFaceUV(uv, 0)),
                sprite, face, BlockModelRotation.X0_Y0, null, true);
    }

    /**
     * Lays face-space (u right, v down) onto the face seen from outside, with the face's plane
     * fixed at 0 or 16 on its normal axis.
     */
    private static Vector3f point(Direction face, float u, float v) {
        return switch (face) {
            case NORTH -> new Vector3f(16 - u, 16 - v, 0);
            case SOUTH -> new Vector3f(u, 16 - v, 16);
            case UP -> new Vector3f(u, 16, v);
            case DOWN -> new Vector3f(u, 0, 16 - v);
            case WEST -> new Vector3f(0, 16 - v, u);
            case EAST -> new Vector3f(16, 16 - v, 16 - u);
        };
    }

    public static final class Geometry implements IUnbakedGeometry<Geometry> {
        @Override
        public BakedModel bake(IGeometryBakingContext context, ModelBaker baker,
                Function<Material, TextureAtlasSprite> sprites, ModelState state, ItemOverrides overrides) {
            var base = sprites.apply(context.getMaterial("all"));
            var connected = sprites.apply(context.getMaterial("connected"));
            var builder = new SimpleBakedModel.Builder(context.useAmbientOcclusion(),
                    context.useBlockLight(), context.isGui3d(), context.getTransforms(), overrides)
                    .particle(base);
            var faceBaker = new FaceBakery();
            // These full-face culled quads are what the constructor reuses for mask 0 and what the
            // wrapped model serves in the fallback cases of getQuads.
            for (var face : Direction.values()) {
                builder.addCulledFace(face, bakeFace(faceBaker, face, 0, 0, 16, 16,
                        base, new float[] { 0, 0, 16, 16 }));
            }
            // Without a render type hint the group is RenderTypeGroup.EMPTY instead of a resolved
            // one.
            var renderTypes = context.getRenderTypeHint() == null
                    ? RenderTypeGroup.EMPTY
                    : context.getRenderType(context.getRenderTypeHint());
            return new FactoryCasingModel(builder.build(renderTypes), base, connected);
        }
    }
}
