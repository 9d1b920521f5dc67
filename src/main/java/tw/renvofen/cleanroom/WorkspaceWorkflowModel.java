/*
 * Defines a fixed, ordered list of six workflow stages, each with an id, a display title, a
 * summary and capability identifiers. Callers read the whole list through stages() or look one
 * stage up through byId(). The list is built once and shared by every caller.
 */
package tw.renvofen.cleanroom;

import java.util.List;

/**
 * Ordered workflow stages, each referring to capability identifiers.
 */
public final class WorkspaceWorkflowModel {
  /**
   * A capability id may appear in more than one stage, as the versioned project exchange id does
   * in both the first and the last stage.
   */
  private static final List<Stage> STAGES = List.of(
      new Stage(
          "project",
          "1. 建立方案",
          "建立、讀回或復原本機方案版本。",
          List.of("project.lifecycle", "export.versioned_project_exchange")),
      new Stage(
          "measure",
          "2. 現場量測",
          "輸入手動、匯入或多點量測資料；裝置連線須先通過權限與現場驗證。",
          List.of(
              "measurement.manual_distance",
              "measurement.room_survey",
              "measurement.camera_or_bluetooth")),
      new Stage(
          "plan",
          "3. 平面建模",
          "建立房間、牆、門窗與家具，並檢核碰撞、走道及門扇。",
          List.of("plan.room_and_wall")),
      new Stage(
          "design",
          "4. 風格與材料",
          "建立風格 DNA、檢核一致性，並準備可回讀的材料算量輸入。",
          List.of("style.dna_and_consistency", "material.mesh_preview")),
      new Stage(
          "mep",
          "5. 水電與工程",
          "檢核 MEP 路由、排水坡度與管線衝突。",
          List.of("mep.route_and_clash", "mep.drainage_slope")),
      new Stage(
          "export",
          "6. 交付與回讀",
          "輸出中性專案交換包，維持版本、差異與回讀驗證。",
          List.of("export.neutral_package", "export.versioned_project_exchange")));

  private WorkspaceWorkflowModel() {
  }

  public static List<Stage> stages() {
    return STAGES;
  }

  /**
   * Scans the stages in order and returns the first one whose id matches. A null or unknown id
   * matches none and throws IllegalArgumentException.
   */
  public static Stage byId(String id) {
    return STAGES.stream()
        .filter(stage -> stage.id().equals(id))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("unknown workflow stage: " + id));
  }

  public record Stage(
      String id,
      String title,
      String summary,
      List<String> capabilityIds) {
    public Stage {
      if (id == null || id.isBlank() || title == null || title.isBlank()
          || summary == null || summary.isBlank() || capabilityIds == null
          || capabilityIds.isEmpty()) {
        throw new IllegalArgumentException("workflow stage fields are required");
      }
      // Stores an unmodifiable copy, so later changes to the caller's list do not reach the stage.
      capabilityIds = List.copyOf(capabilityIds);
    }
  }
}
