// Stand-in for Minecraft 1.21.1's Player: a named profile with an inventory; its hands and armour are inventory slots.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Only three attributes; the real Player also adds attack speed, luck and interaction
        // ranges.
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_DAMAGE, 1.0);
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    public abstract boolean isCreative();

    public abstract boolean isSpectator();

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** A player drops the whole inventory. */
    @Override
    protected void dropAllDeathLoot(DamageSource source) {
        // Drops everything regardless of the keepInventory game rule, which the real Player checks
        // first.
        for (ItemStack stack : inventory.removeAll()) spawnAtLocation(stack);
    }

    /** Players move only as the host moves them. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 travelVector) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saves only health, inventory and selected slot; the real Player also saves experience,
        // food and abilities.
        tag.putFloat("Health", getHealth());
        tag.put("Inventory", inventory.save());
        tag.putInt("SelectedItemSlot", inventory.selected);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setHealth(tag.getFloat("Health"));
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
    }
}
