// Stand-in for Minecraft 1.21.1's TextureManager: reads a PNG texture from assets/<namespace>/<path> on the classpath.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

public final class TextureManager {
    private static final Map<ResourceLocation, BufferedImage> LOADED = new ConcurrentHashMap<>();

    private TextureManager() {}

    public static BufferedImage load(ResourceLocation texture) {
        return LOADED.computeIfAbsent(texture, t -> {
            String path = "assets/" + t.getNamespace() + "/" + t.getPath();
            try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
                BufferedImage image = in == null ? null : ImageIO.read(in);
                // A missing or unreadable file throws in this stub, while the real texture manager
                // logs a warning and uses the missing texture instead.
                if (image == null) throw new IllegalStateException("Missing or unreadable texture " + t);
                return image;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
