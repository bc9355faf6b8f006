package net.selberix.nexulvorrath.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Клиентский обработчик мгновенного приглушения звука.
 *
 * При вызове {@link #trigger()} заглушает звуковые категории из
 * {@code SILENCED_CATEGORIES}, затем через {@value #SILENCE_DURATION_TICKS}
 * тиков восстанавливает исходные уровни.
 */
@Mod.EventBusSubscriber(
        modid = "nexulvorrath",
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public class NexulvorrathSilenceHandler {

    /** Категории звука, которые заглушаются. */
    private static final SoundSource[] SILENCED_CATEGORIES = {
            SoundSource.AMBIENT,
            SoundSource.WEATHER,
            SoundSource.BLOCKS,
            SoundSource.HOSTILE,
            SoundSource.NEUTRAL,
    };

    /** 100 тиков = 5 секунд. */
    private static final int SILENCE_DURATION_TICKS = 100;

    /** Счётчик тиков до восстановления. -1 = не активен. */
    private static int ticksRemaining = -1;

    /** Исходные уровни каждой категории для восстановления. */
    private static final Map<SoundSource, Float> savedVolumes = new HashMap<>();

    /**
     * Запускает приглушение.
     *
     * Сохраняет текущие уровни категорий через
     * {@link net.minecraft.client.Options#getSoundSourceVolume(SoundSource)},
     * затем принудительно устанавливает их в 0.0f.
     */
    public static void trigger() {
        // Ignoring re-triggers keeps the saved volumes at their pre-silence levels instead of the
        // zeros.
        if (ticksRemaining >= 0) return; // уже активно — не стакаем

        Minecraft mc = Minecraft.getInstance();

        // Volumes are read from the options but only changed in the sound manager. The options
        // themselves are not written here.
        for (SoundSource category : SILENCED_CATEGORIES) {
            // Сохраняем исходный уровень перед заглушением
            float saved = mc.options.getSoundSourceVolume(category);
            // put replaces any earlier entry, so each category keeps a single saved value.
            savedVolumes.put(category, saved);
            // Устанавливаем 0 через звуковой менеджер
            mc.getSoundManager().updateSourceVolume(category, 0.0f);
        }

        // 100 ticks is about 5 s at 20 ticks per second.
        ticksRemaining = SILENCE_DURATION_TICKS;
    }

    /**
     * Считает тики и восстанавливает звуки после таймаута.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent.Post event) {
        if (ticksRemaining < 0) return;

        ticksRemaining--;
        // The counter is decremented first. Starting from 100, volumes are restored on the 100th
        // client tick after trigger.
        if (ticksRemaining > 0) return;

        // Время вышло — восстанавливаем исходные уровни
        Minecraft mc = Minecraft.getInstance();
        // Restores the values captured at trigger time.
        for (var entry : savedVolumes.entrySet()) {
            mc.getSoundManager().updateSourceVolume(entry.getKey(), entry.getValue());
        }
        savedVolumes.clear();
        // Returning to -1 marks the handler inactive, so trigger can run again.
        ticksRemaining = -1;
    }
}
