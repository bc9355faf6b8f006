// Stand-in for Minecraft 1.21.1's ItemLike: anything with an item form.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
