// Stand-in for Minecraft 1.21.1's Filterable: a text with its chat-filtered form.
package net.minecraft.server.network;

import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value, Optional.empty()); }

    public T get(boolean filteredText) { return filteredText ? filtered.orElse(raw) : raw; }
}
