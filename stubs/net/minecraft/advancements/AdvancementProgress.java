// Stand-in for Minecraft 1.21.1's AdvancementProgress: which criteria are met.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private AdvancementRequirements requirements = new AdvancementRequirements(List.of());
    private final Set<String> done = new HashSet<>();

    public void update(AdvancementRequirements requirements) { this.requirements = requirements; }

    /** Marks a criterion met; false when it is no criterion of the requirements or already met. */
    public boolean grantProgress(String criterion) {
        return requirements.requirements().stream().anyMatch(group -> group.contains(criterion)) && done.add(criterion);
    }

    /** Every group of requirements has a criterion met; no requirements are never done. */
    public boolean isDone() {
        return !requirements.requirements().isEmpty()
                && requirements.requirements().stream().allMatch(group -> group.stream().anyMatch(done::contains));
    }
}
