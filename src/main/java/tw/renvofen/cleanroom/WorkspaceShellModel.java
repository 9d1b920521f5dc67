/*
 * Holds the navigation state of a workspace shell: the current screen and the selected tool
 * category, both mutable and independent of each other. The show methods jump straight to a
 * screen, back() maps each screen to its parent, and the list methods return fixed, unmodifiable
 * label sets for each area.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class WorkspaceShellModel {
  private Screen screen = Screen.HOME;
  private ToolCategory category = ToolCategory.MEASURE;

  public Screen screen() {
    return screen;
  }

  public ToolCategory category() {
    return category;
  }

  public List<String> homeActions() {
    return List.of("我的方案", "工具箱");
  }

  public List<String> projectActions() {
    return List.of("新建方案", "測繪", "複製", "刪除");
  }

  public List<String> editorTools() {
    return List.of("選取", "編輯", "物件", "管線", "量距", "分牆", "併牆", "平移", "直線", "斜線",
        "弧牆", "自由曲線", "牆厚", "網格", "尺寸", "輸入模式", "重置");
  }

  public List<String> primaryEditorTools() {
    return List.of("直線", "斜線", "牆厚", "輸入模式", "重置");
  }

  /**
   * Keeps the order of editorTools and drops every label also found in primaryEditorTools, so 17
   * tools minus 5 primary ones yields 12, returned as an unmodifiable list.
   */
  public List<String> secondaryEditorTools() {
    var secondary = new ArrayList<String>();
    for (var tool : editorTools()) {
      if (!primaryEditorTools().contains(tool)) {
        secondary.add(tool);
      }
    }
    return List.copyOf(secondary);
  }

  public List<String> previewTools() {
    return List.of("設置", "鳥瞰圖", "無牆", "手繪", "更多");
  }

  public List<String> previewCategories() {
    return List.of("測繪", "硬裝", "軟裝");
  }

  public void showHome() {
    screen = Screen.HOME;
  }

  public void showProjects() {
    screen = Screen.PROJECTS;
  }

  public void showEditor2d() {
    screen = Screen.EDITOR_2D;
  }

  public void showPreview3d() {
    screen = Screen.PREVIEW_3D;
  }

  public void showToolbox() {
    screen = Screen.TOOLBOX;
  }

  public void selectCategory(ToolCategory next) {
    // A null category throws NullPointerException with the message "category" and leaves the
    // previous selection in place.
    category = Objects.requireNonNull(next, "category");
  }

  /**
   * HOME is its own parent, so calling back() on the home screen stays there.
   */
  public void back() {
    screen = switch (screen) {
      case HOME, TOOLBOX -> Screen.HOME;
      case PROJECTS -> Screen.HOME;
      case EDITOR_2D, PREVIEW_3D -> Screen.PROJECTS;
    };
  }

  public enum Screen {
    HOME,
    PROJECTS,
    EDITOR_2D,
    PREVIEW_3D,
    TOOLBOX
  }

  public enum ToolCategory {
    MEASURE,
    HARD_FINISH,
    SOFT_DECOR
  }
}
