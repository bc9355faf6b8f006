package net.selberix.nexulvorrath.entity;

import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathMarkerData;
import net.selberix.nexulvorrath.data.NexulvorrathMilestoneData;
import net.selberix.nexulvorrath.data.NexulvorrathPendingMarkerPlacements;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * NexulvorrathMilestoneTracker
 *
 * Listens to the game events that correspond to milestones and fires them into
 * NexulvorrathMilestoneData. On first fire, queues a pending marker placement
 * at the milestone position.
 *
 * Milestone table:
 *
 *   FIRST_SLEEP            — player sleeps in a bed (not when the game refuses it)
 *   FIRST_NIGHT_SURVIVED   — fired externally via fireFirstNightSurvived
 *   FIRST_ATTACK_ON_ENTITY — fired externally via fireFirstAttackOnEntity
 *   FIRST_CHASE            — fired externally via fireFirstChase
 *   FIRST_NETHER_PORTAL    — player enters the Nether dimension
 *   FIRST_DIAMOND          — player breaks a diamond ore block
 *   FIRST_DEATH            — player dies (non-hardcore path)
 *   HARDCORE_DEATH_MEMORIAL — player dies in hardcore mode (preferred over FIRST_DEATH)
 *
 * Rules:
 *   - HARDCORE_DEATH_MEMORIAL takes priority over FIRST_DEATH when hardcore is active.
 *   - Only the bound main target fires milestones; other players are ignored.
 */
