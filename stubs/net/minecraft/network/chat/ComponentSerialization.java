// Stand-in for Minecraft's ComponentSerialization: a codec (maps: text/translate, style, extra) and a stream codec for Components.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ComponentSerialization {
    /**
     * Writes its own binary layout (flag, text or key with typed arguments, style bytes,
     * siblings), whereas the game sends the component through its codec as NBT.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    /** A map: "text" or "translate" + "with", the style fields, and "extra" for the siblings. */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            return DataResult.success(encode(ops, input));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            return decode(ops, input);
        }
    };

    private static final String[] FLAGS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};

    private ComponentSerialization() {}

    private static <T> T encode(DynamicOps<T> ops, Component component) {
        MutableComponent mutable = component instanceof MutableComponent m ? m : component.copy();
        // Always builds a map, even for plain literal text, whereas the game collapses a literal
        // with no style and no siblings to a bare string.
        Map<String, T> map = new LinkedHashMap<>();
        if (mutable.key() == null) {
            map.put("text", ops.createString(mutable.text()));
        } else {
            map.put("translate", ops.createString(mutable.key()));
            if (mutable.args().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : mutable.args()) {
                    if (arg instanceof Component nested) args.add(encode(ops, nested));
                    else if (arg instanceof Number number) args.add(ops.createNumeric(number));
                    else if (arg instanceof Boolean flag) args.add(ops.createBoolean(flag));
                    else args.add(ops.createString(String.valueOf(arg)));
                }
                map.put("with", ops.createList(args));
            }
        }
        Object[] parts = mutable.getStyle().parts();
        // Color goes out as an integer, whereas the game writes it as a name or a "#RRGGBB"
        // string.
        if (parts[0] != null) map.put("color", ops.createNumeric((Integer) parts[0]));
        for (int i = 0; i < FLAGS.length; i++) if (parts[i + 1] != null) map.put(FLAGS[i], ops.createBoolean((Boolean) parts[i + 1]));
        if (!mutable.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : mutable.getSiblings()) extra.add(encode(ops, sibling));
            map.put("extra", ops.createList(extra));
        }
        return ops.createMap(map);
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) return DataResult.success(Component.literal(plain.getOrThrow()));
        DataResult<Map<String, T>> read = ops.getMap(input);
        // A list input is rejected here, whereas the game reads a list as its first component with
        // the rest appended as siblings.
        if (read.isError()) return DataResult.error(() -> "Not a component: " + input);
        Map<String, T> map = read.getOrThrow();
        MutableComponent component;
        if (map.containsKey("translate")) {
            DataResult<String> key = ops.getStringValue(map.get("translate"));
            if (key.isError()) return DataResult.error(() -> "Bad translate key: " + map.get("translate"));
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                DataResult<List<T>> with = ops.getList(map.get("with"));
                if (with.isError()) return DataResult.error(() -> "Bad translation arguments: " + map.get("with"));
                for (T arg : with.getOrThrow()) {
                    DataResult<String> string = ops.getStringValue(arg);
                    DataResult<Number> number = ops.getNumberValue(arg);
                    DataResult<Boolean> flag = ops.getBooleanValue(arg);
                    if (string.isSuccess()) args.add(string.getOrThrow());
                    else if (arg instanceof com.google.gson.JsonPrimitive primitive && primitive.isBoolean()) args.add(primitive.getAsBoolean());
                    else if (ops.getMap(arg).isSuccess()) {
                        DataResult<Component> nested = decode(ops, arg);
                        if (nested.isError()) return nested;
                        args.add(nested.getOrThrow());
                    } else if (number.isSuccess()) args.add(number(number.getOrThrow()));
                    else if (flag.isSuccess()) args.add(flag.getOrThrow());
                    else return DataResult.error(() -> "Bad translation argument: " + arg);
                }
            }
            component = MutableComponent.create(null, key.getOrThrow(), args.toArray());
        } else {
            DataResult<String> text = map.containsKey("text") ? ops.getStringValue(map.get("text")) : DataResult.success("");
            if (text.isError()) return DataResult.error(() -> "Bad text: " + map.get("text"));
            component = Component.literal(text.getOrThrow());
        }
        Object[] parts = new Object[6];
        if (map.containsKey("color")) parts[0] = ops.getNumberValue(map.get("color")).map(Number::intValue).result().orElse(null);
        for (int i = 0; i < FLAGS.length; i++) {
            if (map.containsKey(FLAGS[i])) parts[i + 1] = ops.getBooleanValue(map.get(FLAGS[i])).result().orElse(null);
        }
        component.setStyle(Style.of(parts));
        if (map.containsKey("extra")) {
            DataResult<List<T>> extra = ops.getList(map.get("extra"));
            if (extra.isError()) return DataResult.error(() -> "Bad extra: " + map.get("extra"));
            for (T sibling : extra.getOrThrow()) {
                DataResult<Component> decoded = decode(ops, sibling);
                if (decoded.isError()) return decoded;
                component.append(decoded.getOrThrow());
            }
        }
        return DataResult.success(component);
    }

    /** JSON numbers come back as Integer, Long or Double; NBT numbers keep their type. */
    private static Object number(Number number) {
        if (number instanceof Integer || number instanceof Long || number instanceof Double || number instanceof Float
                || number instanceof Short || number instanceof Byte) return number;
        double value = number.doubleValue();
        if (value == Math.rint(value) && !Double.isInfinite(value)) {
            long whole = number.longValue();
            return whole == (int) whole ? (Object) (int) whole : (Object) whole;
        }
        return value;
    }

    private static void write(FriendlyByteBuf buffer, Component component) {
        MutableComponent mutable = component instanceof MutableComponent m ? m : component.copy();
        buffer.writeBoolean(mutable.key() != null);
        if (mutable.key() == null) {
            buffer.writeUtf(mutable.text());
        } else {
            buffer.writeUtf(mutable.key());
            buffer.writeVarInt(mutable.args().length);
            for (Object arg : mutable.args()) writeArg(buffer, arg);
        }
        Object[] parts = mutable.getStyle().parts();
        buffer.writeBoolean(parts[0] != null);
        if (parts[0] != null) buffer.writeInt((Integer) parts[0]);
        for (int i = 1; i < parts.length; i++) buffer.writeByte(parts[i] == null ? 0 : (Boolean) parts[i] ? 2 : 1);
        buffer.writeVarInt(mutable.getSiblings().size());
        for (Component sibling : mutable.getSiblings()) write(buffer, sibling);
    }

    private static Component read(FriendlyByteBuf buffer) {
        MutableComponent component;
        if (!buffer.readBoolean()) {
            component = Component.literal(buffer.readUtf());
        } else {
            String key = buffer.readUtf();
            Object[] args = new Object[buffer.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = readArg(buffer);
            component = MutableComponent.create(null, key, args);
        }
        Object[] parts = new Object[6];
        if (buffer.readBoolean()) parts[0] = buffer.readInt();
        for (int i = 1; i < parts.length; i++) {
            byte flag = buffer.readByte();
            parts[i] = flag == 0 ? null : flag == 2;
        }
        component.setStyle(Style.of(parts));
        int siblings = buffer.readVarInt();
        for (int i = 0; i < siblings; i++) component.append(read(buffer));
        return component;
    }

    /** Arguments keep their type: component, string, int, long, boolean, double, float (anything else as its string). */
    private static void writeArg(FriendlyByteBuf buffer, Object arg) {
        if (arg instanceof Component component) {
            buffer.writeByte(0);
            write(buffer, component);
        } else if (arg instanceof Integer value) {
            buffer.writeByte(2).writeVarInt(value);
        } else if (arg instanceof Long value) {
            buffer.writeByte(3).writeLong(value);
        } else if (arg instanceof Boolean value) {
            buffer.writeByte(4).writeBoolean(value);
        } else if (arg instanceof Double value) {
            buffer.writeByte(5).writeLong(Double.doubleToLongBits(value));
        } else if (arg instanceof Float value) {
            buffer.writeByte(6).writeInt(Float.floatToIntBits(value));
        } else {
            buffer.writeByte(1).writeUtf(String.valueOf(arg));
        }
    }

    private static Object readArg(FriendlyByteBuf buffer) {
        return switch (buffer.readByte()) {
            case 0 -> read(buffer);
            case 2 -> buffer.readVarInt();
            case 3 -> buffer.readLong();
            case 4 -> buffer.readBoolean();
            case 5 -> Double.longBitsToDouble(buffer.readLong());
            case 6 -> Float.intBitsToFloat(buffer.readInt());
            default -> buffer.readUtf();
        };
    }
}
