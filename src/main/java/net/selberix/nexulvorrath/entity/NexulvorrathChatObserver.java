/*
 * Watches server chat for messages that mention or react to the entity, sorts each one into a
 * reaction type and queues it with a random, wall-clock response time. onChat runs only when the
 * overworld saved data names a main target. It first hands the raw message to any
 * NexulvorrathEntity near the sender. It then filters, classifies and queues the lowercased text
 * and logs it through NexulvorrathFileSystem. The queue is one static list shared by all players
 * and capped at MAX_PENDING; pollReadyObservation drains it and hasReadyObservation only inspects
 * it.
 */
package net.selberix.nexulvorrath.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.selberix.nexulvorrath.filesystem.NexulvorrathFileSystem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// ============================================================
// NexulvorrathChatObserver - monitora chat dei player
// ============================================================

@Mod.EventBusSubscriber(modid = "nexulvorrath", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class NexulvorrathChatObserver {

    /**
     * One queued chat reaction; respondAfterMillis is an absolute epoch time in milliseconds, not
     * a delay, so readiness is decided by comparing it with the current clock.
     */
    public static class ChatObservation {
        public final String speakerName;
        public final String message;
        public final ObservationType type;
        public final long recordedMillis;
        public final long respondAfterMillis; // quando diventa "pronto"

        public ChatObservation(String speakerName, String message,
                               ObservationType type, long respondAfterMillis) {
            this.speakerName = speakerName;
            this.message = message;
            this.type = type;
            this.recordedMillis = System.currentTimeMillis();
            this.respondAfterMillis = respondAfterMillis;
        }

        public boolean isReadyForResponse() {
            return System.currentTimeMillis() >= respondAfterMillis;
        }
    }

    /**
     * Result of classify; IGNORE makes onChat drop the message before anything is queued or
     * logged.
     */
    public enum ObservationType {
        DOUBT,        // dubbi sull'esistenza dell'entità
        CHALLENGE,    // sfide e minacce
        QUESTION,     // domande rivolte all'entità
        FEAR,         // paura espressa
        PLAN,         // piani per il futuro
        IGNORE        // non rilevante
    }

    // Osservazioni in attesa
    private static final List<ChatObservation> pendingObservations = new ArrayList<>();
    /**
     * Upper bound on the queue: once an add pushes it past 20 entries, the oldest entry is
     * dropped.
     */
    private static final int MAX_PENDING = 20;

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        ServerPlayer sender = event.getPlayer();
        // Only server-side levels are handled; the bound level is also the one searched for nearby
        // entities below.
        if (!(sender.level() instanceof ServerLevel level)) return;

        // Saved data is always read from the overworld, whatever dimension the sender is in.
        ServerLevel overworld = level.getServer().overworld();
        NexulvorrathSavedData data =
                NexulvorrathSavedData.get(overworld);

        UUID targetId = data.getMainTargetId();
        if (targetId == null) return; // nessun target attivo

        // Each NexulvorrathEntity within 30 blocks of the sender's bounding box gets the
        // original-case message before the significance filter, so it sees every chat line while a
        // target exists, not only the queued ones.
        for (NexulvorrathEntity entity : level.getEntitiesOfClass(NexulvorrathEntity.class, sender.getBoundingBox().inflate(30.0)))
            entity.onPossibleFinalQuestion(level, sender, event.getMessage().getString());

        // Lowercasing lets every keyword check below use lowercase phrases; the queued observation
        // also stores this lowercased text.
        String msg = event.getMessage().getString().toLowerCase();
        String senderName = sender.getName().getString();

        // Ignora messaggi non rilevanti
        if (!isSignificant(msg)) return;

        ObservationType type = classify(msg);
        if (type == ObservationType.IGNORE) return;

        // Calcola quando l'entità "risponde"
        long delayMillis;
        // Each type maps to its own range in days; e.g. a QUESTION gets randomDelay(1, 7), between
        // 86,400,000 and 604,800,000 ms from now.
        switch (type) {
            case DOUBT -> {
                delayMillis = randomDelay(3, 14); // 3-14 giorni
            }
            case CHALLENGE -> {
                delayMillis = randomDelay(7, 30);
            }
            case QUESTION -> {
                delayMillis = randomDelay(1, 7);
            }
            case FEAR -> {
                delayMillis = randomDelay(14, 60);
            }
            case PLAN -> {
                delayMillis = randomDelay(1, 3);
            }
            default -> {
                delayMillis = Long.MAX_VALUE;
            }
        }

        long respondAfter = System.currentTimeMillis() + delayMillis;
        ChatObservation obs = new ChatObservation(senderName, msg, type, respondAfter);
        // Appended at the tail, so the list stays in arrival order.
        pendingObservations.add(obs);

        // Caso speciale per "fake" — genera sempre il file di conclusione
        if (type == ObservationType.DOUBT && (msg.contains("scared") || msg.contains("afraid")
        || msg.contains("not real") || msg.contains("fake") || msg.contains("not scared"))) {
            // Only DOUBT messages reach this, so the text must first hit a DOUBT phrase and also
            // contain one of these words; e.g. "nexulvorrath is fake, i'm not scared" writes the
            // conclusion file at once, regardless of the queued delay.
            NexulvorrathFileSystem.writeFearAnalysisConclusion();
        }

        // Limita la coda
        if (pendingObservations.size() > MAX_PENDING) {
            // Index 0 is the oldest entry; since the cap is checked after every single add, the
            // list holds at most 20 entries when onChat returns.
            pendingObservations.remove(0);
        }

        // Registra nel log
        NexulvorrathFileSystem.appendObservation("CHAT_REFERENCE",
                sender.blockPosition(),
                "speaker:" + senderName + " type:" + type.name() + " respond_after_days:" + String.format("%.1f", delayMillis / 86400000.0));
    }

    /**
     * Ritorna una osservazione pronta per la risposta, o null.
     */
    public static ChatObservation pollReadyObservation() {
        // Scans in arrival order and removes only the first ready entry, which need not be the
        // oldest; returning right after the removal keeps the index loop from skipping elements,
        // and null means nothing is due yet.
        for (int i = 0; i < pendingObservations.size(); i++) {
            ChatObservation obs = pendingObservations.get(i);
            if (obs.isReadyForResponse()) {
                pendingObservations.remove(i);
                return obs;
            }
        }
        return null;
    }

    /** Controlla se ci sono osservazioni pronte (senza rimuoverle) */
    public static boolean hasReadyObservation() {
        // Same readiness test as pollReadyObservation, but the queue is left untouched.
        return pendingObservations.stream().anyMatch(ChatObservation::isReadyForResponse);
    }

    // ── Classificazione ────────────────────────────────────────────────────

    private static boolean isSignificant(String msg) {
        // First gate in onChat: the lowercased text must contain one of these phrases, so e.g.
        // "i'll find you" alone is dropped here even though classify would call it CHALLENGE.
        return msg.contains("nexulvorrath") || msg.contains("the entity")
                || msg.contains("the thing") || msg.contains("it's watching")
                || msg.contains("is it real") || msg.contains("i dare")
                || msg.contains("i'll kill") || msg.contains("i can hear")
                || msg.contains("behind me") || msg.contains("did you see")
                || msg.contains("what was that") || msg.contains("i'm going to find")
                || msg.contains("i don't believe") || msg.contains("it can't hear")
                || msg.contains("watching us") || msg.contains("can it hear");
    }

    /**
     * The first matching group wins, in the order DOUBT, CHALLENGE, QUESTION, FEAR, PLAN; e.g.
     * "i'll kill nexulvorrath" matches "kill" and is CHALLENGE, never PLAN, and "why is it behind
     * me" is QUESTION before FEAR.
     */
    private static ObservationType classify(String msg) {
        if (msg.contains("not real") || msg.contains("don't believe")
                || msg.contains("fake") || msg.contains("it can't")
                || msg.contains("doesn't exist")) return ObservationType.DOUBT;

        if (msg.contains("kill") || msg.contains("destroy")
                || msg.contains("i dare") || msg.contains("fight")
                || msg.contains("i'll find"))
            return ObservationType.CHALLENGE;

        if (msg.contains("what are you") || msg.contains("are you there") || msg.contains("why")
                || msg.contains("what do you want") || msg.contains("can you hear"))
            return ObservationType.QUESTION;

        if (msg.contains("scared") || msg.contains("afraid") || msg.contains("terrified")
                || msg.contains("behind me") || msg.contains("i heard"))
            return ObservationType.FEAR;

        if (msg.contains("i'm going to") || msg.contains("i will") || msg.contains("i'll"))
            return ObservationType.PLAN;

        return ObservationType.IGNORE;
    }

    // ── Utility ────────────────────────────────────────────────────────────

    private static long randomDelay(int minDays, int maxDays) {
        // Widening to long before multiplying matters: 30 days is 2,592,000,000 ms, beyond the int
        // range.
        long min = (long) minDays * 24 * 60 * 60 * 1000;
        long max = (long) maxDays * 24 * 60 * 60 * 1000;
        // Math.random() lies in [0, 1), so the result lies in [min, max); for (3, 14) that is from
        // 259,200,000 up to just under 1,209,600,000 ms.
        return min + (long)(Math.random() * (max - min));
    }
}
