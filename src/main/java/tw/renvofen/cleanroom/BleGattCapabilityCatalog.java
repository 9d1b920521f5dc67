/*
 * Records the BLE GATT characteristics seen during discovery. It merges their property bits per
 * normalized service/characteristic UUID pair and answers queries over that shared map, which the
 * instance lock guards. observe writes to the map; snapshot copies it into sorted immutable
 * records that measurementSources filters and that assess and report build on. No call order is
 * required: an empty catalog yields empty lists, a NOT_FOUND assessment and a report with no
 * service lines.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Finite BLE/GATT capability view.
 *
 * <p>Observed characteristics are merged per exact service/characteristic
 * UUID pair. A profile is matched only by exact UUIDs, never by name or
 * order, and a readable characteristic is labelled only as a candidate.
 */
public final class BleGattCapabilityCatalog {

    /**
     * Masks for the one-byte GATT characteristic properties field; each flag is a distinct bit, so
     * one characteristic's flags combine with OR.
     */
    public static final int PROPERTY_BROADCAST = 0x01;
    public static final int PROPERTY_READ = 0x02;
    public static final int PROPERTY_WRITE_NO_RESPONSE = 0x04;
    public static final int PROPERTY_WRITE = 0x08;
    public static final int PROPERTY_NOTIFY = 0x10;
    public static final int PROPERTY_INDICATE = 0x20;
    public static final int PROPERTY_SIGNED_WRITE = 0x40;
    public static final int PROPERTY_EXTENDED = 0x80;

    /**
     * Keys hold normalized UUIDs, so differently cased or padded spellings of one pair share an
     * entry. Insertion order is kept here, but snapshot re-sorts, so callers never see it.
     */
    private final Map<Key, Integer> propertiesByCharacteristic =
            new LinkedHashMap<>();

    public synchronized CharacteristicCapability observe(String serviceUuid,
            String characteristicUuid,
            int propertyBits) {
        // Both UUIDs are validated before the map is touched, so a null, blank or malformed UUID
        // throws IllegalArgumentException and leaves the catalog unchanged.
        String service = normalizedUuid(serviceUuid, "service UUID");
        String characteristic = normalizedUuid(characteristicUuid,
                "characteristic UUID");
        Key key = new Key(service, characteristic);
        int existing = propertiesByCharacteristic.getOrDefault(key, 0);
        // Bits only accumulate and are never cleared: existing 0x02 (READ) plus a new 0x10
        // (NOTIFY) gives 0x12. The mask keeps the low byte only, so 0x112 also stores 0x12 and -1
        // stores 0xFF.
        int merged = (existing | propertyBits) & 0xFF;
        propertiesByCharacteristic.put(key, merged);
        // Returns the merged capability for the pair, not just the bits passed in this call.
        return new CharacteristicCapability(service, characteristic, merged);
    }

    public synchronized List<CharacteristicCapability> snapshot() {
        List<CharacteristicCapability> result = new ArrayList<>();
        for (Map.Entry<Key, Integer> entry :
                propertiesByCharacteristic.entrySet()) {
            result.add(new CharacteristicCapability(
                    entry.getKey().serviceUuid(),
                    entry.getKey().characteristicUuid(),
                    entry.getValue()));
        }
        // Ordering by service and then characteristic makes output independent of discovery order,
        // and report depends on this grouping to print each service header once.
        result.sort(Comparator
                .comparing(CharacteristicCapability::serviceUuid)
                .thenComparing(CharacteristicCapability::characteristicUuid));
        return List.copyOf(result);
    }

    /**
     * Calling snapshot here is fine because Java monitors are reentrant; the lock is already held
     * by this thread.
     */
    public synchronized List<CharacteristicCapability> measurementSources() {
        List<CharacteristicCapability> candidates = new ArrayList<>();
        for (CharacteristicCapability capability : snapshot()) {
            if (capability.isMeasurementSourceCandidate()) {
                candidates.add(capability);
            }
        }
        return List.copyOf(candidates);
    }

