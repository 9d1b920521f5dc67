/*
 * Checks a style profile for four required entries: a main and an accent palette role, and ambient
 * and task lighting purposes, all matched ignoring case. Every check runs, so one Result lists
 * each missing item rather than stopping at the first.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

public final class StyleConsistencyValidator {

    public Result validate(StyleProfile profile) {
        // A null profile is an argument error, not a failed result.
        if (profile == null) {
            throw new IllegalArgumentException("style profile required");
        }
        List<Issue> issues = new ArrayList<>();
        boolean main = profile.palette().stream()
            .anyMatch(c -> c.role().equalsIgnoreCase("main"));
        boolean accent = profile.palette().stream()
            .anyMatch(c -> c.role().equalsIgnoreCase("accent"));
        if (!main) issues.add(new Issue("PALETTE_MAIN_MISSING", "palette requires a main color"));
        if (!accent) issues.add(new Issue("PALETTE_ACCENT_MISSING", "palette requires an accent color"));
        boolean ambient = profile.lighting().stream()
            .anyMatch(l -> l.purpose().equalsIgnoreCase("ambient"));
        boolean task = profile.lighting().stream()
            .anyMatch(l -> l.purpose().equalsIgnoreCase("task"));
        if (!ambient) issues.add(new Issue("LIGHTING_AMBIENT_MISSING", "ambient lighting required"));
        if (!task) issues.add(new Issue("LIGHTING_TASK_MISSING", "task lighting required"));
        return new Result(issues);
    }

    public record Issue(String code, String detail) {}

    /**
     * The issue list is copied unmodifiable; passes is true only when nothing was recorded.
     */
    public record Result(List<Issue> issues) {
        public Result { issues = List.copyOf(issues); }
        public boolean passes() { return issues.isEmpty(); }
    }
}
