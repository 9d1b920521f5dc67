/*
 * Holds one project's editable design state (plan, style, MEP routes, obstacles, survey contour
 * and planning envelope) and records it into a DesignProject history on each commit. Undo, redo
 * and import reload every field from a snapshot, so the workspace always matches the history
 * position it just moved to. Every public method is synchronized on the workspace, so edits,
 * commits and reads never interleave. inspect runs the three validators over the current state and
 * tags the result with the current version id and exchange hash.
 */
package tw.renvofen.cleanroom;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Planner state with undoable design commits. */
public final class PlannerWorkspace {
  private final PlanSafetyValidator planValidator = new PlanSafetyValidator();
  private final StyleConsistencyValidator styleValidator = new StyleConsistencyValidator();
  private final MepRouteValidator mepValidator = new MepRouteValidator();
  private final String projectId;
  private final DesignProject history;
  /**
   * Starts as a default PlanModel so inspect and commit work before any plan is supplied.
   */
  private PlanModel plan = new PlanModel();
  /**
   * Stays null until setStyle, restore or a snapshot supplies one; inspect then reports
   * STYLE_NOT_SET instead of validating.
   */
  private StyleProfile style;
  private List<MepRoute> routes = Collections.emptyList();
  private List<MepObstacle> obstacles = Collections.emptyList();
  private SurveyContour surveyContour = SurveyContour.empty();
  /**
   * Null means no envelope, which also turns off the obstacle check in commit.
   */
  private PlanningEnvelope planningEnvelope;

  public PlannerWorkspace(String projectId) {
    if (projectId == null || projectId.isBlank()) throw new IllegalArgumentException("project id required");
    this.projectId = projectId;
    this.history = new DesignProject(projectId);
  }

  /**
   * The plan is stored as passed, while the list setters below take their own copies.
   */
  public synchronized void replacePlan(PlanModel next) { plan = Objects.requireNonNull(next, "plan"); }
  public synchronized void setStyle(StyleProfile next) { style = Objects.requireNonNull(next, "style"); }
  /**
   * List.copyOf keeps later changes to the caller's list out of the workspace and throws on null
   * elements.
   */
  public synchronized void setRoutes(List<MepRoute> next) { routes = List.copyOf(Objects.requireNonNull(next, "routes")); }
  public synchronized void setObstacles(List<MepObstacle> next) { obstacles = List.copyOf(Objects.requireNonNull(next, "obstacles")); }
  public synchronized void setSurveyContour(SurveyContour next) { surveyContour = Objects.requireNonNull(next, "survey contour"); }
  public synchronized void setPlanningEnvelope(PlanningEnvelope next) { planningEnvelope = Objects.requireNonNull(next, "planning envelope"); }

  public synchronized DesignProject.Snapshot commit(String note) {
    // Each envelope obstacle must equal one in the workspace list; for example, an envelope naming
    // obstacle A while the workspace has none is rejected before anything is recorded.
    if (planningEnvelope != null && !obstacles.containsAll(planningEnvelope.obstacles()))
      throw new IllegalStateException("planning-envelope obstacles must exist in workspace obstacles");
    return history.commit(note, plan, style, routes, obstacles, surveyContour, planningEnvelope);
  }
  /**
   * The history picks the target snapshot and all fields are then overwritten from it; if
   * history.undo throws, the fields stay as they were.
   */
  public synchronized DesignProject.Snapshot undo() { DesignProject.Snapshot snapshot = history.undo(); restoreSnapshot(snapshot); return snapshot; }
  public synchronized DesignProject.Snapshot redo() { DesignProject.Snapshot snapshot = history.redo(); restoreSnapshot(snapshot); return snapshot; }
  public synchronized boolean canRedo() { return history.canRedo(); }
  public synchronized int versionCount() { return history.history().size(); }
  /**
   * Hands out a plan rebuilt from the floors, not the stored plan object.
   */
  public synchronized PlanModel currentPlan() { return copyPlan(plan); }
  public synchronized StyleProfile currentStyle() { return style; }
  public synchronized List<MepRoute> currentRoutes() { return List.copyOf(routes); }
  public synchronized List<MepObstacle> currentObstacles() { return List.copyOf(obstacles); }
  public synchronized SurveyContour currentSurveyContour() { return surveyContour; }
  public synchronized PlanningEnvelope currentPlanningEnvelope() { return planningEnvelope; }

