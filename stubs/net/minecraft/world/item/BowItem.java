// Stand-in for Minecraft 1.21.1's BowItem: a weapon kind that the mod tells apart by class.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) { super(properties); }
}
