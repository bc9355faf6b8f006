package net.selberix.nexulvorrath.entity;

import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathArmyData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Orchestrates the three-phase Nexulvorrath army mechanics:
 *
 * Phase 1 — Staging:
 *   Pick the main target's most-neglected dormant chunk that was never staged
 *   and place a BUILDING formation there.
 *
 * Phase 2 — Building:
 *   One unit per call is spawned at the next planned position, layer by layer.
 *   Plain zombies go down first, then helmeted zombies, then a skeleton commander.
 *
 * Phase 3 — Awareness:
 *   When the player comes near a COMPLETE formation, the army becomes AWARE
 *   and its units turn to face the subject.
 */
@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathArmySystem {

    private static final float STAGING_THRESHOLD = 90.0f;

    // Tick intervals
    public static final int STAGING_CHECK_INTERVAL  = 12000; // every 10 minutes
    public static final int AWARENESS_CHECK_INTERVAL = 600;  // every 30 seconds

    // Subject lure zone for AWARE trigger (units turn when player this close)
    private static final double AWARE_TRIGGER_RADIUS_SQ = 48 * 48;

    // -----------------------------------------------------------------------
    // Phase 1: Staging
    // -----------------------------------------------------------------------

    /**
     * Picks the most-neglected unstaged dormant chunk of the main target
     * and stages a formation there.
     */
    public static void tickStagingCheck(ServerLevel overworld) {
        // Without a main target, no formation is ever staged.
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathArmyData armyData = NexulvorrathArmyData.get(overworld);
        if (!armyData.canStageMore()) return;

        // Find the most-neglected dormant chunk not already staged
        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(overworld);
        // Only the top 10 neglected chunks are candidates. If every one is skipped, this tick
        // stages nothing.
        List<ChunkPos> neglected = memoryData.getTopNeglectedChunks(mainTargetId, 10);
        for (ChunkPos chunk : neglected) {
            if (armyData.wasEverStaged(chunk)) continue;
            if (!memoryData.isDormantZone(mainTargetId, chunk)) continue;

            // Never stage a formation in the subject's home chunk
            ChunkPos homeChunk = memoryData.getHomeChunk(mainTargetId);
            if (homeChunk != null && chunk.equals(homeChunk)) continue;

            // Plan 17 unit positions around a center found in the chunk; no center, no formation
            BlockPos center = findFormationCenter(overworld, chunk);
            if (center == null) continue;
            // The formation record is created only after a center is found, so a chunk with no
            // valid center gets no record.
            NexulvorrathArmyData.Formation f = armyData.createFormation(chunk);
            // Planning also places environment blocks, so terrain changes at staging time, before
            // any unit spawns.
            planFormationPositions(overworld, f, center);

            // The log position uses a fixed y of 64, not the surface height.
            NexulvorrathFileSystem.appendMemoryLog("formation_staged",
                    chunk.getMiddleBlockPosition(64), "high",
                    "dormant zone selected for occupation. chunk: " + chunk.x + "," + chunk.z +
                    ". units planned: " + f.unitPositions.size());
            NexulvorrathFileSystem.appendObservation("ARMY_STAGE",
                    chunk.getMiddleBlockPosition(64),
                    "chunk:" + chunk.x + "," + chunk.z +
                    " units:" + f.unitPositions.size());
            break; // one formation per staging tick
        }
    }

    /**
     * Compute the spawn positions: a ring of 8 outer positions (r=18),
     * a square of 8 inner positions 4 blocks from the center, and the center.
     */
    private static void planFormationPositions(ServerLevel level, NexulvorrathArmyData.Formation f, BlockPos center) {
        // Outer ring — 8 units at r=18
        for (int i = 0; i < 8; i++) {
            // Steps of pi/4 give 8 points 45 degrees apart. The int cast truncates toward zero:
            // i=1 gives 18*0.707 = 12.73, so the offset is (12, 12).
            double angle = Math.PI / 4.0 * i;
            // The center lies within 4 blocks of the chunk middle, so ring positions 18 blocks out
            // fall in neighbouring chunks.
            int x = center.getX() + (int)(Math.cos(angle) * 18);
            int z = center.getZ() + (int)(Math.sin(angle) * 18);
            // The heightmap height is the first free block above the surface, so units stand on
            // top of the ground.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            f.unitPositions.add(new BlockPos(x, y, z));
            // unitIds stays index-aligned with unitPositions. A null means no unit is linked to
            // that slot.
            f.unitIds.add(null);
        }
        // Inner square — 8 units 4 blocks from the center
        int[][] gridOffsets = {{-4,-4},{0,-4},{4,-4},{-4,0},{4,0},{-4,4},{0,4},{4,4}};
        for (int[] offset : gridOffsets) {
            int x = center.getX() + offset[0];
            int z = center.getZ() + offset[1];
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            f.unitPositions.add(new BlockPos(x, y, z));
            f.unitIds.add(null);
        }
        // Center commander position
        f.unitPositions.add(center);
        // The center is added last, so it gets index 16, which getLayerForIndex maps to the
        // skeleton commander. Reordering these three steps changes which unit spawns where.
        f.unitIds.add(null);

        // --- Place environment blocks ---
        placeFormationEnvironment(level, center);
    }

    /**
     * Places formation-ready environment: snow layers if cold biome,
     * an unlit campfire near the center, a chest, mossy cobblestone and vines.
     */
    private static void placeFormationEnvironment(ServerLevel level, BlockPos center) {
        // Any exception stops the remaining placement steps. Blocks already set stay in the world.
        try {
            Holder<Biome> biomeHolder = level.getBiome(center);
            boolean isSnowy = biomeHolder.value().coldEnoughToSnow(center);
            // Snow in a grid every 4 blocks around center
            if (isSnowy) {
                // -20 to 20 in steps of 4 gives 11 columns per axis, 121 in all.
                for (int dx = -20; dx <= 20; dx += 4) {
                    for (int dz = -20; dz <= 20; dz += 4) {
                        int x = center.getX() + dx;
                        int z = center.getZ() + dz;
                        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                        BlockPos snowPos = new BlockPos(x, y, z);
                        // Snow goes only into air with a solid-or-other non-air block below, so it
                        // never replaces an existing block.
                        if (level.getBlockState(snowPos).isAir() &&
                                !level.getBlockState(snowPos.below()).isAir()) {
                            // Flag 3 notifies neighbours and sends the change to clients.
                            level.setBlock(snowPos, Blocks.SNOW.defaultBlockState(), 3);
                        }
                    }
                }
            }
            // Unlit campfire just off-center
            BlockPos campfirePos = center.offset(2, 0, -3);
            // The campfire uses the center's y, not its own column's surface. It is skipped unless
            // that spot is air resting on a block.
            if (level.getBlockState(campfirePos).isAir() &&
                    !level.getBlockState(campfirePos.below()).isAir()) {
                level.setBlock(campfirePos,
                    Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false), 3);
                // On snow biomes, cover the campfire with snow on top
                if (isSnowy && level.getBlockState(campfirePos.above()).isAir()) {
                    level.setBlock(campfirePos.above(), Blocks.SNOW.defaultBlockState(), 3);
                }
            }
            // Empty chest
            BlockPos chestPos = center.offset(-3, 0, 2);
            // Use the surface height at the chest column
            int chestY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                chestPos.getX(), chestPos.getZ());
            // The chest uses its own column's surface height, so it sits on the ground even where
            // the terrain slopes away from the center.
            BlockPos chestGround = new BlockPos(chestPos.getX(), chestY, chestPos.getZ());
            if (level.getBlockState(chestGround).isAir()) {
                level.setBlock(chestGround, Blocks.CHEST.defaultBlockState(), 3);
            }
            // Mossy cobblestone wall fragments near the center
            int[][] wallOffsets = {{5, 0}, {5, 0}, {6, 1}};
            for (int[] wo : wallOffsets) {
                BlockPos wallPos = center.offset(wo[0], 0, wo[1]);
                int wallY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    wallPos.getX(), wallPos.getZ());
                BlockPos wallBlock = new BlockPos(wallPos.getX(), wallY, wallPos.getZ());
                if (level.getBlockState(wallBlock).isAir()) {
                    level.setBlock(wallBlock, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), 3);
                }
            }
            // Vines on existing trees near the formation site
            if (!isSnowy) placeVinesNearFormation(level, center);
        } catch (Exception e) {
            // Environment placement is non-critical — fail silently
        }
    }

    /**
     * Randomly attach vines to logs within a 10-block radius of the formation center.
     * Only runs in non-snowy biomes; each log gets a 25% chance.
     */
    private static void placeVinesNearFormation(ServerLevel level, BlockPos center) {
        // This uses a fresh unseeded Random rather than level.random, so vine placement does not
        // follow the world's random sequence.
        Random r = new Random();
        // The scan covers 21 x 7 x 21 = 3087 positions, from center height up to 6 above.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dy = 0; dy <= 6; dy++) {
                for (int dz = -10; dz <= 10; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (!level.getBlockState(pos).is(BlockTags.LOGS)) continue;
                    // nextFloat lies in [0, 1), so about 25% of logs pass this check.
                    if (r.nextFloat() > 0.25f) continue;
                    // Attach a vine on the first free horizontal face
                    for (Direction dir : new Direction[]{
                            Direction.NORTH,
                            Direction.SOUTH,
                            Direction.EAST,
                            Direction.WEST}) {
                        BlockPos vineSide = pos.relative(dir);
                        if (level.getBlockState(vineSide).isAir()) {
                            try {
                                BlockState vineState = Blocks.VINE
                                    .defaultBlockState()
                                    .trySetValue(VineBlock.getPropertyForFace(dir.getOpposite()), true);
                                if (vineState != null) level.setBlock(vineSide, vineState, 3);
                            } catch (Exception ignored) {}
                            // The loop stops at the first air side even if setting the vine
                            // failed, so each log gets at most one vine.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries 8 random columns near the chunk middle. Returns the first whose surface spot is air,
     * not resting on liquid, and above y 48, otherwise null.
     */
    private static BlockPos findFormationCenter(ServerLevel level, ChunkPos chunk) {
        int cx = chunk.getMiddleBlockX();
        int cz = chunk.getMiddleBlockZ();
        for (int attempt = 0; attempt < 8; attempt++) {
            // nextInt(9) - 4 yields -4..4 inclusive on each axis.
            int x = cx + (level.random.nextInt(9) - 4);
            int z = cz + (level.random.nextInt(9) - 4);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, y, z);
            if (level.getBlockState(candidate).isAir() &&
                    !level.getBlockState(candidate.below()).liquid() && y > 48) {
                return candidate;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------
    // Phase 2: Building
    // -----------------------------------------------------------------------

    /**
     * For each BUILDING formation, spawn one unit at the next planned position
     * and link its UUID into the formation record.
     */
    public static void tickBuildProgress(ServerLevel overworld) {
        NexulvorrathArmyData armyData = NexulvorrathArmyData.get(overworld);

        // Each call places one unit per BUILDING formation. A 17-slot formation needs 17 calls to
        // fill and an 18th to reach COMPLETE.
        for (NexulvorrathArmyData.Formation f : armyData.getAllFormations()) {
            if (f.state != NexulvorrathArmyData.FormationState.BUILDING) continue;
            // A formation with no planned positions is skipped every time and never leaves
            // BUILDING.
            if (f.unitPositions.isEmpty()) continue;

            // unitsPlaced is the cursor into unitPositions. The same slot is retried on every call
            // unless that count grows.
            int nextIdx = f.unitsPlaced;
            if (nextIdx >= f.unitPositions.size()) {
                // All units placed — advance to COMPLETE
                armyData.setFormationState(f.getChunkPos(), NexulvorrathArmyData.FormationState.COMPLETE);
                // Completion handling runs on the next call after the last slot is filled, not on
                // the call that fills it.
                onFormationComplete(overworld, f);
                continue;
            }

            BlockPos pos = f.unitPositions.get(nextIdx);
            int layer = getLayerForIndex(nextIdx);
            Mob mob   = spawnFormationUnit(overworld, pos, layer, nextIdx);
            if (mob != null) {
                armyData.addUnit(f.getChunkPos(), pos, mob.getUUID());
                // buildLayer changes only when a spawn succeeds.
                f.buildLayer = layer;
            } else {
                // Mob could not be created — record slot as empty
                armyData.addUnit(f.getChunkPos(), pos, null);
            }
        }
    }

    /** Layer 0 = units 0-7 (zombies), Layer 1 = units 8-15 (helmeted zombies),
     *  Layer 2 = units 16 and up (skeleton commander). */
    private static int getLayerForIndex(int idx) {
        if (idx < 8)  return 0;
        if (idx < 16) return 1;
        return 2;
    }

    private static Mob spawnFormationUnit(ServerLevel level, BlockPos pos, int layer, int unitIndex) {
        try {
            Mob mob;
            if (layer == 2) {
                Skeleton skeleton = EntityType.SKELETON.create(level);
                if (skeleton == null) return null;
                equipCommandUnit(skeleton);
                mob = skeleton;
            } else if (layer == 1) {
                Zombie zombie = EntityType.ZOMBIE.create(level);
                if (zombie == null) return null;
                equipFieldUnit(zombie);
                mob = zombie;
            } else {
                Zombie zombie = EntityType.ZOMBIE.create(level);
                if (zombie == null) return null;
                mob = zombie;
            }
            // Adding 0.5 centers the mob on the block. Yaw and pitch start at 0.
            mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), MobSpawnType.TRIGGERED, null);
            // NoAI keeps units in place, and their facing changes only through the explicit
            // rotation methods below.
            mob.setNoAi(true);               // frozen — no AI while in formation
            mob.setPersistenceRequired();     // never despawns

            // Mark as formation unit
            mob.getPersistentData().putBoolean("nexulvorrath_formation_unit", true);
            if (layer == 2) mob.getPersistentData().putBoolean("nexulvorrath_formation_commander", true);

            // Flags and NoAI are set before the entity joins the world.
            level.addFreshEntity(mob);

            // Place snow above the unit's head in snowy biomes
            Holder<Biome> biome = level.getBiome(pos);
            if (biome.value().coldEnoughToSnow(pos)) {
                // above(2) is the block just over a two-block-tall mob's head.
                BlockPos headPos = pos.above(2);
                if (level.getBlockState(headPos).isAir()) {
                    level.setBlock(headPos, Blocks.SNOW.defaultBlockState(), 3);
                }
            }
            return mob;
        } catch (Exception e) {
            return null;
        }
    }

    private static void equipCommandUnit(Skeleton skeleton) {
        // Nearly broken iron helmet (weathered look)
        ItemStack helmet = new ItemStack(Items.IRON_HELMET);
        // This leaves 20 uses of durability. For an iron helmet's 165 maximum, the damage value is
        // 145.
        helmet.setDamageValue(helmet.getMaxDamage() - 20);
        skeleton.setItemSlot(EquipmentSlot.HEAD, helmet);

        // Half-worn iron chestplate
        ItemStack chestplate = new ItemStack(Items.IRON_CHESTPLATE);
        // For an iron chestplate's 240 maximum, the damage value is 120, leaving half.
        chestplate.setDamageValue(chestplate.getMaxDamage() / 2);
        skeleton.setItemSlot(EquipmentSlot.CHEST, chestplate);

        // Undamaged iron leggings and boots
        skeleton.setItemSlot(EquipmentSlot.LEGS, new ItemStack(Items.IRON_LEGGINGS));
        skeleton.setItemSlot(EquipmentSlot.FEET, new ItemStack(Items.IRON_BOOTS));

        // Bow
        skeleton.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));

        // Prevent equipment from dropping
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Every slot gets a drop chance of 0, including slots left empty.
            skeleton.setDropChance(slot, 0f);
        }
    }

    private static void equipFieldUnit(Zombie zombie) {
        // Iron helmet only — low-key, not conspicuously armored
        zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            zombie.setDropChance(slot, 0f);
        }
    }

    private static void onFormationComplete(ServerLevel level, NexulvorrathArmyData.Formation f) {
        ChunkPos chunk = f.getChunkPos();
        // This counts slots with a recorded id. Slots whose spawn failed are excluded.
        long aliveCount = f.unitIds.stream().filter(id -> id != null).count();

        // Rotate the commander to face the home chunk
        orientCommanderTowardHome(level, f);

        NexulvorrathFileSystem.recordAnomaly("formation_complete",
                chunk.getMiddleBlockPosition(64), "high",
                "formation fully assembled. chunk: " + chunk.x + "," + chunk.z +
                ". units: " + aliveCount + ". state: standing.");
        NexulvorrathMemoryData.get(level).logEvent(NexulvorrathSavedData.get(level).getMainTargetId(),
                "formation_complete", chunk.getMiddleBlockPosition(64), "units: " + aliveCount);
        NexulvorrathFileSystem.recordEventAnchor(
                "formation_" + chunk.x + "_" + chunk.z,
                chunk.getMiddleBlockPosition(64),
                "occupied zone. formation standing. subject has not visited.");
    }

    /**
     * Rotate the first commander found to face toward the home chunk.
     */
    private static void orientCommanderTowardHome(ServerLevel level, NexulvorrathArmyData.Formation f) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(level);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        ChunkPos homeChunk = NexulvorrathMemoryData.get(level).getHomeChunk(mainTargetId);
        if (homeChunk == null) return;

        // Find the commander, searching from the last unit in unitIds
        for (int i = f.unitIds.size() - 1; i >= 0; i--) {
            UUID id = f.unitIds.get(i);
            if (id == null) continue;
            // getEntity returns null for units that are not loaded. If the commander is not
            // loaded, nothing is rotated.
            Entity entity = level.getEntity(id);
            if (entity instanceof Mob mob &&
                    mob.getPersistentData().getBoolean("nexulvorrath_formation_commander")) {
                double dx = homeChunk.getMiddleBlockX() - mob.getX();
                double dz = homeChunk.getMiddleBlockZ() - mob.getZ();
                // Minecraft yaw 0 faces +Z, while atan2 measures from +X, hence the -90. Example:
                // home straight along +Z gives atan2 = 90 degrees, so yaw is 0.
                float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
                mob.setYRot(yaw);
                mob.setYHeadRot(yaw);
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Phase 3: Awareness check
    // -----------------------------------------------------------------------

    /**
     * If the subject enters the zone of any COMPLETE formation, transition
     * to AWARE and rotate the non-commander units to face the subject.
     */
    public static void tickAwarenessCheck(ServerLevel overworld) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        // Only a main target currently in the overworld can trigger awareness.
        Player player = overworld.getPlayerByUUID(mainTargetId);
        if (player == null) return;

        NexulvorrathArmyData armyData = NexulvorrathArmyData.get(overworld);
        for (NexulvorrathArmyData.Formation f : armyData.getAllFormations()) {
            if (f.state != NexulvorrathArmyData.FormationState.COMPLETE) continue;

            boolean playerNearby = false;
            // Distance is measured to every planned position, not just the center. The zone
            // therefore reaches 48 blocks past the outer ring, up to 66 from the center.
            for (BlockPos pos : f.unitPositions) {
                // The squared distance is compared with 48*48 = 2304, so no square root is needed.
                if (player.blockPosition().distSqr(pos) <= AWARE_TRIGGER_RADIUS_SQ) {
                    playerNearby = true;
                    break;
                }
            }
            if (!playerNearby) continue;

            // This transition happens once per formation, because AWARE formations fail the
            // COMPLETE check on later calls. Several formations can turn in one call, and each
            // records its own stress event.
            armyData.setFormationState(f.getChunkPos(), NexulvorrathArmyData.FormationState.AWARE);
            rotateFormationToward(overworld, f, player);

            NexulvorrathFileSystem.appendMemoryLog("formation_aware",
                    player.blockPosition(), "high",
                    "subject entered formation zone. chunk: " + f.getChunkPos().x + "," + f.getChunkPos().z +
                    ". formation turning.");
            NexulvorrathMemoryData.get(overworld).logEvent(mainTargetId, "formation_aware", player.blockPosition(),
                    "chunk: " + f.getChunkPos().x + "," + f.getChunkPos().z);

            // Record a stress event
            NexulvorrathSavedData.get(overworld).recordStressEvent("formation_aware");
        }
    }

    /**
     * Rotate all non-commander formation units to face the subject by setting
     * their Y-rotation and Y-head-rotation toward the subject's position.
     */
    private static void rotateFormationToward(ServerLevel level,
            NexulvorrathArmyData.Formation f, Player player) {
        for (UUID id : f.unitIds) {
            if (id == null) continue;
            // Units that are unloaded or no longer mobs are left unrotated.
            Entity entity = level.getEntity(id);
            if (!(entity instanceof Mob mob)) continue;
            // Commanders keep facing home; skip them for subject-rotation
            if (mob.getPersistentData().getBoolean("nexulvorrath_formation_commander")) continue;

            double dx = player.getX() - mob.getX();
            double dz = player.getZ() - mob.getZ();
            // Uses the same yaw conversion as the commander: atan2 from +X, minus 90 to match
            // Minecraft's +Z-facing zero.
            float yaw = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYRot(yaw);
            mob.setYHeadRot(yaw);
        }
    }

    // -----------------------------------------------------------------------
    // Unit death tracking
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only server-side deaths update formation records.
        if (!(event.getEntity().level() instanceof ServerLevel serverLevel)) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        // Only mobs tagged in spawnFormationUnit are tracked.
        if (!mob.getPersistentData().getBoolean("nexulvorrath_formation_unit")) return;

        // Mark the unit dead in its formation record
        NexulvorrathArmyData armyData = NexulvorrathArmyData.get(serverLevel);
        armyData.markUnitDead(mob.getUUID());
    }
}
