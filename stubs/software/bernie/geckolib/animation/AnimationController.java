// Stand-in for GeckoLib 4's AnimationController: asks its handler each frame which animation to play.
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationController<T extends GeoAnimatable> {
    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private RawAnimation currentAnimation;

    /**
     * transitionTicks is stored but never used here, unlike GeckoLib, which blends into a new
     * animation over that many ticks.
     */
    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() { return name; }

    public void setAnimation(RawAnimation animation) { this.currentAnimation = animation; }

    public RawAnimation getCurrentRawAnimation() { return currentAnimation; }

    /** Runs the handler for this frame; STOP clears the animation. */
    @SuppressWarnings("unchecked")
    public void process(AnimationState<?> state) {
        AnimationState<T> s = (AnimationState<T>) state;
        s.withController(this);
        if (handler.handle(s) == PlayState.STOP) currentAnimation = null;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }
}
