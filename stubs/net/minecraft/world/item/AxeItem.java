// Stand-in for Minecraft 1.21.1's AxeItem: a weapon kind that the mod tells apart by class.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Properties properties) { super(properties); }
}
