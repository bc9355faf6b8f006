// Stand-in for GeckoLib 4's AnimatableManager: the controllers that the animatable registers.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final List<AnimationController<?>> controllers = new ArrayList<>();

    public AnimatableManager(GeoAnimatable animatable) { animatable.registerControllers(new ControllerRegistrar(controllers)); }

    /**
     * GeckoLib returns a map keyed by controller name; this stub returns a list in the order
     * added.
     */
    public List<AnimationController<?>> getAnimationControllers() { return Collections.unmodifiableList(controllers); }

    public static class ControllerRegistrar {
        private final List<AnimationController<?>> controllers;

        ControllerRegistrar(List<AnimationController<?>> controllers) { this.controllers = controllers; }

        public ControllerRegistrar add(AnimationController<?>... added) {
            Collections.addAll(controllers, added);
            return this;
        }
    }
}
