/*
 * Keeps an in-memory list of validated site captures (photos, panorama frames, videos) and answers
 * per-project queries over it. Each Capture record normalizes and checks its own fields in its
 * constructor. That leaves add to enforce only catalog-wide uniqueness: capture ids, plus one
 * frame per exact heading and one per image hash within a project's panorama group. forProject and
 * panoramaStatus filter the shared list into sorted, unmodifiable snapshots, and panoramaStatus
 * also counts which of four 90-degree heading sectors the frames cover. Every public catalog
 * method synchronizes on the instance, so the list is never read while an add is in progress.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public final class SiteCaptureCatalog {

    /**
     * Insertion-ordered backing store, read and written only inside synchronized methods; queries
     * hand out copies, never this list.
     */
    private final List<Capture> captures = new ArrayList<>();

    public synchronized Capture add(Capture capture) {
        if (capture == null) throw new IllegalArgumentException("capture is required");
        // Ids are compared after the Capture constructor trimmed them, so " abc" and "abc"
        // collide.
        if (captures.stream().anyMatch(c -> c.captureId().equals(capture.captureId()))) {
            throw new IllegalArgumentException("captureId already exists: " + capture.captureId());
        }
        // The group key is project id plus panorama group id, and headings are compared exactly
        // with Double.compare, so 90.0 and 90.0001 in the same group both pass.
        if (capture.kind() == Kind.PANORAMA_FRAME && captures.stream().anyMatch(existing ->
                existing.kind() == Kind.PANORAMA_FRAME
                        && existing.projectId().equals(capture.projectId())
                        && existing.panoramaGroupId().equals(capture.panoramaGroupId())
                        && Double.compare(existing.yawDegrees(), capture.yawDegrees()) == 0)) {
            throw new IllegalArgumentException("panorama heading already exists in group");
        }
        // The same image hash may appear in other groups or projects; only a repeat inside one
        // group is refused. Both checks run before the list is touched, so a rejected frame leaves
        // the catalog unchanged.
        if (capture.kind() == Kind.PANORAMA_FRAME && captures.stream().anyMatch(existing ->
                existing.kind() == Kind.PANORAMA_FRAME
                        && existing.projectId().equals(capture.projectId())
                        && existing.panoramaGroupId().equals(capture.panoramaGroupId())
                        && existing.sha256().equals(capture.sha256()))) {
            throw new IllegalArgumentException("panorama image already exists in group");
        }
        captures.add(capture);
        return capture;
    }

    /**
     * Returns the project's captures newest first; the sort is stable, so captures with equal
     * timestamps keep their insertion order.
     */
    public synchronized List<Capture> forProject(String projectId) {
        String pid = required(projectId, "projectId");
        return captures.stream()
                .filter(c -> c.projectId().equals(pid))
                .sorted(Comparator.comparingLong(Capture::capturedAtEpochMillis).reversed())
                .collect(Collectors.collectingAndThen(Collectors.toList(), SiteCaptureCatalog::immutable));
    }

    /**
     * Frames come back sorted by yaw ascending. With yaws 10, 100 and 200 (sectors 0, 1 and 2),
     * coveredQuadrants is 3 and ready is false; a further frame at 300 (sector 3) makes it ready.
     * An unknown group yields an empty frame list and zero coverage rather than an error.
     */
    public synchronized PanoramaStatus panoramaStatus(String projectId, String panoramaGroupId) {
        String pid = required(projectId, "projectId");
        String group = required(panoramaGroupId, "panoramaGroupId");
        List<Capture> frames = captures.stream()
                .filter(c -> c.kind() == Kind.PANORAMA_FRAME
                        && c.projectId().equals(pid)
                        && c.panoramaGroupId().equals(group))
                .sorted(Comparator.comparingDouble(Capture::yawDegrees))
                .collect(Collectors.collectingAndThen(Collectors.toList(), SiteCaptureCatalog::immutable));
        Set<Integer> quadrants = new HashSet<>();
        for (Capture frame : frames) quadrants.add(quadrant(frame.yawDegrees()));
        // ready is derived from the same count that the PanoramaStatus constructor re-checks, so
        // the two cannot disagree.
        return new PanoramaStatus(pid, group, frames, quadrants.size(), quadrants.size() == 4);
    }

    /**
     * Shifting by 45 degrees centres sector 0 on heading 0. For example, yaw 350 gives (395 % 360)
     * / 90 = 0.39, which floors to 0; yaw 44.9 gives 0; yaw 45 gives 1. Frame yaws lie in [0,
     * 360), so the result is always 0 to 3.
     */
    private static int quadrant(double yawDegrees) {
        // Quadrant 0 spans 315-45 degrees, 1 spans 45-135, 2 spans 135-225, 3 spans 225-315.
        return (int) Math.floor(((yawDegrees + 45.0) % 360.0) / 90.0);
    }

    /**
     * Copies before wrapping, so later changes to the argument do not show through the returned
     * view.
     */
    private static <T> List<T> immutable(List<T> values) {
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * Rejects null and whitespace-only text and returns the value trimmed; the records store this
     * trimmed form.
     */
    private static String required(String value, String label) {
        if (value == null || value.isBlank()) throw new IllegalArgumentException(label + " is required");
        return value.trim();
    }

    public enum Kind { SITE_PHOTO, PANORAMA_FRAME, VIDEO }

    public record PanoramaStatus(
            String projectId,
            String panoramaGroupId,
            List<Capture> frames,
            int coveredQuadrants,
            boolean ready
    ) {
        /**
         * Validation runs even when panoramaStatus built the values, so a status made elsewhere
         * with 4 quadrants but ready false is refused.
         */
        public PanoramaStatus {
            projectId = required(projectId, "projectId");
            panoramaGroupId = required(panoramaGroupId, "panoramaGroupId");
            frames = immutable(frames);
            if (coveredQuadrants < 0 || coveredQuadrants > 4) {
                throw new IllegalArgumentException("coveredQuadrants must be within [0, 4]");
            }
            if (ready != (coveredQuadrants == 4)) {
                throw new IllegalArgumentException("ready must match four-quadrant coverage");
            }
        }
    }

    public record Capture(
            String captureId,
            String projectId,
            Kind kind,
            String fileName,
            String contentUri,
            String mimeType,
            long sizeBytes,
            String sha256,
            long capturedAtEpochMillis,
            String panoramaGroupId,
            double yawDegrees,
            String note
    ) {
        /**
         * Ids and file metadata are trimmed before being stored. The mime type keeps its given
         * case, but the kind check uses a lower-cased copy, so "IMAGE/JPEG" passes for a photo.
         */
        public Capture {
            captureId = required(captureId, "captureId");
            projectId = required(projectId, "projectId");
            if (kind == null) throw new IllegalArgumentException("kind is required");
            fileName = required(fileName, "fileName");
            contentUri = required(contentUri, "contentUri");
            if (!contentUri.startsWith("content://")) {
                throw new IllegalArgumentException("contentUri must use the content scheme");
            }
            mimeType = required(mimeType, "mimeType");
            String normalizedMime = mimeType.toLowerCase(Locale.ROOT);
            if ((kind == Kind.SITE_PHOTO || kind == Kind.PANORAMA_FRAME)
                    && !normalizedMime.startsWith("image/")) {
                throw new IllegalArgumentException("photo capture mimeType must be image/*");
            }
            if (kind == Kind.VIDEO && !normalizedMime.startsWith("video/")) {
                throw new IllegalArgumentException("video capture mimeType must be video/*");
            }
            if (sizeBytes <= 0) throw new IllegalArgumentException("capture file must not be empty");
            // Lower-casing before the pattern check accepts an upper-case hex digest and stores it
            // in lower case, so the duplicate-image check in add ignores case.
            sha256 = required(sha256, "sha256").toLowerCase(Locale.ROOT);
            if (!sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("sha256 must be 64 hexadecimal characters");
            }
            if (capturedAtEpochMillis <= 0) {
                throw new IllegalArgumentException("capturedAtEpochMillis must be positive");
            }
            // A null group or note becomes an empty string, so the equals calls in the catalog
            // never receive null.
            panoramaGroupId = panoramaGroupId == null ? "" : panoramaGroupId.trim();
            note = note == null ? "" : note.trim();
            if (kind == Kind.PANORAMA_FRAME) {
                panoramaGroupId = required(panoramaGroupId, "panoramaGroupId");
                // NaN and infinity fail isFinite. 360 is excluded, so headings 0 and 360 cannot be
                // stored as two distinct frames.
                if (!Double.isFinite(yawDegrees) || yawDegrees < 0.0 || yawDegrees >= 360.0) {
                    throw new IllegalArgumentException("panorama yawDegrees must be within [0, 360)");
                }
            } else {
                if (!panoramaGroupId.isEmpty()) {
                    throw new IllegalArgumentException("site photo must not belong to a panorama group");
                }
                // Non-panorama captures get yaw -1 whatever was passed in.
                yawDegrees = -1.0;
            }
        }
    }
}
