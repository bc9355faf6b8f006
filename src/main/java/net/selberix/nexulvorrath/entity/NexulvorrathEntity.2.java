package net.selberix.nexulvorrath.entity;

import com.mojang.blaze3d.platform.Window;
import java.util.Optional;
import java.util.UUID;
import net.selberix.nexulvorrath.data.NexulvorrathAttackTrigger;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.selberix.nexulvorrath.network.JumpscarePacket;
import net.selberix.nexulvorrath.network.ModNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

import software.bernie.geckolib.animatable.GeoEntity;

public class NexulvorrathEntity extends Monster implements GeoEntity {
    private static final Logger LOGGER = LogManager.getLogger("Nexulvorrath");
    private int chatMirageCooldown = 72000;
    private int audioGaslightCooldown = 6000;
    private int metaFileCooldown;
    private int optionDegradeCooldown;
    private int hallucinationCooldown;
    private int blockManipulationCooldown;
    private boolean isProvoked;
    private int playerSprintingTicks;
    public enum PresenceMode {
        PASSIVE_OBSERVATION,
        DISTANT_PRESENCE,
        LOCALIZED_PRESENCE,
        FULL_MANIFESTATION
    }
    private boolean inAttackState;
    private float teleportPressure;
    private float distortionCharge;

    private int attackStateNoTargetTicks = 0;
    private int speechTokens = 3;
    private int speechTokenRegenCooldown = 0;

    private int gazeHoldTicks = -1;
    private boolean gazeHoldFired = false;
    private boolean safeMode = false;
    private int safeModeCheckCooldown = 0;

    private boolean isHallucination;
    private boolean isCopy;

    private int copyTicksRemaining = -1;
    private int flickerRevertSlot = -1;
    private int flickerRevertTicks = -1;
    private ServerPlayer flickerRevertTarget = null;
    private boolean isDontAnswerEventActive = false;

