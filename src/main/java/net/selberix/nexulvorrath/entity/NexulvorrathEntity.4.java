package net.selberix.nexulvorrath.entity;

import java.util.List;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathEpisodeTracker;
import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import software.bernie.geckolib.animatable.GeoEntity;

public class NexulvorrathEntity extends Monster implements GeoEntity {

private String pendingMessage = null;
private int ticksUntilSpeak = -1;
private int miningCommentCooldown = 24000;
private int lowHealthCommentCooldown = 6_000;
private int behindYouCooldown = 0;

public enum PresenceMode {
    PASSIVE_OBSERVATION,
    DISTANT_PRESENCE,
    LOCALIZED_PRESENCE,
    FULL_MANIFESTATION
}

private boolean inAttackState = false;

private int gazeHoldTicks = -1;
private boolean gazeHoldFired = false;

private int behindYouRetreatTicks = -1;

private void queueDelayedMessage(String message, Player player) {
    if (ticksUntilSpeak >= 0) return;
    // Secondary subjects are never spoken to directly.
    if (this.level() instanceof net.minecraft.server.level.ServerLevel _msgSl) {
        net.selberix.nexulvorrath.data.NexulvorrathSavedData _msgSaved =
                net.selberix.nexulvorrath.data.NexulvorrathSavedData.get(_msgSl);
        if (_msgSaved.isSecondarySubject(player.getUUID())) return;
    }
    if (!consumeSpeechToken()) return;
    String formatted = message.contains("[PlayerName]")
            ? message.replace("[PlayerName]", player.getName().getString()) : message;
    this.pendingMessage = formatted;
    this.ticksUntilSpeak = 60 + this.random.nextInt(100);
    this.pendingMessageTargetId = player.getUUID();
}
private java.util.UUID pendingMessageTargetId = null;

private void tickPendingMessage() {
    if (this.ticksUntilSpeak < 0) return;
    this.ticksUntilSpeak--;
    if (this.ticksUntilSpeak <= 0) {
        if (this.level() instanceof ServerLevel serverLevel && this.pendingMessageTargetId != null) {
            Player target = serverLevel.getPlayerByUUID(this.pendingMessageTargetId);
            if (target != null && this.pendingMessage != null) {
                target.sendSystemMessage(net.minecraft.network.chat.Component.literal("§8" + this.pendingMessage));
            }
        }
        this.pendingMessage = null;
        this.ticksUntilSpeak = -1;
        this.pendingMessageTargetId = null;
    }
}

private void tickContextualTriggers() {
    if (!(this.level() instanceof ServerLevel serverLevel)) return;
    NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);

    java.util.UUID mainTargetId = savedData.getMainTargetId();
    if (mainTargetId == null) return;
    Player target = serverLevel.getPlayerByUUID(mainTargetId);
    if (target == null) return;

    NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(serverLevel);
    NexulvorrathSavedData.RelationshipTier tier = NexulvorrathSavedData.computeRelationshipTier(
            savedData.getFamiliarity(), savedData.getCuriosity(),
            trigger.getAggressionScore(), trigger.getBoundaryScore());

    if (savedData.getSummonCopyCount() >= 5 && !savedData.isSummonAcknowledged()) {
        if (this.tickCount % 6000 == 0 && this.random.nextFloat() < 0.10f) {
            savedData.markSummonAcknowledged();
            queueDelayedMessage("§8Quantity does not create understanding.", target);
        }
    }

    if (savedData.isCorrectionEligible() && this.tickCount % 6000 == 0 && this.random.nextFloat() < 0.15f) {
        String claim = savedData.getPendingCorrectionClaim();
        savedData.consumeCorrection();
        String[] correctionForms = {
            "§8Correction.",
            "§8No.",
            "§8I was wrong about that."
        };
        String correction = correctionForms[this.random.nextInt(correctionForms.length)];
        queueDelayedMessage(correction, target);
        net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem.appendObservation(
                "SELF_CORRECTION", target.blockPosition(),
                "revised_claim:" + claim.replaceAll("[^a-zA-Z0-9 .]", "").trim());
    }