@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathMilestoneTracker {

    // -------------------------------------------------------------------------
    // FIRST_SLEEP — fires when the player sleeps in a bed
    // -------------------------------------------------------------------------
    @SubscribeEvent
    public static void onPlayerSleep(PlayerSleepInBedEvent event) {
        // The ServerPlayer pattern keeps this handler to server-side players.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        // The event position can be null, so the player's own position stands in, both for the
        // refusal test and for the marker.
        if (isSleepRefused(serverLevel, player, event.getPos() != null ? event.getPos() : player.blockPosition())) return;

        tryFireMilestone(serverLevel, player,
                NexulvorrathMilestoneData.Milestone.FIRST_SLEEP,
                NexulvorrathMarkerData.MarkerReason.FIRST_SLEEP,
                event.getPos() != null ? event.getPos() : player.blockPosition(),
                "");
    }

    /**
     * The event comes before the game decides: it refuses sleep by day and, out of creative,
     * with a monster within 8 blocks across and 5 up or down of the bed.
     */
    static boolean isSleepRefused(ServerLevel serverLevel, Player player, BlockPos bed) {
        // && binds before ||, so creative mode skips only the monster test, never the daytime
        // test. The 16×10×16 box centred on the bed's bottom centre reaches 8 blocks sideways and
        // 5 up or down.
        return serverLevel.isDay() || !player.isCreative() && !serverLevel.getEntitiesOfClass(Monster.class,
                AABB.ofSize(Vec3.atBottomCenterOf(bed), 16, 10, 16), monster -> monster.isPreventingPlayerRest(player)).isEmpty();
    }

    // -------------------------------------------------------------------------
    // FIRST_DIAMOND — player breaks a diamond ore via BreakEvent (server-side only)
    // -------------------------------------------------------------------------
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Checked on the event's player before the level and player casts, so client-side breaks
        // leave at once.
        if (event.getPlayer().level().isClientSide()) return;
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        BlockState state = event.getState();
        // The vanilla DIAMOND_ORES tag covers both the stone and deepslate ore variants.
        if (state.is(BlockTags.DIAMOND_ORES)) {
            tryFireMilestone(serverLevel, player,
                    NexulvorrathMilestoneData.Milestone.FIRST_DIAMOND,
                    NexulvorrathMarkerData.MarkerReason.FIRST_DIAMOND,
                    event.getPos(),
                    "block:" + state.getBlock().getDescriptionId());
        }
    }

    // -------------------------------------------------------------------------
    // FIRST_DEATH / HARDCORE_DEATH_MEMORIAL
    // -------------------------------------------------------------------------
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathMilestoneData.Milestone which;
        NexulvorrathMarkerData.MarkerReason reason;

        // Exactly one of the two milestones is tried per death. A null server falls back to
        // FIRST_DEATH.
        if (player.getServer() != null && player.getServer().isHardcore()) {
            which = NexulvorrathMilestoneData.Milestone.HARDCORE_DEATH_MEMORIAL;
            reason = NexulvorrathMarkerData.MarkerReason.HARDCORE_DEATH_MEMORIAL;
        } else {
            which = NexulvorrathMilestoneData.Milestone.FIRST_DEATH;
            reason = NexulvorrathMarkerData.MarkerReason.FIRST_DEATH;
        }

        tryFireMilestone(serverLevel, player, which, reason,
                player.blockPosition(),
                "cause:" + event.getSource().getMsgId());
    }

    // -------------------------------------------------------------------------
    // FIRST_NETHER_PORTAL — player changes dimension into the Nether
    // -------------------------------------------------------------------------
    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        // Only entry into the Nether counts. Returning to the overworld or entering any other
        // dimension is ignored.
        if (!event.getTo().location().toString().equals("minecraft:the_nether")) return;

        // Use the overworld as the dimension for the marker file
        ServerLevel overworld = player.getServer() != null
                ? player.getServer().overworld() : serverLevel;

        // The position is read after the move, so it is in Nether coordinates, while the marker is
        // queued in the overworld's data.
        tryFireMilestone(overworld, player,
                NexulvorrathMilestoneData.Milestone.FIRST_NETHER_PORTAL,
                NexulvorrathMarkerData.MarkerReason.FIRST_NETHER_PORTAL,
                player.blockPosition(),
                "dim:nether");
    }

    // -------------------------------------------------------------------------
    // FIRST_ATTACK_ON_ENTITY — there is no direct "first attack" event in Forge,
    // so this is called from elsewhere in the mod.
    // -------------------------------------------------------------------------
    /**
     * Fires the FIRST_ATTACK_ON_ENTITY milestone for the given player.
     */
    public static void fireFirstAttackOnEntity(
            ServerLevel serverLevel, ServerPlayer player, BlockPos pos) {
        tryFireMilestone(serverLevel, player,
                NexulvorrathMilestoneData.Milestone.FIRST_ATTACK_ON_ENTITY,
                NexulvorrathMarkerData.MarkerReason.FIRST_ATTACK_ON_ENTITY,
                pos, "");
    }

    // -------------------------------------------------------------------------
    // FIRST_CHASE — called externally
    // -------------------------------------------------------------------------
    public static void fireFirstChase(
            ServerLevel serverLevel, ServerPlayer player, BlockPos pos) {
        tryFireMilestone(serverLevel, player,
                NexulvorrathMilestoneData.Milestone.FIRST_CHASE,
                NexulvorrathMarkerData.MarkerReason.FIRST_CHASE,
                pos, "");
    }

    // -------------------------------------------------------------------------
    // FIRST_NIGHT_SURVIVED — called externally
    // -------------------------------------------------------------------------
    private static boolean nightSeen = false;

    /**
     * A night counts only while the main target stays online in the overworld from a dark tick to
     * the next day tick. Logging out or leaving the overworld resets it.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent.Post event) {
        ServerLevel overworld = event.getServer().overworld();
        UUID mainTargetId = NexulvorrathSavedData.get(overworld).getMainTargetId();
        ServerPlayer player = mainTargetId == null ? null : event.getServer().getPlayerList().getPlayer(mainTargetId);
        // nightSeen is a static field, not saved data, so a server restart during the night loses
        // the night in progress.
        if (player == null || player.level() != overworld) nightSeen = false;
        else if (!overworld.isDay()) nightSeen = true;
        else if (nightSeen) {
            nightSeen = false;
            // This fires at every dawn the target sees; tryFire decides whether it is the first.
            fireFirstNightSurvived(overworld, player, player.blockPosition());
        }
    }

    public static void fireFirstNightSurvived(
            ServerLevel serverLevel, ServerPlayer player, BlockPos pos) {
        tryFireMilestone(serverLevel, player,
                NexulvorrathMilestoneData.Milestone.FIRST_NIGHT_SURVIVED,
                NexulvorrathMarkerData.MarkerReason.FIRST_NIGHT_SURVIVED,
                pos, "");
    }

    // -------------------------------------------------------------------------
    // Internal helper
    // -------------------------------------------------------------------------
    private static void tryFireMilestone(
            ServerLevel serverLevel,
            ServerPlayer player,
            NexulvorrathMilestoneData.Milestone milestone,
            NexulvorrathMarkerData.MarkerReason reason,
            BlockPos pos,
            String detail) {

        // Only fire for the bound main target
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        // Every milestone passes through here, so players other than the bound main target never
        // fire one.
        if (mainTargetId == null || !mainTargetId.equals(player.getUUID())) return;

        // Milestone and pending-marker data always come from the overworld, whichever dimension
        // raised the event.
        ServerLevel overworld = serverLevel.getServer() != null
                ? serverLevel.getServer().overworld() : serverLevel;

        NexulvorrathMilestoneData milestones = NexulvorrathMilestoneData.get(overworld);

        // Check if this is the first occurrence
        if (!milestones.tryFire(milestone)) return;

        // Queue marker placement
        NexulvorrathPendingMarkerPlacements pending =
                NexulvorrathPendingMarkerPlacements.get(overworld);
        // Enqueued only after tryFire returns true, so each milestone queues at most one marker.
        pending.enqueue(pos, reason, detail);

        // Log the fired milestone
        NexulvorrathFileSystem.appendObservation("MILESTONE_FIRED", pos,
                "milestone:" + milestone.name().toLowerCase() +
                (detail.isEmpty() ? "" : " " + detail));
    }
}
