// Stand-in for Minecraft's ShapedRecipePattern: the grid of a shaped recipe (rows of key characters).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.NonNullList;

/**
 * Accepts rows longer than three symbols and key symbols that the pattern never uses, where
 * Minecraft at its default grid size rejects both.
 */
public final class ShapedRecipePattern {
    private record Data(Map<String, Ingredient> key, List<String> pattern) {
    }

    private static final MapCodec<Data> DATA_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(Data::key),
            Codec.STRING.listOf(1, 3).fieldOf("pattern").forGetter(Data::pattern))
            .apply(i, Data::new));
    /** The "key" (character to ingredient) and "pattern" (rows) fields. */
    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = DATA_CODEC.flatXmap(ShapedRecipePattern::fromData,
            pattern -> DataResult.success(pattern.data));

    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final Data data;

    private ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients, Data data) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.data = data;
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, List<String> rows) {
        Map<String, Ingredient> named = new LinkedHashMap<>();
        key.forEach((symbol, ingredient) -> named.put(String.valueOf(symbol), ingredient));
        return fromData(new Data(named, List.copyOf(rows))).getOrThrow();
    }

    /** Builds the grid, trimmed of empty border rows and columns; every symbol must be in the key. */
    private static DataResult<ShapedRecipePattern> fromData(Data data) {
        List<String> rows = data.pattern();
        int width = rows.isEmpty() ? 0 : rows.getFirst().length();
        for (String row : rows) {
            if (row.length() != width) return DataResult.error(() -> "Pattern rows must be the same width");
        }
        for (String symbol : data.key().keySet()) {
            if (symbol.length() != 1 || symbol.equals(" ")) return DataResult.error(() -> "Invalid key symbol '" + symbol + "'");
        }
        int left = width, right = -1, top = rows.size(), bottom = -1;
        for (int y = 0; y < rows.size(); y++) {
            for (int x = 0; x < width; x++) {
                char symbol = rows.get(y).charAt(x);
                if (symbol == ' ') continue;
                if (!data.key().containsKey(String.valueOf(symbol)))
                    return DataResult.error(() -> "Pattern references symbol '" + symbol + "' but it's not defined in the key");
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        if (right < 0) return DataResult.error(() -> "Empty pattern");
        int trimmedWidth = right - left + 1, trimmedHeight = bottom - top + 1;
        NonNullList<Ingredient> ingredients = NonNullList.withSize(trimmedWidth * trimmedHeight, Ingredient.EMPTY);
        for (int y = 0; y < trimmedHeight; y++) {
            for (int x = 0; x < trimmedWidth; x++) {
                char symbol = rows.get(y + top).charAt(x + left);
                if (symbol != ' ') ingredients.set(x + y * trimmedWidth, data.key().get(String.valueOf(symbol)));
            }
        }
        return DataResult.success(new ShapedRecipePattern(trimmedWidth, trimmedHeight, ingredients, data));
    }

    /** The (trimmed) grid matches cell by cell, as written or mirrored left to right. */
    public boolean matches(CraftingInput input) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                if (!ingredient.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NonNullList<Ingredient> ingredients() {
        return ingredients;
    }
}