    @Override
    public void aiStep() {
        super.aiStep();

        if (isCopy) {
            if (copyTicksRemaining > 0) {
                copyTicksRemaining--;
                // Cópia ainda "olha" para o jogador antes de sumir
                if (!level().isClientSide) {
                    Player nearest = level().getNearestPlayer(this, 32.0D);
                    if (nearest != null) {
                        getLookControl().setLookAt(nearest, 30.0F, 30.0F);
                    }
                }
                return;
            } else {
                discard();
                return;
            }
        }

        // Reversão do flicker
        if (flickerRevertTicks > 0) {
            flickerRevertTicks--;
            if (flickerRevertTicks == 0 && flickerRevertTarget != null && flickerRevertSlot >= 0) {
                flickerRevertTarget.connection.send(
                        new net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket(flickerRevertSlot));
                flickerRevertSlot = -1;
                flickerRevertTarget = null;
            }
        }

        if (!level().isClientSide) {

            // Atualiza o modo de presença a cada segundo
            if (this.tickCount % 20 == 0 && level() instanceof net.minecraft.server.level.ServerLevel pmLevel) {
                net.selberix.nexulvorrath.data.NexulvorrathSavedData pmSaved =
                        net.selberix.nexulvorrath.data.NexulvorrathSavedData.get(pmLevel);
                java.util.UUID pmTargetId = pmSaved.getMainTargetId();
                if (pmTargetId != null) {
                    tickPresenceMode(pmLevel, pmTargetId);
                }
            }

            // Safe Mode check
            if (++safeModeCheckCooldown >= 6000) {
                safeModeCheckCooldown = 0;
                tickSafeModeCheck();
            }
            if (safeMode) return;

            // Failsafe do attack state
            if (inAttackState) {
                if (getTarget() == null || getTarget().isDeadOrDying() || !getTarget().isAlive()) {
                    attackStateNoTargetTicks++;
                    if (attackStateNoTargetTicks >= 100) {
                        inAttackState = false;
                        isProvoked = false;
                        teleportPressure = 0;
                        distortionCharge = 0;
                        attackStateNoTargetTicks = 0;
                        LOGGER.warn("[NEXULVORRATH] Attack state force-reset: no valid target for 5 seconds.");
                    }
                } else {
                    attackStateNoTargetTicks = 0;
                }
            }

            // Regeneração de tokens de fala
            if (++speechTokenRegenCooldown >= 72000) {
                speechTokenRegenCooldown = 0;
                if (speechTokens < 6) speechTokens++;
            }

            // Chat Observer: verifica mensagens prontas a cada 10 minutos
            if (this.tickCount % 12000 == 0 && level() instanceof ServerLevel chatLevel) {
                NexulvorrathSavedData chatSaved = NexulvorrathSavedData.get(chatLevel);
                UUID chatTargetId = chatSaved.getMainTargetId();
                if (chatTargetId != null && NexulvorrathChatObserver.hasReadyObservation()) {
                    NexulvorrathChatObserver.ChatObservation obs = NexulvorrathChatObserver.pollReadyObservation();
                    if (obs != null) {
                        Player chatTarget = chatLevel.getPlayerByUUID(chatTargetId);
                        if (chatTarget != null) {
                            String response = getChatObservationResponse(obs);
                            if (response != null) {
                                queueDelayedMessage(response, chatTarget);
                            }
                        }
                    }
                }
            }

            // Pending message delivery
            tickPendingMessage();

            // Contextual triggers
            tickContextualTriggers();

            // The First Mistake decoy
            if (!inAttackState && getTarget() == null && level() instanceof ServerLevel mistakeLevel) {
                NexulvorrathSavedData mistakeSaved = NexulvorrathSavedData.get(mistakeLevel);
                if (!mistakeSaved.hasFiredFakeAdvancement(NexulvorrathFakeAdvancement.FakeType.THE_FIRST_MISTAKE)) {
                    UUID mistakeTargetId = mistakeSaved.getMainTargetId();
                    if (mistakeTargetId != null) {
                        Player mistakeTarget = mistakeLevel.getPlayerByUUID(mistakeTargetId);
                        if (mistakeTarget != null && this.distanceToSqr(mistakeTarget) < 64.0D) {
                            net.minecraft.world.item.ItemStack mainHand = mistakeTarget.getMainHandItem();
                            boolean hasWeapon = (mainHand.getItem() instanceof net.minecraft.world.item.SwordItem ||
                                    mainHand.getItem() instanceof net.minecraft.world.item.AxeItem ||
                                    mainHand.getItem() instanceof net.minecraft.world.item.TridentItem ||
                                    mainHand.getItem() instanceof net.minecraft.world.item.BowItem ||
                                    mainHand.getItem() instanceof net.minecraft.world.item.CrossbowItem);
                            boolean hasArmor = !mistakeTarget.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).isEmpty();

                            if (hasWeapon && hasArmor && mistakeTarget instanceof ServerPlayer spMistake) {
                                mistakeSaved.markFakeAdvancementFired(NexulvorrathFakeAdvancement.FakeType.THE_FIRST_MISTAKE);
                                NexulvorrathFakeAdvancement.sendFakeAdvancement(spMistake, NexulvorrathFakeAdvancement.FakeType.THE_FIRST_MISTAKE);
                                NexulvorrathFileSystem.writeMisunderstandingConclusion();
                            }
                        }
                    }
                }
            }

            // Witness Monument
            tickWitnessMonumentSystem();

            // Cow swap
            tickFakeCowSwap();

            // Tiny inconsistencies
            tickTinyInconsistencies();

            // Silence Effect
            tickSilenceEffect();

            // Mirroring Detection
            tickMirroring();

            // Structure Copying
            tickStructureCopying();

            // Impossible Observation
            tickImpossibleObservation();

            // Catalog Room
            tickCatalogRoom();

            // Pet Staring
            tickPetStaring();

            // Pet Renaming
            tickPetRenaming();

            // Causal Certainty Attack
            tickCausalCertaintyAttack();

            // Model Violation
            tickModelViolation();

            // False Reassurance
            tickFalseReassurance();

            // Temporal Certainty Attack
            tickTemporalCertaintyAttack();

            // Diary
            tickDiary();

            // Final Exchange
            tickFinalExchange();

            // Erasure Sequence
            tickErasureSequence();

            // Don't Answer Event
            tickDontAnswer();

            // Mob Mimicry
            tickMobMimicry();

            // Disorient Effect
            tickDisorientEffect();

            // Extra Footstep
            tickExtraFootstep();

            // Confusion Glitch
            tickConfusionGlitch();

            // Second Diary tick
            tickSecondDiary();

            // Other Presence Sign
            tickOtherPresenceSign();

            // Reactivation tick
            tickReactivation();

        }

