// Stand-in for Forge's ForgeRegistry: a game registry as Forge shows it.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class ForgeRegistry<V> {
    private final Registry<V> registry;

    ForgeRegistry(Registry<V> registry) { this.registry = registry; }

    public V getValue(ResourceLocation key) { return registry.get(key); }

    public ResourceLocation getKey(V value) { return registry.getKey(value); }

    public boolean containsKey(ResourceLocation key) { return registry.containsKey(key); }

    /**
     * Forge refuses this outside registration; here it always forwards to the game registry.
     */
    public void register(ResourceLocation key, V value) { registry.register(key, value); }
}
