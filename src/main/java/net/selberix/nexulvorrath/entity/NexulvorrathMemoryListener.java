/*
 * Records per-player moments into the memory data of the server level where each event happened.
 * Forge delivers block placements, bed use, deaths and chat messages to the static handlers. Each
 * handler drops client-side or non-ServerLevel cases, then calls recordFirstOccurrence with a
 * milestone key, the current game time, a position and a detail string. Block placement also feeds
 * recent-placement and farthest-from-home tracking. Chat also stores the raw message and, when the
 * text matches a future-intention keyword, a pending intention.
 */
package net.selberix.nexulvorrath.entity;

import java.util.Locale;

import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listens to game events and records firsts and ordinary events into NexulvorrathMemoryData.
 */
@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathMemoryListener {

    // -------------------------------------------------------------------------
    // Milestone type keys
    // -------------------------------------------------------------------------
    public static final String FIRST_BLOCK_PLACED   = "first_block_placed";
    /**
     * Each of these strings is the key handed to recordFirstOccurrence, so every event kind is
     * tracked under its own first-occurrence slot per player UUID.
     */
    public static final String FIRST_BED_SLEPT      = "first_bed_slept";
    public static final String FIRST_DEATH          = "first_death";
    public static final String FIRST_CHAT_MESSAGE   = "first_chat_message";

    // -------------------------------------------------------------------------
    // First block placed (any block, any player — but we track per-player UUID)
    // -------------------------------------------------------------------------
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Placements by non-player entities are ignored, so only players build up placement
        // memory.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide()) return;
        // A ServerLevel is required because both the memory data lookup and the game-time stamp
        // come from it.
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathMemoryData memData = NexulvorrathMemoryData.get(serverLevel);
        memData.recordFirstOccurrence(
                player.getUUID(), FIRST_BLOCK_PLACED,
                serverLevel.getGameTime(), event.getPos(),
                event.getPlacedBlock().getBlock().getName().getString());

        // Also feed farthest-from-home tracking
        memData.recordRecentPlacement(player.getUUID(), event.getPos(), serverLevel.getGameTime());
        // The placement is weighed against the home chunk stored for the same player, which is
        // fetched here and passed in.
        memData.considerFarthestPlacement(
                player.getUUID(), event.getPos(),
                memData.getHomeChunk(player.getUUID()),
                serverLevel.getGameTime());
    }

    // -------------------------------------------------------------------------
    // First bed slept
    // -------------------------------------------------------------------------
    @SubscribeEvent
    public static void onSleepInBed(PlayerSleepInBedEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        // The event fires before the game decides on sleep, so attempts refused by daytime or by a
        // nearby monster (outside creative) return early. Without this check, a failed attempt
        // could be recorded as the first bed slept.
        if (NexulvorrathMilestoneTracker.isSleepRefused(serverLevel, player, event.getPos())) return;

        // The detail is empty because the bed position already carries the relevant information.
        NexulvorrathMemoryData.get(serverLevel).recordFirstOccurrence(
                player.getUUID(), FIRST_BED_SLEPT,
                serverLevel.getGameTime(), event.getPos(), "");
    }

    // -------------------------------------------------------------------------
    // First death
    // -------------------------------------------------------------------------
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        // The position is where the player stood at death, and the detail is the damage source's
        // message id.
        NexulvorrathMemoryData.get(serverLevel).recordFirstOccurrence(
                player.getUUID(), FIRST_DEATH,
                serverLevel.getGameTime(), player.blockPosition(),
                event.getSource().getMsgId());
    }

    // -------------------------------------------------------------------------
    // First chat message
    // -------------------------------------------------------------------------
    private static final String[] FUTURE_INTENTION_KEYWORDS = {
        "tomorrow", "later", "going to", "i will", "i'll", "next time", "soon"
    };

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        Player player = event.getPlayer();
        if (player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathMemoryData memData = NexulvorrathMemoryData.get(serverLevel);

        // For the first chat message, the raw text itself serves as the detail.
        memData.recordFirstOccurrence(
                player.getUUID(), FIRST_CHAT_MESSAGE,
                serverLevel.getGameTime(), player.blockPosition(),
                event.getRawText());

        // Every message is stored here, not only the first one.
        memData.recordChatMessage(player.getUUID(), event.getRawText());

        // Check for future-intention keywords — record for later follow-up detection
        String lowerText = event.getRawText().toLowerCase(Locale.ROOT);
        for (String keyword : FUTURE_INTENTION_KEYWORDS) {
            if (lowerText.contains(keyword)) {
                memData.recordPendingIntention(
                        player.getUUID(), event.getRawText(), serverLevel.getGameTime());
                // The loop stops at the first hit, so a message containing several keywords still
                // yields one pending intention.
                break; // one pending intention per message is enough
            }
        }
    }
}
