// Stand-in for Minecraft 1.21.1's ItemStack: an item, a count, damage and data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.Filterable;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private int count;
    private int damage;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item.asItem();
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean isEmpty() { return item == Items.AIR || count <= 0; }

    public boolean is(Item other) { return getItem() == other; }

    public boolean is(TagKey<Item> tag) { return tag.contains(BuiltInRegistries.ITEM.getKey(getItem())); }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void shrink(int n) { count -= n; }

    public ItemStack split(int n) {
        int taken = Math.min(n, count);
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }

    public int getMaxDamage() { return item.getMaxDamage(); }

    public void setDamageValue(int damage) { this.damage = Math.max(0, Math.min(damage, getMaxDamage())); }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        // Falls back to the registry path, such as iron_sword, where the real stack shows the
        // item's translated name.
        return name != null ? name : Component.literal(BuiltInRegistries.ITEM.getKey(item).getPath());
    }

    public ItemStack copy() { return copyWithCount(count); }

    public ItemStack copyWithCount(int n) {
        // An empty stack asked for a positive count yields a new stack here; the real
        // copyWithCount returns EMPTY for any empty stack.
        if (isEmpty() && n <= 0) return EMPTY;
        ItemStack c = new ItemStack(item, n);
        c.damage = damage;
        c.components.putAll(components);
        return c;
    }

    public CompoundTag save(CompoundTag tag) {
        // Writes only these flat keys; the real stack encodes its data components under a
        // components compound and refuses to save an empty stack.
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        if (damage > 0) tag.putInt("damage", damage);
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name != null) tag.putString("custom_name", name.getString());
        WrittenBookContent book = get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book != null) {
            CompoundTag b = new CompoundTag();
            b.putString("title", book.title().raw());
            b.putString("author", book.author());
            ListTag pages = new ListTag();
            for (Component page : book.getPages(false)) pages.add(StringTag.valueOf(page.getString()));
            b.put("pages", pages);
            tag.put("written_book_content", b);
        }
        return tag;
    }

    public static Optional<ItemStack> parse(CompoundTag tag) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("id")));
        if (item == null) return Optional.empty();
        ItemStack stack = new ItemStack(item, tag.getInt("count"));
        stack.damage = tag.getInt("damage");
        if (tag.contains("custom_name")) stack.set(DataComponents.CUSTOM_NAME, Component.literal(tag.getString("custom_name")));
        if (tag.contains("written_book_content")) {
            CompoundTag b = tag.getCompound("written_book_content");
            List<Filterable<Component>> pages = new ArrayList<>();
            ListTag list = b.getList("pages", 8);
            for (int i = 0; i < list.size(); i++) pages.add(Filterable.passThrough(Component.literal(list.getString(i))));
            stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                    Filterable.passThrough(b.getString("title")), b.getString("author"), 0, pages, true));
        }
        return Optional.of(stack);
    }

    /** Saves the non-empty slots of a list, each with its slot number. */
    public static ListTag saveAll(List<ItemStack> items) {
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag t = items.get(i).save(new CompoundTag());
            t.putByte("Slot", (byte) i);
            list.add(t);
        }
        return list;
    }

    public static void loadAll(ListTag list, List<ItemStack> items) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int slot = t.getByte("Slot") & 255;
            if (slot < items.size()) parse(t).ifPresent(s -> items.set(slot, s));
        }
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
