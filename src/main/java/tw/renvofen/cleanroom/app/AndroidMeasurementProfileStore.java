/*
 * Persists one measurement device profile, together with its device address, in a private
 * SharedPreferences file and rebuilds it on demand. save writes every profile field under a fixed
 * key and overwrites the previous profile. load reads the same keys back, so the two methods must
 * agree on key names and value encodings.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Optional;

import tw.renvofen.cleanroom.MeasurementDeviceProfile;

final class AndroidMeasurementProfileStore {
    private static final String FILE = "cleanroom-measurement-profile-v1";
    private final SharedPreferences preferences;

    AndroidMeasurementProfileStore(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Doubles are stored as strings via Double.toString so that load can parse them back exactly.
     * apply writes asynchronously and reports no failure.
     */
    void save(String address, MeasurementDeviceProfile profile) {
        preferences.edit()
                .putString("address", address)
                .putString("id", profile.id())
                .putString("serviceUuid", profile.serviceUuid())
                .putString("characteristicUuid", profile.characteristicUuid())
                .putString("payloadFormat", profile.payloadFormat().name())
                .putString("calibrationMultiplier", Double.toString(profile.calibrationMultiplier()))
                .putString("minimumMeters", Double.toString(profile.minimumMeters()))
                .putString("maximumMeters", Double.toString(profile.maximumMeters()))
                .putBoolean("autoReconnect", profile.autoReconnect())
                .putInt("maximumReconnectAttempts", profile.maximumReconnectAttempts())
                .apply();
    }

    Optional<SavedProfile> load() {
        // A blank or absent id means nothing was saved, so no profile is built.
        String id = preferences.getString("id", "");
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        try {
            MeasurementDeviceProfile profile = new MeasurementDeviceProfile(
                    id,
                    preferences.getString("serviceUuid", ""),
                    preferences.getString("characteristicUuid", ""),
                    MeasurementDeviceProfile.PayloadFormat.valueOf(preferences.getString("payloadFormat", "")),
                    Double.parseDouble(preferences.getString("calibrationMultiplier", "1")),
                    Double.parseDouble(preferences.getString("minimumMeters", "0.01")),
                    Double.parseDouble(preferences.getString("maximumMeters", "100")),
                    preferences.getBoolean("autoReconnect", true),
                    preferences.getInt("maximumReconnectAttempts", 3));
            // Absent fields fall back to defaults, except that a missing payload format makes
            // valueOf("") throw. That failure, a malformed number or any runtime exception from
            // the profile constructor yields an empty result rather than a partial profile.
            return Optional.of(new SavedProfile(preferences.getString("address", ""), profile));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    record SavedProfile(String address, MeasurementDeviceProfile profile) {
    }
}
