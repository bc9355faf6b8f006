/*
 * Simulates quiet changes around the main target's home while that player is offline, then carries
 * them out when the player returns. When the main target logs out, the offline state is marked,
 * the tick counter is reset and log entries are written. tickOfflineSimulation counts one tick per
 * call. After an hour of ticks and at least thirty real minutes offline, it rolls one kind of
 * change near the home chunk and queues it in the saved offline data instead of editing the world.
 * On login the queue is copied, and each entry is re-checked against the current world and applied
 * if still valid. The queue is then cleared and the absence is logged.
 */
package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathOfflineData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathOfflineListener {

    // ticks in a second is 20; generate offline changes roughly every 60 real minutes (~72000 ticks)
    private static final int OFFLINE_SIM_INTERVAL_TICKS = 20 * 60 * 60; // 1 hour in ticks
    /**
     * Cap on queued changes; once six are waiting, later intervals queue nothing until a login
     * clears the list.
     */
    private static final int MAX_PENDING_CHANGES = 6;
    /**
     * Ticks counted since the last logout or the last interval. As a plain static it is shared by
     * the whole JVM and starts again at zero after a restart, so an absence that spans a restart
     * waits a fresh hour.
     */
    private static int offlineTickCounter = 0;

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        Player player = event.getEntity();
        // Only the server copy of the player is handled; client levels are ignored.
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        // Only the one saved main target is tracked; another player logging out, or no target
        // being set, does nothing.
        if (mainTargetId == null || !mainTargetId.equals(player.getUUID())) return;

        // end habit session and begin offline tracking
        NexulvorrathHabitData.get(serverLevel).recordSessionEnd(mainTargetId, player.blockPosition());
        NexulvorrathOfflineData offlineData = NexulvorrathOfflineData.get(serverLevel);
        offlineData.markLoggedOut();
        // Zeroing here means the first simulated change waits a full interval of ticks after this
        // logout.
        offlineTickCounter = 0;

        NexulvorrathFileSystem.appendMemoryLog(
                "subject_offline",
                player.blockPosition(),
                "low",
                "subject disconnected. observation continues.");
        NexulvorrathFileSystem.appendObservation(
                "OFFLINE_BEGIN", player.blockPosition(), "session_end");
    }

    /**
     * Advances the offline simulation by one tick. The early returns leave the counter untouched
     * until a main target is known and offline. Once 72000 calls have been counted (one hour at 20
     * ticks per second), the counter resets whether or not a change is then made, so a full queue
     * or too short an absence simply skips that interval.
     */
    public static void tickOfflineSimulation(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(overworld);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathOfflineData offlineData = NexulvorrathOfflineData.get(overworld);
        if (!offlineData.isMainTargetOffline()) return;

        offlineTickCounter++;
        if (offlineTickCounter < OFFLINE_SIM_INTERVAL_TICKS) return;
        offlineTickCounter = 0;

        // don't exceed max pending changes
        if (offlineData.getPendingChanges().size() >= MAX_PENDING_CHANGES) return;

        // only make changes if offline for at least 30 real minutes
        long MIN_OFFLINE_MILLIS = 30L * 60_000L;
        // This compares real time held in the offline data, separate from the tick count, so both
        // an hour of ticks and 30 real minutes (1,800,000 ms) must pass.
        if (offlineData.getRealMillisOffline() < MIN_OFFLINE_MILLIS) return;

        // generate a random change near home base
        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(overworld);
        generateOfflineChange(overworld, offlineData, memoryData, mainTargetId);
        // Counted once per attempt, even when the chosen generator found nothing to queue.
        offlineData.incrementOfflineSimTicks();
    }

    private static void generateOfflineChange(
            ServerLevel overworld,
            NexulvorrathOfflineData offlineData,
            NexulvorrathMemoryData memoryData,
            UUID mainTargetId
    ) {
        ChunkPos homeChunk = memoryData.getHomeChunk(mainTargetId);
        if (homeChunk == null) return; // no home base yet

        // Middle of the home chunk at y 64. The torch, door and plank scans search nine layers
        // around this height (60 to 68), while sign placement takes its own height from the
        // heightmap.
        BlockPos center = homeChunk.getMiddleBlockPosition(64);
        // One roll splits the outcome: below 0.40 is a torch (40%), 0.40 to 0.65 a door (25%),
        // 0.65 to 0.82 a plank swap (17%), and the rest a sign or a torch. For example 0.70 picks
        // the plank swap and 0.90 the sign branch.
        float roll = overworld.random.nextFloat();

        if (roll < 0.40f) {
            generateTorchRotation(overworld, offlineData, center);
        } else if (roll < 0.65f) {
            generateDoorToggle(overworld, offlineData, center);
        } else if (roll < 0.82f) {
            generateBlockReplace(overworld, offlineData, center);
        } else {
            // 18% - sign changes (only for longer offline periods, at least 8 hours)
            long LONG_ABSENCE = 8L * 60 * 60 * 1000L;
            // 8 hours is 28,800,000 ms. Shorter absences send this 18% to torch rotation, which
            // gives torches 58% overall.
            if (offlineData.getRealMillisOffline() >= LONG_ABSENCE) {
                generateSignPlace(overworld, offlineData, memoryData, mainTargetId, center);
            } else {
                generateTorchRotation(overworld, offlineData, center);
            }
        }
    }

    /**
     * Queues a clockwise turn of one random wall torch within 24 blocks horizontally of center.
     * The new facing is stored by enum name so applyChange can read it back with
     * Direction.valueOf. Nothing is queued if no wall torch is found.
     */
    private static void generateTorchRotation(ServerLevel overworld, NexulvorrathOfflineData offlineData, BlockPos center) {
        List<BlockPos> torches = findBlocksNear(overworld, center, 24, s -> s.is(Blocks.WALL_TORCH));
        if (torches.isEmpty()) return;

        BlockPos torchPos = torches.get(overworld.random.nextInt(torches.size()));
        BlockState state = overworld.getBlockState(torchPos);
        Direction current = state.getValue(WallTorchBlock.FACING);
        // rotate clockwise to the next orientation
        Direction newFacing = current.getClockWise();

        // For example, a torch facing NORTH is queued to face EAST.
        offlineData.queueChange(
                NexulvorrathOfflineData.ChangeType.TORCH_ROTATE,
                torchPos,
                newFacing.name());
    }

    /**
     * Queues the opposite open state for one random door near center, stored as the string true or
     * false.
     */
    private static void generateDoorToggle(ServerLevel overworld, NexulvorrathOfflineData offlineData, BlockPos center) {
        List<BlockPos> doors = findBlocksNear(overworld, center, 24,
                s -> s.getBlock() instanceof DoorBlock);
        if (doors.isEmpty()) return;

        // drop upper door halves (so we don't toggle both halves twice)
        doors.removeIf(pos -> {
            BlockState s = overworld.getBlockState(pos);
            return s.getBlock() instanceof DoorBlock
                    && s.hasProperty(DoorBlock.HALF)
                    && s.getValue(DoorBlock.HALF) != DoubleBlockHalf.LOWER;
        });
        // A scan that found only upper halves leaves nothing to pick.
        if (doors.isEmpty()) return;

        BlockPos doorPos = doors.get(overworld.random.nextInt(doors.size()));
        BlockState state = overworld.getBlockState(doorPos);

        // The door is queued to end up opposite to its state now; applyChange skips it if it
        // already matches by login.
        boolean currentlyOpen = state.getBlock() instanceof DoorBlock db
                && db.isOpen(state);

        offlineData.queueChange(
                NexulvorrathOfflineData.ChangeType.DOOR_TOGGLE,
                doorPos,
                String.valueOf(!currentlyOpen));
    }

    private static void generateBlockReplace(ServerLevel overworld, NexulvorrathOfflineData offlineData, BlockPos center) {
        // pick a random oak plank near home and queue replacing it with a spruce plank.
        List<BlockPos> planks = findBlocksNear(overworld, center, 16,
                s -> s.is(Blocks.OAK_PLANKS));
        // A home with no oak planks in the 33 by 33 by 9 box gets no change this interval.
        if (planks.isEmpty()) return;

        BlockPos target = planks.get(overworld.random.nextInt(planks.size()));
        offlineData.queueChange(
                NexulvorrathOfflineData.ChangeType.BLOCK_REPLACE,
                target,
                "minecraft:spruce_planks");
    }

    /**
     * Looks for a surface spot near center where a sign can stand and queues a message for it.
     * Each of up to 16 attempts picks x and z offsets from -8 to 8 (nextInt(17) gives 0 to 16,
     * minus 8). If every attempt fails, nothing is queued.
     */
    private static void generateSignPlace(ServerLevel overworld, NexulvorrathOfflineData offlineData,
                                           NexulvorrathMemoryData memoryData, UUID mainTargetId, BlockPos center) {
        // find air above solid ground within 8 blocks of center
        for (int attempt = 0; attempt < 16; attempt++) {
            int dx = overworld.random.nextInt(17) - 8;
            int dz = overworld.random.nextInt(17) - 8;
            int x = center.getX() + dx;
            int z = center.getZ() + dz;
            // The heightmap gives the first y above the highest motion-blocking, non-leaf block in
            // that column, so center's y of 64 plays no part here.
            int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, y, z);

            if (overworld.getBlockState(candidate).isAir()
                    && !overworld.getBlockState(candidate.below()).isAir()) {
                // Whole hours, rounded down and fixed when the change is queued rather than at
                // login: 30,599,999 ms gives 8.
                long hoursGone = offlineData.getRealMillisOffline() / (60L * 60L * 1000L);
                String[] messages = {
                        "I counted " + hoursGone + " hours.",
                        "You were gone a long time.",
                        "I was here while you slept.",
                        "The quiet was different without you.",
                        "I kept watching.",
                };
                String message = messages[overworld.random.nextInt(messages.length)];
                offlineData.queueChange(
                        NexulvorrathOfflineData.ChangeType.SIGN_PLACE,
                        candidate,
                        message);
                // Stops at the first suitable spot, so at most one sign is queued per call.
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        Player player = event.getEntity();
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null || !mainTargetId.equals(player.getUUID())) return;

        NexulvorrathHabitData.get(serverLevel).recordSessionStart(mainTargetId);
        NexulvorrathOfflineData offlineData = NexulvorrathOfflineData.get(serverLevel);
        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);

        // apply pending changes before clearing them
        List<NexulvorrathOfflineData.PendingChange> changes = new ArrayList<>(offlineData.getPendingChanges());
        long offlineMillis = offlineData.getRealMillisOffline();
        // Hours round down: 7,199,999 ms counts as 1.
        long offlineHours = offlineMillis / (60L * 60L * 1000L);

        // check for abandonment conclusion (30 real days = 720 hours)
        if (offlineHours >= 720L) {
            NexulvorrathFileSystem.writeAbandonmentConclusion();
        } else if (offlineHours >= 7L * 24L) {
            // check for return conclusion
            NexulvorrathFileSystem.writeReturnConclusion();
        }

        offlineData.markLoggedIn();

        // apply all pending changes at once
        int applied = 0;
        for (NexulvorrathOfflineData.PendingChange change : changes) {
            // Changes always go to the overworld, where they were generated, even if the player
            // logs in elsewhere. Only entries that applyChange accepts are counted.
            if (applyChange(serverLevel.getServer().overworld(), change, memoryData, mainTargetId)) {
                applied++;
            }
        }
        // Entries that failed re-validation are dropped as well, not kept for a later login.
        offlineData.clearPendingChanges();

        // With zero offline time and nothing applied, no return entry is logged.
        if (applied > 0 || offlineMillis > 0) {
            NexulvorrathFileSystem.appendMemoryLog(
                    "subject_returned",
                    player.blockPosition(),
                    "medium",
                    "offline duration: " + offlineHours + "h. changes applied: " + applied + ". subject unaware.");
            NexulvorrathFileSystem.appendObservation(
                    "OFFLINE_END",
                    player.blockPosition(),
                    "duration_hours:" + offlineHours + " changes:" + applied);
        }
    }

    /**
     * Re-checks one queued change against the current world and applies it, returning true only
     * when the world was changed. If any check fails, for instance because the block was broken or
     * replaced since queuing, it returns false and the change is skipped. Each success is logged
     * to the memory data and the anomaly record.
     */
    private static boolean applyChange(
            ServerLevel serverLevel,
            NexulvorrathOfflineData.PendingChange change,
            NexulvorrathMemoryData memoryData,
            UUID mainTargetId
    ) {
        BlockPos pos = new BlockPos(change.x, change.y, change.z);

        switch (change.type) {
            case TORCH_ROTATE -> {
                BlockState state = serverLevel.getBlockState(pos);
                if (!state.is(Blocks.WALL_TORCH)) return false;
                try {
                    Direction newFacing = Direction.valueOf(change.detail);
                    // Flag 3 notifies neighbours and sends the update to clients.
                    serverLevel.setBlock(pos, state.setValue(WallTorchBlock.FACING, newFacing), 3);
                    memoryData.logEvent(mainTargetId, "offline_torch_rotated", pos,
                            "applied_on_login:" + newFacing.name());
                    NexulvorrathFileSystem.recordAnomaly(
                            "offline_torch_rotated", pos, "low",
                            "rotated while subject was offline. facing: " + newFacing.name());
                    return true;
                } catch (IllegalArgumentException e) {
                    return false;
                }
            }
            case DOOR_TOGGLE -> {
                BlockState state = serverLevel.getBlockState(pos);
                if (!(state.getBlock() instanceof DoorBlock doorBlock)) return false;
                boolean targetOpen = Boolean.parseBoolean(change.detail);
                boolean currentlyOpen = doorBlock.isOpen(state);
                if (currentlyOpen == targetOpen) return false; // already in correct state
                // Called with no acting entity, on the lower-half position that was queued
                // earlier.
                doorBlock.setOpen(null, serverLevel, state, pos, targetOpen);
                memoryData.logEvent(mainTargetId, "offline_door_toggle", pos, "applied_on_login:open=" + targetOpen);
                NexulvorrathFileSystem.recordAnomaly(
                        "offline_door_toggle", pos, "low",
                        "door state changed while subject was offline. open: " + targetOpen);
                return true;
            }
            case BLOCK_REPLACE -> {
                BlockState current = serverLevel.getBlockState(pos);
                // The queued target must still be oak planks, so a plank that was mined or already
                // swapped is left alone.
                if (!current.is(Blocks.OAK_PLANKS)) return false; // already changed
                ResourceLocation rl;
                try {
                    rl = ResourceLocation.parse(change.detail);
                } catch (Exception e) {
                    return false;
                }
                Block replacement = ForgeRegistries.BLOCKS.getValue(rl);
                // Unknown ids and air are rejected, so the swap cannot remove the block.
                if (replacement == null || replacement == Blocks.AIR) return false;
                serverLevel.setBlock(pos, replacement.defaultBlockState(), 3);
                memoryData.logEvent(mainTargetId, "offline_block_replace", pos, "applied_on_login:" + change.detail);
                NexulvorrathFileSystem.recordAnomaly(
                        "offline_block_replace", pos, "medium",
                        "block swapped while subject was offline. replacement: " + change.detail);
                return true;
            }
            case SIGN_PLACE -> {
                BlockState current = serverLevel.getBlockState(pos);
                if (!current.isAir()) return false;
                BlockState below = serverLevel.getBlockState(pos.below());
                if (below.isAir()) return false;
                // place a sign and write the message
                serverLevel.setBlock(pos, Blocks.OAK_SIGN.defaultBlockState(), 3);
                BlockEntity be = serverLevel.getBlockEntity(pos);
                if (be instanceof SignBlockEntity signEntity) {
                    SignText text = new SignText();
                    // write message across lines
                    String[] words = change.detail.split(" ");
                    List<String> lines = new ArrayList<>();
                    StringBuilder current_line = new StringBuilder();
                    for (String word : words) {
                        if (current_line.length() + word.length() + 1 > 14) {
                            lines.add(current_line.toString().trim());
                            current_line = new StringBuilder();
                        }
                        current_line.append(word).append(" ");
                    }
                    if (!current_line.isEmpty()) lines.add(current_line.toString().trim());
                    // Only the first four lines fit on a sign, and any further lines are dropped.
                    // The §8 prefix is the dark gray formatting code.
                    for (int i = 0; i < lines.size() && i < 4; i++) {
                        text = text.setMessage(i, Component.literal("§8" + lines.get(i)));
                    }
                    // true selects the front side of the sign.
                    signEntity.setText(text, true);
                }
                memoryData.logEvent(mainTargetId, "offline_sign_placed", pos, "applied_on_login:" + change.detail);
                NexulvorrathFileSystem.recordAnomaly(
                        "offline_sign_placed", pos, "high",
                        "sign placed at home while subject was offline: " + change.detail);
                NexulvorrathFileSystem.recordEventAnchor(
                        "offline_sign", pos,
                        "sign placed during subject absence. message: " + change.detail);
                return true;
            }
        }
        return false;
    }

    /** Collects matching block positions around center, up to 4 blocks above or below; scanning stops once 20 are found. */
    private static List<BlockPos> findBlocksNear(
            ServerLevel level, BlockPos center, int radius,
            Predicate<BlockState> predicate
    ) {
        // The size limit is checked only before each x and z column, so all nine y positions of a
        // column are tested and the list can end a few entries past 20.
        List<BlockPos> results = new ArrayList<>();
        for (int x = -radius; x <= radius && results.size() < 20; x++) {
            for (int z = -radius; z <= radius && results.size() < 20; z++) {
                for (int y = -4; y <= 4; y++) {
                    BlockPos pos = center.offset(x, y, z);
                    if (predicate.test(level.getBlockState(pos))) {
                        results.add(pos.immutable());
                    }
                }
            }
        }
        return results;
    }
}