    if (tier == NexulvorrathSavedData.RelationshipTier.CURIOUS
            && !savedData.isDirectionalHintGiven()
            && this.tickCount % 12_000 == 0
            && this.random.nextFloat() < 0.02f
            && !savedData.isInQuietPeriod()) {
        fireDirectionalHint(serverLevel, target, savedData, mainTargetId);
    }

    if (tier == NexulvorrathSavedData.RelationshipTier.INTRUSIVE
            && this.tickCount % 600 == 0
            && !this.inAttackState) {
        nudgeNearbyMobs(serverLevel, target);
    }

    if (++this.lowHealthCommentCooldown >= 6_000) {
            this.lowHealthCommentCooldown = 0;
            boolean isLowHealth = (target.getHealth() / target.getMaxHealth()) < 0.3f;
            if (isLowHealth && this.random.nextFloat() < 0.03f) {
                queueDelayedMessage(LOW_HEALTH_LINES[this.random.nextInt(LOW_HEALTH_LINES.length)], target);
            }
        }

    if (++this.behindYouCooldown >= 400 && this.getTarget() == null) {
            this.behindYouCooldown = 0;
            double distSq = this.distanceToSqr(target);
            if (distSq < 400.0D && this.random.nextFloat() < 0.15f
                    && isAllowedInMode(PresenceMode.LOCALIZED_PRESENCE)
                    && canAffordTeleport()) {
                performBehindYouMoment(serverLevel, target);
            }
        }

    if (!NexulvorrathEpisodeTracker.hasUnconsumedEpisode()) return;
    NexulvorrathEpisodeTracker.EpisodeRecord episode = NexulvorrathEpisodeTracker.consumeLastEpisode();
    if (episode == null || !episode.isMeaningful()) return;

    NexulvorrathIntentEngine.IntentType currentIntent = savedData.getCurrentIntent();
    if (currentIntent != NexulvorrathIntentEngine.IntentType.SPEAK) return;

    if (++this.miningCommentCooldown < 24_000) return;
    this.miningCommentCooldown = 0;

    if (tryImpossibleObservation(serverLevel, target, mainTargetId, episode)) return;
    evaluateEpisodeForSpeech(serverLevel, target, mainTargetId, episode);
}

private boolean tryImpossibleObservation(
        ServerLevel serverLevel,
        Player target,
        java.util.UUID mainTargetId,
        NexulvorrathEpisodeTracker.EpisodeRecord episode) {
    NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
    NexulvorrathHabitData habitData = NexulvorrathHabitData.get(serverLevel);
    if (savedData.getFamiliarityTier().ordinal() < NexulvorrathSavedData.FamiliarityTier.RECOGNIZED.ordinal())
        return false;
    if (this.random.nextFloat() > 0.15f) return false;

    String line = null;

    if (episode.type == NexulvorrathEpisodeTracker.EpisodeType.MINING) {
        NexulvorrathHabitData.HabitPattern torchHabit =
                habitData.getHabit(mainTargetId, NexulvorrathHabitData.HabitType.TORCH_SPACING);
        if (torchHabit != null && torchHabit.certainty > 0.6f && torchHabit.isAbandoned()) {
            String[] options = {
                "§8You stopped needing them.",
                "§8You don't place light anymore.",
                "§8You know where you are now.",
                "§8You stopped looking.",
                "§8You go straight to them."
            };
            line = options[this.random.nextInt(options.length)];
        } else if (episode.durationSeconds() > 600 && episode.blockCount > 30
                && !hasRecentTorchPlacement(habitData, mainTargetId)) {
            String[] options = {
                "§8You never hesitated.",
                "§8You already knew.",
                "§8You did not search."
            };
            line = options[this.random.nextInt(options.length)];
        }
    }

    if (line == null && episode.type == NexulvorrathEpisodeTracker.EpisodeType.EXPLORING) {
        NexulvorrathHabitData.HabitPattern dirHabit =
                habitData.getHabit(mainTargetId, NexulvorrathHabitData.HabitType.BUILD_DIRECTION);
        if (dirHabit != null && dirHabit.certainty > 0.6f && dirHabit.isAbandoned()) {
            String[] options = {
                "§8You stopped asking the world where you are.",
                "§8You changed direction without checking.",
                "§8You do not check anymore."
            };
            line = options[this.random.nextInt(options.length)];
        }
    }

    if (line == null) {
        NexulvorrathHabitData.HabitPattern sessHabit =
                habitData.getHabit(mainTargetId, NexulvorrathHabitData.HabitType.SESSION_LENGTH);
        if (sessHabit != null && sessHabit.certainty > 0.7f && sessHabit.isAbandoned()) {
            String[] options = {
                "§8You are less careful today.",
                "§8You usually don't wait this long.",
                "§8Your hands repeat."
            };
            line = options[this.random.nextInt(options.length)];
        }
    }

    if (line == null) return false;

    queueDelayedMessage(line, target);
    net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem.appendObservation(
            "IMPOSSIBLE_OBSERVATION", target.blockPosition(),
            "episode:" + episode.type.name()
            + " duration_s:" + String.format("%.0f", episode.durationSeconds()));

    if (this.random.nextFloat() < 0.10f) {
        net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem.writeUnresolved(
                "Why did the subject stop " + (episode.type == NexulvorrathEpisodeTracker.EpisodeType.MINING
                ? "placing light?" : "checking direction?"),
                "The pattern was consistent for a long time. Then it was not.");
    }
    return true;
}

