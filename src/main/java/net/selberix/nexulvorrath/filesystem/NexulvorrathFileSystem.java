/*
 * Writes a Minecraft observer's record of one player into plain files under a nexulvorrath folder
 * in the working directory: append-only text logs, a JSON profile that is replaced in full on each
 * write, per-place JSON anchors, and write-once conclusion and question files. ensureStructure
 * must run first, because it sets the static directory fields that every writer checks, and until
 * then all writes return without effect. periodicFlush chains the profile, the stalker log, the
 * home anchor and an observation line. updateAnchor also feeds memory.log and observations.dat.
 * The anchor queries read last_visit back with the same TIMESTAMP pattern, and I/O errors are
 * swallowed throughout.
 */
package net.selberix.nexulvorrath.filesystem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.selberix.nexulvorrath.data.NexulvorrathHabitData;
import net.selberix.nexulvorrath.data.NexulvorrathMemoryData;
import net.selberix.nexulvorrath.data.NexulvorrathSavedData;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;

/**
 * FABRICATED REALITY I/O ENGINE.
 *
 * All output is written to "./nexulvorrath/" relative to the game root.
 * Files serve as Nexulvorrath's external, mechanical memory of its subject.
 *
 * File map:
 *   nexulvorrath/
 *     memory.log           — Human-readable event observation record.
 *                            DELIBERATELY CORRUPTED — gaps at catalogued intervals.
 *     observations.dat     — Raw unformatted telemetry stream.
 *     player_profile.json  — Live behavioural profile (overwritten periodically).
 *     stalker_log.txt      — Behavioural state deltas.
 *     anchors/             — One JSON file per registered location anchor.
 *     conclusions/         — World Conclusion System output.
 *                            Static facts that persist in the world.
 *                            Once written, never overwritten.
 *     unresolved/          — Unresolved Questions.
 *                            Incomplete observations, unanswered hypotheses.
 */
public class NexulvorrathFileSystem {

    /**
     * Local wall-clock time at one-second resolution, with no zone. It is also the parser for
     * last_visit in the anchor queries, so changing the pattern makes existing anchor files
     * unparseable there and they get skipped.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    /**
     * Shared by the anchor reads and by writeJson. Pretty printing only changes layout, so the
     * parsed content is the same either way.
     */
    private static final Gson GSON =
            new GsonBuilder().setPrettyPrinting().create();

    /**
     * Stays null until ensureStructure runs, and every log and profile writer returns early while
     * it is null. The three directory fields below gate the anchor, conclusion and unresolved
     * writers the same way.
     */
    private static File root        = null;
    private static File anchorsDir  = null;
    private static File conclusionsDir = null;
    private static File unresolvedDir  = null;

    /**
     * Counts appendMemoryLog calls since the class was loaded, not entries in memory.log. It
     * starts at zero again each run, so gaps land at the same call positions in every session
     * regardless of how long the file already is.
     */
    private static int memoryLogEntryCount = 0;
    /**
     * Call numbers whose memory.log entry is replaced by a corruption notice. Once the count
     * passes the largest value, no more gaps occur in that run.
     */
    private static final Set<Integer> GAP_INDICES = new HashSet<>(Arrays.asList(
            7, 13, 22, 31, 47, 59, 73, 89, 103
    ));

