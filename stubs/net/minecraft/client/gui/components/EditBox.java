// Stand-in for Minecraft's EditBox: a one-line text field with a cursor, a filter, a length limit and a responder.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private boolean editable = true;
    private boolean textShadow = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Predicate<String> filter = Objects::nonNull;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public int getMaxLength() { return maxLength; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    public String getValue() { return value; }

    public int getCursorPosition() { return cursorPos; }

    public void setCursorPosition(int position) { cursorPos = Math.clamp(position, 0, value.length()); }

    public void moveCursor(int delta) { setCursorPosition(cursorPos + delta); }

    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Keeps § here; Minecraft's EditBox also strips it as a disallowed chat character.
            if (c >= ' ' && c != 127) allowed.append(c);
        }
        int room = maxLength - value.length();
        String added = allowed.length() > room ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        String next = value.substring(0, cursorPos) + added + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += added.length();
        onValueChange(value);
    }

    public void deleteChars(int count) {
        if (value.isEmpty() || count == 0) return;
        int end = Math.clamp(cursorPos + count, 0, value.length());
        int from = Math.min(cursorPos, end);
        int to = Math.max(cursorPos, end);
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursorPos = from;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    public boolean canConsumeInput() { return isVisible() && isFocused() && editable; }

    @Override
    public boolean charTyped(char character, int modifiers) {
        if (!canConsumeInput() || character < ' ' || character == 127) return false;
        insertText(Character.toString(character));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Modifiers are ignored here: no Ctrl word jumps, copy, paste or Shift selection as in
        // Minecraft's EditBox.
        switch (key) {
            case 259 -> deleteChars(-1);
            case 261 -> deleteChars(1);
            case 262 -> moveCursor(1);
            case 263 -> moveCursor(-1);
            case 268 -> setCursorPosition(0);
            case 269 -> setCursorPosition(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Measures from the start of the value; Minecraft's EditBox adds its scroll offset.
        int offset = (int) mouseX - getX() - (bordered ? 4 : 0);
        setCursorPosition(font.plainSubstrByWidth(value, Math.max(0, offset)).length());
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        if (bordered) graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, 0xFFA0A0A0);
        int color = editable ? textColor : textColorUneditable;
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        // Draws the whole value with no cursor or scrolling, unlike Minecraft's EditBox.
        graphics.drawString(font, value, textX, textY, color, textShadow);
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public boolean isBordered() { return bordered; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public boolean isEditable() { return editable; }

    public void setTextColor(int color) { textColor = color; }

    public void setTextColorUneditable(int color) { textColorUneditable = color; }

    public void setTextShadow(boolean shadow) { textShadow = shadow; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }
}