private boolean hasRecentTorchPlacement(NexulvorrathHabitData habitData, java.util.UUID playerId) {
    NexulvorrathHabitData.HabitPattern h =
            habitData.getHabit(playerId, NexulvorrathHabitData.HabitType.TORCH_SPACING);
    if (h == null) return false;
    return System.currentTimeMillis() - h.lastObservedMillis < 5L * 60L * 1000L;
}

private void fireDirectionalHint(
        ServerLevel serverLevel,
        Player target,
        NexulvorrathSavedData savedData,
        java.util.UUID mainTargetId) {
    Direction[] cardinals = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
    Direction chosen = cardinals[this.random.nextInt(cardinals.length)];

    // Place a small supply chest 40-80 blocks away in the chosen direction.
    double dist = 40.0D + this.random.nextDouble() * 40.0D;
    int cx = (int) (target.getX() + (double) chosen.getStepX() * dist);
    int cz = (int) (target.getZ() + (double) chosen.getStepZ() * dist);
    int cy = serverLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz);
    if (cy <= 0 || cy >= 255) return;

    BlockPos chestPos = new BlockPos(cx, cy, cz);
    BlockState ground = serverLevel.getBlockState(chestPos.below());
    if (!ground.is(BlockTags.DIRT) && !ground.is(Blocks.GRASS_BLOCK)
            && !ground.is(Blocks.STONE) && !ground.is(Blocks.COBBLESTONE)) return;

    serverLevel.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
    if (serverLevel.getBlockEntity(chestPos) instanceof ChestBlockEntity chest) {
        int breadCount = 2 + this.random.nextInt(2);
        chest.setItem(this.random.nextInt(9), new ItemStack(Items.BREAD, breadCount));
        if (this.random.nextFloat() < 0.30f) {
            chest.setItem(this.random.nextInt(9) + 9, new ItemStack(Items.TORCH, 4));
        }
    }

    String dirWord;
    dirWord = switch (chosen) {
        case NORTH -> "§8North.";
        case SOUTH -> "§8South.";
        case EAST  -> "§8East.";
        case WEST  -> "§8West.";
        default    -> "§8North.";
    };
    queueDelayedMessage(dirWord, target);
    savedData.markDirectionalHintGiven();

    NexulvorrathAttackTrigger.get(serverLevel).recordEvent();

    net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem.appendObservation(
            "DIRECTIONAL_HINT", chestPos,
            "direction:" + chosen.name().toLowerCase()
            + " subject_id:" + mainTargetId);
}

