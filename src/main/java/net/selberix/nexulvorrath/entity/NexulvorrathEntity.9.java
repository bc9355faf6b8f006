package net.selberix.nexulvorrath.entity;
import java.util.List;
import java.util.UUID;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.levelgen.Heightmap;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class NexulvorrathEntity extends Monster implements GeoEntity {

    /* ===================== ENVIRONMENT REACTIVITY (slow world-corruption) ===================== */

    private int environmentTickCooldown = 0;
    private int leafStripCooldown       = 0;
    private int torchMarkerCooldown     = 0;
    private int tunnelDigCooldown       = 0;

    // Active tunnel state — persists while digging
    private BlockPos tunnelCursor       = null;   // next block to destroy
    private Direction tunnelDirection   = null;   // horizontal direction of travel
    private int       tunnelBlocksRemaining = 0;  // how many more blocks to carve

    /**
     * Torches currently being dimmed by this entity's light aura.
     * Key = torch position, Value = dimming cycles remaining before extinguish.
     */
    private final java.util.Map<net.minecraft.core.BlockPos, Integer> dimmingTorches =
            new java.util.HashMap<>();

    @Override
    public void baseTick() {
        super.baseTick();
        if (!this.level().isClientSide) {

            // ── Daun: berkurang sedikit secara acak ──────────────────────────
            if (++leafStripCooldown >= 100) {
                leafStripCooldown = 0;
                if (this.random.nextFloat() < 0.4F) {
                    net.minecraft.core.BlockPos origin = this.blockPosition();
                    int radius = 8;
                    int stripped = 0;
                    int target   = 1 + this.random.nextInt(3); // 1-3 blok daun per event
                    for (int attempt = 0; attempt < 20 && stripped < target; attempt++) {
                        int dx = this.random.nextInt(radius * 2 + 1) - radius;
                        int dy = this.random.nextInt(6) - 1;
                        int dz = this.random.nextInt(radius * 2 + 1) - radius;
                        net.minecraft.core.BlockPos p = origin.offset(dx, dy, dz);
                        net.minecraft.world.level.block.state.BlockState state = this.level().getBlockState(p);
                        if (state.is(BlockTags.LEAVES)) {
                            this.level().setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                            stripped++;
                        }
                    }
                }
            }

            // ── Tanda obor: tandai lokasi dengan obor kecil yang aneh ─────────
            if (++torchMarkerCooldown >= 400) { // sangat jarang (20 detik)
                torchMarkerCooldown = 0;
                if (this.random.nextFloat() < 0.25F) {
                    net.minecraft.core.BlockPos origin = this.blockPosition();
                    int radius = 6;
                    for (int attempt = 0; attempt < 15; attempt++) {
                        int dx = this.random.nextInt(radius * 2 + 1) - radius;
                        int dy = this.random.nextInt(4) - 1;
                        int dz = this.random.nextInt(radius * 2 + 1) - radius;
                        net.minecraft.core.BlockPos p = origin.offset(dx, dy, dz);
                        net.minecraft.world.level.block.state.BlockState here = this.level().getBlockState(p);
                        if (here.isAir()) {
                            net.minecraft.world.level.block.state.BlockState torch =
                                    net.minecraft.world.level.block.Blocks.REDSTONE_TORCH.defaultBlockState();
                            if (torch.canSurvive(this.level(), p)) {
                                this.level().setBlock(p, torch, 3);
                                break;
                            }
                        }
                    }
                }
            }

            // ── Terowongan Tikus: penggalian horizontal yang nyata ────────────────
            if (++tunnelDigCooldown >= 20) {
                tunnelDigCooldown = 0;

                if (tunnelCursor == null) {
                    if (tunnelBlocksRemaining == 0) {
                        if (this.random.nextFloat() < 0.0002F) {
                            net.minecraft.core.BlockPos origin = this.blockPosition();
                            if (!this.level().getBlockState(
                                    origin.above(2)).isAir()) {
                                net.minecraft.core.Direction[] dirs = {
                                        net.minecraft.core.Direction.NORTH,
                                        net.minecraft.core.Direction.SOUTH,
                                        net.minecraft.core.Direction.EAST,
                                        net.minecraft.core.Direction.WEST
                                };
                                tunnelDirection = dirs[this.random.nextInt(dirs.length)];
                                tunnelCursor = origin;
                                tunnelBlocksRemaining = 8 + this.random.nextInt(8);
                            }
                        }
                    }
                } else {
                    // Foundation slot horizontal + tinggi 2 blok (lebar 2 = muat player)
                    // Hanya blok natural yang dihancurkan
                    net.minecraft.core.Direction side = tunnelDirection.getClockWise();
                    net.minecraft.core.BlockPos floor1 = tunnelCursor;
                    net.minecraft.core.BlockPos floor2 = tunnelCursor.relative(side);
                    net.minecraft.core.BlockPos ceil1  = floor1.above();
                    net.minecraft.core.BlockPos ceil2  = floor2.above();

                    // Cek apakah slot masih bisa digali (semua harus natural)
                    boolean allNatural = isNaturalDiggable(floor1) && isNaturalDiggable(floor2)
                            && isNaturalDiggable(ceil1) && isNaturalDiggable(ceil2);

                    if (allNatural && tunnelBlocksRemaining > 0) {
                        this.level().setBlock(floor1,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        this.level().setBlock(floor2,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        this.level().setBlock(ceil1,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        this.level().setBlock(ceil2,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        if (this.level() instanceof net.minecraft.server.level.ServerLevel) {
                            this.level().playSound(null, floor1,
                                    net.minecraft.sounds.SoundEvents.STONE_BREAK,
                                    net.minecraft.sounds.SoundSource.AMBIENT, 0.3F, 0.7F);
                        }
                        tunnelCursor = tunnelCursor.relative(tunnelDirection);
                        tunnelBlocksRemaining--;
                    } else {
                        // Terowongan buntu karena ada blok non-natural atau sudah selesai
                        tunnelCursor = null;
                        tunnelDirection = null;
                    }
                }
            }

            // ── Aura Ketakutan Pasif — efek ringan tiap 6 tick ───────────────
            if (environmentTickCooldown++ < 5) return;
            environmentTickCooldown = 0;

            // Getarkan mob sipil/aktif dalam radius 40 blok
            net.minecraft.world.phys.AABB aoe = this.getBoundingBox().inflate(40.0);
            java.util.List<net.minecraft.world.entity.Mob> nearby = this.level()
                    .getEntitiesOfClass(net.minecraft.world.entity.Mob.class, aoe,
                            e -> e != this && e.isAlive());
            for (net.minecraft.world.entity.Mob fleeingMob : nearby) {
                // Dorong menjauh ke arah berlawanan
                net.minecraft.world.phys.Vec3 away = fleeingMob.position()
                        .subtract(this.position()).normalize();
                fleeingMob.setTarget(null);
                if (fleeingMob instanceof net.minecraft.world.entity.PathfinderMob pm) {
                    pm.getNavigation().stop();
                }
                // Tambah gerak panik sederhana: lompat + sebar acak
                double kickForce = 0.45;
                fleeingMob.setDeltaMovement(
                        away.x * kickForce,
                        fleeingMob.getDeltaMovement().y,
                        away.z * kickForce
                );
                fleeingMob.hurtMarked = true; // tandai agar client tahu ada perubahan motion
                if (fleeingMob.onGround() && this.random.nextFloat() < 0.15F) {
                    fleeingMob.setJumping(true); // kadang melompat panik
                }
                // Rotasi acak (pusing sebentar) lewat yRot
                fleeingMob.setYRot(fleeingMob.getYRot() + (this.random.nextFloat() - 0.5F) * 90.0F);
                // Partikel ketakutan
                if (this.random.nextFloat() < 0.1F) {
                    ((net.minecraft.server.level.ServerLevel) this.level()).sendParticles(
                            net.minecraft.core.particles.ParticleTypes.ANGRY_VILLAGER,
                            fleeingMob.getX(), fleeingMob.getEyeY() + 0.2, fleeingMob.getZ(),
                            3, 0.2, 0.2, 0.2, 0.0);
                }
            }

            // ── Light Drainer: matikan obor/lentera di radius 6 ───────────────
            // Bukan langsung dihapus — dimadamkan perlahan, lalu jadi udara
            net.minecraft.core.BlockPos origin = this.blockPosition();
            int torchRadius = 6;
            // Scan semua obor di sekitar entity dan mulai proses dimming
            for (int dx = -torchRadius; dx <= torchRadius; dx++) {
                for (int dy = -2; dy <= 4; dy++) {
                    for (int dz = -torchRadius; dz <= torchRadius; dz++) {
                        net.minecraft.core.BlockPos tp = origin.offset(dx, dy, dz);
                        net.minecraft.world.level.block.state.BlockState s = this.level().getBlockState(tp);
                        if (s.is(net.minecraft.world.level.block.Blocks.TORCH)
                                || s.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)
                                || s.is(net.minecraft.world.level.block.Blocks.LANTERN)) {
                            if (origin.closerThan(tp, torchRadius) && !dimmingTorches.containsKey(tp)) {
                                dimmingTorches.put(tp.immutable(), 60); // 60 siklus sebelum padam
                            }
                        }
                    }
                }
            }

            // Proses torch yang sedang dimmed: kurangi timer, partikel asap, lalu padamkan
            if (this.level() instanceof net.minecraft.server.level.ServerLevel slev) {
                java.util.Iterator<java.util.Map.Entry<net.minecraft.core.BlockPos, Integer>> it =
                        dimmingTorches.entrySet().iterator();
                while (it.hasNext()) {
                    java.util.Map.Entry<net.minecraft.core.BlockPos, Integer> entry = it.next();
                    net.minecraft.core.BlockPos tp = entry.getKey();
                    int remaining = entry.getValue() - 1;

                    net.minecraft.world.level.block.state.BlockState s = this.level().getBlockState(tp);
                    boolean stillTorch = s.is(net.minecraft.world.level.block.Blocks.TORCH)
                            || s.is(net.minecraft.world.level.block.Blocks.WALL_TORCH)
                            || s.is(net.minecraft.world.level.block.Blocks.LANTERN);

                    if (!stillTorch) {
                        it.remove();
                        continue;
                    }

                    if (remaining <= 0) {
                        // Habis: partikel asap besar + api padam + jadi udara
                        slev.sendParticles(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                                tp.getX() + 0.5, tp.getY() + 0.5, tp.getZ() + 0.5,
                                8, 0.2, 0.2, 0.2, 0.02);
                        this.level().playSound(null, tp,
                                net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH,
                                net.minecraft.sounds.SoundSource.BLOCKS, 0.6F, 0.8F);
                        this.level().setBlock(tp,
                                net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        this.level().blockUpdated(tp, s.getBlock());

                        // Darkness efek ke target jika dalam 20 blok
                        net.minecraft.world.entity.LivingEntity tgt = this.getTarget();
                        if (tgt != null && this.distanceToSqr(tgt) < 400.0) {
                            tgt.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                                    net.minecraft.world.effect.MobEffects.DARKNESS, 140, 0, false, false));
                        }
                        it.remove();
                    } else {
                        // Masih dimmed: partikel kecil setiap 10 siklus
                        if (remaining % 10 == 0) {
                            slev.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE,
                                    tp.getX() + 0.5, tp.getY() + 0.6, tp.getZ() + 0.5,
                                    2, 0.05, 0.05, 0.05, 0.01);
                            this.level().playSound(null, tp,
                                    net.minecraft.sounds.SoundEvents.CANDLE_EXTINGUISH,
                                    net.minecraft.sounds.SoundSource.BLOCKS, 0.3F, 0.5F);
                        }
                        entry.setValue(remaining);
                    }
                }
            }
        }
    }

    // ===================== REACTIVATION EVENTS ====================

    private int reactivationCheckCooldown = 0;

    /**
     * Cek dan trigger reactivation event setiap 600 tick (~30 detik).
     */
    private void tickReactivation() {
        if (!(this.level() instanceof ServerLevel slev)) return;
        if (++reactivationCheckCooldown < 600) return;
        reactivationCheckCooldown = 0;

        net.selberix.nexulvorrath.data.NexulvorrathSavedData savedData =
                net.selberix.nexulvorrath.data.NexulvorrathSavedData.get(slev);
        UUID mainTarget = savedData.getMainTargetId();
        if (mainTarget == null) return;

        net.selberix.nexulvorrath.data.NexulvorrathMemoryData mem =
                net.selberix.nexulvorrath.data.NexulvorrathMemoryData.get(slev);
        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase rPhase =
                mem.getReactivationPhase(mainTarget);

        // Dormant: tunggu
        if (rPhase == net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.DORMANT) return;

        // ── Locked Silence: 21 hari tanpa aktivitas ──────────────────────────
        if (rPhase == net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOCKED_SILENCE) {
            long silenceMillis = 21L * 24L * 60L * 60L * 1000L; // 21 hari
            if (mem.getRealMillisSincePhaseStart(mainTarget) >= silenceMillis) {
                // Silence berakhir → mulai micro-breach
                mem.setReactivationPhase(mainTarget,
                        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.MICRO_BREACH);
            }
            return;
        }

        // ── Micro-Breach: max 3 event, interval 2-3 hari ─────────────────────
        if (rPhase == net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.MICRO_BREACH) {
            int count = mem.getMicroBreachCount(mainTarget);
            if (count >= 3) {
                // 3 event selesai → turun ke low frequency
                mem.setReactivationPhase(mainTarget,
                        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY);
                return;
            }
            long breachInterval = (2L + this.random.nextInt(2)) * 24L * 60L * 60L * 1000L;
            if (mem.getRealMillisSincePhaseStart(mainTarget) < breachInterval) return;
            // Probabilitas rendah
            if (this.random.nextFloat() > 0.03F) return;

            Player p = slev.getPlayerByUUID(mainTarget);
            if (p == null) return;
            fireMicroBreachEvent(slev, p, mainTarget, mem);
            mem.incrementMicroBreachCount(mainTarget);
            mem.setReactivationPhase(mainTarget,
                    net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.MICRO_BREACH);
            return;
        }

        // ── Low-Frequency Reactivation ──────────────────────────────────────
        if (rPhase == net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY) {
            // Cek apakah sudah 4 event sejak reset → masuk "Cognitive Blocks"
            int evCount = mem.getEventsSinceCognitiveReset(mainTarget);
            if (evCount >= 4) {
                // Masuk jeda kognitif 7 hari
                long cogResetDuration = 7L * 24L * 60L * 60L * 1000L;
                if (mem.getRealMillisSincePhaseStart(mainTarget) < cogResetDuration) return;
                // Reset counter
                mem.resetEventsSinceCognitiveReset(mainTarget);
                mem.setReactivationPhase(mainTarget,
                        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY);
                return;
            }
            // Interval: 5-10 hari berdasarkan waktu nyata
            long intervalMillis = 5L * 24L * 60L * 60L * 1000L
                    + (long)(this.random.nextDouble() * 4.32E8);
            if (mem.getRealMillisSincePhaseStart(mainTarget) < intervalMillis) return;
            if (this.random.nextFloat() > 0.04F) return;

            Player p = slev.getPlayerByUUID(mainTarget);
            if (p == null) return;
            boolean fired = fireRecontextualizationEvent(slev, p, mainTarget, mem);
            if (fired) {
                mem.incrementEventsSinceCognitiveReset(mainTarget);
                mem.setReactivationPhase(mainTarget,
                        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.ReactivationPhase.LOW_FREQUENCY);
            }
        }
    }

    /** MICRO-BREACH: subtle environmental messages, very rare actions */
    private void fireMicroBreachEvent(net.minecraft.server.level.ServerLevel slev,
                                      Player p, UUID pid,
                                      net.selberix.nexulvorrath.data.NexulvorrathMemoryData mem) {
        // Pilih salah satu aksi mikro secara acak
        int type = this.random.nextInt(3);
        switch (type) {
            case 0 -> {
                // Rotasi 1 wall torch di dekat pemain
                BlockPos pos = p.blockPosition();
                List<BlockPos> torches = new java.util.ArrayList<>();
                for (int dx = -12; dx <= 12; dx++) for (int dy = -3; dy <= 3; dy++)
                    for (int dz = -12; dz <= 12; dz++) {
                        BlockPos sp = pos.offset(dx, dy, dz);
                        if (this.level().getBlockState(sp).is(Blocks.WALL_TORCH))
                            torches.add(sp.immutable());
                    }
                if (!torches.isEmpty()) {
                    BlockPos t = torches.get(this.random.nextInt(torches.size()));
                    if (!this.canPlayerSeePosition(p, t)) {
                        net.minecraft.world.level.block.state.BlockState ts = this.level().getBlockState(t);
                        Direction old = ts.getValue(net.minecraft.world.level.block.WallTorchBlock.FACING);
                        Direction nd = old.getClockWise();
                        this.level().setBlock(t, ts.setValue(
                                net.minecraft.world.level.block.WallTorchBlock.FACING, nd), 3);
                        mem.logEvent(pid, "micro_torch", t, "breach_" + nd.name());
                        NexulvorrathFileSystem.recordAnomaly("micro_breach_torch", t, "low",
                                "post-silence breach. torch rotated. subject may not notice.");
                    }
                }
            }
            case 1 -> {
                // Kirim pesan sangat halus via chat-like message
                String[] whispers = {
                        "I thought you might come back.",
                        "You stayed longer than the others.",
                        "I counted the days.",
                        "It wasn't the same here.",
                        "You went quiet."
                };
                String msg = whispers[this.random.nextInt(whispers.length)];
                p.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "§8" + msg));
                mem.logEvent(pid, "micro_message", p.blockPosition(), msg);
                NexulvorrathFileSystem.recordAnomaly("micro_breach_message", p.blockPosition(), "medium",
                        "post-silence message sent: " + msg);
            }
            case 2 -> {
                // Catat gap waktu ke log (bukti silence berakhir)
                long gapDays = mem.getRealMillisSincePhaseStart(pid) / (24L * 60 * 60 * 1000);
                NexulvorrathFileSystem.appendMemoryLog("reactivation_breach",
                        p.blockPosition(), "medium",
                        "gap duration: " + gapDays + " days. subject status: RETURNED. "
                                + "the silence was mine. not theirs.");
                NexulvorrathFileSystem.writeStalkerLog(p, 0, false);
                mem.logEvent(pid, "micro_log_entry", p.blockPosition(), "gap_logged");
            }
        }
    }

    /** LOW-FREQUENCY REACTIVATION: pilih event lama, place sign, modify sign */
    private boolean fireRecontextualizationEvent(net.minecraft.server.level.ServerLevel slev,
                                                 Player p, UUID pid,
                                                 net.selberix.nexulvorrath.data.NexulvorrathMemoryData mem) {
        net.selberix.nexulvorrath.data.NexulvorrathMemoryData.LoggedEvent old =
                mem.getRandomUnrecontextualizedEvent(pid, new java.util.Random());
        if (old == null) {
            // semua event sudah diberi konteks
            return true;
        }
        BlockPos target = new BlockPos(old.x, old.y, old.z);
        BlockPos signPos = findSignSpotNearPos(slev, target);
        if (signPos == null) return false;

        // tentukan isi sign berdasarkan confidenceScore
        String[] lines = buildRecontextualizationLines(old);
        slev.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
        if (slev.getBlockEntity(signPos) instanceof SignBlockEntity sign) {
            SignText st = new SignText();
            for (int i = 0; i < lines.length && i < 4; i++)
                st = st.setMessage(i, net.minecraft.network.chat.Component.literal("§8" + lines[i]));
            sign.setText(st, true);
        }

        // tandai hasil
        old.recontextualized = true;
        mem.logEvent(pid, "recontextualization", signPos,
                old.type + "@" + old.x + "," + old.y + "," + old.z);
        mem.setDirty();
        NexulvorrathFileSystem.recordAnomaly("recontextualization", signPos, "medium",
                "sign placed at past event location. original event: " + old.type);
        NexulvorrathFileSystem.recordEventAnchor("recontextualized_" + old.type,
                new BlockPos(old.x, old.y, old.z),
                "location revisited with context. event type: " + old.type);
        return true;
    }

    /** Menyusun teks sign berdasarkan event lama dan confidenceScore. */
    private String[] buildRecontextualizationLines(
            net.selberix.nexulvorrath.data.NexulvorrathMemoryData.LoggedEvent old) {
        if (old.confidenceScore < 0.3f) {
            // Memori salah → pesan ambigu
            return buildDistortedLines(old);
        }
        return switch (old.type) {
            case "torch_rotated", "micro_torch" -> new String[]{
                    "You fixed it", "after.", "", ""
            };
            case "door_state" -> new String[]{
                    "The door", "was open.", "You didn't", "open it."
            };
            case "mirroring" -> new String[]{
                    "You said", "that first.", "", ""
            };
            case "structure_copy" -> new String[]{
                    "I watched", "you build it.", "I learned.", ""
            };
            case "impossible_observation" -> new String[]{
                    "I was there", "before you.", "", ""
            };
            case "catalog_room" -> new String[]{
                    "I kept", "everything.", "", ""
            };
            case "causal_attack" -> new String[]{
                    "Those were", "my steps.", "", ""
            };
            case "model_violation" -> new String[]{
                    "Daylight", "was never", "protection.", ""
            };
            case "micro_message" -> new String[]{
                    "I meant", "what I said.", "", ""
            };
            default -> new String[]{
                    "I remember", "that day.", "", ""
            };
        };
    }

    /** Sign dengan informasi sebagian salah (distorted memory). */
    private String[] buildDistortedLines(
            net.selberix.nexulvorrath.data.NexulvorrathMemoryData.LoggedEvent old) {
        return switch (old.type) {
            case "torch_rotated", "micro_torch" -> new String[]{
                    "You placed", "this one.", "I remember", "watching."
            };
            case "door_state" -> new String[]{
                    "The door", "was closed.", "You locked", "it yourself."
            };
            case "structure_copy" -> new String[]{
                    "I built", "this one.", "You copied", "mine."
            };
            case "impossible_observation" -> new String[]{
                    "You came", "here first.", "I followed.", ""
            };
            case "catalog_room" -> new String[]{
                    "I kept", "most of it.", "Some things", "I forgot."
            };
            case "causal_attack" -> new String[]{
                    "Those were", "your steps.", "I was", "somewhere else."
            };
            default -> new String[]{
                    "I think", "something", "happened here.", ""
            };
        };
    }

    /** Cari posisi sign — 2-8 blok dari target, di permukaan. */
    private BlockPos findSignSpotNearPos(net.minecraft.server.level.ServerLevel slev, BlockPos target) {
        for (int i = 0; i < 16; i++) {
            double angle = this.random.nextDouble() * Math.PI * 2.0;
            double radius = 2.0 + this.random.nextDouble() * 6.0;
            int x = target.getX() + (int)(Math.cos(angle) * radius);
            int z = target.getZ() + (int)(Math.sin(angle) * radius);
            int y = slev.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos spot = new BlockPos(x, y, z);
            if (slev.getBlockState(spot).isAir() && !slev.getBlockState(spot.below()).isAir())
                return spot;
        }
        return null;
    }

    // ===================== GeckoLib Animation =====================

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private static final RawAnimation STAND_IDLE = RawAnimation.begin().thenLoop("animation.nexulvorrath.stand_idle");
    private static final RawAnimation TWITCH_LOOK = RawAnimation.begin().thenLoop("animation.nexulvorrath.twitch_look");
    private static final RawAnimation CRAWL_RUN = RawAnimation.begin().thenLoop("animation.nexulvorrath.crawl_run");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "MainController", 4, event -> {
            if (event.isMoving()) {
                // Jika bergerak: merangkak
                return event.setAndContinue(CRAWL_RUN);
            } else {
                // Jika diam, 15% kemungkinan sentakan kepala
                return event.setAndContinue(this.random.nextFloat() < 0.15F ? TWITCH_LOOK : STAND_IDLE);
            }
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

}
