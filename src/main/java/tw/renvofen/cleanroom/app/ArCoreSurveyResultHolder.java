/*
 * Hands one finished AR survey result from the code that produces it to the code that reads it,
 * through a single static slot. publish overwrites the slot, consume reads it and empties it, and
 * clear empties it without reading. Payload checks its session id and frame counters, turns null
 * strings into empty strings, and copies its lists into unmodifiable ones.
 */
package tw.renvofen.cleanroom.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.renvofen.cleanroom.DepthFrameMeshBuilder;

final class ArCoreSurveyResultHolder {
    /**
     * Holds at most one pending payload; volatile makes a publish on one thread visible to a
     * consume on another, and a second publish before a consume replaces the first.
     */
    private static volatile Payload payload;

    private ArCoreSurveyResultHolder() {
    }

    static void publish(Payload surveyPayload) {
        payload = surveyPayload;
    }

    /**
     * Returns the pending payload, or null when none is set, and empties the slot, so a second
     * call without a new publish returns null.
     */
    static Payload consume() {
        Payload value = payload;
        payload = null;
        return value;
    }

    static void clear() {
        payload = null;
    }

    record Payload(
            String sessionId,
            String depthModeLabel,
            String measurementJson,
            List<String> measurementJsonHistory,
            DepthFrameMeshBuilder.Result observedSurface,
            int acceptedDepthFrames,
            int rejectedDepthFrames,
            List<String> evidenceReferences,
            String meshExportUri,
            String meshExportSha256,
            String recordExportUri,
            String recordExportSha256) {
        /**
         * Rejects a null or blank session id, maps null strings to empty ones, then checks the
         * counters, e.g. accepted 12 with rejected -1 throws.
         */
        Payload {
            if (sessionId == null || sessionId.isBlank()) {
                throw new IllegalArgumentException("AR survey session id is required");
            }
            depthModeLabel = depthModeLabel == null ? "" : depthModeLabel;
            measurementJson = measurementJson == null ? "" : measurementJson;
            measurementJsonHistory = immutable(measurementJsonHistory);
            evidenceReferences = immutable(evidenceReferences);
            meshExportUri = meshExportUri == null ? "" : meshExportUri;
            meshExportSha256 = meshExportSha256 == null ? "" : meshExportSha256;
            recordExportUri = recordExportUri == null ? "" : recordExportUri;
            recordExportSha256 = recordExportSha256 == null ? "" : recordExportSha256;
            if (acceptedDepthFrames < 0 || rejectedDepthFrames < 0) {
                throw new IllegalArgumentException("AR survey frame counters cannot be negative");
            }
        }

        /**
         * Null and empty lists become the shared empty list; other lists are copied first, so
         * later changes to the caller's list do not reach the payload.
         */
        private static List<String> immutable(List<String> values) {
            return values == null || values.isEmpty()
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(values));
        }

        /**
         * True only when a surface is present and its own accepted() reports true.
         */
        boolean hasObservedSurface() {
            return observedSurface != null && observedSurface.accepted();
        }
    }
}
