// Stand-in for Minecraft 1.21.1's Items: the vanilla items that the mod and the host use.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private static final Set<String> NO_ITEM = Set.of("cave_air", "water", "lava", "wall_torch", "soul_wall_torch",
            "redstone_wall_torch", "oak_wall_sign", "nether_portal", "end_portal", "frosted_ice");

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item OBSIDIAN = blockItem(Blocks.OBSIDIAN);
    public static final Item TORCH = blockItem(Blocks.TORCH);
    public static final Item BOW = register("bow", new BowItem(new Item.Properties().durability(384)));
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    public static final Item TRIDENT = register("trident", new TridentItem(new Item.Properties().durability(250)));
    public static final Item WOODEN_SWORD = register("wooden_sword", new SwordItem(new Item.Properties().durability(59)));
    public static final Item IRON_SWORD = register("iron_sword", new SwordItem(new Item.Properties().durability(250)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new SwordItem(new Item.Properties().durability(1561)));
    public static final Item IRON_AXE = register("iron_axe", new AxeItem(new Item.Properties().durability(250)));
    /**
     * Pickaxes and armour are plain Items with durability only; the real ones are PickaxeItem and
     * ArmorItem.
     */
    public static final Item WOODEN_PICKAXE = tool("wooden_pickaxe", 59);
    public static final Item STONE_PICKAXE = tool("stone_pickaxe", 131);
    public static final Item IRON_PICKAXE = tool("iron_pickaxe", 250);
    public static final Item DIAMOND_PICKAXE = tool("diamond_pickaxe", 1561);
    public static final Item NETHERITE_PICKAXE = tool("netherite_pickaxe", 2031);
    public static final Item IRON_HELMET = tool("iron_helmet", 165);
    public static final Item IRON_CHESTPLATE = tool("iron_chestplate", 240);
    public static final Item IRON_LEGGINGS = tool("iron_leggings", 225);
    public static final Item IRON_BOOTS = tool("iron_boots", 195);
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BREAD = plain("bread");
    public static final Item COAL = plain("coal");
    public static final Item DIAMOND = plain("diamond");
    public static final Item EMERALD = plain("emerald");
    public static final Item GOLD_INGOT = plain("gold_ingot");
    public static final Item IRON_INGOT = plain("iron_ingot");
    public static final Item LAPIS_LAZULI = plain("lapis_lazuli");
    public static final Item RAW_COPPER = plain("raw_copper");
    public static final Item RAW_GOLD = plain("raw_gold");
    public static final Item RAW_IRON = plain("raw_iron");
    public static final Item REDSTONE = plain("redstone");
    public static final Item ROTTEN_FLESH = plain("rotten_flesh");
    public static final Item BONE = plain("bone");
    public static final Item ARROW = plain("arrow");
    public static final Item BEEF = plain("beef");
    public static final Item LEATHER = plain("leather");
    public static final Item STICK = plain("stick");
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));

    static {
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            Block block = BuiltInRegistries.BLOCK.get(id);
            // Every other registered block gets a BlockItem, while in the real game blocks such as
            // fire have none.
            if (!NO_ITEM.contains(id.getPath()) && !BY_BLOCK.containsKey(block) && block != Blocks.AIR) blockItem(block);
        }
    }

    private Items() {}

    /** The item form of a block, or AIR. */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, AIR); }

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }

    private static Item blockItem(Block block) {
        Item item = BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
        BY_BLOCK.put(block, item);
        return item;
    }

    private static Item plain(String name) { return register(name, new Item(new Item.Properties())); }

    private static Item tool(String name, int durability) { return register(name, new Item(new Item.Properties().durability(durability))); }
}
