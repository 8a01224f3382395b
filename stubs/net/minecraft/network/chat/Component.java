// Stand-in for Minecraft's Component: chat/GUI text (literal or translatable) with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();

    List<Component> getSiblings();

    /**
     * The plain text: own contents then the siblings'. No language file is loaded, so a translatable
     * part reads as its key, followed by its arguments in parentheses when it has any: "key(a, b)".
     */
    String getString();

    /** A new mutable component with the same contents and style and the same siblings. */
    MutableComponent copy();

    static MutableComponent literal(String text) { return MutableComponent.create(text, null, new Object[0]); }

    static MutableComponent translatable(String key) { return MutableComponent.create(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(null, key, args.clone()); }

    static MutableComponent empty() { return literal(""); }
}