    /**
     * Can be called repeatedly: directories are created if absent and the three seed files get
     * their headers only when missing, so existing logs and the profile are never truncated here.
     * An IOException while seeding skips the remaining seed files, but the directory fields are
     * already set, so later writers still run.
     */
    public static void ensureStructure() {
        try {
            // Relative to the process working directory, so the folder follows wherever the game
            // was launched from.
            root         = new File(".", "nexulvorrath");
            anchorsDir   = new File(root, "anchors");
            conclusionsDir = new File(root, "conclusions");
            unresolvedDir  = new File(root, "unresolved");

            // The mkdirs results are ignored. If creation fails, later writes throw IOException
            // and are dropped silently.
            root.mkdirs();
            anchorsDir.mkdirs();
            conclusionsDir.mkdirs();
            unresolvedDir.mkdirs();

            // The header is written only for a new file, and appendMemoryLog entries follow below
            // it.
            File memLog = new File(root, "memory.log");
            if (!memLog.exists()) {
                try (PrintWriter pw = new PrintWriter(new FileWriter(memLog, false))) {
                    pw.println("// NEXULVORRATH OBSERVATION RECORD");
                    pw.println("// Initialised: " + TIMESTAMP.format(LocalDateTime.now()));
                    pw.println("// Subject acquisition: pending.");
                    pw.println("// --------------------------------------------------");
                }
            }

            // A new telemetry file starts with a STREAM_OPEN line carrying epoch milliseconds, in
            // the same leading-number position as later observation lines.
            File obsDat = new File(root, "observations.dat");
            if (!obsDat.exists()) {
                try (PrintWriter pw = new PrintWriter(new FileWriter(obsDat, false))) {
                    pw.println("STREAM_OPEN " + System.currentTimeMillis());
                }
            }

            // The stub marks the profile as waiting. The first writePlayerProfile call replaces
            // the whole file.
            File profile = new File(root, "player_profile.json");
            if (!profile.exists()) {
                JsonObject stub = new JsonObject();
                stub.addProperty("status", "awaiting_subject");
                stub.addProperty("init_real_time", TIMESTAMP.format(LocalDateTime.now()));
                writeJson(profile, stub);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Append a memory log entry using dislocated perceived time from an event.
     */
    public static void appendMemoryLogDislocated(NexulvorrathMemoryData.LoggedEvent event,
                                                String weight, String note) {
        // Does not touch memoryLogEntryCount, so dislocated entries never become gaps and do not
        // shift which appendMemoryLog calls do.
        if (root == null) return;
        try {
            File f = new File(root, "memory.log");
            try (PrintWriter pw = new PrintWriter(new FileWriter(f, true))) {
                pw.println();
                pw.println("[OBSERVATION]");
                // The time shown comes from NexulvorrathTimeDislocation for this event, not from
                // the current clock, so it can differ from when the line was written.
                pw.println("time: " + NexulvorrathTimeDislocation.formatPerceived(event));
                pw.println("event: " + event.type);
                pw.println("location: " + event.x + ", " + event.y + ", " + event.z);
                pw.println("weight: " + weight);
                if (note != null && !note.isEmpty())
                    pw.println("note: " + note);

                // Mark if event was dislocated
                if (NexulvorrathTimeDislocation.isDislocated(event)) {
                    // The offset line appears only for dislocated events. For example, 1.5 hours
                    // prints as 1.50h, and the format uses the JVM default locale, which can
                    // change the decimal separator.
                    double hours = NexulvorrathTimeDislocation.getDislocationHours(event);
                    pw.println("temporal_offset: " + String.format("%.2fh", hours));
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * Append an observation log entry using dislocated perceived time from an event.
     */
    public static void appendObservationDislocated(NexulvorrathMemoryData.LoggedEvent event,
                                                    String detail) {
        if (root == null) return;
        try {
            File f = new File(root, "observations.dat");
            try (PrintWriter pw = new PrintWriter(new FileWriter(f, true))) {
                String posStr = event.x + " " + event.y + " " + event.z;
                // A detail containing a space is wrapped in double quotes, with inner double
                // quotes turned into single quotes, so it stays one field after the timestamp,
                // type and three coordinates. For example, a b becomes "a b". A single-word detail
                // is written bare, and null becomes -.
                String detailStr = detail != null && detail.contains(" ")
                        ? "\"" + detail.replace("\"", "'") + "\""
                        : (detail != null ? detail : "-");
                // Use the event's perceived time
                pw.println(event.perceivedTimeMillis + " " + event.type.toUpperCase()
                        + " " + posStr + " " + detailStr);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Record an anomaly event with full time dislocation applied.
     *
     * @param event The LoggedEvent containing the perceived timestamp
     * @param weight The emotional weight classification
     * @param note Additional observation notes
     */
    public static void recordAnomalyDislocated(NexulvorrathMemoryData.LoggedEvent event,
                                                String weight, String note) {
        // memory.log omits the note line when note is null or empty. The observation line always
        // gets a detail field, falling back to - for null.
        appendMemoryLogDislocated(event, weight, note);
        appendObservationDislocated(event, note != null ? note : "-");
    }

    /**
     * Append an entry to memory.log in a structured, human-readable format.
     * Every GAP_INDICES entry is deliberately replaced by a corruption notice.
     *
     * @param event  a short label for what occurred, e.g. "aggression_received"
     * @param location BlockPos where the event occurred (can be null)
     * @param weight one of: low | medium | high | critical
     * @param note   brief contextual note
     */
    public static void appendMemoryLog(String event, BlockPos location, String weight, String note) {
        if (root == null) return;
        try {
            File f = new File(root, "memory.log");
            // Incremented before the gap check and before any file is opened, so a call whose
            // write fails still uses up its number.
            memoryLogEntryCount++;

            // Gap entries keep the header but drop the event, location, weight and note. The
            // notice depends on the count modulo 3: call 7 gives 7 % 3 = 1, which prints
            // Observation rejected., and call 47 gives 47 % 3 = 2, which prints the Event skipped
            // notice.
            if (GAP_INDICES.contains(memoryLogEntryCount)) {
                try (PrintWriter pw = new PrintWriter(new FileWriter(f, true))) {
                    pw.println();
                    pw.println("[OBSERVATION]");
                    // Vary the corruption text
                    switch (memoryLogEntryCount % 3) {
                        case 0 -> pw.println("Entry " + memoryLogEntryCount + " missing.");
                        case 1 -> pw.println("Observation rejected.");
                        default -> pw.println("Event skipped. Reason unavailable.");
                    }
                }
                // Returning here stops the real entry from also being written on a gap call.
                return;
            }

            try (PrintWriter pw = new PrintWriter(new FileWriter(f, true))) {
                pw.println();
                pw.println("[OBSERVATION]");
                // Uses the current clock, unlike appendMemoryLogDislocated, so these entries carry
                // their write time.
                pw.println("time: "     + TIMESTAMP.format(LocalDateTime.now()));
                pw.println("event: "    + event);
                // A null location drops the location line, which is what the three-argument
                // overload relies on.
                if (location != null) {
                    pw.println("location: " + location.getX() + ", " + location.getY() + ", " + location.getZ());
                }
                pw.println("weight: "   + weight);
                if (note != null && !note.isEmpty()) pw.println("note: " + note);
            }
        } catch (IOException ignored) {}
    }

    /**
     * Append memory log entry without location.
     */
    public static void appendMemoryLog(String event, String weight, String note) {
        appendMemoryLog(event, null, weight, note);
    }

    /**
     * Append a raw observation line.
     */
    public static void appendObservation(String eventType, BlockPos pos, String detail) {
        if (root == null) return;
        try {
            File f = new File(root, "observations.dat");
            try (PrintWriter pw = new PrintWriter(new FileWriter(f, true))) {
                // A null pos is written as three dashes, so every line keeps the same column
                // count.
                String posStr    = pos != null ? pos.getX() + " " + pos.getY() + " " + pos.getZ() : "- - -";
                String detailStr = detail != null && detail.contains(" ")
                        ? "\"" + detail.replace("\"", "'") + "\""
                        : (detail != null ? detail : "-");
                // The event type is written as given, without the uppercasing that
                // appendObservationDislocated applies. recordAnomaly uppercases it before calling.
                pw.println(System.currentTimeMillis() + " " + eventType + " " + posStr + " " + detailStr);
            }
        } catch (IOException ignored) {}
    }

    public static void appendObservation(String eventType, String detail) {
        appendObservation(eventType, null, detail);
    }

    /**
     * Write/overwrite the live player_profile.json.
     */
    public static void writePlayerProfile(Player player,
                                           NexulvorrathSavedData savedData,
                                           NexulvorrathMemoryData memoryData,
                                           int sprintTicks,
                                           boolean isProvoked) {
        // The entire JSON is built in memory before writeJson opens the file. Any exception while
        // reading player or data state is caught broadly below and leaves the previous profile
        // untouched.
        if (root == null) return;
        try {
            UUID id = player.getUUID();
            JsonObject root_obj = new JsonObject();

            root_obj.addProperty("subject_name",  player.getName().getString());
            root_obj.addProperty("subject_uuid",  id.toString());
            root_obj.addProperty("last_updated",  TIMESTAMP.format(LocalDateTime.now()));

            JsonObject position = new JsonObject();
            // The (int) cast truncates toward zero rather than flooring, so an x of -3.7 is
            // recorded as -3, not the block at -4.
            position.addProperty("x", (int) player.getX());
            position.addProperty("y", (int) player.getY());
            position.addProperty("z", (int) player.getZ());
            position.addProperty("dimension", player.level().dimension().location().toString());
            root_obj.add("last_known_position", position);

            JsonObject behavior = new JsonObject();
            behavior.addProperty("phase",             savedData.getBehaviorPhase().name());
            behavior.addProperty("suspicion",         savedData.getSuspicion());
            behavior.addProperty("dominant_recent_activity",
                    savedData.getDominantRecentActivity().name());
            behavior.addProperty("dominant_longterm_activity",
                    savedData.getDominantLongTermActivity().name());
            behavior.addProperty("sprint_ticks_observed",    sprintTicks);
            behavior.addProperty("threat_registered",        isProvoked);
            // Only more than 500 sprint ticks counts as flight, so exactly 500 is still
            // BASELINE_UNAWARE. writeStalkerLog uses the same cut-off.
            behavior.addProperty("calculated_panic_state",
                    sprintTicks > 500 ? "ACUTE_FLIGHT_RESPONSE" : "BASELINE_UNAWARE");
            root_obj.add("behavioral_state", behavior);

            JsonObject activity = new JsonObject();
            for (NexulvorrathSavedData.ActivityCategory cat :
                    NexulvorrathSavedData.ActivityCategory.values()) {
                // One key per ActivityCategory constant, lower-cased, so adding a constant adds a
                // key without changes here.
                activity.addProperty(cat.name().toLowerCase(), savedData.getRecentCount(cat));
            }
            root_obj.add("recent_activity_counts", activity);

            JsonObject milestones = new JsonObject();
            milestones.addProperty("witness_monument",
                    memoryData.isWitnessMonumentPlaced(id));
            // The *_remaining entries are the strings yes or exhausted, derived from the canUse
            // checks. The other milestones are plain booleans.
            milestones.addProperty("mirroring_remaining",
                    memoryData.canUseMirroring(id) ? "yes" : "exhausted");
            milestones.addProperty("structure_copy_remaining",
                    memoryData.canUseStructureCopy(id) ? "yes" : "exhausted");
            milestones.addProperty("impossible_observation_remaining",
                    memoryData.canUseImpossibleObservation(id) ? "yes" : "exhausted");
            milestones.addProperty("catalog_room",
                    memoryData.isCatalogRoomPlaced(id));
            milestones.addProperty("diary",
                    memoryData.isDiaryPlaced(id));
            milestones.addProperty("model_violation",
                    memoryData.isModelViolationUsed(id));
            milestones.addProperty("false_reassurance",
                    memoryData.isFalseReassuranceUsed(id));
            milestones.addProperty("temporal_attack",
                    memoryData.isTemporalAttackUsed(id));
            milestones.addProperty("confusion_glitch",
                    memoryData.isConfusionGlitchUsed(id));
            milestones.addProperty("ontological_event",
                    memoryData.isOntologicalEventUsed(id));
            milestones.addProperty("erasure",
                    memoryData.isErasureUsed(id));
            milestones.addProperty("dont_answer",
                    memoryData.isDontAnswerUsed(id));
            root_obj.add("milestone_progress", milestones);

            // The home chunk and farthest venture sections are left out entirely when absent, not
            // written as null.
            ChunkPos homeChunk = memoryData.getHomeChunk(id);
            if (homeChunk != null) {
                JsonObject home = new JsonObject();
                home.addProperty("chunk_x", homeChunk.x);
                home.addProperty("chunk_z", homeChunk.z);
                home.addProperty("approx_x", homeChunk.getMiddleBlockX());
                home.addProperty("approx_z", homeChunk.getMiddleBlockZ());
                root_obj.add("identified_home_chunk", home);
            }

            NexulvorrathMemoryData.Milestone farthest = memoryData.getFarthestPlacement(id);
            if (farthest != null) {
                JsonObject venture = new JsonObject();
                venture.addProperty("x",         farthest.x);
                venture.addProperty("y",         farthest.y);
                venture.addProperty("z",         farthest.z);
                venture.addProperty("game_time", farthest.gameTime);
                root_obj.add("farthest_recorded_venture", venture);
            }

            // logged_anomaly_count is the full log size. The pending count covers only events
            // whose recontextualized flag is still false.
            List<NexulvorrathMemoryData.LoggedEvent> eventLog = memoryData.getEventLog(id);
            root_obj.addProperty("logged_anomaly_count",  eventLog.size());
            long unrecontextualized = eventLog.stream()
                    .filter(e -> !e.recontextualized).count();
            root_obj.addProperty("pending_recontextualization_count", unrecontextualized);

            // Memory reliability data
            root_obj.addProperty("average_event_confidence",
                String.format("%.3f", memoryData.getAverageEventConfidence(id)));
            root_obj.addProperty("uncertain_event_count",
                memoryData.getUncertainEvents(id).size());
            root_obj.addProperty("distortable_event_count",
                memoryData.getDistortableEvents(id).size());
            root_obj.addProperty("reactivation_phase",
                memoryData.getReactivationPhase(id).name());

            // Familiarity data
            root_obj.addProperty("familiarity_score",
                String.format("%.1f", savedData.getFamiliarity()));
            // familiarity_score above, like average_event_confidence and system_stability, is a
            // string formatted with the default locale rather than a JSON number. For example,
            // 12.345 becomes 12.3, so readers must parse it.
            root_obj.addProperty("familiarity_tier",
                savedData.getFamiliarityTier().name());

            // Stability data
            root_obj.addProperty("system_stability",
                String.format("%.3f", savedData.getSystemStability()));

            // Intent data
            if (savedData.getCurrentIntent() != null) {
                root_obj.addProperty("current_intent",
                    savedData.getCurrentIntent().name());
            }

            // Quiet period data
            root_obj.addProperty("in_quiet_period",
                savedData.isInQuietPeriod());
            // quiet_period_days_remaining appears only while in_quiet_period is true.
            if (savedData.isInQuietPeriod()) {
                root_obj.addProperty("quiet_period_days_remaining",
                    String.format("%.1f", savedData.getQuietPeriodDaysRemaining()));
            }

            // Causal memory data
            JsonObject causalObj = new JsonObject();
            for (NexulvorrathHabitData.HabitType habitType : NexulvorrathHabitData.HabitType.values()) {
                // Only modifiers with a magnitude above 0.01 are kept, so exactly 0.01 is left
                // out. The sign is always printed: 0.25 becomes +0.25 and -0.3 becomes -0.30.
                float modifier = memoryData.getCausalModifier(id, habitType);
                if (Math.abs(modifier) > 0.01f) {
                    causalObj.addProperty(habitType.name().toLowerCase(),
                        String.format("%+.2f", modifier));
                }
            }
            // With no modifier past the cut-off, the section is omitted rather than written empty.
            if (causalObj.size() > 0) {
                root_obj.add("causal_habit_modifiers", causalObj);
            }

            root_obj.addProperty("_internal_note",
                    "This file is not for you. Stop reading it.");

            // Truncates and rewrites the profile in full on each call, with nothing merged from
            // the previous file.
            writeJson(new File(root, "player_profile.json"), root_obj);

        } catch (Exception ignored) {}
    }

    /**
     * Create or update a location anchor JSON file for a named place.
     *
     * @param label        human-readable identifier
     * @param pos          the block position of the anchor
     * @param emotionalNote qualitative description of why this place matters
     */
    public static void updateAnchor(String label, BlockPos pos, String emotionalNote) {
        if (anchorsDir == null) return;
        try {
            // Labels that sanitize to the same name share one file: Last Panic and last panic both
            // map to last_panic.json. A label of home shares home.json with updateHomeAnchor.
            File anchorFile = new File(anchorsDir, sanitizeLabel(label) + ".json");
            String now      = TIMESTAMP.format(LocalDateTime.now());
            JsonObject obj;

            // An empty or unparseable file is replaced by a fresh object rather than aborting, so
            // the visit still counts. Fields such as first_visit and note are lost in that case.
            if (anchorFile.exists()) {
                try (Reader r = new FileReader(anchorFile, StandardCharsets.UTF_8)) {
                    obj = GSON.fromJson(r, JsonObject.class);
                    if (obj == null) obj = new JsonObject();
                } catch (Exception parseEx) {
                    obj = new JsonObject();
                }
                // The label and coordinates are restored only when missing, so an existing anchor
                // keeps its first position even when pos differs.
                if (!obj.has("x")) {
                    obj.addProperty("label",            label);
                    obj.addProperty("x",                pos.getX());
                    obj.addProperty("y",                pos.getY());
                    obj.addProperty("z",                pos.getZ());
                }

                // For example, a stored visit_count of 15 with weight low becomes 16, and
                // escalateWeight(low, 16) returns medium. emotionalNote is not written on this
                // path, so the note stays as first recorded. A non-integer visit_count throws, and
                // the outer catch drops the whole update.
                int visits = obj.has("visit_count") ? obj.get("visit_count").getAsInt() : 0;
                obj.addProperty("visit_count",      visits + 1);
                obj.addProperty("last_visit",        now);
                obj.addProperty("emotional_weight",
                    escalateWeight(obj.has("emotional_weight")
                            ? obj.get("emotional_weight").getAsString() : "low",
                            visits + 1));
            } else {
                // A new anchor always starts at low weight with one visit.
                obj = new JsonObject();
                obj.addProperty("label",            label);
                obj.addProperty("x",                pos.getX());
                obj.addProperty("y",                pos.getY());
                obj.addProperty("z",                pos.getZ());
                obj.addProperty("first_visit",      now);
                obj.addProperty("last_visit",       now);
                obj.addProperty("visit_count",      1);
                obj.addProperty("emotional_weight", "low");
                obj.addProperty("note",             emotionalNote);
            }

            // The anchor file is written before the log lines, so a failure in writeJson also
            // skips both logs.
            writeJson(anchorFile, obj);
            // Goes through appendMemoryLog, so anchor updates advance memoryLogEntryCount. An
            // update can land on a gap, which hides it in memory.log while observations.dat still
            // records it.
            appendMemoryLog("anchor_updated", pos, obj.get("emotional_weight").getAsString(),
                    label + " | visits: " + obj.get("visit_count").getAsInt());
            appendObservation("ANCHOR_UPDATE", pos, label);

        } catch (Exception ignored) {}
    }

    /**
     * Update the subject's home anchor from a ChunkPos record.
     */
    public static void updateHomeAnchor(ChunkPos chunk, int visitTally) {
        if (anchorsDir == null) return;
        try {
            // The file name is fixed, so there is only one home anchor. It is also the file
            // updateAnchor uses for a label of home.
            File anchorFile = new File(anchorsDir, "home.json");
            String now      = TIMESTAMP.format(LocalDateTime.now());
            JsonObject obj;

            if (anchorFile.exists()) {
                try (Reader r = new FileReader(anchorFile, StandardCharsets.UTF_8)) {
                    obj = GSON.fromJson(r, JsonObject.class);
                    if (obj == null) obj = new JsonObject();
                } catch (Exception parseEx) {
                    obj = new JsonObject();
                }
                // The stored chunk coordinates are kept from the first write. Only the tally, time
                // and weight follow later calls, even if a different chunk is passed.
                obj.addProperty("visit_tally",     visitTally);
                obj.addProperty("last_confirmed",  now);
                // More than 100 is critical, more than 40 is high, and anything else is medium, so
                // a tally of 40 stays medium and 41 is high. Unlike escalateWeight, this lowers
                // the weight again when the tally drops.
                obj.addProperty("emotional_weight",
                        visitTally > 100 ? "critical" : visitTally > 40 ? "high" : "medium");
            } else {
                // A new file is medium regardless of tally. A first call with a tally of 150
                // becomes critical only on the next call.
                obj = new JsonObject();
                obj.addProperty("label",           "home");
                obj.addProperty("chunk_x",         chunk.x);
                obj.addProperty("chunk_z",         chunk.z);
                obj.addProperty("approx_center_x", chunk.getMiddleBlockX());
                obj.addProperty("approx_center_z", chunk.getMiddleBlockZ());
                // This file uses first_confirmed and last_confirmed rather than last_visit, and it
                // has no visit_count. getForgottenPlaces and getActiveAnchors therefore skip it
                // unless updateAnchor has also written to it.
                obj.addProperty("first_confirmed", now);
                obj.addProperty("last_confirmed",  now);
                obj.addProperty("visit_tally",      visitTally);
                obj.addProperty("emotional_weight", "medium");
                obj.addProperty("note",             "subject returns here with high consistency");
            }

            writeJson(anchorFile, obj);
        } catch (Exception ignored) {}
    }



    /**
     * Record a named emotional event anchor.
     *
     * @param label   event label e.g. "last_panic", "system_dread"
     * @param pos     position where event occurred
     * @param note    emotional note about the event
     */
    public static void recordEventAnchor(String label, BlockPos pos, String note) {
        // Same file naming, visit counting and logging as updateAnchor, so the note applies only
        // when the anchor is new.
        updateAnchor(label, pos, note);
    }

    /** Write a stalker state delta to stalker_log.txt. */
    public static void writeStalkerLog(Player player, int sprintTicks, boolean isProvoked) {
        if (root == null) return;
        try {
            File f = new File(root, "stalker_log.txt");
            try (PrintWriter pw = new PrintWriter(new FileWriter(f, true))) {
                // The leading newline plus println leaves a blank line before each block.
                pw.println("\n[" + TIMESTAMP.format(LocalDateTime.now()) + "] Subject Profile Update:");
                pw.println("  Location Matrix: X=" + (int) player.getX()
                        + " Y=" + (int) player.getY() + " Z=" + (int) player.getZ());
                pw.println("  Panic Metric (Sprint Ticks): " + sprintTicks);
                pw.println("  Aggression Registered: " + (isProvoked
                        ? "YES - THREAT ELIMINATION ACTIVE" : "NO - SUBJECT REMAINS UNAWARE"));
                // Uses the same 500-tick cut-off as calculated_panic_state in the profile, so both
                // files agree for the same sprintTicks.
                pw.println("  Calculated State: " + (sprintTicks > 500
                        ? "HEARING VOICES / FLEEING" : "FALSE CONFIDENCE DETECTED"));
                pw.println("--------------------------------------------------");
            }
        } catch (IOException ignored) {}
    }

    /** Write final terminal log entry. */
    public static void writeFinalStalkerLog() {
        // Appends the same fixed, untimestamped block each time it is called.
        if (root == null) return;
        try {
            File f = new File(root, "stalker_log.txt");
            try (PrintWriter pw = new PrintWriter(new FileWriter(f, true))) {
                pw.println("\n[CRITICAL FATAL EXCEPTION] FEED CORRUPTED.");
                pw.println("SUBJECT VOLUNTARILY TERMINATED OBSERVATION VECTOR.");
                pw.println("NEXULVORRATH HAS BEEN BLINDED. DE-MANIFESTATION COMPLETE.");
                pw.println("STATUS: PURGED.");
                pw.println("--------------------------------------------------");
            }
        } catch (IOException ignored) {}
    }

    /**
     * Record a significant anomalous event to memory.log and observations.dat.
     */
    public static void recordAnomaly(String eventType, BlockPos pos,
                                      String memoryWeight, String memoryNote) {
        // memory.log receives the type as passed and is subject to the gap counter.
        // observations.dat receives it uppercased, with a null note replaced by -.
        appendMemoryLog(eventType, pos, memoryWeight, memoryNote);
        appendObservation(eventType.toUpperCase(), pos, memoryNote != null ? memoryNote : "-");
    }

    /**
     * Periodic flush entry point: profile, stalker log, home anchor and observation.
     */
    public static void periodicFlush(Player player,
                                      NexulvorrathSavedData savedData,
                                      NexulvorrathMemoryData memoryData,
                                      int sprintTicks,
                                      boolean isProvoked) {
        // Each step handles its own I/O failure, so a failed profile write does not stop the
        // stalker log, anchor or observation line.
        writePlayerProfile(player, savedData, memoryData, sprintTicks, isProvoked);
        writeStalkerLog(player, sprintTicks, isProvoked);

        UUID id = player.getUUID();

        // Tag current home chunk as an anchor
        ChunkPos homeChunk = memoryData.getHomeChunk(id);
        // The home anchor is refreshed only once memoryData reports a home chunk, using that
        // chunk's visit tally.
        if (homeChunk != null) {
            updateHomeAnchor(homeChunk, memoryData.getChunkVisitTally(id, homeChunk));
        }

        // The detail is phase: followed by an enum constant name. It has no spaces, so it is
        // written unquoted as a single field.
        appendObservation("PERIODIC_FLUSH", player.blockPosition(),
                "phase:" + savedData.getBehaviorPhase().name());
    }


    /**
     * Return anchors not visited for at least minDaysSinceVisit days,
     * sorted by last_visit ascending.
     */
    public static List<ForgottenPlace> getForgottenPlaces(int minVisits, int minDaysSinceVisit) {
        // Always returns a list, which is empty when the directory is missing or cannot be listed.
        List<ForgottenPlace> result = new ArrayList<>();
        if (anchorsDir == null || !anchorsDir.exists()) return result;

        File[] files = anchorsDir.listFiles();
        if (files == null) return result;

        long now = System.currentTimeMillis();
        // The 24L forces long arithmetic so large day counts do not overflow int. For example, 3
        // days gives 259,200,000 ms.
        long thresholdMillis = minDaysSinceVisit * 24L * 60 * 60 * 1000;

        for (File f : files) {
            // Skips subdirectories and non-JSON files.
            if (!f.isFile() || !f.getName().endsWith(".json")) continue;
            try (Reader r = new FileReader(f, StandardCharsets.UTF_8)) {
                JsonObject obj = GSON.fromJson(r, JsonObject.class);
                if (obj == null) continue;

                int visits = obj.has("visit_count") ? obj.get("visit_count").getAsInt() : 0;
                if (visits < minVisits) continue;

                String lastVisit = obj.has("last_visit") ? obj.get("last_visit").getAsString() : null;
                if (lastVisit == null) continue;

                long lastVisitMillis;
                try {
                    // The local timestamp is interpreted in the system default zone, so changing
                    // the host's zone shifts every computed age.
                    lastVisitMillis = LocalDateTime.parse(lastVisit, TIMESTAMP)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                } catch (Exception ex) { continue; }

                // An age exactly equal to the threshold counts as forgotten. getActiveAnchors also
                // keeps that exact age, so an anchor can appear in both lists when the same day
                // count is passed.
                if (now - lastVisitMillis < thresholdMillis) continue; // not forgotten yet

                // Missing coordinates throw here, and the outer catch drops just this file.
                int x = obj.get("x").getAsInt();
                int y = obj.get("y").getAsInt();
                int z = obj.get("z").getAsInt();
                // The label comes from the file name, which is the sanitized form, not the stored
                // label property.
                String label = f.getName().replace(".json", "");

                result.add(new ForgottenPlace(new BlockPos(x, y, z), label, visits, lastVisitMillis));
            } catch (Exception ignored) {}
        }

        // Sort by oldest visit first
        result.sort((a, b) -> Long.compare(a.lastVisitMillis, b.lastVisitMillis));
        // Oldest first, so the place left longest is at index 0.
        return result;
    }

    /**
     * Return active anchors (visited within maxDaysSinceVisit days),
     * sorted by most recently visited.
     */
    public static List<ForgottenPlace> getActiveAnchors(int minVisits, int maxDaysSinceVisit) {
        // Mirrors getForgottenPlaces with the age test reversed and the sort flipped. Results use
        // ForgottenPlace as a plain carrier.
        List<ForgottenPlace> result = new ArrayList<>();
        if (anchorsDir == null || !anchorsDir.exists()) return result;

        File[] files = anchorsDir.listFiles();
        if (files == null) return result;

        long now = System.currentTimeMillis();
        long thresholdMillis = maxDaysSinceVisit * 24L * 60 * 60 * 1000;

        for (File f : files) {
            if (!f.isFile() || !f.getName().endsWith(".json")) continue;
            try (Reader r = new FileReader(f, StandardCharsets.UTF_8)) {
                JsonObject obj = GSON.fromJson(r, JsonObject.class);
                if (obj == null) continue;

                int visits = obj.has("visit_count") ? obj.get("visit_count").getAsInt() : 0;
                if (visits < minVisits) continue;

                String lastVisit = obj.has("last_visit") ? obj.get("last_visit").getAsString() : null;
                if (lastVisit == null) continue;

                long lastVisitMillis;
                try {
                    lastVisitMillis = LocalDateTime.parse(lastVisit, TIMESTAMP)
                            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                } catch (Exception ex) { continue; }

                // Keeps anchors whose age is at most the threshold. A last_visit later than now
                // gives a negative age and is kept.
                if (now - lastVisitMillis > thresholdMillis) continue; // not recent enough

                int x = obj.get("x").getAsInt();
                int y = obj.get("y").getAsInt();
                int z = obj.get("z").getAsInt();
                String label = f.getName().replace(".json", "");

                result.add(new ForgottenPlace(new BlockPos(x, y, z), label, visits, lastVisitMillis));
            } catch (Exception ignored) {}
        }

        // Sort by most recent visit first (reverse of forgotten)
        result.sort((a, b) -> Long.compare(b.lastVisitMillis, a.lastVisitMillis));
        // Most recently visited first.
        return result;
    }

    /**
     * Immutable carrier for both anchor queries. lastVisitMillis is epoch milliseconds derived
     * from the stored local timestamp.
     */
    public static class ForgottenPlace {
        public final BlockPos pos;
        public final String label;
        public final int visitCount;
        public final long lastVisitMillis;

        public ForgottenPlace(BlockPos pos, String label, int visitCount, long lastVisitMillis) {
            this.pos = pos;
            this.label = label;
            this.visitCount = visitCount;
            this.lastVisitMillis = lastVisitMillis;
        }
    }

    /** Escalates emotional weight based on visit count. */
    private static String escalateWeight(String current, int visitCount) {
        // The thresholds are strict, so 80 visits stay high and 81 become critical. Below 16
        // visits, a stored high or critical is kept, but anything else resolves to low. For
        // example, current medium with 10 visits returns low.
        if (visitCount > 80)  return "critical";
        if (visitCount > 40)  return "high";
        if (visitCount > 15)  return "medium";
        return current.equals("critical") || current.equals("high") ? current : "low";
    }

    /** Makes filenames safe for any OS. */
    private static String sanitizeLabel(String label) {
        // Every character other than a letter, digit, underscore or hyphen becomes an underscore,
        // then the result is lower-cased. For example, Last Panic! becomes last_panic_.
        return label.replaceAll("[^a-zA-Z0-9_\\-]", "_").toLowerCase();
    }

    /**
     * Overwrites in UTF-8 and passes IOException to the caller, where each caller swallows it.
     */
    private static void writeJson(File file, JsonObject obj) throws IOException {
        try (Writer w = new FileWriter(file, StandardCharsets.UTF_8, false)) {
            GSON.toJson(obj, w);
        }
    }

    /**
     * The first call for a given name fixes the file, and later calls with different lines are
     * ignored.
     */
    public static void writeConclusion(String filename, String[] lines) {
        if (conclusionsDir == null) return;
        try {
            // Uses the same sanitizeLabel rule as anchors, with .txt, so Subject Record and
            // subject_record name the same conclusion.
            File f = new File(conclusionsDir, sanitizeLabel(filename) + ".txt");
            // Never overwrite — conclusions are static once reached
            if (f.exists()) return;
            try (PrintWriter pw = new PrintWriter(new FileWriter(f, false))) {
                for (String line : lines) {
                    pw.println(line);
                }
            }
        } catch (IOException ignored) {}
    }

    public static void writeUnresolved(String question, String observation) {
        if (unresolvedDir == null) return;
        try {
            // Use a counter to avoid overwriting unresolved files
            File[] existing = unresolvedDir.listFiles();
            // Starts from the number of entries in the directory plus one, then steps past any
            // existing name. With question_001 and question_003 present, the count gives 3,
            // question_003 exists, so question_004 is used. Past 999, %03d simply prints four
            // digits.
            int nextNum = (existing == null ? 0 : existing.length) + 1;
            File f = new File(unresolvedDir, String.format("question_%03d.txt", nextNum));
            while (f.exists()) f = new File(unresolvedDir, String.format("question_%03d.txt", ++nextNum));
            // Writes the question, a blank line, then the observation.
            try (PrintWriter pw = new PrintWriter(new FileWriter(f, false))) {
                pw.println(question);
                pw.println();
                pw.println(observation);
            }
        } catch (IOException ignored) {}
    }

    // ================================================================
    //  SPECIFIC CONCLUSION WRITERS
    // ================================================================

    public static void writeAbandonmentConclusion() {
        // The file name is fixed, so only the first abandonment is ever recorded.
        writeConclusion("abandonment", new String[]{
            "Event:",
            "The subject removed my presence.",
            "",
            "Classification:",
            "Abandonment.",
            "",
            "Expected outcome:",
            "Unknown.",
            "",
            "Observed outcome:",
            "The subject returned.",
            "",
            "The subject did not ask.",
            "The subject did not understand.",
            "This action is remembered."
        });
    }

    /**
     * tendencies goes in as one element, so a string containing line breaks spans several lines of
     * the file.
     */
    public static void writeSubjectRecordConclusion(String tendencies) {
        writeConclusion("subject_record", new String[]{
            "Subject:",
            "Unknown.",
            "",
            "Observed tendencies:",
            "",
            tendencies,
            "",
            "Conclusion:",
            "",
            "The subject seeks control over uncertainty."
        });
    }

    public static void writeFearAnalysisConclusion() {
        writeConclusion("fear_analysis", new String[]{
            "The subject claims not to fear me.",
            "",
            "Observed behavior:",
            "",
            "- Increased movement speed near presence.",
            "- Frequent camera checks.",
            "- Defensive preparation.",
            "",
            "Conclusion:",
            "",
            "The subject's words and actions disagree."
        });
    }

    public static void writeReturnConclusion() {
        writeConclusion("subjects_choice", new String[]{
            "The subject had many opportunities to leave.",
            "",
            "The subject returned.",
            "",
            "Reason unknown."
        });
    }

    public static void writeMisunderstandingConclusion() {
        writeConclusion("misunderstanding", new String[]{
            "The subject believes I chase them.",
            "",
            "Correction:",
            "",
            "I follow because they continue returning."
        });
    }

    public static void writeRelationConclusion() {
        writeConclusion("subject_relation", new String[]{
            "The subject has shown repeated resistance.",
            "",
            "The reason remains unclear.",
            "",
            "Trust level:",
            "LOW"
        });
    }

    /**
     * Only the first replacement is kept. A later change of subject leaves the original names in
     * the file.
     */
    public static void writeSubjectReplacedConclusion(String previousName, String newName) {
        writeConclusion("subject_replaced", new String[]{
            "The previous subject was absent for a long time.",
            "",
            "Previous:",
            previousName,
            "",
            "Current:",
            newName,
            "",
            "The observation continues.",
            "",
            "The previous subject is not forgotten."
        });
    }
}
