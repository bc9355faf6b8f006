// Stand-in for Minecraft 1.21.1's MutableComponent: text that can be appended to.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) { this.text = new StringBuilder(text); }

    public MutableComponent append(String s) {
        text.append(s);
        return this;
    }

    public MutableComponent append(Component c) { return append(c.getString()); }

    @Override
    public String getString() { return text.toString(); }

    /**
     * Any component with the same text is equal here, while the game's MutableComponent also
     * compares style and siblings.
     */
    @Override
    public boolean equals(Object o) { return o instanceof Component c && c.getString().equals(getString()); }

    @Override
    public int hashCode() { return getString().hashCode(); }

    @Override
    public String toString() { return getString(); }
}