private void nudgeNearbyMobs(ServerLevel serverLevel, Player target) {
    List<Mob> nearby = serverLevel.getEntitiesOfClass(
            Mob.class,
            target.getBoundingBox().inflate(24.0D),
            mob -> mob != this
                    && mob.isAlive()
                    && mob.getTarget() == null
                    && mob.distanceToSqr(target) > 64.0D);

    if (nearby.isEmpty()) return;

    Mob chosen = nearby.get(this.random.nextInt(nearby.size()));
    chosen.setTarget(target);
}

private void evaluateEpisodeForSpeech(
        ServerLevel serverLevel,
        Player target,
        java.util.UUID mainTargetId,
        NexulvorrathEpisodeTracker.EpisodeRecord episode) {
    NexulvorrathHabitData.get(serverLevel);
    if (episode.wasAbandoned && this.random.nextFloat() < 0.15f) {
        queueDelayedMessage("§8You were not finished.", target); return;
    }
    if (episode.durationSeconds() > 1800 && this.random.nextFloat() < 0.10f) {
        queueDelayedMessage("§8You stayed longer.", target); return;
    }
    if (episode.durationSeconds() < 120 && this.random.nextFloat() < 0.08f) {
        queueDelayedMessage("§8You left earlier.", target); return;
    }
    if (this.random.nextFloat() < 0.05f) {
        NexulvorrathSpeechRegistry.SpeechCategory cat =
                episode.type == NexulvorrathEpisodeTracker.EpisodeType.MINING
                        ? NexulvorrathSpeechRegistry.SpeechCategory.OBSERVATION
                        : NexulvorrathSpeechRegistry.SpeechCategory.MEMORY;
        fireRegistrySpeechLine(serverLevel, target, mainTargetId, cat);
    }
}

private int countOreInInventory(Player player) {
    int count = 0;
    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
        ItemStack stack = player.getInventory().getItem(i);
        if (!stack.isEmpty()) {
            Item item = stack.getItem();
            if (item == Items.RAW_IRON || item == Items.RAW_GOLD || item == Items.RAW_COPPER
                    || item == Items.COAL || item == Items.DIAMOND || item == Items.EMERALD
                    || item == Items.REDSTONE || item == Items.LAPIS_LAZULI
                    || item == Items.IRON_INGOT || item == Items.GOLD_INGOT) {
                count += stack.getCount();
            }
        }
    }
    return count;
}

private int countLogsInInventory(Player player) {
    int count = 0;
    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
        ItemStack stack = player.getInventory().getItem(i);
        if (!stack.isEmpty() && stack.getItem().builtInRegistryHolder().is(ItemTags.LOGS)) {
            count += stack.getCount();
        }
    }
    return count;
}

private String getChatObservationResponse(NexulvorrathChatObserver.ChatObservation obs) {
    return switch (obs.type) {
        case DOUBT   -> this.random.nextBoolean() ? "§8You were less certain before." : "§8You decided.";
        case CHALLENGE -> this.random.nextBoolean() ? "§8You said that." : "§8I remember.";
        case QUESTION  -> this.random.nextBoolean() ? "§8You already decided." : null;
        case FEAR    -> "§8You heard something.";
        case PLAN    -> this.random.nextBoolean() ? "§8I know." : null;
        default      -> null;
    };
}

private void tickBehindYouRetreat(Player target) {
    if (this.behindYouRetreatTicks < 0) return;
    boolean seen = target.hasLineOfSight(this);
    this.behindYouRetreatTicks--;
    // Vanish 20 blocks away once seen or when the timer runs out.
    if (seen || this.behindYouRetreatTicks <= 0) {
        BlockPos myPos = this.blockPosition();
        double angle = this.random.nextDouble() * Math.PI * 2.0D;
        this.teleportTo(
                myPos.getX() + Math.cos(angle) * 20.0D,
                myPos.getY(),
                myPos.getZ() + Math.sin(angle) * 20.0D);
        recordTeleport();
        this.behindYouRetreatTicks = -1;
    }
}

