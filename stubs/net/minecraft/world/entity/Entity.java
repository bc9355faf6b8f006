// Stand-in for Minecraft 1.21.1's Entity: position, rotation, motion, identity and saved data of anything in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    public boolean hurtMarked;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean removed;
    private Pose pose = Pose.STANDING;
    private Component customName;
    private CompoundTag persistentData;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    public SynchedEntityData getEntityData() { return entityData; }

    /** The entity's type, typed as the caller needs it. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityType<T> getType() { return (EntityType<T>) type; }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public RandomSource getRandom() { return random; }

    public MinecraftServer getServer() { return level.getServer(); }

    public DamageSources damageSources() { return new DamageSources(); }

    // ---- position and rotation -------------------------------------------

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 position() { return new Vec3(x, y, z); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public float getEyeHeight() { return type.getHeight() * 0.85F; }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public AABB getBoundingBox() {
        double w = type.getWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }

    public void moveTo(double x, double y, double z) { setPos(x, y, z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public float getYRot() { return yRot; }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    /**
     * Every pitch is clamped to -90..90 here; the game's setXRot only rejects non-finite values
     * and leaves clamping to moveTo.
     */
    public void setXRot(float xRot) { this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }

    /**
     * Gives the body yaw; the game's Entity returns 0 here and only living entities keep a head
     * yaw.
     */
    public float getYHeadRot() { return yRot; }

    public void setYHeadRot(float yHeadRot) {}

    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    /** The unit vector that the body faces. */
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(getXRot(), getYRot()); }

    /** The unit vector that the eyes face. */
    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(getXRot(), getYHeadRot()); }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { setDeltaMovement(new Vec3(dx, dy, dz)); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    /** The block that the eyes look at within the distance, or a miss. */
    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition();
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- state ---------------------------------------------------------------

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    public void discard() { removed = true; }

    public void setPose(Pose pose) { this.pose = pose; }

    /** The host has no sprinting. */
    public boolean isSprinting() { return false; }

    /**
     * Derived from pose and water here, where the game reads a synced swimming flag.
     */
    public boolean isSwimming() { return pose == Pose.SWIMMING && isInWater(); }

    /**
     * Looks up the fluid at the feet block on every call; the game reads a flag set during the
     * tick from the bounding box touching water.
     */
    public boolean isInWater() { return level.getFluidState(blockPosition()).is(FluidTags.WATER); }

    public boolean isUnderWater() { return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(FluidTags.WATER); }

    public Component getName() { return customName != null ? customName : Component.literal(type.getDescriptionName()); }

    public Component getCustomName() { return customName; }

    public void setCustomName(Component name) { this.customName = name; }

    /** Forge: the mod's own data kept with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public void sendSystemMessage(Component message) {}

    public boolean hurt(DamageSource source, float amount) { return false; }

    /**
     * Always plays in the NEUTRAL category, even for silent entities; the game skips silent
     * entities and uses the entity's own sound source.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level.playSound(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    // ---- ticking -----------------------------------------------------------------

    public void tick() { baseTick(); }

    /**
     * tickCount is counted up here; in the game the level does that before it calls tick.
     */
    public void baseTick() { tickCount++; }

    // ---- saving --------------------------------------------------------------------

    /** Saves the entity with its type id, as a level saves its entities. */
    public CompoundTag saveWithId(CompoundTag tag) {
        tag.putString("id", EntityType.getKey(type).toString());
        ListTag pos = new ListTag();
        for (double d : new double[] {x, y, z}) pos.add(numeric(d));
        tag.put("Pos", pos);
        // Separate Yaw and Pitch floats stand where the game writes a Rotation list, and the name
        // is saved as plain text rather than the game's JSON, so these tags differ from real
        // saves.
        tag.putFloat("Yaw", yRot);
        tag.putFloat("Pitch", xRot);
        tag.putUUID("UUID", uuid);
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (persistentData != null) tag.put("ForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        yRot = tag.getFloat("Yaw");
        xRot = tag.getFloat("Pitch");
        uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        if (tag.contains("ForgeData")) persistentData = tag.getCompound("ForgeData");
        readAdditionalSaveData(tag);
    }

    private static NumericTag numeric(double d) {
        CompoundTag t = new CompoundTag();
        t.putDouble("v", d);
        return (NumericTag) t.get("v");
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}

    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + String.format(", x=%.2f, y=%.2f, z=%.2f]", x, y, z);
    }
}
