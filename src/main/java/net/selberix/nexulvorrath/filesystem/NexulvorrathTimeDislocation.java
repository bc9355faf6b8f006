package net.selberix.nexulvorrath.filesystem;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;

/**
 * Applies dislocation to perceived timestamps of LoggedEvents based on the
 * depth of the player's event log.
 *
 * Deeper logs push the perceived time further away from the real time.
 */
public class NexulvorrathTimeDislocation {

    private static final DateTimeFormatter DISPLAY_FORMAT =
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    // Unidades de tiempo en milisegundos
    private static final long HOURS = 3600000L;
    private static final long DAYS = 86400000L;

    /**
     * Aplica un offset aleatorio al perceivedTimeMillis de un evento.
     * No hace nada si el log tiene menos de 7 eventos.
     *
     * @param event       El evento al que aplicar el offset
     * @param logDepth    Número de eventos en el log del jugador (indica "profundidad")
     * @param worldStart  Timestamp real de cuando el mundo fue creado/jugado por primera vez
     * @param random      Fuente de aleatoriedad para el offset
     */
    public static void applyDislocation(
            NexulvorrathMemoryData.LoggedEvent event,
            int logDepth,
            long worldStart,
            Random random) {

        // Below 7 events perceivedTimeMillis is left as it was. Depths 7, 15 and 25 mark the start
        // of each stronger tier.
        if (logDepth < 7) return; // Nivel 1: semántica invisible, sin time drift

        if (logDepth < 15) {
            // Nivel 2: drift retroactivo menor (1-6 horas hacia atrás)
            long offsetHours = 1 + random.nextInt(6);
            // nextInt(6) gives 0-5, so the shift is 1-6 hours. For example, 3 hours moves the time
            // back 10,800,000 ms.
            event.perceivedTimeMillis = event.realTimeMillis - (offsetHours * HOURS);

        } else if (logDepth < 25) {
            // Nivel 3: drift suelto (puede ser hacia atrás o adelante)
            float strategy = random.nextFloat();
            long offsetHours;
            // There is a roughly even split. nextInt(66) gives 6-71 hours back, and nextInt(12)
            // gives 1-12 hours forward.
            if (strategy < 0.5f) {
                // Hacia atrás: 6-71 horas
                offsetHours = 6 + random.nextInt(66);
                event.perceivedTimeMillis = event.realTimeMillis - (offsetHours * HOURS);
            } else {
                // Hacia adelante: 1-12 horas
                offsetHours = 1 + random.nextInt(12);
                event.perceivedTimeMillis = event.realTimeMillis + (offsetHours * HOURS);
            }
        } else {
            // Nivel 4: disociación total
            long realAge = event.realTimeMillis - worldStart;
            // Events more than 48 hours after worldStart are placed in the world's first 12 hours.
            // The result ignores realTimeMillis, so it can land days earlier.
            if (realAge > 2 * DAYS) {
                // Si el mundo es viejo, el evento se percibe en las primeras 12 horas del mundo
                long displacement = (long)(random.nextDouble() * 12 * HOURS);
                // Posición invertida en la línea temporal
                event.perceivedTimeMillis = worldStart + displacement;
            } else {
                // Mundo nuevo: 12-71 horas hacia atrás
                long offsetHours = 12 + random.nextInt(60);
                // Shifts 12-71 hours back, which can fall before worldStart.
                event.perceivedTimeMillis = event.realTimeMillis - (offsetHours * HOURS);
            }
        }
    }

    /**
     * Devuelve el timestamp percibido de un evento formateado para mostrarse
     * en pantalla.
     */
    public static String formatPerceived(NexulvorrathMemoryData.LoggedEvent event) {
        // Siempre mostramos el percibido, que puede ser != real
        return formatMillis(event.perceivedTimeMillis);
    }

    /**
     * Devuelve el timestamp real (sin drift) formateado.
     */
    public static String formatReal(NexulvorrathMemoryData.LoggedEvent event) {
        return formatMillis(event.realTimeMillis);
    }

    /**
     * Devuelve si el timestamp percibido difiere del real en más de 1 minuto.
     */
    public static boolean isDislocated(NexulvorrathMemoryData.LoggedEvent event) {
        // The 60,000 ms limit matches the "not yet drifted" test in applyRetroactiveDislocation.
        // Keep the two values equal.
        return Math.abs(event.perceivedTimeMillis - event.realTimeMillis) > 60_000L;
    }

    /**
     * Devuelve el offset de dislocación en horas (positivo = futuro percibido,
     * negativo = pasado percibido).
     */
    public static double getDislocationHours(NexulvorrathMemoryData.LoggedEvent event) {
        // Example: a perceived time 5,400,000 ms behind real gives -1.5.
        return (event.perceivedTimeMillis - event.realTimeMillis) / (double) HOURS;
    }

    // ===== Útil =====

    private static String formatMillis(long millis) {
        // Uses the JVM default zone, so the same millis can display differently on machines set to
        // other zones.
        LocalDateTime dt = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(millis),
                ZoneId.systemDefault());
        return DISPLAY_FORMAT.format(dt);
    }

    /**
     * Aplica drift retroactivo a eventos ya existentes que no tienen drift aplicado.
     */
    public static void applyRetroactiveDislocation(
            NexulvorrathMemoryData memoryData,
            UUID playerId,
            Random random) {

        List<NexulvorrathMemoryData.LoggedEvent> log = memoryData.getEventLog(playerId);
        if (log.isEmpty()) return;

        int logDepth = log.size();
        if (logDepth < 7) return;

        long worldStart = memoryData.getRealMillisSinceWorldFirstSeen() > 0
                ? System.currentTimeMillis() - memoryData.getRealMillisSinceWorldFirstSeen()
                : System.currentTimeMillis() - 7L * DAYS; // Fallback: asumir 7 días

        // Aplicar drift retroactivo a un máximo de 5 eventos
        // que aún no tengan drift (diferencia de 1 minuto o menos)
        int applied = 0;
        for (NexulvorrathMemoryData.LoggedEvent event : log) {
            // At most 5 events are changed per call.
            if (applied >= 5) break;
            // Skips events already more than a minute off, so drift is never stacked on drift.
            if (Math.abs(event.perceivedTimeMillis - event.realTimeMillis) > 60_000L) continue;
            // Solo eventos antiguos (de la primera mitad del log)
            int eventIndex = log.indexOf(event);
            // Only the older half qualifies. With 11 events, 11 / 2 = 5, so indices 0-4 are
            // eligible.
            if (eventIndex >= logDepth / 2) continue;
            // Drift suave hacia atrás
            long offsetHours = 1 + random.nextInt(8);
            event.perceivedTimeMillis = event.realTimeMillis - (offsetHours * HOURS);
            applied++;
        }

        // Marked dirty only when an event changed, so an untouched log is not flagged for saving.
        if (applied > 0) memoryData.setDirty();
    }
}
