// Stand-in for Minecraft 1.21.1's Mob: goals, target, navigation, look control and spawning.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    protected final GoalSelector goalSelector = new GoalSelector();
    protected final GoalSelector targetSelector = new GoalSelector();
    protected final PathNavigation navigation;
    protected final LookControl lookControl;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.navigation = new PathNavigation(this);
        this.lookControl = new LookControl(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED).add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {}

    /**
     * Only hands back the group data, whereas Minecraft's also gives the follow range a random
     * bonus and may make the mob left-handed.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType,
                                        SpawnGroupData spawnGroupData) {
        return spawnGroupData;
    }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public PathNavigation getNavigation() { return navigation; }

    public LookControl getLookControl() { return lookControl; }

    public int getMaxHeadXRot() { return 40; }

    public void setPersistenceRequired() { persistenceRequired = true; }

    public void setNoAi(boolean noAi) { this.noAi = noAi; }

    public boolean isNoAi() { return noAi; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    /** Attacks with the attack damage attribute. */
    public boolean doHurtTarget(Entity target) {
        return target.hurt(new DamageSource("mob", this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    @Override
    protected void dropAllDeathLoot(DamageSource source) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (random.nextFloat() < dropChances.getOrDefault(slot, 0.085F)) spawnAtLocation(getItemBySlot(slot));
        }
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide() && !noAi) serverAiStep();
        if (!noAi) super.aiStep(); // a mob without AI does not move at all, not even when pushed
    }

    /** Goals, then navigation, then looking. */
    protected void serverAiStep() {
        if (target != null && (!target.isAlive() || target.level() != level())) target = null;
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        lookControl.tick();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
    }
}
