// Stand-in for Minecraft 1.21.1's AdvancementRewards (none here).
package net.minecraft.advancements;

public record AdvancementRewards() {
    public static final AdvancementRewards EMPTY = new AdvancementRewards();
}
