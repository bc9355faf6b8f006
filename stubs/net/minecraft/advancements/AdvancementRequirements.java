// Stand-in for Minecraft 1.21.1's AdvancementRequirements: groups of criteria, one of each group needed.
package net.minecraft.advancements;

import java.util.List;

public record AdvancementRequirements(List<List<String>> requirements) {}
