// Stand-in for Minecraft 1.21.1's ItemTags: the item tags that the mod reads.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> LOGS = new TagKey<>("logs", Set.of("oak_log", "spruce_log", "birch_log", "stripped_oak_log"));

    private ItemTags() {}
}
