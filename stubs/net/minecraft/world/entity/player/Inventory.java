// Stand-in for Minecraft 1.21.1's player Inventory: 36 slots (0–8 the hotbar), 4 armour slots, the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public int selected;

    private List<NonNullList<ItemStack>> compartments() { return List.of(items, armor, offhand); }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> c : compartments()) {
            if (slot < c.size()) return c.get(slot);
            slot -= c.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> c : compartments()) {
            if (slot < c.size()) {
                c.set(slot, stack);
                return;
            }
            slot -= c.size();
        }
    }

    public ItemStack getSelected() { return items.get(selected); }

    public ItemStack getArmor(int slot) { return armor.get(slot); }

    /** Puts the stack into the first free slot; false when the inventory is full. */
    public boolean add(ItemStack stack) {
        // Only puts the stack, whole, into the first empty main slot; the real Inventory first
        // merges it into matching stacks.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack);
                return true;
            }
        }
        return false;
    }

    /** Empties the inventory and returns what it held. */
    public List<ItemStack> removeAll() {
        List<ItemStack> all = new ArrayList<>();
        for (NonNullList<ItemStack> c : compartments()) {
            for (int i = 0; i < c.size(); i++) {
                if (!c.get(i).isEmpty()) all.add(c.get(i));
                c.set(i, ItemStack.EMPTY);
            }
        }
        return all;
    }

    public ListTag save() {
        List<ItemStack> all = new ArrayList<>();
        // Armour and offhand are saved as slots 36 to 40 here; the real Inventory saves them as
        // 100 to 103 and 150.
        for (int i = 0; i < getContainerSize(); i++) all.add(getItem(i));
        return ItemStack.saveAll(all);
    }

    public void load(ListTag list) {
        List<ItemStack> all = new ArrayList<>();
        for (int i = 0; i < getContainerSize(); i++) all.add(ItemStack.EMPTY);
        ItemStack.loadAll(list, all);
        for (int i = 0; i < all.size(); i++) setItem(i, all.get(i));
    }
}
