package net.selberix.nexulvorrath.entity;

import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Wymagania spawnowe dla NexulvorrathEntity.
 *
 * Spawn możliwy tylko na serwerze, gdy SavedData na to pozwala,
 * na pełnym bloku i w miejscu bez kolizji.
 */
public class NexulvorrathSpawnPredicate {

    /**
     * Sprawdza czy pozycja spełnia warunki dla spawnu Nexulvorrath.
     *
     * @param entityType typ encji
     * @param levelAccessor akces do poziomu
     * @param spawnType typ spawnu
     * @param pos pozycja
     * @param random random
     */
    public static boolean test(
            EntityType<? extends NexulvorrathEntity> entityType,
            ServerLevelAccessor levelAccessor,
            MobSpawnType spawnType,
            BlockPos pos,
            RandomSource random
    ) {
        // Tylko po stronie serwera
        if (!(levelAccessor instanceof ServerLevel serverLevel)) return false;

        // Only a ServerLevel can supply SavedData. Client-side or other accessors were rejected
        // above.
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);

        // Nie spawnuj, jeśli SavedData na to nie pozwala
        if (!savedData.canSpawn()) return false;

        // Pod spodem musi być pełny blok
        if (!levelAccessor.getBlockState(pos.below()).isSolidRender(levelAccessor, pos.below())) {
            return false;
        }

        // Sama pozycja musi być wolna (brak kolizji)
        if (!levelAccessor.getBlockState(pos).getCollisionShape(levelAccessor, pos).isEmpty()) {
            return false;
        }

        // Reached only when SavedData allows it, the block below renders solid, and the spawn
        // position has no collision shape. Slabs, glass and similar blocks below fail.
        return true;
    }
}
