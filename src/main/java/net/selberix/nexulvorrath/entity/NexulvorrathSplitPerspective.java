/*
 * Runs two slow, randomly gated tracks against the main target's event log, keeping no state of
 * its own. Track A picks a logged event of one of six types and appends a "reassessment"
 * memory-log entry whose text contradicts or reframes it, sometimes shaped by the block now at the
 * event's position. Track B places one unrecorded block or sign by one of four strategies and,
 * when something was placed, appends an observation. Both need at least MIN_LOG_DEPTH events, an
 * elapsed interval since the caller-held last-run time and a passed roll; that time is pushed back
 * through the LongConsumer only when the track actually acted.
 */
package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.LongConsumer;

import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.levelgen.Heightmap;

public class NexulvorrathSplitPerspective {

    /**
     * 432,000,000 ms is five days; Track B's 604,800,000 ms is seven days. Both are compared
     * against wall-clock time, not game ticks.
     */
    private static final long TRACK_A_INTERVAL_MILLIS = 432_000_000L;
    private static final long TRACK_B_INTERVAL_MILLIS = 604_800_000L;
    private static final int MIN_LOG_DEPTH            = 5;

    public static void tickTrackA(ServerLevel overworld, UUID mainTargetId,
                                   NexulvorrathMemoryData memoryData,
                                   long lastTrackAMillis,
                                   LongConsumer updateLastTrackA) {

        List<NexulvorrathMemoryData.LoggedEvent> log = memoryData.getEventLog(mainTargetId);
        if (log.size() < MIN_LOG_DEPTH) return;

        long now = System.currentTimeMillis();
        if (now - lastTrackAMillis < TRACK_A_INTERVAL_MILLIS) return;

        // nextFloat is in [0, 1), so about 35% of calls pass. A failed roll leaves the last-run
        // time alone, so once the interval has elapsed every later call rolls again until one
        // succeeds.
        if (new Random().nextFloat() > 0.35f) return;

        NexulvorrathMemoryData.LoggedEvent target = pickContradictableEvent(log, new Random());
        if (target == null) return;

        String contradiction = buildContradiction(overworld, target, new Random());
        if (contradiction == null) return;

        NexulvorrathFileSystem.appendMemoryLog(
            target.type + "_reassessment",
            new BlockPos(target.x, target.y, target.z),
            "medium",
            contradiction
        );

        // Stamped only after the entry is appended; any early return leaves the caller's time
        // unchanged.
        updateLastTrackA.accept(now);
    }

    /**
     * Only the six listed types qualify, each with equal chance per occurrence, so a type logged
     * often is picked more often. Returns null when none occur.
     */
    private static NexulvorrathMemoryData.LoggedEvent pickContradictableEvent(
            List<NexulvorrathMemoryData.LoggedEvent> log, Random random) {
        List<NexulvorrathMemoryData.LoggedEvent> candidates = new ArrayList<>();
        for (NexulvorrathMemoryData.LoggedEvent e : log) {
            switch (e.type) {
                case "structure_copy", "catalog_room", "impossible_observation",
                     "offline_sign_placed", "formation_complete", "recontextualization" -> candidates.add(e);
                default -> {}
            }
        }
        if (candidates.isEmpty()) return null;
        return candidates.get(random.nextInt(candidates.size()));
    }

    private static String buildContradiction(ServerLevel level,
                                              NexulvorrathMemoryData.LoggedEvent event,
                                              Random random) {
        BlockPos pos = new BlockPos(event.x, event.y, event.z);

        return switch (event.type) {

            case "structure_copy" -> {
                String[] wrongMaterials = {"obsidian", "crying_obsidian", "ancient_debris", "soul_sand"};
                String material = wrongMaterials[random.nextInt(wrongMaterials.length)];
                // Any non-air block at the recorded position counts as the structure still
                // existing.
                boolean stillExists = !level.getBlockState(pos).isAir();
                if (stillExists) {
                    yield "structure at " + pos.getX() + "," + pos.getY() + "," + pos.getZ()
                        + " was partially " + material + ". subject has not noticed.";
                } else {
                    yield "structure at " + pos.getX() + "," + pos.getY() + "," + pos.getZ()
                        + " was removed. subject removed it. subject does not remember removing it.";
                }
            }

            case "catalog_room" -> {
                String[] wrongItems = {
                    "a compass with no needle",
                    "a map of a location that does not exist",
                    "a book with no text inside",
                    "an item the subject lost before they arrived here"
                };
                String wrongItem = wrongItems[random.nextInt(wrongItems.length)];
                yield "catalog room at " + pos.getX() + "," + pos.getY() + "," + pos.getZ()
                    + " also contained: " + wrongItem + ". not listed in original record. omission unintentional.";
            }

            case "impossible_observation" -> {
                boolean stillExists = level.getBlockState(pos).is(Blocks.CRYING_OBSIDIAN);
                if (stillExists) {
                    yield "marker at " + pos.getX() + "," + pos.getY() + "," + pos.getZ()
                        + " was already present when subject reached that location. subject placed it themselves. subject does not know this.";
                } else {
                    yield "marker at " + pos.getX() + "," + pos.getY() + "," + pos.getZ()
                        + " removed by subject. replacement not yet determined.";
                }
            }

            case "offline_sign_placed", "recontextualization" -> {
                boolean signExists = level.getBlockState(pos).is(Blocks.OAK_SIGN)
                    || level.getBlockState(pos).is(Blocks.OAK_WALL_SIGN);
                if (signExists) {
                    yield "sign at " + pos.getX() + "," + pos.getY() + "," + pos.getZ()
                        + " does not say what was written. subject misread it. original text was different. original text was correct.";
                } else {
                    yield "sign at " + pos.getX() + "," + pos.getY() + "," + pos.getZ()
                        + " no longer present. sign was not removed by this system.";
                }
            }

            // ChunkPos divides by 16 rounding down, so block x 37 gives chunk 2 and x -1 gives
            // chunk -1.
            case "formation_complete" -> {
                yield "formation at chunk " + new ChunkPos(pos).x + ","
                    + new ChunkPos(pos).z
                    + " was not assembled recently. assembly began before subject first visited this world. subject was already being watched.";
            }

            default -> null;
        };
    }

