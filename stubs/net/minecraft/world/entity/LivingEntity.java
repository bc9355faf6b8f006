// Stand-in for Minecraft 1.21.1's LivingEntity: health, attributes, effects, equipment, damage and death, and plain movement.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;

public abstract class LivingEntity extends Entity {
    private final AttributeSupplier attributeDefaults;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float yHeadRot;
    protected boolean jumping;
    protected boolean dead;
    private Collection<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributeDefaults = DefaultAttributes.getSupplier(type);
        this.health = getMaxHealth();
    }

    // ---- attributes and health -----------------------------------------------

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        if (!attributeDefaults.hasAttribute(attribute)) return null;
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(attributeDefaults.getBaseValue(a)));
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance i = getAttribute(attribute);
        return i == null ? attribute.value().getDefaultValue() : i.getValue();
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }

    public float getMaxHealth() {
        return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    /**
     * Turning the body turns the head too; the game's setYRot leaves the head yaw alone.
     */
    @Override
    public void setYRot(float yRot) {
        super.setYRot(yRot);
        this.yHeadRot = yRot;
    }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    // ---- effects -----------------------------------------------------------------

    public boolean addEffect(MobEffectInstance effect) {
        // Replaces any instance of the same effect and always reports success; the game merges
        // with the current instance, can refuse the effect and fires Forge's effect events.
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return effects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return effects.get(effect); }

    public Collection<MobEffectInstance> getActiveEffects() { return effects.values(); }

    // ---- equipment -----------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    // ---- sight -----------------------------------------------------------------------

    /** Whether no block stands between the two pairs of eyes (within 128 blocks). */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    // ---- damage and death -------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isDeadOrDying()) return false;
        ForgeHooks.onLivingDamage(this, source, amount);
        // Subtracts the amount as given, with none of the armour, resistance or post-hit
        // invulnerability ticks the game applies.
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead) return;
        ForgeHooks.onLivingDeath(this, source);
        dead = true;
        setHealth(0);
        capturedDrops = new ArrayList<>();
        dropAllDeathLoot(source);
        Collection<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        ForgeHooks.onLivingDrops(this, source, drops);
        drops.forEach(level()::addFreshEntity);
        // Removal comes at once here; the game waits for the 20-tick death animation.
        removeAfterDeath();
    }

    protected void removeAfterDeath() { discard(); }

    /** Drops what the entity leaves behind; the drops are captured for LivingDropsEvent. */
    protected void dropAllDeathLoot(DamageSource source) {}

    protected void spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty()) return;
        ItemEntity item = new ItemEntity(level(), getX(), getY() + 0.5, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (capturedDrops != null) capturedDrops.add(item);
        else level().addFreshEntity(item);
    }

    // ---- ticking and movement ---------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        aiStep();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        effects.values().removeIf(e -> !e.tick());
    }

    public void aiStep() {
        if (!level().isClientSide()) travel(Vec3.ZERO);
    }

    public boolean canStandOnFluid(FluidState fluid) { return false; }

    /** Moves by the motion: blocked by solid blocks, one-block steps up, gravity. */
    public void travel(Vec3 travelVector) {
        Vec3 d = getDeltaMovement();
        double nx = getX() + d.x, nz = getZ() + d.z, ny = getY();
        if (jumping && isInWater()) ny += 0.1;
        if (d.x != 0 || d.z != 0) {
            BlockPos feet = BlockPos.containing(nx, ny, nz);
            if (blocks(feet) || blocks(feet.above())) {
                // Climbs a full block; the game's default step height for living entities is 0.6,
                // so they must jump.
                if (!blocks(feet.above()) && !blocks(feet.above(2))) ny = feet.getY() + 1;
                else {
                    nx = getX();
                    nz = getZ();
                }
            }
        }
        BlockPos below = BlockPos.containing(nx, ny - 0.01, nz);
        BlockState floor = level().getBlockState(below);
        boolean standing = floor.isSolid() || (!floor.getFluidState().isEmpty() && canStandOnFluid(floor.getFluidState()));
        double fall = d.y;
        if (standing) {
            fall = 0;
            if (ny - below.getY() - 1 < 0.01) ny = below.getY() + 1;
        } else if (!isInWater() || !jumping) {
            // Gravity of 0.08 with no air drag, capped at -3.92; the game also scales vertical
            // motion by 0.98 each tick.
            fall = Math.max(fall - 0.08, -3.92);
            double landing = ny + fall;
            for (int y = below.getY(); y >= Math.floor(landing); y--) {
                if (level().getBlockState(new BlockPos(below.getX(), y, below.getZ())).isSolid()) {
                    landing = y + 1;
                    fall = 0;
                    standing = true;
                    break;
                }
            }
            ny = Math.max(landing, level().getMinBuildHeight() - 64);
        }
        setOnGround(standing);
        setPos(nx, ny, nz);
        // Keeps 60% of horizontal motion in air and on ground alike; the game's drag depends on
        // the block underfoot and on being airborne.
        setDeltaMovement(d.x * 0.6, fall, d.z * 0.6);
        // Discards the entity below the void line; in the game living entities there take
        // out-of-world damage instead.
        if (getY() < level().getMinBuildHeight() - 64) discard();
    }

    private boolean blocks(BlockPos pos) { return level().getBlockState(pos).isSolid(); }

    // ---- saving ------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        List<ItemStack> gear = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) gear.add(getItemBySlot(slot));
        tag.put("Equipment", ItemStack.saveAll(gear));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        health = tag.getFloat("Health");
        List<ItemStack> gear = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) gear.add(ItemStack.EMPTY);
        ItemStack.loadAll(tag.getList("Equipment", 10), gear);
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, gear.get(slot.ordinal()));
    }
}
