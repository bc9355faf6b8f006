// Stand-in for Forge's SpawnPlacementRegisterEvent: where and when an entity type may spawn naturally.
package net.minecraftforge.event.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

public class SpawnPlacementRegisterEvent extends Event {
    /** The placements registered so far, by entity type. */
    public static final Map<EntityType<?>, Placement<?>> PLACEMENTS = new HashMap<>();

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementTypes.Type placement, Heightmap.Types heightmap,
                                            SpawnPredicate<T> predicate, Operation operation) {
        // The operation is ignored and a later call replaces the earlier placement, whereas Forge
        // merges predicates by AND or OR unless REPLACE is given.
        PLACEMENTS.put(type, new Placement<>(placement, heightmap, predicate));
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random);
    }

    public record Placement<T extends Entity>(SpawnPlacementTypes.Type placement, Heightmap.Types heightmap, SpawnPredicate<T> predicate) {}

    public enum Operation { OR, AND, REPLACE }
}
