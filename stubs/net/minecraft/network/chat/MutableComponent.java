// Stand-in for Minecraft's MutableComponent: a Component whose style and siblings can be changed.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings;
    private Style style;

    private MutableComponent(String text, String key, Object[] args, List<Component> siblings, Style style) {
        this.text = text;
        this.key = key;
        this.args = args;
        this.siblings = siblings;
        this.style = style;
    }

    /** Literal when key is null, translatable otherwise. */
    static MutableComponent create(String text, String key, Object[] args) {
        return new MutableComponent(key == null ? Objects.requireNonNull(text) : null, key, args, new ArrayList<>(), Style.EMPTY);
    }

    String text() { return text; }

    String key() { return key; }

    Object[] args() { return args; }

    @Override
    public Style getStyle() { return style; }

    public MutableComponent setStyle(Style style) {
        this.style = Objects.requireNonNull(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style next = style;
        for (ChatFormatting format : formats) next = next.applyFormat(format);
        return setStyle(next);
    }

    public MutableComponent append(String literal) { return append(Component.literal(literal)); }

    public MutableComponent append(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling));
        return this;
    }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String contents() {
        if (key == null) return text;
        // Minecraft looks the key up in the current language and fills its %s slots. This stub
        // gives the bare key, or with arguments the key followed by their strings in parentheses,
        // so key "a.b" with args 1 and "x" reads "a.b(1, x)".
        if (args.length == 0) return key;
        StringBuilder out = new StringBuilder(key).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            out.append(i == 0 ? "" : ", ").append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return out.append(')').toString();
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(text, key, args, new ArrayList<>(siblings), style);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent other && Objects.equals(text, other.text) && Objects.equals(key, other.key)
                && Arrays.equals(args, other.args) && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }

    @Override
    public String toString() {
        String contents = key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return contents + (style.isEmpty() ? "" : "[style=" + style + "]") + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }
}
