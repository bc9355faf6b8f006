// Stand-in for Minecraft 1.21.1's TagKey: a named set of registry entries (the data pack's tag file, listed here).
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private final ResourceLocation location;
    private final Set<String> members;

    TagKey(String name, Set<String> members) {
        this.location = ResourceLocation.withDefaultNamespace(name);
        this.members = members;
    }

    public ResourceLocation location() { return location; }

    /** Whether the entry with this id belongs to the tag. */
    public boolean contains(ResourceLocation id) {
        return id != null && id.getNamespace().equals("minecraft") && members.contains(id.getPath());
    }

    @Override
    public String toString() { return "TagKey[" + location + "]"; }
}
