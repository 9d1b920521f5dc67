/*
 * Stores site capture metadata as a set of strings in a private preferences file, one
 * pipe-separated record per capture. save first loads every stored record into a
 * SiteCaptureCatalog and adds the new capture, so it is checked against the existing ones before
 * its record is committed.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tw.renvofen.cleanroom.SiteCaptureCatalog;

/** Persists site capture metadata records. */
final class AndroidSiteCaptureStore {
    private static final String FILE = "cleanroom-site-captures-v1";
    private static final String RECORDS = "records";
    private final SharedPreferences preferences;

    AndroidSiteCaptureStore(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    void save(SiteCaptureCatalog.Capture capture) {
        var catalog = loadCatalog();
        catalog.add(capture);  // Validate before persisting.
        // A new set is built from the stored one rather than edited in place; an identical record
        // already present stays a single element.
        Set<String> updated = new HashSet<>(preferences.getStringSet(RECORDS, Collections.emptySet()));
        updated.add(encode(capture));
        if (!preferences.edit().putStringSet(RECORDS, updated).commit()) {
            throw new IllegalStateException("capture metadata could not be committed");
        }
    }

    SiteCaptureCatalog loadCatalog() {
        var catalog = new SiteCaptureCatalog();
        var stored = preferences.getStringSet(RECORDS, Collections.emptySet());
        if (stored == null) return catalog;
        for (var value : stored) {
            try {
                catalog.add(decode(value));
            } catch (RuntimeException corrupted) {
                // One unreadable record makes the whole load fail instead of being skipped, and
                // that failure also stops save.
                throw new IllegalStateException("stored capture metadata is corrupted", corrupted);
            }
        }
        return catalog;
    }

    private static String encode(SiteCaptureCatalog.Capture capture) {
        // Free-text fields go through URL-safe Base64, whose alphabet has no pipe, so only
        // separators contain one; the kind name, numbers and sha256 are written as they are.
        return String.join("|",
            text(capture.captureId()),
            text(capture.projectId()),
            capture.kind().name(),
            text(capture.fileName()),
            text(capture.contentUri()),
            text(capture.mimeType()),
            Long.toString(capture.sizeBytes()),
            capture.sha256(),
            Long.toString(capture.capturedAtEpochMillis()),
            text(capture.panoramaGroupId()),
            Double.toString(capture.yawDegrees()),
            text(capture.note()));
    }

    private static SiteCaptureCatalog.Capture decode(String stored) {
        // The limit of -1 keeps trailing empty fields, so a record ending in an empty note still
        // splits into 12 parts.
        var parts = stored.split("\\|", -1);
        if (parts.length != 12) throw new IllegalArgumentException("capture field count is invalid");
        return new SiteCaptureCatalog.Capture(
            value(parts[0]),
            value(parts[1]),
            SiteCaptureCatalog.Kind.valueOf(parts[2]),
            value(parts[3]),
            value(parts[4]),
            value(parts[5]),
            Long.parseLong(parts[6]),
            parts[7],
            Long.parseLong(parts[8]),
            value(parts[9]),
            Double.parseDouble(parts[10]),
            value(parts[11]));
    }

    private static String text(String value) {
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String value(String encoded) {
        if (encoded.isEmpty()) return "";
        return new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
