/*
 * Watches the main target hitting blocks that cannot be broken this way, such as bedrock, or
 * obsidian without a diamond or netherite pickaxe, and sometimes has a nearby entity remark on it.
 * Each server-side left click either clears the player's streak or adds to it. A streak of at
 * least 12 clicks on the same position and block, lasting at least 3 seconds, triggers
 * handlePointlessAction and then clears the streak. Streak state lives in a static map keyed by
 * player id.
 */
package net.selberix.nexulvorrath.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathPointlessTracker {

    /**
     * One streak of clicks: lastPos and lastBlock come from its first click, and streakStartMillis
     * from that click's wall-clock time.
     */
    private static class PointlessState {
        BlockPos lastPos = null;
        BlockState lastBlock = null;
        long streakStartMillis = 0;
        int hitCount = 0;
    }

    /**
     * Held in memory only; an entry is removed when its streak ends or triggers.
     */
    private static final Map<UUID, PointlessState> STATES = new HashMap<>();
    private static final long FUTILE_THRESHOLD_MILLIS = 3000;
    private static final int FUTILE_HIT_THRESHOLD = 12;

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getSide().isClient()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null || !mainTargetId.equals(player.getUUID())) return;
        if (player.isCreative() || player.isSpectator()) return;

        BlockPos pos = event.getPos();
        BlockState state = serverLevel.getBlockState(pos);

        // Any click on a block that does not count ends the streak entirely.
        if (!isFutile(state, player)) {
            resetState(player.getUUID());
            return;
        }

        PointlessState st = STATES.computeIfAbsent(player.getUUID(), k -> new PointlessState());

        // The streak continues only when the same position holds the same block type as at its
        // start. Otherwise a new streak begins with this click as hit 1.
        if (pos.equals(st.lastPos) && st.lastBlock != null && state.getBlock().equals(st.lastBlock.getBlock())) {
            st.hitCount++;
            long elapsed = System.currentTimeMillis() - st.streakStartMillis;

            // Both limits must hold. 20 clicks within 2.5 seconds does not trigger yet, and
            // counting goes on until 3 seconds have passed.
            if (st.hitCount >= FUTILE_HIT_THRESHOLD && elapsed >= FUTILE_THRESHOLD_MILLIS) {
                handlePointlessAction(serverLevel, player, savedData, state);
                // Reset even when the message is skipped, so the next trigger needs a fresh 12
                // clicks over 3 seconds.
                resetState(player.getUUID());
            }
        } else {
            st.lastPos = pos;
            st.lastBlock = state;
            st.streakStartMillis = System.currentTimeMillis();
            st.hitCount = 1;
        }
    }

    private static boolean isFutile(BlockState state, ServerPlayer player) {
        // hitting indestructible blocks never changes them
        if (state.is(Blocks.BEDROCK)
                || state.is(Blocks.BARRIER)
                || state.is(Blocks.COMMAND_BLOCK) || state.is(Blocks.CHAIN_COMMAND_BLOCK) || state.is(Blocks.REPEATING_COMMAND_BLOCK)
                || state.is(Blocks.STRUCTURE_BLOCK) || state.is(Blocks.STRUCTURE_VOID) || state.is(Blocks.JIGSAW)
                || state.is(Blocks.END_PORTAL_FRAME) || state.is(Blocks.END_PORTAL) || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.LIGHT)
        ) return true;

        // blocks that need a diamond or higher-tier pickaxe to harvest,
        // hit without the right tool
        if (state.is(Blocks.OBSIDIAN)
                || state.is(Blocks.CRYING_OBSIDIAN)
                || state.is(Blocks.RESPAWN_ANCHOR)
                || state.is(Blocks.ENCHANTING_TABLE)
        ) {
            // An iron pickaxe on obsidian counts as futile; a diamond or netherite one does not.
            return !hasDiamondOrBetterPick(player);
        }
        return false;
    }

    private static boolean hasDiamondOrBetterPick(ServerPlayer player) {
        Item held = player.getMainHandItem().getItem();
        return held == Items.DIAMOND_PICKAXE
                || held == Items.NETHERITE_PICKAXE;
    }

    private static void handlePointlessAction(ServerLevel serverLevel, ServerPlayer player, NexulvorrathSavedData savedData, BlockState blockState) {
        // Enum ordinal comparison: only tiers declared at or after RECOGNIZED pass.
        if (savedData.getFamiliarityTier().ordinal() < NexulvorrathSavedData.FamiliarityTier.RECOGNIZED.ordinal()) return;
        // Only about 15% of triggers go on.
        if (Math.random() >= 0.15) return;

        // Searches a box reaching 128 blocks out on each side and skips copy instances; the first
        // entity returned speaks.
        List<NexulvorrathEntity> nearby = serverLevel.getEntitiesOfClass(
                NexulvorrathEntity.class,
                player.getBoundingBox().inflate(128.0),
                e -> !e.isCopyInstance()
        );
        if (nearby.isEmpty()) return;
        NexulvorrathEntity entity = nearby.get(0);

        String[] options = {
                "§8You already knew the answer.",
                "§8You continued despite knowing.",
                "§8The tool is not the problem.",
                "§8You are practicing failure.",
                "§8You chose the same solution several times.",
                "§8Do you believe the result will change?"
        };
        // Math.random() is below 1, so the index is 0 to 5.
        String line = options[(int) (Math.random() * options.length)];
        entity.tryQueueDelayedMessage(line, player);

        NexulvorrathFileSystem.appendObservation("POINTLESS_ACTION", player.blockPosition(), "block:" + blockState.getBlock().getDescriptionId());
    }

    private static void resetState(UUID playerId) {
        STATES.remove(playerId);
    }
}
