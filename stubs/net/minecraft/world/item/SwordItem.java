// Stand-in for Minecraft 1.21.1's SwordItem: a weapon kind that the mod tells apart by class.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Properties properties) { super(properties); }
}
