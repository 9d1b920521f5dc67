/*
 * Runs a planning-level design review over a workspace. It inspects the plan, collects issues from
 * the geometry, adjacency, door-swing, style, MEP, environmental and electrical checks, and gives
 * each issue a severity, a domain and a Chinese remediation text. The findings are then sorted
 * into a fixed order. From that list it derives severity counts, a 0–100 score, a release-blocked
 * flag and a SHA-256 fingerprint built from a canonical string of project identity, thresholds,
 * metrics and findings. review is the entry point, and it uses the three validator instances held
 * in this object's fields.
 */
package tw.renvofen.cleanroom;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class DesignIntelligenceReview {
    /**
     * Sorting uses severityRank instead of relying on declaration order, so CRITICAL findings
     * always list before WARNING, and WARNING before INFO.
     */
    public enum Severity { CRITICAL, WARNING, INFO }
    public enum Domain { GEOMETRY, ADJACENCY, ERGONOMICS, STYLE, MEP, ENVIRONMENT, ELECTRICAL }

    public record Inputs(
            double minimumRoomAreaSquareMeters,
            double minimumDrainageSlope,
            List<EnvironmentalValidator.RoomEvidence> roomEvidence,
            List<ElectricalCircuitValidator.Circuit> electricalCircuits) {
        /**
         * Both thresholds must be finite and strictly positive, so NaN, infinity, zero and
         * negative values all throw. An empty evidence list is accepted, but a null one is not.
         */
        public Inputs {
            if (!Double.isFinite(minimumRoomAreaSquareMeters) || minimumRoomAreaSquareMeters <= 0
                    || !Double.isFinite(minimumDrainageSlope) || minimumDrainageSlope <= 0
                    || roomEvidence == null || electricalCircuits == null) {
                throw new IllegalArgumentException("positive thresholds and explicit evidence lists are required");
            }
            // The lists are snapshotted with List.copyOf, so later changes to the caller's lists
            // cannot alter a review in progress or its fingerprint.
            roomEvidence = List.copyOf(roomEvidence);
            electricalCircuits = List.copyOf(electricalCircuits);
            if (roomEvidence.stream().anyMatch(Objects::isNull) || electricalCircuits.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("review evidence cannot contain null");
            }
        }
    }

    public record Finding(Severity severity,
                          Domain domain,
                          String code,
                          String subjectId,
                          String detail,
                          String remediation) {
        /**
         * subjectId may be empty for plan-level findings but never null. code, detail and
         * remediation must contain non-blank text.
         */
        public Finding {
            if (severity == null || domain == null || code == null || code.isBlank()
                    || subjectId == null || detail == null || detail.isBlank()
                    || remediation == null || remediation.isBlank()) {
                throw new IllegalArgumentException("finding requires severity, domain, identity, detail, and remediation");
            }
        }
    }

    public record Metrics(int roomCount,
                          double roomAreaSquareMeters,
                          double wallLengthMeters,
                          int adjacencyEdgeCount,
                          int mepRouteCount,
                          int electricalCircuitCount) {}

    public record Result(Metrics metrics,
                         int score,
                         int criticalCount,
                         int warningCount,
                         boolean releaseBlocked,
                         boolean professionalReviewRequired,
                         List<Finding> findings,
                         String fingerprintSha256) {
        public Result {
            // The score must lie within 0..100, and the fingerprint must be exactly 64 characters,
            // the length of a lowercase hex SHA-256 digest.
            if (metrics == null || score < 0 || score > 100 || criticalCount < 0 || warningCount < 0
                    || findings == null || fingerprintSha256 == null || fingerprintSha256.length() != 64) {
                throw new IllegalArgumentException("invalid review result");
            }
            findings = List.copyOf(findings);
        }

        /**
         * Builds a multi-line Chinese report: a header, then score and counts, then room metrics,
         * then release status. One line per finding follows in stored (sorted) order, and the
         * report ends with a professional-review notice and the fingerprint.
         */
        public String summaryZh() {
            StringBuilder value = new StringBuilder();
            value.append("一鍵設計智慧審查（規劃等級）\n")
                    .append("分數：").append(score).append("／100；致命：").append(criticalCount)
                    .append("；警告：").append(warningCount).append('\n')
                    .append("房間：").append(metrics.roomCount())
                    .append("；面積：").append(String.format(Locale.ROOT, "%.2f", metrics.roomAreaSquareMeters()))
                    .append(" m²；鄰接：").append(metrics.adjacencyEdgeCount())
                    .append("；MEP 路由：").append(metrics.mepRouteCount()).append('\n')
                    .append(releaseBlocked ? "狀態：阻擋設計發佈" : "狀態：未發現自動規則致命項")
                    .append('\n');
            for (Finding finding : findings) {
                value.append('[').append(finding.severity()).append("／")
                        .append(finding.domain()).append("] ")
                        .append(finding.code()).append("：").append(finding.detail())
                        .append("；建議：").append(finding.remediation()).append('\n');
            }
            value.append("邊界：本結果仍須現場資料、法規與合格人員進行專業覆核。\n")
                    .append("SHA-256（雜湊識別碼）：").append(fingerprintSha256);
            return value.toString();
        }
    }

    private final DoorSwingClearanceAnalyzer doorAnalyzer = new DoorSwingClearanceAnalyzer();
    private final EnvironmentalValidator environmentalValidator = new EnvironmentalValidator();
    private final ElectricalCircuitValidator electricalValidator = new ElectricalCircuitValidator();

    public Result review(PlannerWorkspace workspace, Inputs inputs) {
        Objects.requireNonNull(workspace, "workspace");
        Objects.requireNonNull(inputs, "inputs");
        // The inspection supplies the plan, style and MEP issues, the room area used in the
        // metrics, and the project, version and exchange identifiers that feed the fingerprint.
        PlannerWorkspace.Inspection inspection = workspace.inspect(
                inputs.minimumRoomAreaSquareMeters(), inputs.minimumDrainageSlope());
        PlanModel plan = workspace.currentPlan();
        PlanSceneGraph graph = PlanSceneGraph.from(plan);
        List<Finding> findings = new ArrayList<>();

        // An empty plan gets a single plan-level CRITICAL with an empty subjectId, which on its
        // own blocks release.
        if (plan.rooms().isEmpty()) {
            findings.add(finding(Severity.CRITICAL, Domain.GEOMETRY, "PLAN_HAS_NO_ROOMS", "",
                    "plan has no enclosed room", "完成量測輪廓與房間閉合後再審查"));
        }
        for (PlanSafetyValidator.Issue issue : inspection.plan().issues()) {
            // Only interior overlap counts as critical. Every other plan-safety code becomes a
            // WARNING with the area-threshold remediation.
            Severity severity = "ROOM_INTERIOR_OVERLAP".equals(issue.code())
                    ? Severity.CRITICAL : Severity.WARNING;
            findings.add(finding(severity, Domain.GEOMETRY, issue.code(), issue.roomId(),
                    issue.detail(),
                    "ROOM_INTERIOR_OVERLAP".equals(issue.code())
                            ? "移動或重畫房間邊界以消除重疊" : "調整房間面積或確認專案門檻"));
        }
        // This check applies only with two or more rooms, since a single room cannot share a
        // boundary.
        if (plan.rooms().size() > 1 && graph.adjacencies().isEmpty()) {
            findings.add(finding(Severity.WARNING, Domain.ADJACENCY, "NO_SHARED_ROOM_BOUNDARIES", "",
                    "multiple rooms have no shared-boundary adjacency", "檢查房間閉合邊界與公共動線連通性"));
        }

        // Every door-swing clearance issue is treated as CRITICAL, whatever its code.
        for (DoorSwingClearanceAnalyzer.Issue issue : doorAnalyzer.analyze(plan).issues()) {
            findings.add(finding(Severity.CRITICAL, Domain.ERGONOMICS, issue.code(), issue.subjectId(),
                    issue.detail(), "移動家具、改門向或改門型並重新執行碰撞檢查"));
        }
        for (StyleConsistencyValidator.Issue issue : inspection.style().issues()) {
            findings.add(finding(Severity.WARNING, Domain.STYLE, issue.code(), "",
                    issue.detail(), "補齊 Style DNA（風格基因）的色彩、材質、家具語彙與照明層次"));
        }
        for (MepRouteValidator.Issue issue : inspection.mep().issues()) {
            // Only missing maintenance access is downgraded to WARNING. Every other MEP code,
            // including codes not listed in mepRemediation, is CRITICAL.
            Severity severity = switch (issue.code()) {
                case "MAINTENANCE_ACCESS_MISSING" -> Severity.WARNING;
                default -> Severity.CRITICAL;
            };
            findings.add(finding(severity, Domain.MEP, issue.code(), issue.routeId(),
                    issue.detail(), mepRemediation(issue.code())));
        }
        appendEnvironmentalFindings(plan, inputs.roomEvidence(), findings);
        appendElectricalFindings(inputs.electricalCircuits(), findings);

        // The sort makes the order independent of the order in which checks ran, which keeps the
        // fingerprint reproducible. The keys are rank, then the domain name alphabetically
        // (ADJACENCY < ELECTRICAL < ENVIRONMENT < GEOMETRY < MEP < STYLE), then code, then
        // subjectId. List.sort is stable, so findings equal on all four keys keep the order in
        // which they were added.
        findings.sort(Comparator
                .comparingInt((Finding value) -> severityRank(value.severity()))
                .thenComparing(value -> value.domain().name())
                .thenComparing(Finding::code)
                .thenComparing(Finding::subjectId));
        Metrics metrics = new Metrics(
                plan.rooms().size(),
                inspection.roomAreaSquareMeters(),
                plan.walls().stream().mapToDouble(PlanModel.Wall::length).sum(),
                graph.adjacencies().size(),
                workspace.currentRoutes().size(),
                inputs.electricalCircuits().size());
        int critical = (int) findings.stream()
                .filter(value -> value.severity() == Severity.CRITICAL).count();
        int warning = (int) findings.stream()
                .filter(value -> value.severity() == Severity.WARNING).count();
        int info = (int) findings.stream()
                .filter(value -> value.severity() == Severity.INFO).count();
        // Each critical costs 25 points, each warning 8 and each info 1. For example, 1 critical
        // and 2 warnings give 100 - 25 - 16 = 59. Four criticals would give 0, and any larger
        // penalty is clamped to 0 so Result's range check holds.
        int score = Math.max(0, 100 - critical * 25 - warning * 8 - info);
        String fingerprint = fingerprint(inspection, inputs, metrics, score, findings);
        // Release is blocked exactly when at least one CRITICAL exists. Professional review is
        // always required, matching the constant in the fingerprint string.
        return new Result(metrics, score, critical, warning, critical > 0,
                true, findings, fingerprint);
    }

    /**
     * Cross-checks caller-supplied environment evidence against the current room ids. It reports
     * duplicates, evidence for unknown rooms and rooms with no evidence, then runs the
     * environmental validator on the evidence that refers to known rooms.
     */
    private void appendEnvironmentalFindings(
            PlanModel plan,
            List<EnvironmentalValidator.RoomEvidence> evidence,
            List<Finding> findings) {
        Set<String> currentRoomIds = new HashSet<>();
        for (PlanModel.Room room : plan.rooms()) {
            currentRoomIds.add(room.id());
        }
        Map<String, EnvironmentalValidator.RoomEvidence> byRoom = new HashMap<>();
        for (EnvironmentalValidator.RoomEvidence item : evidence) {
            // put returns the earlier entry for the same room, so every extra record adds one
            // warning. Three records for one room give two duplicate warnings, and the map keeps
            // the last one.
            if (byRoom.put(item.roomId(), item) != null) {
                findings.add(finding(Severity.WARNING, Domain.ENVIRONMENT,
                        "DUPLICATE_ROOM_ENVIRONMENT_EVIDENCE", item.roomId(),
                        "room has duplicate environment evidence",
                        "每個房間保留一筆可追溯證據"));
            }
            // This warning is raised per evidence item, not per room id, so duplicated records for
            // an unknown room produce several of these warnings.
            if (!currentRoomIds.contains(item.roomId())) {
                findings.add(finding(Severity.WARNING, Domain.ENVIRONMENT,
                        "ENVIRONMENT_EVIDENCE_UNKNOWN_ROOM", item.roomId(),
                        "environment evidence references an unknown room",
                        "修正房間識別碼後重新審查"));
            }
        }
        // Only the map's key set matters here, so a room counts as covered even if its evidence is
        // also flagged as a duplicate.
        for (PlanModel.Room room : plan.rooms()) {
            if (!byRoom.containsKey(room.id())) {
                findings.add(finding(Severity.WARNING, Domain.ENVIRONMENT,
                        "ROOM_ENVIRONMENT_EVIDENCE_MISSING", room.id(),
                        "room lacks explicit daylight and ventilation evidence",
                        "輸入可居住、採光驗證與通風策略證據"));
            }
        }
        // The filter runs over the original list, not the map, so duplicates for known rooms still
        // reach the validator. Evidence for unknown rooms is excluded.
        List<EnvironmentalValidator.RoomEvidence> knownEvidence = new ArrayList<>();
        for (EnvironmentalValidator.RoomEvidence item : evidence) {
            if (currentRoomIds.contains(item.roomId())) {
                knownEvidence.add(item);
            }
        }
        // All environmental issues are warnings. Any code other than the daylight one receives the
        // ventilation remediation.
        for (EnvironmentalValidator.Issue issue : environmentalValidator.validate(knownEvidence).issues()) {
            findings.add(finding(Severity.WARNING, Domain.ENVIRONMENT,
                    issue.code(), issue.roomId(), issue.detail(),
                    "HABITABLE_DAYLIGHT_UNVERIFIED".equals(issue.code())
                            ? "補上外窗／採光現勘證據" : "記錄自然或機械通風策略"));
        }
    }

    private void appendElectricalFindings(List<ElectricalCircuitValidator.Circuit> circuits,
                                          List<Finding> findings) {
        // With no circuits, a single schedule-missing warning is added and the validator is never
        // called.
        if (circuits.isEmpty()) {
            findings.add(finding(Severity.WARNING, Domain.ELECTRICAL,
                    "ELECTRICAL_SCHEDULE_MISSING", "",
                    "electrical circuit schedule has not been supplied",
                    "輸入負載、迴路容量與導體額定值後交專業覆核"));
            return;
        }
        for (ElectricalCircuitValidator.Issue issue : electricalValidator.validate(circuits).issues()) {
            // Only a system mismatch is a WARNING. Every other circuit issue is CRITICAL and
            // blocks release.
            Severity severity = "CIRCUIT_SYSTEM_MISMATCH".equals(issue.code())
                    ? Severity.WARNING : Severity.CRITICAL;
            findings.add(finding(severity, Domain.ELECTRICAL, issue.code(), issue.circuitId(),
                    issue.detail(), "重新分配負載、容量與強弱電系統；線徑與保護裝置須由合格人員確認"));
        }
    }

    private static Finding finding(Severity severity, Domain domain, String code,
                                   String subjectId, String detail, String remediation) {
        // Mapping a null subjectId to "" lets Finding's constructor accept plan-level issues, and
        // keeps the subjectId sort key from meeting a null.
        return new Finding(severity, domain, code, subjectId == null ? "" : subjectId,
                detail, remediation);
    }

    private static int severityRank(Severity severity) {
        return switch (severity) {
            case CRITICAL -> 0;
            case WARNING -> 1;
            case INFO -> 2;
        };
    }

    /**
     * Selects remediation text by MEP issue code. The two clash codes share one text, and any
     * unlisted code falls back to a generic re-validation instruction.
     */
    private static String mepRemediation(String code) {
        return switch (code) {
            case "DRAINAGE_SLOPE_INSUFFICIENT" -> "調整標高或路徑，使排水坡度達到專案輸入門檻";
            case "MAINTENANCE_ACCESS_MISSING" -> "補設維修口與可達維修路徑";
            case "MEP_OBSTACLE_CLASH", "MEP_ROUTE_CLASH" ->
                    "重新路由並保留淨距，完成 Clash（碰撞）回讀";
            default -> "修正路由幾何、規格或系統分類後重新驗證";
        };
    }

    private static String fingerprint(PlannerWorkspace.Inspection inspection,
                                      Inputs inputs,
                                      Metrics metrics,
                                      int score,
                                      List<Finding> findings) {
        // The canonical string starts with a version tag and joins every field with '|'. The
        // findings are appended in sorted order, so any change to identity, thresholds, metrics,
        // score or a finding's text changes the digest.
        StringBuilder canonical = new StringBuilder();
        canonical.append("design-intelligence-review/v1|")
                .append(inspection.projectId()).append('|')
                .append(inspection.versionId()).append('|')
                .append(inspection.exchangeSha256()).append('|')
                .append(format(inputs.minimumRoomAreaSquareMeters())).append('|')
                .append(format(inputs.minimumDrainageSlope())).append('|')
                .append(metrics.roomCount()).append('|')
                .append(format(metrics.roomAreaSquareMeters())).append('|')
                .append(format(metrics.wallLengthMeters())).append('|')
                .append(metrics.adjacencyEdgeCount()).append('|')
                .append(metrics.mepRouteCount()).append('|')
                .append(metrics.electricalCircuitCount()).append('|')
                .append(score).append("|professional-review-required=true");
        for (Finding finding : findings) {
            canonical.append('|').append(finding.severity()).append('|')
                    .append(finding.domain()).append('|').append(finding.code()).append('|')
                    .append(finding.subjectId()).append('|').append(finding.detail()).append('|')
                    .append(finding.remediation());
        }
        return sha256(canonical.toString());
    }

    /**
     * Uses fixed nine-decimal output under Locale.ROOT so the hashed text does not depend on
     * locale. For example, 12.5 becomes "12.500000000".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.9f", value);
    }

    /**
     * Hashes the UTF-8 bytes and renders each of the 32 digest bytes as two lowercase hex digits,
     * giving the 64 characters that Result requires.
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff".
                // Without it, the sign-extended int would print as "ffffffff".
                hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }
}
