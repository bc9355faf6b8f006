// Stand-in for Minecraft 1.21.1's Item: an item kind with its stack size and durability.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    /**
     * Makes a new holder on each call; the real Item keeps one holder made with it.
     */
    public Holder.Reference<Item> builtInRegistryHolder() { return new Holder.Reference<>(BuiltInRegistries.ITEM.getKey(this), this); }

    public int getDefaultMaxStackSize() { return properties.maxStackSize; }

    public int getMaxDamage() { return properties.maxDamage; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    @Override
    public Item asItem() { return this; }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties stacksTo(int n) {
            maxStackSize = n;
            return this;
        }

        public Properties durability(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }
    }
}
