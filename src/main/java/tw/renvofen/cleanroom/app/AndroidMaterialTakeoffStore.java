/*
 * Keeps a single saved takeoff input in private SharedPreferences along with its plan hash. Each
 * save overwrites the previous one, and a lookup returns it only when the requested hash matches.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Optional;

/** Persists the latest material takeoff input JSON together with the SHA-256 of its plan. */
final class AndroidMaterialTakeoffStore {
    private static final String STORE = "cleanroom-material-takeoff";
    private static final String PLAN_SHA256 = "plan-sha256";
    private static final String INPUT_JSON = "input-json";
    private final SharedPreferences preferences;

    AndroidMaterialTakeoffStore(Context context) {
        preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Length 64 is the length of a hex SHA-256 string, but the characters are not checked.
     * commit() writes synchronously, and a false result raises the same exception as bad input.
     */
    void save(String planSha256, String json) {
        if (planSha256 == null || planSha256.length() != 64 || json == null || json.isBlank()
                || !preferences.edit().putString(PLAN_SHA256, planSha256)
                .putString(INPUT_JSON, json).commit()) {
            throw new IllegalStateException("material takeoff input save failed");
        }
    }

    Optional<SavedInput> latestFor(String planSha256) {
        // The empty defaults stand for nothing saved yet, which never equals a 64-character hash.
        String storedHash = preferences.getString(PLAN_SHA256, "");
        String json = preferences.getString(INPUT_JSON, "");
        if (!planSha256.equals(storedHash) || json == null || json.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new SavedInput(storedHash, json));
    }

    record SavedInput(String planSha256, String json) {
    }
}