    public static void tickTrackB(ServerLevel overworld, UUID mainTargetId,
                                   NexulvorrathMemoryData memoryData,
                                   long lastTrackBMillis,
                                   LongConsumer updateLastTrackB) {

        List<NexulvorrathMemoryData.LoggedEvent> log = memoryData.getEventLog(mainTargetId);
        if (log.size() < MIN_LOG_DEPTH) return;

        long now = System.currentTimeMillis();
        if (now - lastTrackBMillis < TRACK_B_INTERVAL_MILLIS) return;

        // Same gating pattern as Track A with a 30% chance; the player must also be online in the
        // overworld.
        if (new Random().nextFloat() > 0.3f) return;

        Player player = overworld.getPlayerByUUID(mainTargetId);
        if (player == null) return;

        boolean fired = placeUnloggedArtifact(overworld, player, memoryData, mainTargetId, new Random());

        // The observation records the player's position, not where the artifact went.
        if (fired) {
            updateLastTrackB.accept(now);
            NexulvorrathFileSystem.appendObservation(
                "UNLOGGED_ARTIFACT",
                player.blockPosition(),
                "no_log_entry"
            );
        }
    }

    private static boolean placeUnloggedArtifact(ServerLevel level, Player player,
                                                  NexulvorrathMemoryData memoryData,
                                                  UUID mainTargetId, Random random) {

        // nextInt(4) gives 0 to 3, one strategy each with equal chance; a failing strategy returns
        // false with no fallback, so the track retries on a later call.
        int strategy = random.nextInt(4);

        return switch (strategy) {
            case 0 -> placeUnloggedBlock(level, player, random);
            case 1 -> placeUnloggedSign(level, player, memoryData, mainTargetId, random);
            case 2 -> placeUnloggedPatternNearNeglectedZone(level, player, memoryData, mainTargetId, random);
            case 3 -> placeUnloggedBlockNearPastEvent(level, memoryData, mainTargetId, random);
            default -> false;
        };
    }

    private static boolean placeUnloggedBlock(ServerLevel level, Player player, Random random) {
        BlockPos center = player.blockPosition();
        float yaw = player.getYRot();
        // With yaw 0 the player faces +Z, so (sin, -cos) times 8 points eight blocks behind: yaw 0
        // gives backX 0, backZ -8. The int casts truncate toward zero and the jitter adds -2 to 2
        // on each axis.
        double backX =  Math.sin(Math.toRadians(yaw)) * 8;
        double backZ = -Math.cos(Math.toRadians(yaw)) * 8;

        int x = center.getX() + (int) backX + random.nextInt(5) - 2;
        int z = center.getZ() + (int) backZ + random.nextInt(5) - 2;
        // The heightmap height is the first cell above the top motion-blocking, non-leaf block, so
        // the air and non-air checks below normally pass unless that column changed.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);

        BlockPos target = new BlockPos(x, y, z);
        if (!level.getBlockState(target).isAir()) return false;
        if (level.getBlockState(target.below()).isAir()) return false;

        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(target, Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 3);
        return true;
    }

    private static boolean placeUnloggedSign(ServerLevel level, Player player,
                                              NexulvorrathMemoryData memoryData,
                                              UUID mainTargetId, Random random) {
        ChunkPos homeChunk = memoryData.getHomeChunk(mainTargetId);
        if (homeChunk == null) return false;

        // Only the chunk centre's X and Z matter here; findSurfaceSpot recomputes Y from the
        // heightmap.
        BlockPos center = homeChunk.getMiddleBlockPosition(64);
        BlockPos signPos = findSurfaceSpot(level, center, 8, 20, random);
        if (signPos == null) return false;

        List<NexulvorrathMemoryData.LoggedEvent> log = memoryData.getEventLog(mainTargetId);
        String[] lines = buildUnloggedSignText(log, random);

        // The sign block must be set first so its block entity exists before the text is written.
        level.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);

