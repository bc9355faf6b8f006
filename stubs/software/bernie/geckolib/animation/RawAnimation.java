// Stand-in for GeckoLib 4's RawAnimation: the named animations to play, in order.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() { return new RawAnimation(); }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, true));
        return this;
    }

    public List<Stage> getAnimationStages() { return stages; }

    /**
     * Loop is a plain flag here; GeckoLib's Stage holds a loop type instead.
     */
    public record Stage(String animationName, boolean loop) {}
}
