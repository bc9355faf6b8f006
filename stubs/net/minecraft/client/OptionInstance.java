// Stand-in for Minecraft 1.21.1's OptionInstance: one option's value; setting it does what the game does on a change.
package net.minecraft.client;

import java.util.function.Consumer;

public class OptionInstance<T> {
    private T value;
    private final Consumer<T> onValueUpdate;

    public OptionInstance(T value, Consumer<T> onValueUpdate) {
        this.value = value;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() { return value; }

    public void set(T value) {
        this.value = value;
        onValueUpdate.accept(value);
    }
}
