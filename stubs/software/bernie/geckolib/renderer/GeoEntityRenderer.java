// Stand-in for GeckoLib 4's GeoEntityRenderer: loads the files that the model names, runs the animation
// controllers each frame, checks that each animation played is in the animation file, and prints its first play.
package software.bernie.geckolib.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.model.GeoModel;

public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;
    private Set<String> animationNames;
    private final Map<Integer, Vec3> lastPositions = new HashMap<>();
    private final Map<Integer, Set<String>> played = new HashMap<>();

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public void render(T entity, float partialTick) {
        // Files are read once per renderer, from the classpath and for the first entity drawn,
        // whereas GeckoLib loads them through resource reloading and looks them up per entity.
        if (animationNames == null) {
            JsonObject geo = readJson(model.getModelResource(entity));
            if (!geo.has("minecraft:geometry")) throw new IllegalStateException("No geometry in " + model.getModelResource(entity));
            TextureManager.load(model.getTextureResource(entity));
            animationNames = readJson(model.getAnimationResource(entity)).getAsJsonObject("animations").keySet();
        }
        Vec3 last = lastPositions.put(entity.getId(), entity.position());
        // Movement means a horizontal shift of over 0.01 blocks since this entity's last frame
        // (1.0E-4 is its square), false on its first frame; GeckoLib uses limb swing instead.
        boolean moving = last != null && last.subtract(entity.position()).horizontalDistanceSqr() > 1.0E-4;
        for (AnimationController<?> controller : entity.getAnimatableInstanceCache().getManagerForId(entity.getId()).getAnimationControllers()) {
            controller.process(new AnimationState<>(entity, 0, moving ? 1 : 0, partialTick, moving));
            RawAnimation animation = controller.getCurrentRawAnimation();
            if (animation == null) continue;
            for (RawAnimation.Stage stage : animation.getAnimationStages()) {
                if (!animationNames.contains(stage.animationName())) {
                    throw new IllegalStateException("Could not find animation " + stage.animationName() + " in " + model.getAnimationResource(entity));
                }
                if (played.computeIfAbsent(entity.getId(), id -> new HashSet<>()).add(stage.animationName())) {
                    Minecraft.getInstance().log("[animation] " + entity.getType() + " #" + entity.getId() + " " + stage.animationName());
                }
            }
        }
    }

    private static JsonObject readJson(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        try (InputStream in = GeoEntityRenderer.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) throw new IllegalStateException("Missing resource " + location);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
