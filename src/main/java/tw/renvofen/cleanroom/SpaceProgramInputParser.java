/*
 * Parses two blocks of user text into a SpaceProgram. Rows are split on semicolons or line breaks.
 * Room rows are comma-separated name, minimum area and preferred area. Adjacency rows are
 * pipe-separated room, room and shared boundary length. Record and SpaceProgram constructors do
 * the remaining checks, such as unique ids and known rooms.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Parses compact user text into the canonical space-program model. */
public final class SpaceProgramInputParser {

    public SpaceProgram parse(final String roomText,
            final String adjacencyText) {
        List<SpaceProgram.RoomRequirement> requirements = new ArrayList<>();
        for (String row : rows(roomText)) {
            // Full-width commas are converted first. The -1 limit keeps trailing empty fields, so
            // "a,1," has three parts and then fails in number().
            String[] parts = row.replace('，', ',').split(",", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("每個房間需使用 名稱,最小面積,偏好面積");
            }
            requirements.add(new SpaceProgram.RoomRequirement(
                    parts[0].trim(), number(parts[1], "最小面積"),
                    number(parts[2], "偏好面積")));
        }
        // Rooms are required, but the adjacency text may be blank.
        if (requirements.isEmpty()) {
            throw new IllegalArgumentException("至少需要一個房間需求");
        }
        List<SpaceProgram.AdjacencyRequirement> adjacencies = new ArrayList<>();
        for (String row : rows(adjacencyText)) {
            // Only an ASCII '|' separates adjacency fields here.
            String[] parts = row.split("\\|", -1);
            if (parts.length != 3) {
                throw new IllegalArgumentException("每個鄰接需求需使用 房間一|房間二|最小共牆公尺");
            }
            adjacencies.add(new SpaceProgram.AdjacencyRequirement(parts[0].trim(),
                    parts[1].trim(), number(parts[2], "最小共牆")));
        }
        // Unknown or duplicate rooms in adjacency rows are reported by this constructor.
        return new SpaceProgram(requirements, adjacencies);
    }

    private static List<String> rows(final String text) {
        if (text == null || text.isBlank()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        // Each CR becomes LF, so CRLF becomes two line breaks, which the + collapses into one
        // separator. Unlike the constraint parser, only the ASCII semicolon is a separator here.
        for (String row : text.replace('\r', '\n').split("[;\\n]+")) {
            if (!row.isBlank()) {
                result.add(row.trim());
            }
        }
        return result;
    }

    /**
     * Surrounding spaces are trimmed. Non-finite results such as "NaN" are rejected, and the
     * message names the field by label without chaining the parse error.
     */
    private static double number(final String text, final String label) {
        try {
            double value = Double.parseDouble(text.trim());
            if (!Double.isFinite(value)) {
                throw new NumberFormatException();
            }
            return value;
        } catch (final NumberFormatException error) {
            throw new IllegalArgumentException(label + "必須是有限數字");
        }
    }
}
