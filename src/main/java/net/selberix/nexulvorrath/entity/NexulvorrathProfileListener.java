/*
 * Server-side Forge handlers that act only for the one player whose UUID the saved data holds as
 * main target, turning that player's block breaks, placements, attacks, container opens, item
 * pickups and damage into records in per-level data stores, hotspots and episode notices.
 * Container opens carry no block position, so the block is found by a short look ray before it is
 * classified, and chest opens are handed to the probabilistic intervention. Damage that leaves the
 * player at low health is stored as a close call. A tick counter shared by every server tick later
 * writes the player's position into close calls that are waiting for flight capture.
 */
package net.selberix.nexulvorrath.entity;

import java.util.List;
import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathActivityHotspots;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathCloseCallData;
import net.selberix.nexulvorrath.data.NexulvorrathEpisodeTracker;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Listener eventów profilujących main target.
 * Słucha Forge events i wysyła do odpowiednich serwisów.
 */
@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathProfileListener {

    /**
     * Reads the main target from the saved data of the given level and returns false when none is
     * set, so every handler using it does nothing until a main target exists.
     */
    private static boolean isMainTarget(Player player, ServerLevel serverLevel) {
        UUID mainTargetId = NexulvorrathSavedData.get(serverLevel).getMainTargetId();
        return mainTargetId != null && mainTargetId.equals(player.getUUID());
    }

    // -----------------------------------------------------------------------
    // Bloki
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // A break event can carry no player, so the null check comes before any level access.
        if (player == null || player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        if (!isMainTarget(player, serverLevel)) return; // Tylko main target profiling

        BlockState state = event.getState();
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);

        // Zapisz aktywność na chunk
        memoryData.recordChunkInteraction(player.getUUID(), new ChunkPos(event.getPos()));

        // Ore blocks → mining
        boolean isOre = state.is(BlockTags.COAL_ORES) || state.is(BlockTags.IRON_ORES)
                || state.is(BlockTags.GOLD_ORES) || state.is(BlockTags.DIAMOND_ORES)
                || state.is(BlockTags.REDSTONE_ORES) || state.is(BlockTags.LAPIS_ORES)
                || state.is(BlockTags.EMERALD_ORES) || state.is(BlockTags.COPPER_ORES);

        // The first matching branch wins: ores get an activity, a logged event naming the block,
        // an episode notice and a hotspot; logs get all but the logged event; plain stone or
        // deepslate only counts toward the mining episode and hotspot, with no MINING activity
        // recorded.
        if (isOre) {
            savedData.recordActivity(NexulvorrathSavedData.ActivityCategory.MINING);
            memoryData.logEvent(player.getUUID(), "ore_mined", event.getPos(), state.getBlock().getDescriptionId());
            NexulvorrathEpisodeTracker.notifyBlockBroken(NexulvorrathEpisodeTracker.EpisodeType.MINING);
            NexulvorrathActivityHotspots.get(serverLevel).observe(player.getUUID(),
                    NexulvorrathActivityHotspots.ActivityKind.MINING, event.getPos());
        } else if (state.is(BlockTags.LOGS)) {
            savedData.recordActivity(NexulvorrathSavedData.ActivityCategory.WOODCUTTING);
            NexulvorrathEpisodeTracker.notifyBlockBroken(NexulvorrathEpisodeTracker.EpisodeType.WOODCUTTING);
            NexulvorrathActivityHotspots.get(serverLevel).observe(player.getUUID(),
                    NexulvorrathActivityHotspots.ActivityKind.WOODCUTTING, event.getPos());
        } else if (state.is(BlockTags.STONE_ORE_REPLACEABLES) || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)) {
            NexulvorrathEpisodeTracker.notifyBlockBroken(NexulvorrathEpisodeTracker.EpisodeType.MINING);
            NexulvorrathActivityHotspots.get(serverLevel).observe(player.getUUID(),
                    NexulvorrathActivityHotspots.ActivityKind.MINING, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Only players are tracked; blocks placed by other entities end here.
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        if (!isMainTarget(player, serverLevel)) return;

        // Placement → BUILDING
        NexulvorrathSavedData.get(serverLevel).recordActivity(NexulvorrathSavedData.ActivityCategory.BUILDING);
        // Every placement by the main target counts as BUILDING, before the torch and chest checks
        // below add more specific habits.
        NexulvorrathEpisodeTracker.notifyBlockPlaced();

        NexulvorrathHabitData habitData = NexulvorrathHabitData.get(serverLevel);
        UUID playerId = player.getUUID();

        // Pochodnie → torch habit
        BlockState placed = event.getPlacedBlock();
        // Lanterns and soul torches are treated the same as torches and also mark a LIGHTING
        // hotspot.
        if (placed.is(Blocks.TORCH) || placed.is(Blocks.WALL_TORCH) || placed.is(Blocks.LANTERN)
                || placed.is(Blocks.SOUL_TORCH) || placed.is(Blocks.SOUL_WALL_TORCH)) {
            habitData.observeTorchPlacement(playerId, event.getPos());
            NexulvorrathActivityHotspots.get(serverLevel).observe(playerId,
                    NexulvorrathActivityHotspots.ActivityKind.LIGHTING, event.getPos());
        }

        // Skrzynie → chest position habit (home-proximity)
        if (placed.is(Blocks.CHEST) || placed.is(Blocks.TRAPPED_CHEST) || placed.is(Blocks.BARREL)) {
            // Get home center if available
            NexulvorrathMemoryData memData = NexulvorrathMemoryData.get(serverLevel);
            // The home centre takes the placed block's Y, so the habit data sees only horizontal
            // offset from home; with no known home chunk, null is passed on.
            ChunkPos homeChunk = memData.getHomeChunk(playerId);
            BlockPos homeCenter = homeChunk != null
                    ? homeChunk.getMiddleBlockPosition(event.getPos().getY())
                    : null;
            habitData.observeChestPlacement(playerId, event.getPos(), homeCenter);
        }

        // Każdy postawiony blok
        habitData.observeBlockPlacement(playerId, event.getPos());

        // Chunk activity is recorded for every placement, after the habit observations.
        NexulvorrathMemoryData.get(serverLevel).recordChunkInteraction(player.getUUID(), new ChunkPos(event.getPos()));
    }

    // -----------------------------------------------------------------------
    // Walka
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        if (!isMainTarget(player, serverLevel)) return;

        // Any attack counts as COMBAT whatever the target; hitting a NexulvorrathEntity also
        // registers a threat.
        NexulvorrathSavedData.get(serverLevel).recordActivity(NexulvorrathSavedData.ActivityCategory.COMBAT);

        // Jeśli atakuje nexulvorrath — zliczaj jako threat
        if (event.getTarget() instanceof NexulvorrathEntity) {
            NexulvorrathSavedData.get(serverLevel).registerThreatDetected();
        }
    }

    // -----------------------------------------------------------------------
    // Skrzynie / containers
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        if (!isMainTarget(player, serverLevel)) return;

        AbstractContainerMenu menu = event.getContainer();
        // Only chest, shulker box and furnace-type menus are considered; a barrel opens a
        // ChestMenu, so it passes here too.
        if (!(menu instanceof ChestMenu) && !(menu instanceof ShulkerBoxMenu) && !(menu instanceof AbstractFurnaceMenu)) return;

        // Spróbuj wyciągnąć pozycję z raycaster
        HitResult hit = player.pick(5.0D, 0.0f, false);
        // The opened block is guessed from a 5-block ray along the player's view that ignores
        // fluids; if the player is not looking at a block, the open is not recorded. The block hit
        // is then checked against the allowed types, so an unrelated block is simply ignored.
        if (!(hit instanceof BlockHitResult blockHit)) return;

        BlockPos pos = blockHit.getBlockPos();
        BlockState state = serverLevel.getBlockState(pos);

        // The instanceof check covers shulker boxes of every colour, not only the plain one.
        if (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.BARREL)
                || state.is(Blocks.SHULKER_BOX) || state.getBlock() instanceof ShulkerBoxBlock) {
            NexulvorrathMemoryData.get(serverLevel).recordChestOpened(player.getUUID(), pos);
            NexulvorrathActivityHotspots.get(serverLevel).observe(player.getUUID(),
                    NexulvorrathActivityHotspots.ActivityKind.CHEST_ACCESS, pos);
            // Probabilistic chest bias
            if ((state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST))
                    && serverLevel.getBlockEntity(pos) instanceof ChestBlockEntity chestBE) {
                // Only chests and trapped chests with a chest block entity reach the intervention;
                // barrels and shulker boxes are recorded but never reordered.
                NexulvorrathProbabilisticIntervention.onChestOpened(serverLevel, pos, chestBE);
            }
        }

        // Checked separately from the chest branch, so a furnace, blast furnace or smoker only
        // adds a SMELTING hotspot.
        if (state.is(Blocks.FURNACE) || state.is(Blocks.BLAST_FURNACE) || state.is(Blocks.SMOKER)) {
            NexulvorrathActivityHotspots.get(serverLevel).observe(player.getUUID(),
                    NexulvorrathActivityHotspots.ActivityKind.SMELTING, pos);
        }
    }

    // -----------------------------------------------------------------------
    // Podnoszenie przedmiotów
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        if (!isMainTarget(player, serverLevel)) return;

        // Gracz podnosi crying obsidian = trigger attack
        if (event.getItem().getItem().is(Blocks.CRYING_OBSIDIAN.asItem())) {
            // Each pickup of crying obsidian repeats the whole sequence: a threat, a boundary
            // violation of weight 3.0, a ritual attempt, an event and a chat message to the
            // player.
            NexulvorrathSavedData.get(serverLevel).registerThreatDetected();
            NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(serverLevel);
            trigger.recordBoundaryViolation(3.0f);
            trigger.recordRitualAttempt();
            trigger.recordEvent();
            player.sendSystemMessage(Component.literal("§8I see what you're holding."));
        }
    }

    // -----------------------------------------------------------------------
    // NexulvorrathCloseCallData — low-HP (close call) detection
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onLivingHurt(LivingDamageEvent event) {
        // LivingDamageEvent fires for every living entity, so anything that is not a player is
        // dropped first.
        if (!(event.getEntity() instanceof Player player)) return;
        if (!(player.level() instanceof ServerLevel serverLevel)) return;
        // Creative and spectator players cannot die from damage, so their low health is not a
        // close call.
        if (player.isCreative() || player.isSpectator()) return;

        // Only track main target close calls
        UUID mainTargetId = NexulvorrathSavedData.get(serverLevel).getMainTargetId();
        // Same test as isMainTarget, written inline.
        if (mainTargetId == null || !player.getUUID().equals(mainTargetId)) return;

        // Health is read before the damage is applied and the event amount is subtracted to
        // predict what remains. Example: 10 health and 7 damage gives 3, which is recorded; 6
        // damage gives 4, still recorded; 10 damage gives 0, treated as a death and skipped.
        float postHealth = player.getHealth() - event.getAmount();
        // Record only when health is dangerously low but still alive (0 < hp ≤ 4)
        if (postHealth > 4f || postHealth <= 0f) return;

        NexulvorrathCloseCallData.get(serverLevel)
                .record(player.getUUID(), player.blockPosition(), postHealth);

        // The remaining health is written with one decimal, for example 3.0, together with the
        // damage source's message id.
        NexulvorrathFileSystem.appendObservation(
                "CLOSE_CALL",
                player.blockPosition(),
                "remaining_health:" + String.format("%.1f", postHealth)
                        + " source:" + event.getSource().getMsgId());
    }

    // -----------------------------------------------------------------------
    // Flight vector: capture player position after close call
    // -----------------------------------------------------------------------

    private static int flightCaptureCounter = 0;

    /**
     * Every 40 server ticks, captures the player's position for all
     * close-call records awaiting flight capture in the 8–12 range.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so the counter rises once per server tick and the body runs
        // on every 40th tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (++flightCaptureCounter < 40) return;
        // The counter is static, shared by all calls and not saved, so the 40-tick cycle restarts
        // from zero after a server restart.
        flightCaptureCounter = 0;

        MinecraftServer server = event.getServer();
        // Guard for the case when the event does not carry a server.
        if (server == null) return;

        // Dane close-calli brane z Overworld
        ServerLevel overworld = server.overworld();
        // Main target and close calls are always read from the Overworld, whichever dimension the
        // player is in.
        UUID mainTargetId = NexulvorrathSavedData.get(overworld).getMainTargetId();
        if (mainTargetId == null) return;

        // When the main target is offline nothing is captured, but the counter has already been
        // reset, so the next check comes 40 ticks later.
        ServerPlayer player = server.getPlayerList().getPlayer(mainTargetId);
        if (player == null) return;

        NexulvorrathCloseCallData ccData = NexulvorrathCloseCallData.get(overworld);
        // The bounds 8 and 12 are passed through as they are; which records fall inside them is
        // decided by the close-call data.
        List<NexulvorrathCloseCallData.CloseCall> awaiting =
                ccData.getEventsAwaitingFlightCapture(mainTargetId, 8L, 12L);

        if (awaiting.isEmpty()) return;

        // Every returned close call gets the player's current block position as its flight end,
        // and its captured flag is set.
        for (NexulvorrathCloseCallData.CloseCall c : awaiting) {
            c.flightEndPos = player.blockPosition();
            c.flightCaptured = true;
        }
        // The records are changed directly through their fields, so the data must be marked dirty
        // here or the change would not be saved.
        ccData.setDirty();
    }
}
