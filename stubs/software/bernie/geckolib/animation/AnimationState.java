// Stand-in for GeckoLib 4's AnimationState: what a controller's handler sees for one frame.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationState<T extends GeoAnimatable> {
    private final float partialTick;
    private final boolean isMoving;
    private AnimationController<T> controller;

    /**
     * The animatable, limbSwing and limbSwingAmount are dropped here, whereas GeckoLib's
     * AnimationState keeps and exposes them.
     */
    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.partialTick = partialTick;
        this.isMoving = isMoving;
    }

    public float getPartialTick() { return partialTick; }

    public boolean isMoving() { return isMoving; }

    void withController(AnimationController<T> controller) { this.controller = controller; }

    public void setAnimation(RawAnimation animation) { controller.setAnimation(animation); }

    public PlayState setAndContinue(RawAnimation animation) {
        setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