        // Atualiza perfil comportamental
        if (!level().isClientSide && this.level() instanceof ServerLevel serverLevel) {
            NexulvorrathSavedData savedData = NexulvorrathSavedData.get(serverLevel);
            savedData.tickProfileWindow();

            // Acumula suspeita conforme o comportamento do alvo principal
            UUID mainTargetId = savedData.getMainTargetId();
            if (mainTargetId != null) {
                Player mainTargetPlayer = serverLevel.getPlayerByUUID(mainTargetId);
                if (mainTargetPlayer != null) {
                    double distSqToMain = this.distanceToSqr(mainTargetPlayer);

                    // BehindYouRetreat
                    tickBehindYouRetreat(mainTargetPlayer);

                    if (distSqToMain < 1024.0) {
                        Vec3 toEntity = this.position().subtract(mainTargetPlayer.getEyePosition()).normalize();

                        double dot = mainTargetPlayer.getViewVector(1.0F).normalize().dot(toEntity);
                        if (dot > 0.97) {
                            savedData.addSuspicion(0.5f);
                        }
                    }
                    if (distSqToMain < 400.0 && mainTargetPlayer.isSprinting()) {
                        savedData.addSuspicion(0.05f);
                    }

                    if (distSqToMain < 900.0) {
                        savedData.addSuspicion(0.03f);
                    }

                    // Passa a perseguir após muita suspeita acumulada
                    if (savedData.isOverChaseThreshold() && getTarget() == null) {
                        setTarget(mainTargetPlayer);
                    }

                    // Não interrompe um ritual em curso (cego, parado e perto)
                    boolean midRitual = mainTargetPlayer.hasEffect(net.minecraft.world.effect.MobEffects.BLINDNESS)
                            && mainTargetPlayer.getDeltaMovement().lengthSqr() < 0.001
                            && distSqToMain < 144.0D;

                    if (getTarget() == null && !midRitual && !isDontAnswerEventActive && distSqToMain < 1024.0) {
                        Vec3 eyePos = mainTargetPlayer.getEyePosition();
                        Vec3 lookEnd = eyePos.add(mainTargetPlayer.getViewVector(1.0F).scale(32.0D));
                        Optional<Vec3> hit = this.getBoundingBox().clip(eyePos, lookEnd);
                        if (hit.isPresent() && mainTargetPlayer.hasLineOfSight(this)) {
                            if (gazeHoldTicks >= 0) {
                                // já em congelamento - continuar
                                tickGazeHold(mainTargetPlayer);
                            } else {
                                // tenta ativar o congelamento do gaze - a probabilidade dobra
                                // quando o boost de gaze hold está ativo
                                boolean gazeBoost = level() instanceof net.minecraft.server.level.ServerLevel _sl
                                        && net.selberix.nexulvorrath.data.NexulvorrathSavedData
                                        .get(_sl).isGazeHoldBoostActive();
                                float gazeChance = gazeBoost ? 0.02f : 0.01f;
                                if (!gazeHoldFired && random.nextFloat() < gazeChance) gazeHoldTicks = 0;
                                else {
                                    // Não congelado - teleporta 16 blocos numa direção aleatória
                                    BlockPos myPos = this.blockPosition();
                                    double fleeAngle = random.nextDouble() * Math.PI * 2;
                                    double fleeDx = Math.cos(fleeAngle) * 16.0D;
                                    double fleeDz = Math.sin(fleeAngle) * 16.0D;
                                    this.teleportTo(myPos.getX() + fleeDx, myPos.getY(), myPos.getZ() + fleeDz);
                                    recordTeleport();
                                    // Leave flee residue 15% of the time
                                    if (level() instanceof net.minecraft.server.level.ServerLevel sl2
                                            && random.nextFloat() < 0.15F) {
                                        leaveFleeResidue(sl2, myPos, mainTargetPlayer);
                                    }
                                }
                            }
                        } else {
                            // Player looked away - end the gaze hold and teleport away
                            if (gazeHoldTicks >= 0) {
                                BlockPos myPos = this.blockPosition();
                                double fleeAngle = random.nextDouble() * Math.PI * 2;
                                this.teleportTo(myPos.getX() + Math.cos(fleeAngle) * 16.0D,
                                        myPos.getY(), myPos.getZ() + Math.sin(fleeAngle) * 16.0D);
                                recordTeleport();
                                gazeHoldTicks = -1;
                            }
                        }
                    } else if (gazeHoldTicks >= 0 && inAttackState) {
                        // Interrupt the gaze hold while in attack state
                        gazeHoldTicks = -1;
                    }
                }
            }

            savedData.decaySuspicion();

            // Fase HUNTING: persegue o primeiro outro jogador próximo
            if (getTarget() == null && savedData.getBehaviorPhase() == NexulvorrathSavedData.BehaviorPhase.HUNTING) {
                for (Player p : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(6.0))) {
                    if (!p.getUUID().equals(mainTargetId)) {
                        setTarget(p);
                        break;
                    }
                }
            }
        }

        if (!this.level().isClientSide() && this.isAlive()) {
            if (++blockManipulationCooldown % 100 == 0 && getTarget() instanceof Player player) {
                // Só manipula perto do alvo e quando este não olha na mesma direção que a entidade
                if (this.distanceToSqr(player) < 400.0 && !(player.getLookAngle().dot(this.getLookAngle()) > 0.5)) {
                    BlockPos entityPos = this.blockPosition();
                    int offsetX = this.random.nextInt(5) - 2;
                    int offsetY = this.random.nextInt(3) - 1;
                    int offsetZ = this.random.nextInt(5) - 2;

                    BlockPos targetPos = entityPos.offset(offsetX, offsetY, offsetZ);
                    BlockState currentState = this.level().getBlockState(targetPos);

                    if (currentState.is(Blocks.TORCH)) {
                        this.level().setBlockAndUpdate(targetPos, Blocks.REDSTONE_TORCH.defaultBlockState());
                    } else if (currentState.isAir() && this.level().getBlockState(targetPos.below()).isSolidRender(this.level(), targetPos.below()) && this.random.nextFloat() < 0.15f) {
                        this.level().setBlockAndUpdate(targetPos, Blocks.REDSTONE_TORCH.defaultBlockState());
                    } else if (currentState.is(Blocks.OAK_LOG)) {
                        this.level().setBlockAndUpdate(targetPos, Blocks.STRIPPED_OAK_LOG.defaultBlockState());
                    }
                }
            }
        }

        if (!this.level().isClientSide && this.tickCount % 200 == 0 && !inAttackState) {
            Player nearestPlayer = this.level().getNearestPlayer(this, 10000.0);
            if (nearestPlayer != null) {
                double distanceToNearest = this.distanceToSqr(nearestPlayer);
                if (distanceToNearest > 400.0) {
                    this.teleportTo(nearestPlayer.getX() + (random.nextInt(10) - 5), nearestPlayer.getY(), nearestPlayer.getZ() + (random.nextInt(10) - 5));
                }
            }
        }

        if (this.getTarget() != null) {
            LivingEntity target = this.getTarget();
            double distanceSq = this.distanceToSqr(target);
            if (!this.level().isClientSide && target instanceof Player mainTargetPlayer && this.level() instanceof ServerLevel serverLevel) {
                NexulvorrathSavedData attackSaved = NexulvorrathSavedData.get(serverLevel);
                UUID attackTargetId = attackSaved.getMainTargetId();
                NexulvorrathAttackTrigger trigger = NexulvorrathAttackTrigger.get(serverLevel);

                // Atualiza o gatilho de ataque
                trigger.tick(random);

                // Alimenta obsessão e previsibilidade
                if (distanceSq < 1024.0 && !inAttackState) trigger.recordObsession(0.0002f);
                float habitConf = net.selberix.nexulvorrath.data.NexulvorrathHabitData
                        .get(serverLevel).getAverageHabitConfidence(mainTargetPlayer.getUUID());
                if (habitConf > 0.7f) trigger.recordPredictability(0.0001f * (habitConf - 0.7f) * 10f);

                // --- ATACA SE A CHANCE FOR ATINGIDA E O JOGADOR FOR O ALVO PRINCIPAL ---
                boolean shouldAttack = trigger.isAttackEligible()
                        && attackTargetId != null
                        && mainTargetPlayer.getUUID().equals(attackTargetId)
                        && isAllowedInMode(PresenceMode.FULL_MANIFESTATION);

                if (shouldAttack) {
                    trigger.consumeAttackEligibility();
                    trigger.recordEvent();
                    tickAttackState(serverLevel, mainTargetPlayer, attackTargetId);
                    if (mainTargetPlayer instanceof ServerPlayer sp)
                        NexulvorrathMilestoneTracker.fireFirstChase(
                                serverLevel, sp, mainTargetPlayer.blockPosition());
                } else if (inAttackState) {
                    // If already in attack state, continue
                    tickAttackState(serverLevel, mainTargetPlayer, attackTargetId);
                } else if (trigger.isWarningPhaseActive()) {
                    // Fase de aviso, sem iniciar o attack state
                    tickWarningPhase(serverLevel, mainTargetPlayer);
                }
            }

            // Distortion charge decays between attack state cycles
            if (!inAttackState && distortionCharge > 0f) {
                distortionCharge = Math.max(0f, distortionCharge - 0.025f);
            }

            // Close-range lock: within 2 blocks, lock the player in place
            if (target instanceof Player && !level().isClientSide && distanceSq < 4.0D) {
                final Player targetPlayer = (Player) target;
                // Hold them in place
                targetPlayer.setDeltaMovement(Vec3.ZERO);
                targetPlayer.hurtMarked = true;

                // Send the wipe sequence from a background thread so the AI tick isn't blocked
                new Thread(() -> {
                    try {
                        String[] wipeSequence = {
                                "§c[CRITICAL FAILED VECTOR] TARGET CONSTRAINED.",
                                "§4[System] nexulvorrath.core: Accessing local save index...",
                                "§4[System] Deleting sector: region/r.0.0.mca ... §l[WIPED]",
                                "§4[System] Deleting sector: level.dat ... §l[WIPED]",
                                "§c[FATAL ERROR] MINECRAFT INTERNAL MEMORY MATRIX CORRUPTED.",
                                "§0§k101010101010101010101010101010101010101010101010",
                                "§4GOODBYE."
                        };

                        for (String msg : wipeSequence) {
                            targetPlayer.sendSystemMessage(Component.literal(msg));
                            Thread.sleep(800);
                        }

                        if (targetPlayer instanceof ServerPlayer serverPlayer) {
                            serverPlayer.connection.disconnect(
                                    Component.literal("§4§l[NEXULVORRATH EXCEPTION 0x666]\n\n§cThe active sector was forcibly terminated by an external observer.\nWorld file integrity compromised.")
                            );
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();
            }

            if (this.isHallucination) {
                if (!level().isClientSide && target instanceof Player jumpscarePlayer) {
                    if (distanceSq < 9.0D && jumpscarePlayer instanceof ServerPlayer serverPlayer) {
                        ModNetworking.CHANNEL.send(
                                new JumpscarePacket(),
                                PacketDistributor.PLAYER.with(serverPlayer)
                        );
                    }
                }
                if (distanceSq < 49.0D || (target.hasLineOfSight(this) && random.nextFloat() < 0.1f)) {
                    if (this.level().isClientSide()) {

                    }
                    this.discard();
                    return;
                }
            }
            if (!this.level().isClientSide) {
                if (this.isInWater()) {
                    this.setPose(Pose.SWIMMING);
                    this.setDeltaMovement(this.getDeltaMovement().add(this.getLookAngle().scale(0.2)));
                } else {
                    this.setPose(Pose.STANDING);
                }
                if (target.isSprinting()) {
                    this.playerSprintingTicks++;
                }
                if (audioGaslightCooldown++ >= 6000) {
                    audioGaslightCooldown = 0;
                    if (target.getDeltaMovement().lengthSqr() < 0.01 && random.nextFloat() < 0.08f) {
                        Vec3 behindPlayer = target.position().add(target.getLookAngle().reverse().scale(1.5));
                        this.level().playSound(null, behindPlayer.x, behindPlayer.y, behindPlayer.z, SoundEvents.WOOD_BREAK, SoundSource.HOSTILE, 0.4f, 0.5f + random.nextFloat() * 0.3f);
                    }
                }

                if (this.chatMirageCooldown++ >= 72000) {
                    this.chatMirageCooldown = 0;
                    if (target instanceof Player player && this.playerSprintingTicks > 600 && random.nextFloat() < 0.02f) {
                        if (consumeSpeechToken()) {
                            player.sendSystemMessage(Component.literal("§0§kOOM_NEXULVORRATH: §r§c Why are you running?"));
                        }
                    }
                }
                if (distanceSq < 100.0 && random.nextFloat() < 0.004f && target instanceof Player player && target instanceof ServerPlayer serverPlayer) {
                    int originalSlot = player.getInventory().selected;
                    // Randomly select a different hotbar slot
                    int flickerSlot = (originalSlot + 1 + random.nextInt(7)) % 9;
                    // Send only to this specific player - other players see nothing
                    serverPlayer.connection.send(
                            new net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket(flickerSlot));
                    // Schedule revert to original slot
                    this.flickerRevertSlot = originalSlot;
                    this.flickerRevertTicks = 2;
                    this.flickerRevertTarget = serverPlayer;
                }
                if (this.hallucinationCooldown++ >= 1000 && !isHallucination) {
                    this.hallucinationCooldown = 0;
                    if (random.nextFloat() < 0.3f && target instanceof Player) {
                        NexulvorrathEntity clone = new NexulvorrathEntity(this.getType(), this.level());
                        Vec3 spawnLoc = target.position().add(target.getLookAngle().scale(15.0).yRot((random.nextFloat() - 0.5f) * 2.0f));
                        clone.moveTo(spawnLoc.x, target.getY(), spawnLoc.z, this.getYRot(), this.getXRot());
                        clone.setAsHallucination(true);
                        clone.setTarget(target);
                        this.level().addFreshEntity(clone);
                    }
                }
                // Periodic file system write (every 60 seconds)
                if (metaFileCooldown++ >= 1200) {
                    metaFileCooldown = 0;
                    if (this.level() instanceof ServerLevel fsLevel) {
                        NexulvorrathSavedData fsSaved = NexulvorrathSavedData.get(fsLevel);
                        NexulvorrathMemoryData fsMem = NexulvorrathMemoryData.get(fsLevel);
                        NexulvorrathFileSystem.periodicFlush(
                                (Player) target, fsSaved, fsMem, this.playerSprintingTicks, this.isProvoked);
                    }
                }
            }
            if (this.level().isClientSide() && target instanceof Player) {
                long windowHandle = ((Window)Window.class.cast(Minecraft.getInstance().getWindow())).getWindow();
                if (distanceSq < 400.0 && !this.isProvoked()) {
                    GLFW.glfwSetWindowTitle(windowHandle, "N E X U L V O R R A T H   I S   W A T C H I N G");
                } else if (this.isProvoked()) {
                    GLFW.glfwSetWindowTitle(windowHandle, "RUN. RUN. RUN. RUN. RUN.");
                } else {
                    GLFW.glfwSetWindowTitle(windowHandle, "Minecraft 1.21.1");
                }
                if (distanceSq < 144.0 && this.optionDegradeCooldown++ >= 1200) {
                    this.optionDegradeCooldown = 0;
                    Minecraft mc = Minecraft.getInstance();
                    float currentVol = mc.options.getSoundSourceVolume(SoundSource.MASTER);
                    if (currentVol > 0.1f) {
                        float newVol = currentVol - 0.05f;
                        mc.getSoundManager().updateSourceVolume(SoundSource.MASTER, newVol);
                        mc.options.save();
                    }
                }
            }
            if (!this.inAttackState && this.canAffordTeleport()) {
                double blinkChance = this.isProvoked ? 0.08F : 0.02F;
                if (distanceSq > 256.0D && random.nextFloat() < blinkChance) {
                    double dx = target.getX() - this.getX();
                    double dz = target.getZ() - this.getZ();
                    double angle = Math.atan2(dz, dx) + (random.nextDouble() - 0.5D) * 0.5D;

                    double blinkX = this.getX() + Math.cos(angle) * 5.0D;
                    double blinkZ = this.getZ() + Math.sin(angle) * 5.0D;

                    // Check if the location is "safe" - if not, skip (probabilistic blink)
                    BlockPos blinkPos = new BlockPos((int)blinkX, (int)target.getY(), (int)blinkZ);
                    float locWeight = (this.level() instanceof ServerLevel blinkLevel && target instanceof Player blinkPlayer)
                            ? getTeleportLocationWeight(blinkPos, blinkPlayer, blinkLevel) : 1.0f;
                    if (random.nextFloat() < locWeight) {
                        this.teleportTo(blinkX, target.getY(), blinkZ);
                        recordTeleport();
                    }
                }
            }
            if (random.nextFloat() < 0.002f && target instanceof Player player) {
                float eventChance = random.nextFloat();
                if (eventChance < 0.4f) {
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§e[System] Local hosting vector compromised. Unauthorized entity handshaking..."));
                    new Thread(() -> {
                        try {
                            Thread.sleep(2000);
                            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("<§4" + player.getName().getString() + "§r> Why are you watching me?"));
                        } catch (InterruptedException e) { e.printStackTrace(); }
                    }).start();
                } else {
                    BlockPos underFeet = player.blockPosition().below();
                    BlockState originalState = level().getBlockState(underFeet);
                    // Apenas transforma blocos sólidos
                    if (originalState.isSolidRender(level(), underFeet)) {
                        level().setBlock(underFeet, Blocks.NETHERRACK.defaultBlockState(), 3);
                        level().playSound(null, underFeet, SoundEvents.ENDERMAN_TELEPORT, SoundSource.BLOCKS, 0.5f, 0.5f);
                        new Thread(() -> {
                            try {
                                Thread.sleep(1500);
                                if (this.isAlive()) {
                                    level().setBlock(underFeet, originalState, 3);
                                }
                            } catch (InterruptedException e) { e.printStackTrace(); }
                        }).start();
                    }
                }
            }
        }
    }

}
