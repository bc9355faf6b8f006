// Stand-in for FML's mod loading: finds the mod named in META-INF/mods.toml, constructs it with its own mod bus,
// registers its @Mod.EventBusSubscriber classes, and fires the registration events.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static boolean loaded;
    private static final Map<EntityType<?>, EntityRendererProvider<?>> RENDERERS = new HashMap<>();

    private ModLoader() {}

    /** Loads the mod once per process; the renderer providers that it registers are put into the map. */
    public static synchronized void loadMods(Map<EntityType<?>, EntityRendererProvider<?>> rendererProviders) {
        rendererProviders.putAll(RENDERERS);
        if (loaded) return;
        loaded = true;
        Items.AIR.getDefaultMaxStackSize(); // the vanilla blocks and items are registered before the mod's
        URL toml = ModLoader.class.getClassLoader().getResource("META-INF/mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/mods.toml on the classpath");
        String modId;
        try (InputStream in = toml.openStream()) {
            Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Only the first modId in mods.toml is loaded, whereas FML loads every mod the file
            // lists.
            if (!m.find()) throw new IllegalStateException("mods.toml names no modId");
            modId = m.group(1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Class<?>> classes = scan(toml);
        IEventBus modBus = new EventBus();
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) construct(c);
        }
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || !sub.modid().equals(modId) || !Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        // RegisterEvent is posted only for blocks and entity types, where Forge posts it for every
        // registry, and none of FML's setup events, such as FMLCommonSetupEvent or
        // FMLClientSetupEvent, is ever fired.
        modBus.post(new RegisterEvent(ForgeRegistries.BLOCKS));
        modBus.post(new RegisterEvent(ForgeRegistries.ENTITY_TYPES));
        modBus.post(new EntityAttributeCreationEvent());
        modBus.post(new SpawnPlacementRegisterEvent());
        modBus.post(new EntityRenderersEvent.RegisterRenderers(RENDERERS));
        rendererProviders.putAll(RENDERERS);
    }

    private static void construct(Class<?> modClass) {
        try {
            modClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modClass, e);
        }
    }

    /** Every class in the classpath root that holds mods.toml. */
    private static List<Class<?>> scan(URL toml) {
        List<Class<?>> classes = new ArrayList<>();
        try {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.relativize(p).toString().replace('/', '.').replace('\\', '.');
                    classes.add(Class.forName(name.substring(0, name.length() - 6), false, ModLoader.class.getClassLoader()));
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Could not scan the mod's classes", e);
        }
        return classes;
    }
}
