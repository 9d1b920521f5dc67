/*
 * Keeps one Candidate per normalized BLE address, in first-seen order, for a device scan. observe
 * replaces the entry on each sighting with the latest RSSI and a seen count one higher, and
 * snapshot returns a sorted, unmodifiable copy. All public methods synchronize on the catalogue,
 * so scan callbacks and readers on different threads see whole updates.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Stateful scan catalogue; duplicates refresh signal and merge a real name conservatively. */
public final class BleDiscoveredDeviceCatalog {
    private final Map<String, Candidate> byAddress = new LinkedHashMap<>();

    public synchronized Candidate observe(String rawAddress, String rawName, int rssi) {
        String address = normalizeAddress(rawAddress);
        Candidate previous = byAddress.get(address);
        String suppliedName = rawName == null ? "" : rawName.trim();
        String displayName;
        // A non-blank supplied name wins, then the earlier name, then the placeholder, so a later
        // nameless sighting never erases a known name.
        if (!suppliedName.isEmpty()) displayName = suppliedName;
        else if (previous == null) displayName = "未命名裝置";
        else displayName = previous.displayName();
        Candidate candidate = new Candidate(
            address,
            displayName,
            rssi,
            previous == null ? 1 : previous.seenCount() + 1
        );
        byAddress.put(address, candidate);
        return candidate;
    }

    public synchronized List<Candidate> snapshot() {
        List<Candidate> values = new ArrayList<>(byAddress.values());
        // Strongest signal first, so -40 dBm sorts before -70 dBm; equal RSSI falls back to
        // address order for a stable list.
        values.sort((left, right) -> {
            int bySignal = Integer.compare(right.rssi(), left.rssi());
            return bySignal != 0 ? bySignal : left.address().compareTo(right.address());
        });
        return List.copyOf(values);
    }

    public synchronized int size() { return byAddress.size(); }

    private static String normalizeAddress(String value) {
        String address = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        // Input is trimmed and upper-cased first, so "aa:bb:cc:dd:ee:ff " is accepted as
        // "AA:BB:CC:DD:EE:FF", while dash-separated or short forms throw.
        if (!address.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
            throw new IllegalArgumentException("valid BLE address is required");
        }
        return address;
    }

    public record Candidate(String address, String displayName, int rssi, int seenCount) {
        public String selectionLabel() {
            // For example a name, then the address, then "-60 dBm", joined by middle dots.
            return displayName + " · " + address + " · " + rssi + " dBm";
        }
    }
}
