/*
 * Turns free-text planning constraints into a validated SpacePlanningConstraints for one
 * SpaceProgram. Text is split into key=value entries, each key must be one of six fixed keys, and
 * a key may appear only once. Missing keys fall back to defaults: the two decimal settings default
 * to 0.8 and 5.0, the entrance defaults to the program's first room id, and the hop limit defaults
 * to the room count minus one. Every room id named in the text must match a requirement id in the
 * program, or IllegalArgumentException is thrown. The record's constructor then applies its own
 * range checks.
 */
package tw.renvofen.cleanroom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Parses key=value planning constraints for a space program. */
public final class SpacePlanningConstraintParser {

    /**
     * The six accepted keys. Any other key aborts parsing, and Set.of gives membership checks
     * only, with no order.
     */
    private static final Set<String> KEYS = Set.of(
            "\u5165\u53e3", "\u6700\u5c0f\u6de8\u5bec", "\u6700\u5927\u9577\u5bec\u6bd4",
            "\u6700\u5927\u52d5\u7dda\u8df3\u6578", "\u5916\u7246", "\u6fd5\u5340");

    /** Accepts blank input, in which case default limits are used. */
    public SpacePlanningConstraints parse(
            final String text, final SpaceProgram program) {
        // The program is needed because both the defaults and the room-id checks read its
        // requirements.
        if (program == null) {
            throw new IllegalArgumentException("space program required");
        }
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isBlank()) {
            // A run of separators counts as one, so "a=1;；\r\nb=2" yields exactly two entries;
            // ASCII and full-width semicolons are both accepted.
            for (String rawEntry : text.split("[;；\\r\\n]+")) {
                String entry = rawEntry.trim();
                // A leading separator or a whitespace-only piece still produces an empty entry,
                // which is skipped rather than rejected.
                if (entry.isEmpty()) {
                    continue;
                }
                // The limit of 2 keeps later '=' characters in the value, so "k=a=b" gives key "k"
                // and value "a=b".
                String[] parts = entry.split("=", 2);
                if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
                    throw new IllegalArgumentException(
                            "constraint entries must use key=value");
                }
                String key = parts[0].trim();
                if (!KEYS.contains(key)) {
                    throw new IllegalArgumentException(
                            "unknown planning constraint: " + key);
                }
                // putIfAbsent returns the earlier value, so a non-null result means the key was
                // already seen.
                if (values.putIfAbsent(key, parts[1].trim()) != null) {
                    throw new IllegalArgumentException(
                            "planning constraint keys must be unique: " + key);
                }
            }
        }
        // Program ids are unique, so the size of this set equals the requirement count used for
        // the default hop limit.
        Set<String> roomIds = program.requirements().stream()
                .map(SpaceProgram.RoomRequirement::id)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // get(0) cannot fail because SpaceProgram refuses an empty requirement list.
        String entrance = values.getOrDefault(
                "\u5165\u53e3", program.requirements().get(0).id());
        Set<String> exterior = parseRoomIds(values.get("\u5916\u7246"));
        Set<String> wet = parseRoomIds(values.get("\u6fd5\u5340"));
        // Room checks run only after every entry is parsed, so a malformed later entry is reported
        // before an unknown room.
        requireKnownRoom(entrance, roomIds, "entrance");
        exterior.forEach(id -> requireKnownRoom(id, roomIds, "exterior"));
        wet.forEach(id -> requireKnownRoom(id, roomIds, "wet"));
        // With three rooms the default hop limit is 2, and with one room it is 0.
        return new SpacePlanningConstraints(
                number(values, "\u6700\u5c0f\u6de8\u5bec", 0.8),
                number(values, "\u6700\u5927\u9577\u5bec\u6bd4", 5.0),
                entrance,
                integer(values, "\u6700\u5927\u52d5\u7dda\u8df3\u6578",
                        Math.max(0, roomIds.size() - 1)),
                exterior,
                wet);
    }

    /**
     * Null or blank text means no rooms. Runs of ASCII or full-width commas split ids, and a
     * leading comma or a repeated id throws. Set.copyOf returns an immutable set whose iteration
     * order is unspecified.
     */
    private static Set<String> parseRoomIds(final String text) {
        if (text == null || text.isBlank()) {
            return Collections.emptySet();
        }
        Set<String> result = new LinkedHashSet<>();
        for (String raw : text.split("[,，]+")) {
            String value = raw.trim();
            if (value.isEmpty() || !result.add(value)) {
                throw new IllegalArgumentException(
                        "room lists require unique nonblank ids");
            }
        }
        return Set.copyOf(result);
    }

    /**
     * Accepts any Double.parseDouble syntax. "NaN" and "Infinity" parse but are rethrown through
     * the same catch, and range limits are left to the record.
     */
    private static double number(
            final Map<String, String> values, final String key, final double fallback) {
        if (!values.containsKey(key)) {
            return fallback;
        }
        try {
            double value = Double.parseDouble(values.get(key));
            if (!Double.isFinite(value)) {
                throw new NumberFormatException();
            }
            return value;
        } catch (final NumberFormatException error) {
            throw new IllegalArgumentException(
                    key + " must be a finite number", error);
        }
    }

    /**
     * Only whole numbers in Integer.parseInt form pass, so "2.0" fails. A negative value passes
     * here and is rejected by the record.
     */
    private static int integer(
            final Map<String, String> values, final String key, final int fallback) {
        if (!values.containsKey(key)) {
            return fallback;
        }
        try {
            return Integer.parseInt(values.get(key));
        } catch (final NumberFormatException error) {
            throw new IllegalArgumentException(
                    key + " must be an integer", error);
        }
    }

    /**
     * The role only labels the error message.
     */
    private static void requireKnownRoom(
            final String id, final Set<String> roomIds, final String role) {
        if (!roomIds.contains(id)) {
            throw new IllegalArgumentException("unknown " + role + " room: " + id);
        }
    }
}
