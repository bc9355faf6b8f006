// Stand-in for Minecraft 1.21.1's ResourceKey: the key of an entry in a registry (here: dimensions).
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation location) { this.location = location; }

    public static <T> ResourceKey<T> create(ResourceLocation location) { return new ResourceKey<>(location); }

    public ResourceLocation location() { return location; }

    @Override
    public boolean equals(Object o) { return o instanceof ResourceKey<?> k && k.location.equals(location); }

    @Override
    public int hashCode() { return location.hashCode(); }

    @Override
    public String toString() { return location.toString(); }
}