private void tickGazeHold(Player player) {
    if (this.gazeHoldTicks < 0) return;
    this.gazeHoldTicks++;
    // Turn toward the player by at most 5 degrees per tick.
    double dx = player.getX() - this.getX();
    double dz = player.getZ() - this.getZ();
    float targetYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    float currentYaw = this.getYRot();
    float delta = targetYaw - currentYaw;
    while (delta >  180.0F) { delta -= 360.0F; }
    while (delta < -180.0F) { delta += 360.0F; }
    float step = Math.min(Math.abs(delta), 5.0F) * Math.signum(delta);
    this.setYRot(currentYaw + step);
    this.setYHeadRot(currentYaw + step);
    if (this.gazeHoldTicks >= 40) {
        BlockPos myPos = this.blockPosition();
        double fleeAngle = this.random.nextDouble() * Math.PI * 2.0D;
        this.teleportTo(
                myPos.getX() + Math.cos(fleeAngle) * 20.0D,
                myPos.getY(),
                myPos.getZ() + Math.sin(fleeAngle) * 20.0D);
        recordTeleport();
        this.gazeHoldTicks = -1;
        this.gazeHoldFired = true;
    }
}

private void leaveFleeResidue(ServerLevel level, BlockPos departurePos, Player player) {
    int choice = this.random.nextInt(3);
    switch (choice) {
        case 0 -> level.playSound(null,
                departurePos.getX() + 0.5, departurePos.getY(), departurePos.getZ() + 0.5,
                SoundEvents.STONE_STEP, SoundSource.AMBIENT,
                0.25F, 0.9F + this.random.nextFloat() * 0.2F);
        case 1 -> {
            if (player.distanceToSqr(departurePos.getX(), departurePos.getY(), departurePos.getZ()) < 400.0D) {
                level.sendParticles(ParticleTypes.SCULK_SOUL,
                        departurePos.getX() + 0.5, departurePos.getY() + 1.0, departurePos.getZ() + 0.5,
                        1, 0.1D, 0.2D, 0.1D, 0.01D);
            }
        }
        case 2 -> {
            // Shift the leaf block above the departure point one step sideways.
            BlockPos abovePos = departurePos.above();
            BlockState above = level.getBlockState(abovePos);
            if (above.is(BlockTags.LEAVES)) {
                BlockPos targetLeaf = abovePos.offset(
                        this.random.nextInt(3) - 1, 0, this.random.nextInt(3) - 1);
                if (level.getBlockState(targetLeaf).isAir()) {
                    level.setBlock(targetLeaf, above, 3);
                    level.removeBlock(abovePos, false);
                }
            }
        }
    }
}

private void sendBystanderDisagreement(ServerLevel serverLevel, Player mainTarget, net.minecraft.world.phys.Vec3 entityPos) {
    java.util.List<net.minecraft.server.level.ServerPlayer> nearby =
            serverLevel.getPlayers(p -> !p.getUUID().equals(mainTarget.getUUID())
                    && p.distanceToSqr(entityPos.x, entityPos.y, entityPos.z) < 48.0 * 48.0);
    if (nearby.isEmpty()) return;
    for (net.minecraft.server.level.ServerPlayer serverBystander : nearby) {
        int experience = this.random.nextInt(3);
        switch (experience) {
            case 0 -> {
                double offsetAngle = this.random.nextDouble() * Math.PI * 2.0D;
                double offsetDist = 5.0D + this.random.nextDouble() * 10.0D;
                double soundX = entityPos.x + Math.cos(offsetAngle) * offsetDist;
                double soundZ = entityPos.z + Math.sin(offsetAngle) * offsetDist;
                net.minecraft.sounds.SoundEvent sound = this.random.nextBoolean()
                        ? net.minecraft.sounds.SoundEvents.NOTE_BLOCK_FLUTE.value()
                        : net.minecraft.sounds.SoundEvents.STONE_STEP;
                serverLevel.playSound(null, soundX, entityPos.y, soundZ,
                        sound, net.minecraft.sounds.SoundSource.AMBIENT,
                        0.3F, 0.8F + this.random.nextFloat() * 0.4F);
            }
            case 1 -> {
                net.selberix.nexulvorrath.network.ModNetworking.CHANNEL.send(
                        new net.selberix.nexulvorrath.network.DisorientPacket(),
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(serverBystander));
            }
        }
    }
}

}