    public synchronized CompatibilityAssessment assess(
            MeasurementDeviceProfile profile) {
        Objects.requireNonNull(profile, "measurement profile");
        // Candidates are gathered before the lookup so that every status, including a failed
        // match, carries the full readable list.
        List<CharacteristicCapability> candidates = measurementSources();
        CharacteristicCapability exact = null;
        // Matching is exact string equality against normalized lowercase UUIDs, so a profile must
        // use the same canonical form to be found. Keys are unique, so at most one entry can
        // match.
        for (CharacteristicCapability capability : snapshot()) {
            if (capability.serviceUuid().equals(profile.serviceUuid())
                    && capability.characteristicUuid()
                            .equals(profile.characteristicUuid())) {
                exact = capability;
                break;
            }
        }
        // No fallback is chosen from the candidates; only their count appears in the message.
        if (exact == null) {
            return new CompatibilityAssessment(
                    CompatibilityStatus.PROFILE_NOT_FOUND,
                    null,
                    candidates,
                    "相容判定：PROFILE_NOT_FOUND（設定檔不符）—找不到設定的服務／特徵 UUID；已列出 "
                            + candidates.size()
                            + " 個可讀候選，但不自動猜測或套用距離。");
        }
        // The pair matched but has none of READ, NOTIFY or INDICATE; for example, bits 0x08 would
        // list only WRITE in the message.
        if (!exact.isMeasurementSourceCandidate()) {
            return new CompatibilityAssessment(
                    CompatibilityStatus.PROFILE_NOT_READABLE,
                    exact,
                    candidates,
                    "相容判定：PROFILE_NOT_READABLE（設定特徵不可讀）—UUID 相符但只具 "
                            + String.join(", ", exact.propertyLabels())
                            + " 屬性，不能接收距離資料。");
        }
        return new CompatibilityAssessment(
                CompatibilityStatus.PROFILE_READY,
                exact,
                candidates,
                "相容判定：PROFILE_READY（設定檔就緒）—已找到完全相符且可讀的服務／特徵 UUID；"
                        + "這只證明 BLE/GATT 傳輸路徑相符，封包語意、"
                        + "校正與實機精度仍須逐台驗證。");
    }

    public synchronized String report() {
        List<CharacteristicCapability> all = snapshot();
        List<CharacteristicCapability> candidates = measurementSources();
        StringBuilder report = new StringBuilder();
        report.append("公開 GATT 能力：共 ")
                .append(all.size())
                .append(" 項；可作為讀值候選 ")
                .append(candidates.size())
                .append(" 項。\n");
        // Starts empty, and a normalized UUID is never empty, so the first capability always opens
        // a service header.
        String currentService = "";
        for (CharacteristicCapability capability : all) {
            if (!currentService.equals(capability.serviceUuid())) {
                currentService = capability.serviceUuid();
                report.append("服務 ").append(currentService).append('\n');
            }
            report.append("  特徵 ")
                    .append(capability.characteristicUuid())
                    .append(" [")
                    .append(String.join(", ", capability.propertyLabels()))
                    .append("]\n");
        }
        report.append("注意：候選只代表可讀／通知能力，"
                + "不證明內容是距離；仍須設備公開文件確認封包格式。");
        report.append("\n傳輸範圍：只支援 BLE/GATT（低功耗藍牙／通用屬性協定）；"
                        + "Bluetooth Classic/SPP（傳統藍牙序列埠協定）"
                        + "不在此連線器範圍。");
        return report.toString();
    }

    /**
     * assess runs first, so a null profile throws NullPointerException before any text is built.
     */
    public synchronized String report(MeasurementDeviceProfile profile) {
        CompatibilityAssessment assessment = assess(profile);
        return report() + "\n" + assessment.message();
    }

    private static String normalizedUuid(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
        try {
            // Trimming before parsing tolerates surrounding whitespace, and UUID.toString emits
            // the lowercase hyphenated form used as the canonical key.
            return UUID.fromString(value.trim()).toString();
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException(field + " is invalid", error);
        }
    }

    private record Key(String serviceUuid, String characteristicUuid) {
    }

