/*
 * Runs a fixed list of six release checks against other parts of the app and collects one Finding
 * per check into a Report. Two checks inspect registries for duplicate ids. Two feed deliberately
 * bad input to the takeoff code and treat an IllegalArgumentException as containment. Two look up
 * device features. Report derives its counts from the findings, and any OPEN_RISK finding blocks
 * release.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SelfOwnedAppRedFlagAudit {
    public enum State { CONTAINED, OPEN_RISK }

    public record Finding(String id, String surface, State state, String evidence) {}
    /**
     * The counts scan the list on each call; since State has two values, containedCount plus
     * openRiskCount equals the number of findings.
     */
    public record Report(List<Finding> findings) {
        public long containedCount() {
            return findings.stream().filter(finding -> finding.state() == State.CONTAINED).count();
        }
        public long openRiskCount() {
            return findings.stream().filter(finding -> finding.state() == State.OPEN_RISK).count();
        }
        /**
         * One open risk is enough to block, and an empty report is not blocked.
         */
        public boolean releaseBlocked() { return openRiskCount() > 0; }
    }

    /**
     * Findings keep this order, and the list is unmodifiable. Both device findings are always
     * OPEN_RISK, so a report from this method is always release-blocked; a missing device feature
     * throws instead of returning a report.
     */
    public Report run() {
        List<Finding> findings = new ArrayList<>();
        findings.add(uniqueNavigationFinding());
        findings.add(uniqueFeatureFinding());
        findings.add(duplicateWallInputFinding());
        findings.add(incompleteTopologyFinding());
        findings.add(candidateDeviceFinding("measurement.camera_or_bluetooth"));
        findings.add(candidateDeviceFinding("panorama.record"));
        return new Report(List.copyOf(findings));
    }

    private static Finding uniqueNavigationFinding() {
        Set<String> ids = new HashSet<>();
        // allMatch stops at the first failing entry; ids.add returns false for an id already seen,
        // so a duplicate id or a blank title or summary makes the result false.
        boolean unique = HomeNavigationModel.observableHomeEntries().stream()
                .allMatch(entry -> ids.add(entry.id()) && !entry.title().isBlank() && !entry.summary().isBlank());
        return new Finding("RF-LAYOUT-NAV-001", "layout/navigation",
                unique ? State.CONTAINED : State.OPEN_RISK,
                unique ? "six home entries have unique identifiers and non-empty labels" : "duplicate or incomplete home entry");
    }

    private static Finding uniqueFeatureFinding() {
        Set<String> ids = new HashSet<>();
        // Only ids are checked here, using the same short-circuiting set test.
        boolean unique = FeatureRegistry.baseline().stream().allMatch(feature -> ids.add(feature.id()));
        return new Finding("RF-COMPONENT-REGISTRY-001", "components",
                unique ? State.CONTAINED : State.OPEN_RISK,
                unique ? "feature registry has unique capability ids" : "duplicate capability id");
    }

    private static Finding duplicateWallInputFinding() {
        // Any exception other than IllegalArgumentException escapes run rather than becoming a
        // finding.
        try {
            MaterialTakeoffMetadataParser.wallIndexes("0,0");
            return new Finding("RF-INPUT-WALL-001", "material-takeoff-input", State.OPEN_RISK,
                    "duplicate wall index was accepted");
        } catch (IllegalArgumentException rejected) {
            return new Finding("RF-INPUT-WALL-001", "material-takeoff-input", State.CONTAINED,
                    "duplicate wall index is rejected before quantity input is created");
        }
    }

    private static Finding incompleteTopologyFinding() {
        try {
            // Builds the export from an empty plan, empty topology lists and empty collections;
            // only an IllegalArgumentException counts as a rejection.
            new CanonicalMaterialTakeoffContract().exportJson(new PlanModel(),
                    new CanonicalMaterialTakeoffContract.WallTopology(Collections.emptyList(), Collections.emptyList()),
                    Collections.emptyMap(), Collections.emptyList());
            return new Finding("RF-INPUT-TOPOLOGY-001", "material-takeoff-input", State.OPEN_RISK,
                    "incomplete exterior topology was accepted");
        } catch (IllegalArgumentException rejected) {
            return new Finding("RF-INPUT-TOPOLOGY-001", "material-takeoff-input", State.CONTAINED,
                    "incomplete exterior topology is rejected before quantity input is created");
        }
    }

    private static Finding candidateDeviceFinding(String id) {
        // A missing feature id throws IllegalStateException, so run fails instead of reporting.
        FeatureRegistry.Feature feature = FeatureRegistry.baseline().stream()
                .filter(item -> item.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalStateException("required feature missing: " + id));
        // The evidence check is a substring match, and both conditions must hold for a consistent claim.
        boolean needsValidation = feature.needsRuntimePermission()
                && feature.evidenceStatus().contains("needs-device-validation");
        // The finding id joins the prefix to the feature id, as in RF-DEVICE-panorama.record. The
        // state stays OPEN_RISK either way; only the evidence text shows whether the permission
        // flag and the validation status agree.
        return new Finding("RF-DEVICE-" + id, "device/runtime",
                State.OPEN_RISK,
                needsValidation ? "explicitly blocked from release pending real device evidence"
                        : "device capability claim is inconsistent");
    }
}
