/*
 * Supplies a fixed baseline list of product features. Each feature is tagged with its module,
 * whether it needs a runtime permission, and a free-form evidence status string. The list is
 * rebuilt on each call, and the class has no lookup or validation logic.
 */
package tw.renvofen.cleanroom;

import java.util.List;

public final class FeatureRegistry {
  /**
   * Has no compact constructor, so any value, null included, is accepted for each field.
   */
  public record Feature(String id, String module, boolean needsRuntimePermission, String evidenceStatus) {}

  /**
   * Returns an unmodifiable list in the order written, with ids not checked for uniqueness; three
   * entries require a runtime permission.
   */
  public static List<Feature> baseline() {
    return List.of(
        new Feature("project.lifecycle", "project_shell", false, "clean-room"),
        new Feature("plan.room_and_wall", "plan_editor", false, "clean-room"),
        new Feature("plan.program_hard_constraints_and_ranked_alternatives", "design_intelligence",
            false, "clean-room-unit-tested"),
        new Feature("plan.concave_envelope_and_obstacle_aware_search", "design_intelligence",
            false, "clean-room-unit-tested"),
        new Feature("measurement.manual_distance", "measurement_adapter", false, "clean-room"),
        new Feature("measurement.room_survey", "measurement_adapter", false, "clean-room-unit-tested"),
        new Feature("measurement.camera_or_bluetooth", "measurement_adapter", true,
            "clean-room-sandbox-tested-needs-device-validation"),
        new Feature("panorama.record", "panorama_adapter", true, "candidate-needs-device-validation"),
        new Feature("material.mesh_preview", "material_mesh", false, "clean-room"),
        new Feature("mep.route_and_clash", "mep_rule_engine", false, "clean-room"),
        new Feature("mep.drainage_slope", "mep_rule_engine", false, "clean-room"),
        new Feature("style.dna_and_consistency", "style_engine", false, "clean-room"),
        new Feature("export.neutral_package", "export_adapter", false, "clean-room"),
        new Feature("export.versioned_project_exchange", "export_adapter", false, "clean-room"),
        new Feature("privacy.permission_gate", "privacy_permission_gate", true, "clean-room"));
  }
}