  public synchronized DesignProject.Snapshot restore(ProjectExchange.Imported imported) {
    // All fields are replaced before the history records the import, so a failure in
    // history.restore leaves the imported state loaded.
    Objects.requireNonNull(imported, "imported workspace required"); plan = copyPlan(imported.plan()); style = imported.style();
    routes = List.copyOf(imported.routes()); obstacles = List.copyOf(imported.obstacles());
    surveyContour = imported.surveyContour();
    planningEnvelope = imported.planningEnvelope();
    return history.restore(imported.versionId(), imported.note(), plan, style, routes, obstacles, surveyContour, planningEnvelope);
  }

  public synchronized ProjectExchange.Exported exportLatest() {
    // Exporting needs at least one committed or restored version.
    if (history.history().isEmpty()) throw new IllegalStateException("cannot export an uncommitted workspace");
    return new ProjectExchange().exportWorkspace(history.current());
  }

  public synchronized Inspection inspect(double minimumRoomArea, double drainageMinimumSlope) {
    // Both thresholds must be strictly above zero, so a zero slope is rejected.
    if (minimumRoomArea <= 0 || drainageMinimumSlope <= 0) throw new IllegalArgumentException("positive rule thresholds required");
    PlanSafetyValidator.Result planResult = planValidator.validate(plan, minimumRoomArea);
    StyleConsistencyValidator.Result styleResult = style == null
        ? new StyleConsistencyValidator.Result(List.of(new StyleConsistencyValidator.Issue("STYLE_NOT_SET", "style DNA has not been selected")))
        : styleValidator.validate(style);
    MepRouteValidator.Result mepResult = mepValidator.validate3d(routes, obstacles, drainageMinimumSlope);
    // Total floor area is the sum of room areas; rooms of 12.5 and 7.5 give 20.0.
    double area = plan.rooms().stream().mapToDouble(PlanModel.Room::areaSquareMeters).sum();
    String version = history.history().isEmpty() ? "uncommitted" : history.current().versionId();
    // Before any commit the version reads "uncommitted" and no hash is computed; afterwards the
    // current snapshot is exported on every call to get its hash.
    String exchange = history.history().isEmpty() ? "" : new ProjectExchange().exportWorkspace(history.current()).sha256();
    return new Inspection(projectId, version, plan.rooms().size(), area, planResult, styleResult, mepResult, exchange);
  }

  private void restoreSnapshot(DesignProject.Snapshot snapshot) {
    plan = planFrom(snapshot); style = snapshot.style(); routes = List.copyOf(snapshot.routes());
    obstacles = List.copyOf(snapshot.obstacles()); surveyContour = snapshot.surveyContour();
    planningEnvelope = snapshot.planningEnvelope();
  }
  private static PlanModel planFrom(DesignProject.Snapshot snapshot) { return snapshotPlan(snapshot); }
  /**
   * Rebuilds the plan from the snapshot's floors and active floor id.
   */
  private static PlanModel snapshotPlan(DesignProject.Snapshot snapshot) { return PlanModel.fromFloors(snapshot.floors(), snapshot.activeFloorId()); }
  private static PlanModel copyPlan(PlanModel source) {
    return PlanModel.fromFloors(source.floors(), source.activeFloorId());
  }

  public static record Inspection(String projectId, String versionId, int roomCount, double roomAreaSquareMeters,
      PlanSafetyValidator.Result plan, StyleConsistencyValidator.Result style, MepRouteValidator.Result mep, String exchangeSha256) {
    /**
     * Passes only when the plan, style and MEP results all pass.
     */
    public boolean passes() { return plan.passes() && style.passes() && mep.passes(); }
  }
}
