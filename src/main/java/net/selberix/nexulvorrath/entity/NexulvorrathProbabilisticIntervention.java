package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathArmyData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Moduł probabilistycznej interwencji.
 *
 * <p>Gdy gracz działa w pobliżu anchor zone (dom, miejsca zdarzeń, formacje),
 * prawdopodobieństwo rzadkich zdarzeń rośnie. Reguły nie są logiczne —
 * są subtelne, non-deterministic, naturalne z pozoru.</p>
 *
 * <p>Interwencje:</p>
 * <ul>
 *   <li>Chest bias: przestawia rzadki item w skrzyni do jednego z ostatnich slotów</li>
 *   <li>Mob spawn bias: czasem zezwala na hostile spawn blisko anchor zones</li>
 *   <li>Loot drop bias: czasem duplikuje drop małostackowych itemów w bliskości</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathProbabilisticIntervention {

    /**
     * Stored squared (32 × 32 = 1024) so distances compare against distSqr without a square root.
     * A position exactly 32 blocks away still counts as near.
     */
    private static final double ANCHOR_RADIUS_SQ = 32 * 32;
    /**
     * Each of these three chances is multiplied by the anchor weight (0 to 1) before use, so these
     * values are the ceilings. For example, a drop chance of 0.12 applies only at weight 1.0.
     */
    private static final float DROP_BIAS = 0.12f;
    private static final float SPAWN_ALLOW_PROBABILITY = 0.15f;
    private static final float CHEST_BIAS_PROBABILITY = 0.40f;

    /**
     * Sprawdza czy pozycja jest w pobliżu domu, zapisanego zdarzenia lub żywej formacji.
     */
    private static boolean isNearAnchorZone(ServerLevel level, BlockPos pos) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(level);
        UUID mainTargetId = savedData.getMainTargetId();
        // Without a main target there are no anchors, so no intervention fires anywhere.
        if (mainTargetId == null) return false;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(level);
        ChunkPos homeChunk = memoryData.getHomeChunk(mainTargetId);
        if (homeChunk != null) {
            // The home center is taken at the queried position's own Y, so only horizontal
            // distance matters for home. Logged events below use their stored y and are measured
            // in 3D.
            BlockPos homeCenter = homeChunk.getMiddleBlockPosition(pos.getY());
            if (pos.distSqr(homeCenter) <= ANCHOR_RADIUS_SQ) return true;
        }

        // Sprawdź zapisane zdarzenia
        List<NexulvorrathMemoryData.LoggedEvent> log = memoryData.getEventLog(mainTargetId);
        for (NexulvorrathMemoryData.LoggedEvent e : log) {
            BlockPos eventPos = new BlockPos(e.x, e.y, e.z);
            if (pos.distSqr(eventPos) <= ANCHOR_RADIUS_SQ) return true;
        }

        // Sprawdź formation posts
        NexulvorrathArmyData armyData = NexulvorrathArmyData.get(level);
        for (NexulvorrathArmyData.Formation f : armyData.getAllFormations()) {
            // Dead formations never act as anchors.
            if (!f.isAlive()) continue;
            BlockPos formationCenter = f.getChunkPos().getMiddleBlockPosition(pos.getY());
            if (pos.distSqr(formationCenter) <= ANCHOR_RADIUS_SQ) return true;
        }

        return false;
    }

    /**
     * Zwraca wagę anchor zone — 0.0 (brak) do 1.0 (silna).
     */
    private static float getAnchorWeight(ServerLevel level, BlockPos pos) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(level);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return 0.0f;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(level);
        float maxWeight = 0.0f;

        // Home
        ChunkPos homeChunk = memoryData.getHomeChunk(mainTargetId);
        if (homeChunk != null) {
            BlockPos homeCenter = homeChunk.getMiddleBlockPosition(pos.getY());
            double distSq = pos.distSqr(homeCenter);
            if (distSq <= ANCHOR_RADIUS_SQ) {
                // Weight falls linearly with squared distance. At 16 blocks, 1 - 256/1024 = 0.75,
                // and times the home factor 0.8 that gives 0.6. At exactly 32 blocks the weight is
                // 0.
                float w = 1.0f - (float) (distSq / ANCHOR_RADIUS_SQ);
                maxWeight = Math.max(maxWeight, w * 0.8f);
            }
        }

        // Observed events
        List<NexulvorrathMemoryData.LoggedEvent> log = memoryData.getEventLog(mainTargetId);
        for (NexulvorrathMemoryData.LoggedEvent e : log) {
            BlockPos eventPos = new BlockPos(e.x, e.y, e.z);
            double distSq = pos.distSqr(eventPos);
            if (distSq <= ANCHOR_RADIUS_SQ) {
                float w = 1.0f - (float) (distSq / ANCHOR_RADIUS_SQ);
                // Wyższa waga dla formation_complete i catalog_room
                float eventWeight = getEventSignificance(e.type);
                // The result is the maximum over all anchors, not a sum, so several nearby anchors
                // do not stack.
                maxWeight = Math.max(maxWeight, w * eventWeight);
            }
        }

        // Formation posts
        NexulvorrathArmyData armyData = NexulvorrathArmyData.get(level);
        for (NexulvorrathArmyData.Formation f : armyData.getAllFormations()) {
            if (!f.isAlive()) continue;
            BlockPos formationCenter = f.getChunkPos().getMiddleBlockPosition(pos.getY());
            double distSq = pos.distSqr(formationCenter);
            if (distSq <= ANCHOR_RADIUS_SQ) {
                float w = 1.0f - (float) (distSq / ANCHOR_RADIUS_SQ);
                maxWeight = Math.max(maxWeight, w * 0.9f);
            }
        }

        return maxWeight;
    }

    /**
     * Waga event type — niektóre wydarzenia są ważniejsze dla interwencji.
     */
    private static float getEventSignificance(String eventType) {
        // Event type must not be null, because a switch on a null String throws
        // NullPointerException. Unknown types fall back to 0.5.
        return switch (eventType) {
            case "formation_complete", "catalog_room", "impossible_observation" -> 1.0f;
            case "structure_copy", "mirroring", "model_violation" -> 0.85f;
            case "recontextualization", "offline_sign_placed" -> 0.75f;
            default -> 0.5f;
        };
    }

    // -----------------------------------------------------------------------
    // Chest Loot Bias
    // -----------------------------------------------------------------------

    /**
     * Wywoływane gdy gracz OTWIERA skrzynię.
     * Jeśli stoi blisko anchor zone, istnieje szansa przestawić
     * sloty w skrzyni — rare item przesuwa się do jednego z ostatnich slotów.
     */
    public static void onChestOpened(ServerLevel level, BlockPos chestPos, ChestBlockEntity chest) {
        if (!isNearAnchorZone(level, chestPos)) return;

        float weight = getAnchorWeight(level, chestPos);
        Random random = new Random();
        // The effective chance is 0.40 × weight. At weight 0.5 a swap is attempted about 20% of
        // the time.
        if (random.nextFloat() > CHEST_BIAS_PROBABILITY * weight) return;

        // Znajdź rare item w skrzyni (najrzadszy/najdroższy item)
        int containerSize = chest.getContainerSize();
        // Containers with fewer than 4 slots are left alone.
        if (containerSize < 4) return; // Zbyt mała skrzynia

        // Znajdź rare slot — item z najniższym maxStackSize (np. nie-stackable broń/armor)
        int rarestSlot = -1;
        int rarestMaxStack = Integer.MAX_VALUE;
        for (int i = 0; i < containerSize; i++) {
            ItemStack stack = chest.getItem(i);
            if (stack.isEmpty()) continue;
            // A strict less-than keeps the first slot among equal max stack sizes. Unstackable
            // items (max 1) win over everything else.
            if (stack.getMaxStackSize() < rarestMaxStack) {
                rarestMaxStack = stack.getMaxStackSize();
                rarestSlot = i;
            }
        }

        // Nothing to move when the chest is empty.
        if (rarestSlot < 0) return;

        // Przesuń rare item do jednego ze ostatnich slotów (mniej "oczywiste")
        int targetSlot = containerSize - 1 - random.nextInt(Math.max(1, containerSize / 4));
        if (targetSlot == rarestSlot) return;

        // Prosty swap
        ItemStack rare = chest.getItem(rarestSlot);
        ItemStack displaced = chest.getItem(targetSlot);
        chest.setItem(rarestSlot, displaced);
        chest.setItem(targetSlot, rare);

        // Bez komunikatu — subtelne, z pozoru naturalne
    }

    // -----------------------------------------------------------------------
    // Mob Spawn Bias
    // -----------------------------------------------------------------------

    /**
     * Blisko anchor zones czasem zezwala na hostile spawn,
     * z szansą zależną od wagi anchor zone.
     */
    @SubscribeEvent
    public static void onMobSpawnCheck(MobSpawnEvent.PositionCheck event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        Mob mob = event.getEntity();
        if (!(mob instanceof Monster)) return; // Tylko hostile
        // Only results other than ALLOW reach the roll, so a DENY set by another handler can be
        // turned into ALLOW here.
        if (event.getResult() == Event.Result.ALLOW) return; // Już allowed

        BlockPos spawnPos = mob.blockPosition();
        if (!isNearAnchorZone(serverLevel, spawnPos)) return; // Zbyt daleko — nie działaj

        float weight = getAnchorWeight(serverLevel, spawnPos);
        // At most a 15% chance at weight 1.0, and less further from the anchor.
        if (new Random().nextFloat() > SPAWN_ALLOW_PROBABILITY * weight) return;

        // Pozwól na spawn (bardzo rzadki — tylko przy dużej wadze)
        event.setResult(Event.Result.ALLOW);
    }

    // -----------------------------------------------------------------------
    // Loot Drop Bias
    // -----------------------------------------------------------------------

    /**
     * Zwiększ szansę na dropa rzadkich itemów z mobów zabitych blisko anchor zone.
     * Nie garantuj — po prostu zwiększa szansę.
     */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) return;
        // Only Mob entities are considered, so player deaths and their inventories are never
        // duplicated.
        if (!(event.getEntity() instanceof Mob)) return; // Tylko moby — nie gracz i jego własne przedmioty
        // Entities flagged in persistent data as formation units never get extra drops.
        if (event.getEntity().getPersistentData().getBoolean("nexulvorrath_formation_unit")) return;

        BlockPos deathPos = event.getEntity().blockPosition();
        if (!isNearAnchorZone(serverLevel, deathPos)) return;

        float weight = getAnchorWeight(serverLevel, deathPos);
        Random random = new Random();
        // Per-stack chance. At weight 0.5 this is 0.12 × 0.5 = 0.06.
        float biasStrength = DROP_BIAS * weight;

        // Każdy istniejący drop ma szansę, że pojawi się drugi
        Collection<ItemEntity> drops = event.getDrops();
        // New entities are gathered separately and added after the loop. Adding to drops while
        // iterating it would fail with a concurrent modification error.
        List<ItemEntity> toAdd = new ArrayList<>();

        for (ItemEntity itemEntity : drops) {
            ItemStack stack = itemEntity.getItem();
            // Only stacks whose max size is 16 or less qualify, so common 64-stack items are never
            // duplicated.
            if (stack.isEmpty() || stack.getMaxStackSize() > 16) continue; // Tylko non-stackable lub małe stacki
            if (random.nextFloat() > biasStrength) continue;

            // Duplikuj ten drop
            ItemEntity extra = new ItemEntity(
                    serverLevel,
                    deathPos.getX() + random.nextDouble() - 0.5,
                    deathPos.getY(),
                    deathPos.getZ() + random.nextDouble() - 0.5,
                    stack.copy()
            );
            // Gives the copy the normal pickup delay.
            extra.setDefaultPickUpDelay();
            toAdd.add(extra);
        }

        drops.addAll(toAdd);
    }

    // -----------------------------------------------------------------------
    // Anchor zone annotation
    // -----------------------------------------------------------------------

    /**
     * Zapisuje obserwację ANCHOR_ZONE_COUNT z liczbą aktywnych anchor zones.
     */
    public static void tickAnchorZoneAnnotation(ServerLevel overworld, UUID mainTargetId) {
        // Policz aktywne anchor zones
        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(overworld);
        List<NexulvorrathMemoryData.LoggedEvent> log = memoryData.getEventLog(mainTargetId);
        // Writes nothing when the event log is empty, even if a home or live formations exist.
        if (log.isEmpty()) return;

        // Policz active formation posts
        NexulvorrathArmyData armyData = NexulvorrathArmyData.get(overworld);
        long formationCount = armyData.getAllFormations().stream().filter(NexulvorrathArmyData.Formation::isAlive).count();

        // Every logged event counts as one zone, even when several share a spot. For example, 5
        // events + 2 live formations + home = 8.
        int anchorCount = log.size() + (int) formationCount + (memoryData.getHomeChunk(mainTargetId) != null ? 1 : 0);

        // The observation is placed at the home center at Y 64, or at 0,64,0 when no home is
        // known.
        NexulvorrathFileSystem.appendObservation(
                "ANCHOR_ZONE_COUNT",
                memoryData.getHomeChunk(mainTargetId) != null
                        ? memoryData.getHomeChunk(mainTargetId).getMiddleBlockPosition(64)
                        : new BlockPos(0, 64, 0),
                "active_zones:" + anchorCount + " bias_active:true"
        );
    }
}
