package net.selberix.nexulvorrath.entity;
import java.util.List;
import java.util.UUID;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import software.bernie.geckolib.animatable.GeoEntity;

/**
 * Monster that follows a main target through presence modes and escapable attack states.
 */
public class NexulvorrathEntity extends Monster implements GeoEntity {

    private static final Logger LOGGER = LogManager.getLogger("Nexulvorrath");

    private boolean isProvoked = false;

    // ── Enums ─────────────────────────────────────────────────────────────────

    /**
     * Presence mode state machine.
     * Familiarity, system stability and intent control which mode is active.
     */
    public enum PresenceMode {
        PASSIVE_OBSERVATION,
        DISTANT_PRESENCE,
        LOCALIZED_PRESENCE,
        FULL_MANIFESTATION    // used while in the attack state
    }

    // ── Presence mode state ───────────────────────────────────────────────────

    private PresenceMode presenceMode = PresenceMode.PASSIVE_OBSERVATION;

    /**
     * Ticks accumulated in the current mode.
     * Mode changes require >= 600t in the current mode (30 s).
     */
    private int presenceModeTicks = 0;

    // ── Attack state machine ─────────────────────────────────────────────────

    private boolean inAttackState     = false;
    private int     attackStateTicks  = 0;

    // ── Restrained teleport ───────────────────────────────────────────────────

    /**
     * Teleport pressure. A teleport is attempted once it reaches dynamicTeleportThreshold.
     */
    private float teleportPressure            = 0f;
    private float dynamicTeleportThreshold    = 12.0F;
    private int   teleportCooldownTicks       = 0;
    private int   interactionWindowTicks      = 0;
    private int   postTeleportLockTicks       = 0;

    private static final float TELEPORT_PRESSURE_PER_SEC        = 0.03f;
    private static final float TELEPORT_PRESSURE_ESCAPE_BONUS   = 0.05f;

    // ── Distortion layer ──────────────────────────────────────────────────────

    /** Distortion Charge [0, 100] — accumulates during ATTACK_STATE. */
    private float distortionCharge = 0f;

    // ── Escapable sessions ────────────────────────────────────────────────────

    /** Tracks sustained escape-distance growth during pursuit. */
    private int     escapeDistanceTrendTicks  = 0;
    /** Squared distance to the target on the previous tick. */
    private double lastDistanceSq            = 0.0;
    private int     distanceBreakTicks      = 0;

    /** Maximum attack duration in ticks (90–179 s, picked on attack entry). */
    private int     maxAttackDurationTicks   = 0;

    // ── Speech system ─────────────────────────────────────────────────────────

    private int speechTokens = 3;

    // ── Gaze hold tracking ────────────────────────────────────────────────────

    private boolean gazeHoldFired = false;

    // ── Safe mode ─────────────────────────────────────────────────────────────

    private boolean safeMode = false;

    // ── Safe-mode validation ─────────────────────────────────────────────────

