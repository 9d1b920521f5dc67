package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Project tags and the search over project titles and tags. */
public final class ProjectSearchIndex {
    private ProjectSearchIndex() {
    }

    /** Splits comma-joined tags (ASCII or full-width commas), trimmed, blanks dropped. */
    public static List<String> parseTags(String text) {
        var tags = new ArrayList<String>();
        if (text == null) return List.of();
        for (var part : text.split("[,，]")) {
            var tag = part.strip();
            if (!tag.isEmpty() && !tags.contains(tag)) tags.add(tag);
        }
        return List.copyOf(tags);
    }

    /** A blank query matches every project; otherwise the title or a tag must contain it. */
    public static boolean matches(String query, String title, List<String> tags) {
        var needle = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) return true;
        if (title != null && title.toLowerCase(Locale.ROOT).contains(needle)) return true;
        return tags.stream().anyMatch(tag -> tag.toLowerCase(Locale.ROOT).contains(needle));
    }
}
