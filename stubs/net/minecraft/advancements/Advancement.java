// Stand-in for Minecraft 1.21.1's Advancement.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Criteria values can be of any type here, while in Minecraft the criteria map holds Criterion
 * objects.
 */
public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRewards rewards,
                          Map<String, ?> criteria, AdvancementRequirements requirements, boolean sendsTelemetryEvent) {}
