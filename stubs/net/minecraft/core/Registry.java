// Stand-in for Minecraft 1.21.1's Registry: named values of one kind, in registration order.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> ids = new HashMap<>();

    public <V extends T> V register(ResourceLocation name, V value) {
        if (byName.containsKey(name)) throw new IllegalStateException("Duplicate registration " + name);
        byName.put(name, value);
        byValue.put(value, name);
        ids.put(value, ids.size());
        return value;
    }

    /**
     * In this stub an unknown name always gives null; real defaulted registries, such as blocks,
     * return their default value.
     */
    public T get(ResourceLocation name) { return byName.get(name); }

    public ResourceLocation getKey(T value) { return byValue.get(value); }

    public boolean containsKey(ResourceLocation name) { return byName.containsKey(name); }

    public int getId(T value) { return ids.getOrDefault(value, -1); }

    public Set<ResourceLocation> keySet() { return byName.keySet(); }

    public Holder<T> wrapAsHolder(T value) { return Holder.direct(value); }
}
