// Stand-in for Minecraft 1.21.1's Component: chat text (plain text with § formatting codes).
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text); }

    static MutableComponent empty() { return new MutableComponent(""); }

    static MutableComponent translatable(String key) { return new MutableComponent(key); }
}
