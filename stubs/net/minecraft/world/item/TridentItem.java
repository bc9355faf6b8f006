// Stand-in for Minecraft 1.21.1's TridentItem: a weapon kind that the mod tells apart by class.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) { super(properties); }
}
