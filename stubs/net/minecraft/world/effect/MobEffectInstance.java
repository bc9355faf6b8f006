// Stand-in for Minecraft 1.21.1's MobEffectInstance: an effect with its remaining ticks and level.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    /**
     * ambient and visible are dropped here, while Minecraft keeps both.
     */
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }

    /** Counts one tick down; false once it has run out. */
    public boolean tick() { return --duration > 0; }

    @Override
    public String toString() { return effect.value() + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