    public record CharacteristicCapability(String serviceUuid,
            String characteristicUuid,
            int propertyBits) {
        /**
         * Re-normalizing here means a record built outside the catalog still holds canonical UUIDs
         * and only low-byte bits, so equality and sorting agree with catalog entries.
         */
        public CharacteristicCapability {
            serviceUuid = normalizedUuid(serviceUuid, "service UUID");
            characteristicUuid = normalizedUuid(characteristicUuid,
                    "characteristic UUID");
            propertyBits &= 0xFF;
        }

        public boolean canRead() {
            return has(PROPERTY_READ);
        }

        public boolean canWrite() {
            return has(PROPERTY_WRITE) || has(PROPERTY_WRITE_NO_RESPONSE);
        }

        public boolean canNotify() {
            return has(PROPERTY_NOTIFY);
        }

        public boolean canIndicate() {
            return has(PROPERTY_INDICATE);
        }

        /**
         * A characteristic counts as a candidate if any read path exists: a direct read, a
         * notification or an indication. Write-only or broadcast-only characteristics are
         * excluded.
         */
        public boolean isMeasurementSourceCandidate() {
            return canRead() || canNotify() || canIndicate();
        }

        /**
         * Labels follow bit order from low to high, for example 0x12 gives [READ, NOTIFY], and
         * zero bits give [NONE], so the list is never empty.
         */
        public List<String> propertyLabels() {
            List<String> labels = new ArrayList<>();
            add(labels, PROPERTY_BROADCAST, "BROADCAST");
            add(labels, PROPERTY_READ, "READ");
            add(labels, PROPERTY_WRITE_NO_RESPONSE,
                    "WRITE_NO_RESPONSE");
            add(labels, PROPERTY_WRITE, "WRITE");
            add(labels, PROPERTY_NOTIFY, "NOTIFY");
            add(labels, PROPERTY_INDICATE, "INDICATE");
            add(labels, PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
            add(labels, PROPERTY_EXTENDED, "EXTENDED");
            if (labels.isEmpty()) {
                labels.add("NONE");
            }
            return List.copyOf(labels);
        }

        /**
         * Produces two lines: the characteristic with its labels first, then the service UUID.
         */
        public String selectionLabel() {
            return characteristicUuid
                    + "  ["
                    + String.join(", ", propertyLabels())
                    + "]\n服務 "
                    + serviceUuid;
        }

        private boolean has(int bit) {
            return (propertyBits & bit) != 0;
        }

        private void add(List<String> labels, int bit, String label) {
            if (has(bit)) {
                labels.add(label);
            }
        }
    }

    public enum CompatibilityStatus {
        PROFILE_READY,
        PROFILE_NOT_FOUND,
        PROFILE_NOT_READABLE
    }

    public record CompatibilityAssessment(
            CompatibilityStatus status,
            CharacteristicCapability matchedCapability,
            List<CharacteristicCapability> measurementCandidates,
            String message) {
        /**
         * Status, candidates and a non-blank message are always required, while matchedCapability
         * may be null for non-ready statuses. The candidate list is copied so later changes to the
         * caller's list cannot alter the assessment.
         */
        public CompatibilityAssessment {
            Objects.requireNonNull(status, "compatibility status");
            measurementCandidates = List.copyOf(Objects.requireNonNull(
                    measurementCandidates,
                    "measurement candidates"));
            if (message == null || message.isBlank()) {
                throw new IllegalArgumentException(
                        "compatibility message is required");
            }
            // A ready assessment cannot be built without a matched characteristic that is a
            // measurement source candidate, so assess's checks and this invariant agree.
            if (status == CompatibilityStatus.PROFILE_READY
                    && (matchedCapability == null
                            || !matchedCapability.isMeasurementSourceCandidate())) {
                throw new IllegalArgumentException(
                        "ready status requires an exact readable characteristic");
            }
        }

        /** True only when the profile matched an exact, readable characteristic. */
        public boolean permitsDistanceReadback() {
            // Because of the constructor check, a true result also guarantees matchedCapability is
            // non-null and readable.
            return status == CompatibilityStatus.PROFILE_READY;
        }
    }
}
