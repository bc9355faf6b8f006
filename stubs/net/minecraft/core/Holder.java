// Stand-in for Minecraft 1.21.1's Holder: a reference to a registry value.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}

    /** A registered value with its key, which tags are matched by. */
    record Reference<T>(ResourceLocation key, T value) implements Holder<T> {
        public boolean is(TagKey<T> tag) { return tag.contains(key); }
    }
}
