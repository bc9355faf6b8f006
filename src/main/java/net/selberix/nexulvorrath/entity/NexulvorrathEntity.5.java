package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.selberix.nexulvorrath.network.ModNetworking;
import net.selberix.nexulvorrath.network.SilencePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;

public class NexulvorrathEntity extends Monster implements GeoEntity {

    public static enum PresenceMode {
        PASSIVE_OBSERVATION,
        DISTANT_PRESENCE,
        LOCALIZED_PRESENCE,
        FULL_MANIFESTATION
    }

    private int behindYouRetreatTicks = -1;

    /**
     * Behind You: teleport 2.5 blocks behind the player, play a quiet sound, and
     * sometimes queue a message or show a fake advancement.
     */
    private void performBehindYouMoment(ServerLevel serverLevel, Player target) {
        Vec3 behindPos = target.position().subtract(target.getLookAngle().scale(2.5));
        this.teleportTo(behindPos.x, behindPos.y, behindPos.z);
        recordTeleport();
        sendBystanderDisagreement(serverLevel, target, behindPos);

        // Fire Behind You fake advancement to the target.
        NexulvorrathSavedData savedDataAdv = NexulvorrathSavedData.get(serverLevel);
        if (!savedDataAdv.hasFiredFakeAdvancement(NexulvorrathFakeAdvancement.FakeType.BEHIND_YOU) &&
                target instanceof net.minecraft.server.level.ServerPlayer spAdv) {
            savedDataAdv.markFakeAdvancementFired(NexulvorrathFakeAdvancement.FakeType.BEHIND_YOU);
            final net.minecraft.server.level.ServerPlayer finalSp = spAdv;
            new Thread(() -> {
                try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
                serverLevel.getServer().execute(() ->
                        NexulvorrathFakeAdvancement.sendFakeAdvancement(
                                finalSp,
                                NexulvorrathFakeAdvancement.FakeType.BEHIND_YOU));
            }).start();
        }

        // Play a random quiet sound near the entity (variety keeps it from feeling repetitive).
        float soundRoll = random.nextFloat();
        if (soundRoll < 0.4f) {
            level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.AMBIENT, 0.6f, 1.4f);
        } else if (soundRoll < 0.7f) {
            level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.STONE_PLACE, SoundSource.AMBIENT, 0.4f, 0.9f);
        } else {
            level().playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.STONE_BREAK, SoundSource.AMBIENT, 0.4f, 0.8f);
        }

        // Chat message: 50% chance of saying "I am behind you." on teleport arrival.
        if (random.nextFloat() < 0.50f) {
            queueDelayedMessage("I am behind you.", target);
        }

        // 20% chance to fire a fake Advancement Unlocked chat notification.
        if (random.nextFloat() < 0.20f) {
            target.sendSystemMessage(net.minecraft.network.chat.Component.literal("§a[Advancement Unlocked: Behind youuu.]"));
            level().playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 0.5f, 1.0f);
        }

        behindYouRetreatTicks = 16;
    }

    private int chunkTallyCooldown = 0;

    private int fakeCowSwapCooldown = 0;

    private int tinyInconsistencyCooldown = 0;

    private int silenceEffectCooldown = 0;

    private int flickerRevertSlot = -1;
    private int flickerRevertTicks = -1;
    private net.minecraft.server.level.ServerPlayer flickerRevertTarget = null;

    private int mirroringCooldown = 0;

    private int structureCopyCheckCooldown = 0;

    private int impossibleObservationCooldown = 0;

    private int catalogRoomCooldown = 0;

    private int petStaringCooldown = 0;
    private int petRenamingCooldown = 0;

    private int causalAttackCooldown = 0;
    private int causalAttackPendingSignTicks = -1;
    private java.util.UUID causalAttackTargetId = null;

    private final java.util.Map<java.util.UUID, net.minecraft.world.phys.Vec3> activeStaringPets
            = new java.util.HashMap<>();
    private int staringTicksRemaining = -1;
    private boolean nextStaringIsSimultaneous = false;

    /**
     * Witness Monument: once five real days have passed since the world was first seen,
     * quietly place one polished blackstone block near the player's home chunk with a
     * sign: "I liked who you were then."
     */
    private void tickWitnessMonumentSystem() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);

        // worldFirstSeenRealTime: set on first tick of this system.
        memoryData.ensureWorldFirstSeenTimeSet();

        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        // chunkTimeTally: update once per 60 seconds.
        chunkTallyCooldown++;
        if (chunkTallyCooldown >= 1200) {
            chunkTallyCooldown = 0;
            ChunkPos currentChunk = new ChunkPos(mainTargetPlayer.blockPosition());
            memoryData.recordChunkVisit(mainTargetId, currentChunk);
            memoryData.recordChunkPassthrough(mainTargetId, currentChunk);

            // hotbarSnapshot: sample hotbar every minute.
            memoryData.updateHotbarSnapshot(mainTargetId, mainTargetPlayer);

            // Memory Decay: reinforce memories for the current chunk.
            memoryData.reinforceMemoryForChunk(mainTargetId, currentChunk);
        }

        // Only place once per world/target.
        if (memoryData.isWitnessMonumentPlaced(mainTargetId)) return;

        long fiveRealDaysMillis = 5L * 24L * 60L * 60L * 1000L;
        if (memoryData.getRealMillisSinceWorldFirstSeen() < fiveRealDaysMillis) return;

        placeWitnessMonument(serverLevel, memoryData, mainTargetId, mainTargetPlayer);
    }

    /**
     * Place a polished blackstone marker and a sign at the player's home chunk, then mark it placed.
     */
    private void placeWitnessMonument(ServerLevel serverLevel, NexulvorrathMemoryData memoryData,
                                       UUID mainTargetId, Player mainTargetPlayer) {
        // Place near the player's home chunk if known, otherwise near current position.
        net.minecraft.world.level.ChunkPos homeChunk = memoryData.getHomeChunk(mainTargetId);
        net.minecraft.core.BlockPos center;
        if (homeChunk != null) {
            center = new net.minecraft.core.BlockPos(homeChunk.getMiddleBlockX(),
                    mainTargetPlayer.getBlockY(), homeChunk.getMiddleBlockZ());
        } else {
            center = mainTargetPlayer.blockPosition();
        }

        // Scan down the column next to the center for air above a non-air block.
        net.minecraft.core.BlockPos groundPos = null;
        for (int dy = 3; dy >= -10; dy--) {
            net.minecraft.core.BlockPos candidate = center.offset(1, dy, 1);
            if (!serverLevel.getBlockState(candidate).isAir()
                    && serverLevel.getBlockState(candidate.above()).isAir()) {
                groundPos = candidate.above();
                break;
            }
        }

        if (groundPos == null) return;

        // Place polished blackstone on the ground.
        serverLevel.setBlock(groundPos,
                net.minecraft.world.level.block.Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 3);

        // Place a sign just above.
        net.minecraft.core.BlockPos signPos = groundPos.above();
        serverLevel.setBlock(signPos,
                net.minecraft.world.level.block.Blocks.OAK_SIGN.defaultBlockState(), 3);

        // Write "I liked who you were then." onto the sign using the modern SignText API.
        if (serverLevel.getBlockEntity(signPos)
                instanceof net.minecraft.world.level.block.entity.SignBlockEntity signEntity) {
            net.minecraft.world.level.block.entity.SignText text =
                    new net.minecraft.world.level.block.entity.SignText();
            text = text.setMessage(0,
                    net.minecraft.network.chat.Component.literal("§8I liked who"));
            text = text.setMessage(1,
                    net.minecraft.network.chat.Component.literal("§8you were then."));
            signEntity.setText(text, true);
        }

        // Send the clue to chat.
        mainTargetPlayer.sendSystemMessage(
                net.minecraft.network.chat.Component.literal(
                        "§8Something has been here a long time."));

        memoryData.trackStructureBlock(mainTargetId, groundPos);
        memoryData.trackStructureBlock(mainTargetId, signPos);
        memoryData.markWitnessMonumentPlaced(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
    }

    /**
     * Fake Cow Swap: periodically replace a real cow with a NexulvorrathFakeCow.
     * 10% chance per 60s. Only out of LOS, within 64 blocks.
     */
    private void tickFakeCowSwap() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        fakeCowSwapCooldown++;
        if (fakeCowSwapCooldown < 1200) return; // every 60 seconds
        fakeCowSwapCooldown = 0;
        if (random.nextFloat() > 0.10f) return;
        if (this.distanceToSqr(mainTargetPlayer) > 4096.0) return;

        List<Cow> cows = level().getEntitiesOfClass(Cow.class, mainTargetPlayer.getBoundingBox().inflate(20));
        for (Cow cow : cows) {
            // Skip if it is already a fake cow.
            if (cow instanceof NexulvorrathFakeCow) continue;
            // Skip if player has line of sight to it (stealth preserved).
            if (mainTargetPlayer.hasLineOfSight(cow)) continue;
            // Swap: discard real cow, spawn fake cow at same position.
            net.minecraft.core.BlockPos cowPos = cow.blockPosition();
            cow.discard();
            NexulvorrathFakeCow fake = ModEntityTypes.FAKE_COW.get().create(serverLevel);
            if (fake != null) {
                fake.moveTo(cowPos.getX() + 0.5, cowPos.getY(), cowPos.getZ() + 0.5,
                        cow.getYRot(), 0.0f);
                serverLevel.addFreshEntity(fake);
            }
            break; // One swap per trigger.
        }
    }

    /**
     * Tiny Inconsistencies: periodically rotate a wall torch or toggle a door
     * when the player is not looking at it. Only in LOCALIZED_PRESENCE+ and only
     * when the current intent is TORCH_ROTATE or DOOR_TOGGLE.
     * Checks every 2 minutes, 40% chance to fire.
     */
    private void tickTinyInconsistencies() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        if (!isAllowedInMode(PresenceMode.LOCALIZED_PRESENCE)) return;
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        tinyInconsistencyCooldown++;
        if (tinyInconsistencyCooldown < 2400) return; // every 2 minutes
        tinyInconsistencyCooldown = 0;

        // Only act when the current intent calls for a torch or door change.
        NexulvorrathIntentEngine.IntentType currentIntent = savedData.getCurrentIntent();
        boolean inconsistencyIntended =
                currentIntent == NexulvorrathIntentEngine.IntentType.TORCH_ROTATE ||
                currentIntent == NexulvorrathIntentEngine.IntentType.DOOR_TOGGLE;
        if (!inconsistencyIntended) return;

        if (random.nextFloat() > 0.40f) return;

        // Scan for torches and doors within 16 blocks of the player.
        net.minecraft.core.BlockPos center = mainTargetPlayer.blockPosition();
        int radius = 16;
        List<net.minecraft.core.BlockPos> torchCandidates = new ArrayList<>();
        List<net.minecraft.core.BlockPos> doorCandidates = new ArrayList<>();

        for (int x = -radius; x <= radius; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -radius; z <= radius; z++) {
                    net.minecraft.core.BlockPos pos = center.offset(x, y, z);
                    net.minecraft.world.level.block.state.BlockState state = level().getBlockState(pos);
                    if (state.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)) {
                        torchCandidates.add(pos.immutable());
                    } else if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock) {
                        doorCandidates.add(pos.immutable());
                    }
                }
            }
        }

        // Pick torch or door at random, then one random candidate.
        boolean doTorch = !torchCandidates.isEmpty() && random.nextBoolean();
        boolean doDoor = !doorCandidates.isEmpty() && !doTorch;

        if (doTorch) {
            net.minecraft.core.BlockPos torchPos =
                    torchCandidates.get(random.nextInt(torchCandidates.size()));
            // Only modify if player is not looking at it.
            if (canPlayerSeePosition(mainTargetPlayer, torchPos)) return;
            // Rotate the torch clockwise (at most 3 rotations per lifetime).
            NexulvorrathMemoryData memData = NexulvorrathMemoryData.get(serverLevel);
            if (memData.getTorchRotationLifetimeCount(mainTargetId) >= 3) return;
            net.minecraft.world.level.block.state.BlockState state =
                    level().getBlockState(torchPos);
            net.minecraft.core.Direction currentFacing =
                    state.getValue(net.minecraft.world.level.block.WallTorchBlock.FACING);
            net.minecraft.core.Direction newFacing = currentFacing.getClockWise();
            level().setBlock(torchPos,
                    state.setValue(net.minecraft.world.level.block.WallTorchBlock.FACING, newFacing), 3);
            memData.incrementTorchRotationLifetimeCount(mainTargetId);
            memData.logEvent(mainTargetId, "torch_rotated", torchPos, newFacing.name());
            NexulvorrathFileSystem.recordAnomaly(
                    "torch_rotated", torchPos, "low",
                    "facing changed to " + newFacing.name());
        } else if (doDoor) {
            net.minecraft.core.BlockPos doorPos =
                    doorCandidates.get(random.nextInt(doorCandidates.size()));
            if (canPlayerSeePosition(mainTargetPlayer, doorPos)) return;
            // Toggle door open/closed.
            net.minecraft.world.level.block.state.BlockState state =
                    level().getBlockState(doorPos);
            if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock doorBlock) {
                boolean currentlyOpen = doorBlock.isOpen(state);
                doorBlock.setOpen(this, level(), state, doorPos, !currentlyOpen);
                NexulvorrathMemoryData.get(serverLevel).logEvent(
                        mainTargetId, "door_state", doorPos, String.valueOf(!currentlyOpen));
                NexulvorrathFileSystem.recordAnomaly(
                        "door_state", doorPos, "low", "opened: " + !currentlyOpen);
            }
        }
    }

    /** Returns true if the player has a direct line of sight to the given block position. */
    private boolean canPlayerSeePosition(Player player, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.Vec3 from = player.getEyePosition();
        net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        net.minecraft.world.phys.BlockHitResult hit = level().clip(new net.minecraft.world.level.ClipContext(
                from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE,
                player));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                || hit.getBlockPos().closerThan(pos, 1.5);
    }

    /**
     * Ambient Silence Effect: send the target a silence packet.
     * Checks every 90 seconds, 25% chance to fire.
     */
    private void tickSilenceEffect() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        if (!isAllowedInMode(PresenceMode.DISTANT_PRESENCE)) return;
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (!(mainTargetPlayer instanceof net.minecraft.server.level.ServerPlayer sp)) return;

        silenceEffectCooldown++;
        if (silenceEffectCooldown < 1800) return; // every 90 seconds
        silenceEffectCooldown = 0;
        if (random.nextFloat() > 0.25f) return;

        ModNetworking.CHANNEL.send(
                new SilencePacket(),
                PacketDistributor.PLAYER.with(sp));
        NexulvorrathMemoryData.get(serverLevel).noteEffectFired(mainTargetId);
        sendBystanderDisagreement(serverLevel, mainTargetPlayer, mainTargetPlayer.position());
    }

    /**
     * Mirroring Effect: place a sign with a past chat message from memory.
     */
    private void tickMirroring() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;
        if (!isAllowedInMode(PresenceMode.FULL_MANIFESTATION)) return;
        NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
        UUID mainTargetId = savedData.getMainTargetId();
        if (mainTargetId == null) return;
        Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
        if (mainTargetPlayer == null) return;

        NexulvorrathMemoryData memoryData = NexulvorrathMemoryData.get(serverLevel);
        if (!memoryData.canUseMirroring(mainTargetId)) return;

        mirroringCooldown++;
        if (mirroringCooldown < 24000) return; // check every 20 minutes
        mirroringCooldown = 0;
        if (random.nextFloat() > 0.05f) return;

        String message = memoryData.getRandomPastChatMessage(mainTargetId, random);
        if (message == null || message.isBlank()) return;

        // Find a nearby sign spot (within 16 blocks)
        net.minecraft.core.BlockPos signPos = findNearbySignSpot(serverLevel, mainTargetPlayer);
        if (signPos == null) return;

        // Place a sign with the message (truncated to 15 chars)
        serverLevel.setBlock(signPos,
                net.minecraft.world.level.block.Blocks.OAK_SIGN.defaultBlockState(), 3);
        if (serverLevel.getBlockEntity(signPos) instanceof net.minecraft.world.level.block.entity.SignBlockEntity signEntity) {
            String truncated = message.length() > 15 ? message.substring(0, 15) : message;
            net.minecraft.world.level.block.entity.SignText text =
                    new net.minecraft.world.level.block.entity.SignText();
            text = text.setMessage(0,
                    net.minecraft.network.chat.Component.literal("§8" + truncated));
            signEntity.setText(text, true);
        }

        memoryData.recordMirroringUse(mainTargetId);
        memoryData.noteEffectFired(mainTargetId);
        memoryData.logEvent(mainTargetId, "mirroring", signPos, message);
        NexulvorrathFileSystem.recordAnomaly(
                "mirroring", signPos, "high",
                "subject's words echoed back: " + (message.length() > 30 ? message.substring(0, 30) : message));
    }

    /** Find a spot for a sign 6-16 blocks from the player: an air block on top of a non-air block. */
    private net.minecraft.core.BlockPos findNearbySignSpot(ServerLevel serverLevel, Player player) {
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = 6 + random.nextDouble() * 10;
            int x = (int) (player.getX() + Math.cos(angle) * distance);
            int z = (int) (player.getZ() + Math.sin(angle) * distance);
            int y = serverLevel.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            net.minecraft.core.BlockPos candidate = new net.minecraft.core.BlockPos(x, y, z);
            if (serverLevel.getBlockState(candidate).isAir()
                    && !serverLevel.getBlockState(candidate.below()).isAir()) {
                return candidate;
            }
        }
        return null;
    }

}