        if (level.getBlockEntity(signPos) instanceof SignBlockEntity signEntity) {
            SignText text = new SignText();
            // Caps at the four lines a sign face holds; options always have exactly four entries,
            // blanks as empty strings.
            for (int i = 0; i < lines.length && i < 4; i++) {
                text = text.setMessage(i,
                    Component.literal("§8" + lines[i]));
            }
            // true writes the front face.
            signEntity.setText(text, true);
        }
        return true;
    }

    private static boolean placeUnloggedPatternNearNeglectedZone(ServerLevel level, Player player,
                                                                   NexulvorrathMemoryData memoryData,
                                                                   UUID mainTargetId, Random random) {
        List<ChunkPos> neglected =
            memoryData.getTopNeglectedChunks(mainTargetId, 5);
        if (neglected.isEmpty()) return false;

        // Chooses among only the first three of at most five neglected chunks: with two returned,
        // index 0 or 1.
        ChunkPos zone = neglected.get(random.nextInt(Math.min(3, neglected.size())));
        BlockPos center = zone.getMiddleBlockPosition(64);

        BlockPos target = findSurfaceSpot(level, center, 4, 12, random);
        if (target == null) return false;

        level.setBlock(target, Blocks.OBSIDIAN.defaultBlockState(), 3);
        return true;
    }

    private static boolean placeUnloggedBlockNearPastEvent(ServerLevel level,
                                                             NexulvorrathMemoryData memoryData,
                                                             UUID mainTargetId, Random random) {
        List<NexulvorrathMemoryData.LoggedEvent> log = memoryData.getEventLog(mainTargetId);
        if (log.isEmpty()) return false;

        NexulvorrathMemoryData.LoggedEvent anchor = log.get(random.nextInt(log.size()));
        BlockPos anchorPos = new BlockPos(anchor.x, anchor.y, anchor.z);

        // dx and dz are each -1 or 1, so the block goes on one of the four diagonal neighbours at
        // the event's own Y, not on the surface.
        int[] offsets = {-1, 1};
        int dx = offsets[random.nextInt(2)];
        int dz = offsets[random.nextInt(2)];
        BlockPos adjacent = anchorPos.offset(dx, 0, dz);

        if (!level.getBlockState(adjacent).isAir()) return false;
        if (level.getBlockState(adjacent.below()).isAir()) return false;

        level.setBlock(adjacent, Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), 3);
        return true;
    }

    private static BlockPos findSurfaceSpot(ServerLevel level, BlockPos center,
                                              int minRadius, int maxRadius, Random random) {
        // Up to 16 random tries in the ring between minRadius and maxRadius; distance is uniform
        // along the radius, so spots near the inner edge are denser per area. Returns null if all
        // fail.
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist  = minRadius + random.nextDouble() * (maxRadius - minRadius);
            int x = center.getX() + (int)(Math.cos(angle) * dist);
            int z = center.getZ() + (int)(Math.sin(angle) * dist);
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos candidate = new BlockPos(x, y, z);
            if (!level.getBlockState(candidate).isAir()) continue;
            if (level.getBlockState(candidate.below()).isAir()) continue;
            return candidate;
        }
        return null;
    }

    private static String[] buildUnloggedSignText(List<NexulvorrathMemoryData.LoggedEvent> log,
                                                    Random random) {
        // Torch and door match any type containing those words; the other three need exact types.
        boolean hasTorch     = log.stream().anyMatch(e -> e.type.contains("torch"));
        boolean hasDoor      = log.stream().anyMatch(e -> e.type.contains("door"));
        boolean hasStructure = log.stream().anyMatch(e -> e.type.equals("structure_copy"));
        boolean hasCatalog   = log.stream().anyMatch(e -> e.type.equals("catalog_room"));
        boolean hasFormation = log.stream().anyMatch(e -> e.type.equals("formation_complete"));

        List<String[]> options = new ArrayList<>();

        // These four are always offered, so the list is never empty. A log with a structure_copy
        // and a torch-type event gives six options, each chosen with chance 1/6.
        options.add(new String[]{"There were", "more of us", "than you", "counted."});
        options.add(new String[]{"You missed", "something.", "", ""});
        options.add(new String[]{"The record", "is not", "complete.", ""});
        options.add(new String[]{"I was here", "twice.", "You only", "noticed once."});

        if (hasTorch)
            options.add(new String[]{"Not every", "torch was", "yours.", ""});
        if (hasDoor)
            options.add(new String[]{"The door", "was open", "before you", "arrived."});
        if (hasStructure)
            options.add(new String[]{"You built", "what I", "showed you.", ""});
        if (hasCatalog)
            options.add(new String[]{"I kept", "one thing", "you didn't", "see."});
        if (hasFormation)
            options.add(new String[]{"We were", "already", "there.", ""});

        return options.get(random.nextInt(options.size()));
    }
}
