// Stand-in for Minecraft 1.21.1's CrossbowItem: a weapon kind that the mod tells apart by class.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties properties) { super(properties); }
}
