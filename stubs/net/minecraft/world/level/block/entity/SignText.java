// Stand-in for Minecraft 1.21.1's SignText: the four lines of one side of a sign (immutable).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;

public class SignText {
    private final Component[] messages;

    public SignText() { this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}); }

    private SignText(Component[] messages) { this.messages = messages; }

    /**
     * The filtered flag is ignored; Minecraft returns the filtered lines when asked.
     */
    public Component getMessage(int line, boolean filtered) { return messages[line]; }

    public SignText setMessage(int line, Component message) {
        Component[] copy = messages.clone();
        copy[line] = message;
        return new SignText(copy);
    }

    public Component[] getMessages(boolean filtered) { return messages.clone(); }

    @Override
    public String toString() {
        return Arrays.stream(messages).map(Component::getString).reduce((a, b) -> a + " | " + b).orElse("");
    }
}
