// Stand-in for Minecraft 1.21.1's BlockTags: the block tags that the mod reads, with the vanilla blocks of this stand-in in them.
package net.minecraft.tags;

import java.util.Set;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /**
     * Each tag holds only the listed ids, far fewer than Minecraft's tag files; for example, logs
     * here lacks jungle, acacia and dark oak logs and every wood block.
     */
    public static final TagKey<Block> LOGS = tag("logs", "oak_log", "spruce_log", "birch_log", "stripped_oak_log");
    public static final TagKey<Block> LEAVES = tag("leaves", "oak_leaves", "spruce_leaves", "birch_leaves");
    public static final TagKey<Block> BEDS = tag("beds", "red_bed", "white_bed");
    public static final TagKey<Block> DIRT = tag("dirt", "dirt", "grass_block", "coarse_dirt", "podzol");
    public static final TagKey<Block> ICE = tag("ice", "ice", "packed_ice", "blue_ice", "frosted_ice");
    public static final TagKey<Block> FENCES = tag("fences", "oak_fence");
    public static final TagKey<Block> WALLS = tag("walls", "cobblestone_wall");
    public static final TagKey<Block> BASE_STONE_OVERWORLD = tag("base_stone_overworld", "stone", "granite", "diorite", "andesite", "deepslate");
    public static final TagKey<Block> STONE_ORE_REPLACEABLES = tag("stone_ore_replaceables", "stone", "granite", "diorite", "andesite");
    public static final TagKey<Block> DEEPSLATE_ORE_REPLACEABLES = tag("deepslate_ore_replaceables", "deepslate");
    public static final TagKey<Block> COAL_ORES = tag("coal_ores", "coal_ore", "deepslate_coal_ore");
    public static final TagKey<Block> IRON_ORES = tag("iron_ores", "iron_ore", "deepslate_iron_ore");
    public static final TagKey<Block> COPPER_ORES = tag("copper_ores", "copper_ore", "deepslate_copper_ore");
    public static final TagKey<Block> GOLD_ORES = tag("gold_ores", "gold_ore", "deepslate_gold_ore");
    public static final TagKey<Block> REDSTONE_ORES = tag("redstone_ores", "redstone_ore", "deepslate_redstone_ore");
    public static final TagKey<Block> LAPIS_ORES = tag("lapis_ores", "lapis_ore", "deepslate_lapis_ore");
    public static final TagKey<Block> DIAMOND_ORES = tag("diamond_ores", "diamond_ore", "deepslate_diamond_ore");
    public static final TagKey<Block> EMERALD_ORES = tag("emerald_ores", "emerald_ore", "deepslate_emerald_ore");

    private BlockTags() {}

    private static TagKey<Block> tag(String name, String... members) { return new TagKey<>(name, Set.of(members)); }
}
