/*
 * Runs one game of the launcher's Main for a test. start clears ./nexulvorrath/ and then opens;
 * open starts Main on a world folder with the player Steve and collects each output line through a
 * callback. run passes action lines to Main one at a time and returns this, so calls can chain.
 * The output list is written by the callback and copied by lines() under the same lock, so callers
 * scan a snapshot while the game runs. read resolves mod files against the working directory and
 * returns an empty string when the file cannot be read.
 */
package net.selberix.nexulvorrath;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The launcher's game, driven by action lines as a player would type them. */
public final class TestGame {
    /**
     * A relative path resolves against the working directory, not the world folder, so these files
     * outlast a test's temp world until start deletes them.
     */
    public static final Path MOD_FILES = Path.of("nexulvorrath");

    public final Main game;
    private final List<String> out;

    private TestGame(Main game, List<String> out) {
        this.game = game;
        this.out = out;
    }

    /** Starts on the world folder, with ./nexulvorrath/ as a new world would find it. */
    public static TestGame start(Path world) {
        deleteModFiles();
        return open(world);
    }

    /** Starts again on a world folder, keeping ./nexulvorrath/. */
    public static TestGame open(Path world) {
        List<String> out = new ArrayList<>();
        return new TestGame(Main.start(world, "Steve", false, line -> {
            synchronized (out) {
                out.add(line);
            }
        }), out);
    }

    public static void deleteModFiles() {
        if (!Files.exists(MOD_FILES)) return;
        try (Stream<Path> files = Files.walk(MOD_FILES)) {
            // Reverse order visits a folder's contents before the folder, so each folder is empty
            // when deleted. A false result from File.delete is ignored.
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public TestGame run(String... lines) {
        for (String line : lines) game.run(line);
        return this;
    }

    public List<String> lines() {
        synchronized (out) {
            return new ArrayList<>(out);
        }
    }

    public boolean saw(String text) { return lines().stream().anyMatch(l -> l.contains(text)); }

    public ServerLevel overworld() { return game.server().overworld(); }

    public ServerPlayer player() { return game.player(); }

    public static String read(String modFile) {
        try {
            return Files.readString(MOD_FILES.resolve(modFile));
        } catch (IOException e) {
            return "";
        }
    }

    public void stop() { game.stop(); }
}
