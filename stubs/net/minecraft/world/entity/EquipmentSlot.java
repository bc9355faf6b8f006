// Stand-in for Minecraft 1.21.1's EquipmentSlot.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(-1), OFFHAND(-1), FEET(0), LEGS(1), CHEST(2), HEAD(3);

    private final int armorIndex;

    EquipmentSlot(int armorIndex) { this.armorIndex = armorIndex; }

    /** Index into the armour slots (feet 0 … head 3), or -1 for the hands. */
    public int getIndex() { return armorIndex; }
}