    private void tickSafeModeCheck() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        try {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            UUID mainTarget = savedData.getMainTargetId();

            boolean shouldBeSafe = false;

            if (mainTarget == null) {
                shouldBeSafe = true;
            } else {
                float familiarity = savedData.getFamiliarity();
                float stability   = savedData.getSystemStability();

                if (!Float.isFinite(familiarity) || !Float.isFinite(stability)) {
                    LOGGER.warn("[NEXULVORRATH] NaN/Inf in familiarity or stability — entering safe mode.");
                    shouldBeSafe = true;
                }

                NexulvorrathMemoryData memData = NexulvorrathMemoryData.get(serverLevel);
                int logSize = memData.getEventLog(mainTarget).size();
                if (logSize > 10_000) {
                    LOGGER.warn("[NEXULVORRATH] Event log has {} entries (cap: 10000) — entering safe mode.", logSize);
                    shouldBeSafe = true;
                }
            }

            if (safeMode != shouldBeSafe) {
                safeMode = shouldBeSafe;
                LOGGER.info("[NEXULVORRATH] Safe mode: {}", safeMode ? "ENTERED" : "EXITED");
            }

        } catch (Exception e) {
            safeMode = true;
            LOGGER.error("[NEXULVORRATH] tickSafeModeCheck threw — staying in safe mode.", e);
        }
    }

    // ── Presence mode state machine ───────────────────────────────────────────

    /**
     * Evaluates and updates the presence mode based on familiarity, stability, and active intent.
     */
    private void tickPresenceMode(ServerLevel serverLevel, UUID mainTargetId) {
        presenceModeTicks++;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        float familiarity = savedData.getFamiliarity();
        float stability   = savedData.getSystemStability();
        var   intent      = savedData.getCurrentIntent();

        // Attack state always drives FULL_MANIFESTATION
        if (inAttackState) {
            if (presenceMode != PresenceMode.FULL_MANIFESTATION)
                setPresenceMode(PresenceMode.FULL_MANIFESTATION);
            return;
        }

        // FULL_MANIFESTATION decays back to LOCALIZED after 5 min outside attack state
        if (presenceMode == PresenceMode.FULL_MANIFESTATION && presenceModeTicks >= 6000) {
            setPresenceMode(PresenceMode.LOCALIZED_PRESENCE);
            return;
        }

        // Mode changes require >= 600t (30 s) in the current mode
        if (presenceModeTicks < 600) return;

        // Silence intent steps the mode down
        if (intent == NexulvorrathIntentEngine.IntentType.SILENCE) {
            PresenceMode down = downgradeMode(presenceMode);
            if (down != presenceMode) { setPresenceMode(down); return; }
        }

        // Compute the mode justified by current state
        PresenceMode natural;
        if (distortionCharge > 20f) {
            natural = PresenceMode.LOCALIZED_PRESENCE;
        } else if (familiarity > 60f && stability > 0.6f) {
            natural = PresenceMode.PASSIVE_OBSERVATION;
        } else if (familiarity > 30f && stability > 0.3f) {
            natural = PresenceMode.DISTANT_PRESENCE;
        } else {
            natural = PresenceMode.LOCALIZED_PRESENCE;
        }

        // Intent floor: high-priority intents keep presence elevated
        if (intent == NexulvorrathIntentEngine.IntentType.SPEAK
                || intent == NexulvorrathIntentEngine.IntentType.HABIT_OBSERVATION
                || intent == NexulvorrathIntentEngine.IntentType.MEMORY_DISTORTION) {
            if (natural.ordinal() < PresenceMode.LOCALIZED_PRESENCE.ordinal())
                natural = PresenceMode.LOCALIZED_PRESENCE;
        }

        if (natural.ordinal() > presenceMode.ordinal()) {
            setPresenceMode(upgradeMode(presenceMode));
        } else if (natural.ordinal() < presenceMode.ordinal()) {
            setPresenceMode(downgradeMode(presenceMode));
        }
    }

    /** Resets mode timer on any transition. */
    private void setPresenceMode(PresenceMode newMode) {
        if (newMode != presenceMode) {
            presenceMode      = newMode;
            presenceModeTicks = 0;
        }
    }

    /** Returns the mode one step above m (FULL_MANIFESTATION caps). */
    private PresenceMode upgradeMode(PresenceMode m) {
        return switch (m) {
            case PASSIVE_OBSERVATION -> PresenceMode.DISTANT_PRESENCE;
            case DISTANT_PRESENCE    -> PresenceMode.LOCALIZED_PRESENCE;
            default                  -> PresenceMode.FULL_MANIFESTATION;
        };
    }

    /** Returns the mode one step below m (PASSIVE_OBSERVATION caps). */
    private PresenceMode downgradeMode(PresenceMode m) {
        return switch (m) {
            case LOCALIZED_PRESENCE  -> PresenceMode.DISTANT_PRESENCE;
            case FULL_MANIFESTATION  -> PresenceMode.LOCALIZED_PRESENCE;
            default                  -> PresenceMode.PASSIVE_OBSERVATION;
        };
    }

    /**
     * Returns true if the current presence mode >= required mode.
     * Use to gate directed behaviors by presence level.
     */
    public boolean isAllowedInMode(PresenceMode required) {
        return presenceMode.ordinal() >= required.ordinal();
    }

    // ── Warning phase (indirect presence at LOCALIZED_PRESENCE+) ─────────────

    /**
     * Indirect presence behaviours while Nexulvorrath is in LOCALIZED_PRESENCE.
     */
    private void tickWarningPhase(ServerLevel serverLevel, Player target) {
        // Raise presence mode to at least LOCALIZED_PRESENCE
        if (presenceMode.ordinal() < PresenceMode.LOCALIZED_PRESENCE.ordinal())
            setPresenceMode(PresenceMode.LOCALIZED_PRESENCE);

        // Every 200t, 30% chance of distant footsteps at a random offset
        if (tickCount % 200 == 0 && random.nextFloat() < 0.30f) {
            double angle = random.nextDouble() * Math.PI * 2;
            double dist  = 8.0 + random.nextDouble() * 12.0;
            serverLevel.playSound(null,
                target.getX() + Math.cos(angle) * dist,
                target.getY(),
                target.getZ() + Math.sin(angle) * dist,
                SoundEvents.STONE_STEP,
                SoundSource.AMBIENT,
                0.30f, 0.7f + random.nextFloat() * 0.3f);
        }

        // Gaze hold check (5% chance per tick)
        if (!gazeHoldFired && random.nextFloat() < 0.05f) {
            gazeHoldFired = false; // reset for next window
        }
    }

    // ── Attack state ──────────────────────────────────────────────────

    /**
     * ATTACK STATE — main loop while chasing the main target.
     *
     * Layer 2 (interaction):
     *   At most ONE Layer 2 action per interaction window: a single block break,
     *   a single pose shift for water mismatch, or a single movement burst.
     *
     * Layer 3 (Distortion):
     *   Distortion Charge builds by +1 every 2 s, +2 more while the player is escaping.
     *   >= 30: footsteps. >= 70: warden heartbeat. >= 100: warden sound and sculk soul particles.
     *
     * Teleport (Layer 4):
     *   Pressure builds with distance; the threshold drops toward 5 under sustained escape.
     *   While the player is watching, a teleport only fires with a 30% chance.
     *
     * Escape conditions:
     *   HP <= 4 (2 hearts)
     *   Distance > 96 for >= 10 s
     *   Duration >= 90–179 s
     */
    private void tickAttackState(ServerLevel serverLevel, Player mainTargetPlayer, UUID mainTargetId) {
        if (!inAttackState) {
            inAttackState           = true;
            attackStateTicks        = 0;
            teleportPressure        = 0f;
            dynamicTeleportThreshold  = 12.0F;
            distortionCharge        = 0f;
            escapeDistanceTrendTicks = 0;
            interactionWindowTicks     = 0;
            postTeleportLockTicks   = 0;
            distanceBreakTicks      = 0;
            maxAttackDurationTicks  = (90 + random.nextInt(90)) * 20;
            lastDistanceSq       = this.distanceToSqr(mainTargetPlayer);
            isProvoked = true;
        }

        attackStateTicks++;

        double     distanceSq            = this.distanceToSqr(mainTargetPlayer);
        boolean    layer2FiredThisWindow = false;

        // ── Escape conditions ─────────────────────────────────────────────────

        // 1. HP <= 2 hearts — always enforced
        if (mainTargetPlayer.getHealth() <= 4.0f) {
            exitAttackState(serverLevel, mainTargetPlayer, "hp_floor");
            return;
        }

        // 2. Duration cap
        if (attackStateTicks >= maxAttackDurationTicks) {
            exitAttackState(serverLevel, mainTargetPlayer, "time_cap");
            return;
        }

        // 3. Distance break: player over 96 blocks away for >= 10 s
        if (distanceSq > 96.0 * 96.0) {
            distanceBreakTicks++;
            if (distanceBreakTicks >= 200) {
                exitAttackState(serverLevel, mainTargetPlayer, "distance_break");
                return;
            }
        } else {
            distanceBreakTicks = 0;
        }

        // Track escape distance trend for teleport pressure gain
        if (distanceSq > lastDistanceSq + 4.0) {
            escapeDistanceTrendTicks++;
        } else {
            escapeDistanceTrendTicks = Math.max(0, escapeDistanceTrendTicks - 2);
        }
        lastDistanceSq = distanceSq;

        // ── Movement ──────────────────────────────────────────────────────────

        if (!mainTargetPlayer.isDeadOrDying()) {
            this.getLookControl().setLookAt(mainTargetPlayer, 30.0F, this.getMaxHeadXRot());
            this.getNavigation().moveTo(mainTargetPlayer, 1.4);
        }

        // ── Layer 4 — Teleport pressure ──────

        // Distance-dependent: larger gap means faster build
        float pressureGain = (float)(distanceSq / 100.0) * TELEPORT_PRESSURE_PER_SEC;

        // Bonus: if player is escaping
        if (escapeDistanceTrendTicks > 0) {
            pressureGain += TELEPORT_PRESSURE_ESCAPE_BONUS;
        }
        teleportPressure += pressureGain;

        // Tick down timers
        if (teleportCooldownTicks > 0)   teleportCooldownTicks--;
        if (postTeleportLockTicks > 0) postTeleportLockTicks--;

        // Fire teleport when: pressure threshold met, cooldown cleared, LOS check
        if (teleportPressure >= dynamicTeleportThreshold && teleportCooldownTicks <= 0) {
            double dx   = mainTargetPlayer.getX() - this.getX();
            double dz   = mainTargetPlayer.getZ() - this.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 5.0) {
                double scale   = (dist - 5.0) / dist;
                double targetX = this.getX() + dx * scale;
                double targetZ = this.getZ() + dz * scale;

                // LOS + facing check (dot > 0.7 = within ~45 deg of player's look direction)
                boolean playerWatching = mainTargetPlayer.hasLineOfSight(this)
                        && mainTargetPlayer.getLookAngle().dot(
                               new Vec3(this.getX() - mainTargetPlayer.getX(), 0,
                                        this.getZ() - mainTargetPlayer.getZ()).normalize()) > 0.7;

                if (canAffordTeleport() && (!playerWatching || random.nextFloat() < 0.30f)) {
                    this.teleportTo(targetX, mainTargetPlayer.getY(), targetZ);
                    recordTeleport();
                    teleportPressure         = 0f;
                    teleportCooldownTicks    = 30;
                    postTeleportLockTicks  = 16;
                    distortionCharge         = Math.min(100f, distortionCharge + 5f);

                    // Adapt dynamic teleport threshold: if player kept escaping, lower threshold
                    if (escapeDistanceTrendTicks > 60) {
                        dynamicTeleportThreshold = Math.max(5f, dynamicTeleportThreshold - 1f);
                    }
                }
            } else {
                teleportPressure = 0f; // close enough, discharge without moving
            }
        }

        // ── Layer 2/3 interaction window ──────────────────────────────────────

        interactionWindowTicks++;

        // Interaction window: 2 s base, 3.2 s when distortion is above 70
        int requiredWindow = (distortionCharge > 70f) ? 64 : 40;

        if (interactionWindowTicks >= requiredWindow && postTeleportLockTicks <= 0) {
            interactionWindowTicks = 0;

            boolean pathBlocked    = this.getNavigation().isDone() && distanceSq > 16.0;
            boolean playerEscaping = escapeDistanceTrendTicks > 40;

            // Layer 2a: break a natural block in the way when blocked and the player is escaping
            if (pathBlocked && playerEscaping) {
                BlockPos breakTarget = findPathBlock(mainTargetPlayer);
                if (breakTarget != null) {
                    BlockState state = level().getBlockState(breakTarget);
                    if (!state.isAir() && !state.liquid()) {
                        level().destroyBlock(breakTarget, false);
                        level().levelEvent(2001, breakTarget, Block.getId(state));
                        layer2FiredThisWindow = true;
                    }
                }
            }

            // Layer 2b: Water mismatch adaptation (single shift per window)
            if (!layer2FiredThisWindow) {
                boolean playerInWater = mainTargetPlayer.isUnderWater();
                boolean entityInWater = this.isInWater();
                if (playerInWater && !entityInWater) {
                    this.setPose(Pose.SWIMMING);
                    this.setDeltaMovement(this.getDeltaMovement().add(getLookAngle().scale(0.3)));
                    layer2FiredThisWindow = true;
                } else if (!playerInWater && entityInWater) {
                    this.setPose(Pose.STANDING);
                    layer2FiredThisWindow = true;
                }
            }

            // Layer 2c: Sustained escape response (single burst per window)
            if (!layer2FiredThisWindow && escapeDistanceTrendTicks >= 60) {
                double dx  = mainTargetPlayer.getX() - this.getX();
                double dz  = mainTargetPlayer.getZ() - this.getZ();
                double len = Math.sqrt(dx * dx + dz * dz);
                if (len > 0) {
                    this.setDeltaMovement(dx / len * 0.8, this.getDeltaMovement().y, dz / len * 0.8);
                }
                distortionCharge      = Math.min(100f, distortionCharge + 8f);
                layer2FiredThisWindow = true;
            }
        }

        // ── Layer 3: Distortion charge accumulation ───────────────────────────

        // Passive build: +1 every 2 s plus escape bonus
        if (attackStateTicks % 40 == 0) {
            distortionCharge = Math.min(100f, distortionCharge
                    + 1f + (escapeDistanceTrendTicks > 30 ? 2f : 0f));
        }

        // Distortion atmosphere effects
        if (!layer2FiredThisWindow && mainTargetPlayer instanceof ServerPlayer serverPlayer) {
            if (distortionCharge >= 30f && distortionCharge < 70f) {
                // Threshold 1 — faint footsteps near player
                if (random.nextFloat() < 0.02f)
                    level().playSound(null,
                        mainTargetPlayer.getX() + random.nextGaussian() * 2.0,
                        mainTargetPlayer.getY(),
                        mainTargetPlayer.getZ() + random.nextGaussian() * 2.0,
                        SoundEvents.STONE_STEP, SoundSource.AMBIENT,
                        0.3f, 0.8f + random.nextFloat() * 0.4f);
            } else if (distortionCharge >= 70f && distortionCharge < 100f) {
                // Threshold 2 — warden heartbeat near player
                if (random.nextFloat() < 0.04f)
                    level().playSound(null,
                        mainTargetPlayer.getX() + random.nextGaussian() * 4.0,
                        mainTargetPlayer.getY(),
                        mainTargetPlayer.getZ() + random.nextGaussian() * 4.0,
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.AMBIENT,
                        0.2f, 0.5f);
            } else if (distortionCharge >= 100f) {
                // Threshold 3 — sculk soul particles and faint drone near player
                if (random.nextFloat() < 0.06f) {
                    level().playSound(null,
                        mainTargetPlayer.getX(), mainTargetPlayer.getY(), mainTargetPlayer.getZ(),
                        SoundEvents.WARDEN_NEARBY_CLOSE, SoundSource.AMBIENT, 0.4f, 0.6f);
                    if (level().isClientSide()) {
                        for (int i = 0; i < 8; i++) {
                            level().addParticle(ParticleTypes.SCULK_SOUL,
                                mainTargetPlayer.getX() + random.nextGaussian() * 3.0,
                                mainTargetPlayer.getY() + random.nextDouble() * 2.0,
                                mainTargetPlayer.getZ() + random.nextGaussian() * 3.0,
                                0.0, 0.05, 0.0);
                        }
                    }
                }
            }
        }
    }

    /** Exits ATTACK_STATE, records events, and teleports Nexulvorrath to a safe disengagement range. */
    private void exitAttackState(ServerLevel serverLevel, Player mainTargetPlayer, String reason) {
        inAttackState            = false;
        isProvoked               = false;
        teleportPressure         = 0f;
        escapeDistanceTrendTicks = 0;
        distanceBreakTicks       = 0;

        // Disengage to 30-50 block range
        double angle       = random.nextDouble() * Math.PI * 2;
        double retreatDist = 30.0 + random.nextDouble() * 20.0;
        this.teleportTo(
                mainTargetPlayer.getX() + Math.cos(angle) * retreatDist,
                mainTargetPlayer.getY(),
                mainTargetPlayer.getZ() + Math.sin(angle) * retreatDist);

        NexulvorrathFileSystem.appendObservation("ATTACK_STATE_EXIT",
                mainTargetPlayer.blockPosition(),
                "reason:" + reason + " duration_ticks:" + attackStateTicks
                        + " distortion_charge:" + String.format("%.1f", distortionCharge));

        NexulvorrathFileSystem.appendMemoryLog("encounter_end", mainTargetPlayer.blockPosition(),
                "medium", "disengaged. reason: " + reason + ". subject status: alive.");

        NexulvorrathSavedData.get(serverLevel).recordStressEvent("attack_encounter");
        NexulvorrathSavedData.get(serverLevel).incrementAttackCount();
        NexulvorrathSavedData.get(serverLevel).addCuriosity(8f);
    }

    /**
     * Finds the first natural stone or dirt block within three steps toward the player,
     * at feet or head level. Returns null when the player is closer than 2 blocks.
     */
    private BlockPos findPathBlock(Player player) {
        double dx  = player.getX() - this.getX();
        double dz  = player.getZ() - this.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 2) return null;
        dx /= len; dz /= len;

        for (int step = 1; step <= 3; step++) {
            // Check the block at feet level in the direction of the player
            BlockPos candidate = new BlockPos(
                    (int)(this.getX() + dx * step),
                    (int)this.getY(),
                    (int)(this.getZ() + dz * step));
            BlockState state = level().getBlockState(candidate);
            if (!state.isAir() && !state.liquid() && isNaturalDiggable(candidate)) {
                return candidate;
            }
            // Also check above
            BlockPos above = candidate.above();
            BlockState stateAbove = level().getBlockState(above);
            if (!stateAbove.isAir() && !stateAbove.liquid() && isNaturalDiggable(above)) {
                return above;
            }
        }
        return null;
    }

    // ── Attributes ────────────────────────────────────────────────────────────
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH,     66.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.ATTACK_DAMAGE,  12.0)
                .add(Attributes.FOLLOW_RANGE,   64.0);
    }

    public boolean isProvoked() { return isProvoked; }

    // ── Block safety ──────────────────────────────────────────────────────────
    private boolean isNaturalDiggable(BlockPos pos) {
        BlockState state = this.level().getBlockState(pos);
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.DIRT);
    }

    // ── Speech line pools ─────────────────────────────────────────────────────

    private static final String[] MINING_LINES = {
        "The stone is thinner than you think.",
        "You're digging deeper into my domain.",
        "Listen to the hollow sound behind the wall.",
        "I can smell the sweat on your pickaxe.",
        "Stop. You're making too much noise.",
        "You look so small in the dark, little one.",
        "Dig faster. I'm getting impatient.",
        "Do you ever wonder what is on the other side of that block?",
        "Your torches aren't keeping me away. They're just showing me where you are.",
        "Don't turn around. I'm already in the ceiling.",
    };

    private static final String[] BUILDING_LINES = {
        "It's a lovely cage you've built for yourself.",
        "Do you really think these walls keep me out?",
        "I've been watching you move your items for hours. It's tedious.",
        "Nice design. It will look better when it's burning.",
        "You forgot to lock the back door.",
        "I like to watch you sleep while you dream of safety.",
        "This place doesn't feel like a home. It feels like a graveyard.",
        "Everything you build will eventually fall.",
        "I've memorized your layout. Every room. Every corner.",
        "Close your eyes. It makes it easier for me to get closer.",
    };

    private static final String[] LOW_HEALTH_LINES = {
        "Is that fear I hear in your heartbeat?",
        "The end is much closer than you realize.",
        "I can see the red fading from your eyes.",
        "Don't struggle. It makes the pain last longer.",
        "Look at you. Pathetic.",
        "I've been waiting a long time to see you struggle like this.",
        "One more hit. Just one.",
        "The respawn screen won't save you from what I'm going to do.",
        "You taste like copper and regret.",
        "Give up. I'll make it quick.",
    };

    /**
     * Picks and fires a speech line from the Speech Registry,
     * choosing among lines eligible for the current familiarity tier and category.
     */
    private void fireRegistrySpeechLine(ServerLevel serverLevel, Player player, UUID playerId,
                                        NexulvorrathSpeechRegistry.SpeechCategory preferredCategory) {
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        NexulvorrathHabitData  habitData  = NexulvorrathHabitData.get(serverLevel);

        NexulvorrathSavedData.FamiliarityTier tier = savedData.getFamiliarityTier();
        float avgConf = memoryData.getAverageEventConfidence(playerId);
        boolean isHardcore = serverLevel.getLevelData().isHardcore();

        // In Hardcore, cap speech tokens at 3
        if (isHardcore && speechTokens > 3) {
            speechTokens = 3;
        }

        // 40% chance to use the seasonal category instead of the preferred one
        NexulvorrathSpeechRegistry.SpeechCategory seasonal = NexulvorrathForcedSpawner.getSeasonalSpeechCategory();
        NexulvorrathSpeechRegistry.SpeechCategory effectiveCategory = (random.nextFloat() < 0.40f)
                ? seasonal
                : preferredCategory;

        List<NexulvorrathSpeechRegistry.SpeechLine> eligible = NexulvorrathSpeechRegistry.getEligibleLines(
                tier, avgConf, habitData, playerId, effectiveCategory, isHardcore);

        if (eligible.isEmpty()) return;

        NexulvorrathSpeechRegistry.SpeechLine chosen = eligible.get(random.nextInt(eligible.size()));

        queueDelayedMessage("§8" + chosen.text, player);
        NexulvorrathSpeechHistory.recordUsed(serverLevel, chosen);

        // Sometimes queue a correction for DISTORTION lines
        if (chosen.category == NexulvorrathSpeechRegistry.SpeechCategory.DISTORTION
                && !savedData.hasPendingCorrection()
                && random.nextFloat() < 0.30f) {
            savedData.queueCorrection(chosen.text, 14, 90);
        }
    }
}
