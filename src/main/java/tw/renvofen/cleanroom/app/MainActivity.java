package tw.renvofen.cleanroom.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import tw.renvofen.cleanroom.CanonicalMaterialTakeoffContract;
import tw.renvofen.cleanroom.ConnectedCellSpacePlanner;
import tw.renvofen.cleanroom.ConstrainedSpacePlanner;
import tw.renvofen.cleanroom.DepthFrameFusionSession;
import tw.renvofen.cleanroom.DepthFrameMeshBuilder;
import tw.renvofen.cleanroom.DesignIntelligenceReview;
import tw.renvofen.cleanroom.ElectricalCircuitValidator;
import tw.renvofen.cleanroom.EnvironmentalValidator;
import tw.renvofen.cleanroom.FeatureRegistry;
import tw.renvofen.cleanroom.FurnitureArrangementCatalog;
import tw.renvofen.cleanroom.FurniturePlacementOptimizer;
import tw.renvofen.cleanroom.LightingAnalysisEngine;
import tw.renvofen.cleanroom.MaterialTakeoffMetadataParser;
import tw.renvofen.cleanroom.MepEngineeringScenarioSuite;
import tw.renvofen.cleanroom.MepObstacle;
import tw.renvofen.cleanroom.MobileUiFidelitySpec;
import tw.renvofen.cleanroom.NewProjectPlanFactory;
import tw.renvofen.cleanroom.ObservedMultiRoomFixture;
import tw.renvofen.cleanroom.ObstacleAwareSpacePlanner;
import tw.renvofen.cleanroom.PlanAlternativeCatalog;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PlannerWorkspace;
import tw.renvofen.cleanroom.PlanningEnvelope;
import tw.renvofen.cleanroom.PlanningEnvelopeParser;
import tw.renvofen.cleanroom.ProjectCatalog;
import tw.renvofen.cleanroom.ProjectExchange;
import tw.renvofen.cleanroom.ProjectSearchIndex;
import tw.renvofen.cleanroom.RectangularProgramGenerator;
import tw.renvofen.cleanroom.SingleFlightTaskRunner;
import tw.renvofen.cleanroom.SpacePlanningConstraintParser;
import tw.renvofen.cleanroom.SpacePlanningConstraints;
import tw.renvofen.cleanroom.SpaceProgram;
import tw.renvofen.cleanroom.SpaceProgramInputParser;
import tw.renvofen.cleanroom.SpatialSurveySession;
import tw.renvofen.cleanroom.VisualComparisonLaunch;
import tw.renvofen.cleanroom.WorkspaceShellModel;
import tw.renvofen.cleanroom.WorkspaceWorkflowModel;

/** The workspace: projects, the 2D editor, the 3D preview and the toolbox, built from native views. */
public final class MainActivity extends Activity {
    static final String EXTRA_START_DESTINATION = "tw.renvofen.cleanroom.start-destination";
    private static final MobileUiFidelitySpec MOBILE_UI = MobileUiFidelitySpec.referenceMobile();

    private final WorkspaceShellModel shell = new WorkspaceShellModel();
    /** Long work (planners, panorama assembly) runs here, one task at a time, off the UI thread. */
    private final SingleFlightTaskRunner runner = new SingleFlightTaskRunner(Executors.newSingleThreadExecutor());
    private AndroidPlanStore planStore;
    private VisualComparisonLaunch.Request comparison;
    /** The open project, its id and title, or null before one is created or opened. */
    private PlannerWorkspace workspace;
    private String projectId;
    private String projectTitle;
    private String projectQuery = "";
    /** The editor's canvas and the frame that holds it with its overlays; null off the editor. */
    private PlanCanvasView canvas;
    private FrameLayout editorStage;
    // AR measuring and depth capture (A1–A4, V5).
    private static final int REQUEST_AR_SURVEY = 71;
    private static final int REQUEST_DEPTH_CAMERA = 72;
    /** The latest depth scan's observed surface (AR or ToF) and the project it was taken for (V5). */
    private DepthFrameMeshBuilder.Result observedSurface;
    private String observedSurfaceProjectId;
    /** The running ToF capture and its status line; its fusion is made on the first frame, with its session id. */
    private AndroidDepth16CaptureController depthCapture;
    private TextView depthStatus;
    private volatile DepthFrameFusionSession depthFusion;
    // Design and engineering tools (D2–D7).
    private static final double DRAINAGE_MINIMUM_SLOPE = 0.02;
    private static final double LIGHT_MAINTENANCE_FACTOR = 0.8;
    private static final double LIGHT_UTILIZATION_FACTOR = 0.6;
    private static final double LIGHT_WORK_PLANE_METERS = 0.75;
    private static final String[] LAYOUT_PLANNERS = {"矩形（寬度 × 深度）", "邊界與障礙物", "走廊連通"};
    private static final int LAYOUT_ALTERNATIVES = 5;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MOBILE_UI.validate();
        planStore = new AndroidPlanStore(this);
        comparison = VisualComparisonLaunch.parse(getIntent().getStringExtra(VisualComparisonLaunch.EXTRA_SURFACE),
                getIntent().getStringExtra(VisualComparisonLaunch.EXTRA_FIXTURE));
        if (comparison.restoreWorkspaceOnCreate()) restoreActiveProject();
        if ("toolbox".equals(getIntent().getStringExtra(EXTRA_START_DESTINATION))) showToolbox(null);
        else showProjects();
        if (comparison.preloadWorkspaceAfterFirstFrame()) getWindow().getDecorView().post(this::restoreActiveProject);
    }

    @Override public void onBackPressed() {
        shell.back();
        switch (shell.screen()) {
            case PROJECTS -> showProjects();
            case HOME -> finish();
            default -> { }
        }
    }

    // The open project.

    /** The open project, else the store's active one, opened. */
    private PlannerWorkspace activeWorkspace() {
        if (workspace == null) restoreActiveProject();
        if (workspace == null) throw new IllegalStateException("請先建立或開啟方案");
        return workspace;
    }

    private void restoreActiveProject() {
        if (workspace == null) planStore.activeProjectId().ifPresent(this::loadProject);
    }

    /** Opens a stored project into the workspace; a project that can't be read back throws. */
    private void loadProject(String id) {
        ProjectExchange.Imported imported = planStore.open(id)
                .orElseThrow(() -> new IllegalStateException("方案無法讀回：" + id));
        PlannerWorkspace opened = new PlannerWorkspace(id);
        opened.restore(imported);
        workspace = opened; projectId = id;
        projectTitle = planStore.list().stream().filter(entry -> entry.projectId().equals(id))
                .map(ProjectCatalog.Entry::title).findFirst().orElse(id);
    }

    private void openProject(String id) {
        guarded(() -> {
            loadProject(id);
            showEditor();
        });
    }

    /** The plan becomes the project's, and the editor's when it shows. */
    private void applyPlan(PlanModel plan) {
        activeWorkspace().replacePlan(plan);
        if (canvas != null) canvas.setPlan(plan);
    }

    /** E8: commits the workspace and stores it under the open project. */
    private void saveProject(String note) {
        PlannerWorkspace current = activeWorkspace();
        // The store saves under its active project, which a duplicate elsewhere may have changed.
        if (planStore.open(projectId).isEmpty()) throw new IllegalStateException("方案已不存在：" + projectTitle);
        current.commit(note);
        planStore.save(current.exportLatest());
        Toast.makeText(this, "已儲存「" + projectTitle + "」", Toast.LENGTH_SHORT).show();
    }

    // Projects (P1–P7).

    private void showProjects() {
        shell.showProjects();
        canvas = null; editorStage = null;
        HomeActivity.applySystemBars(this, MOBILE_UI.systemBarStyle("projects"));
        LinearLayout screen = vertical(0);
        screen.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().projectBackgroundHex()));
        LinearLayout header = header("我的方案");
        ImageButton search = iconButton(R.drawable.ic_project_search, "搜尋方案");
        search.setOnClickListener(v -> showSearchDialog());
        header.addView(search, new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageButton add = iconButton(R.drawable.ic_add_outline, "新建方案");
        add.setOnClickListener(v -> showNewProjectDialog());
        header.addView(add, new LinearLayout.LayoutParams(dp(48), dp(48)));
        screen.addView(header);
        LinearLayout list = vertical(dp(MOBILE_UI.projectListStyle().contentHorizontalPaddingDp()));
        List<ProjectCatalog.Entry> entries = planStore.list();
        if (comparison.enabled()) {
            // The reference cards take their thumbnails from the stored projects, wrapped over them.
            List<VisualComparisonLaunch.ProjectCardText> cards = VisualComparisonLaunch.referenceProjectCards();
            for (int index = 0; index < cards.size(); index++) {
                int source = VisualComparisonLaunch.sourceIndex(index, entries.size());
                VisualComparisonLaunch.ProjectCardText card = cards.get(index);
                addCard(list, projectCard(null, card.title(), card.dateLabel(), card.floorLabel(),
                        source < 0 ? Optional.empty() : planStore.preview(entries.get(source).projectId())));
            }
        } else {
            if (!projectQuery.isEmpty()) list.addView(chip("搜尋：" + projectQuery));
            for (ProjectCatalog.Entry entry : entries) {
                if (!ProjectSearchIndex.matches(projectQuery, entry.title(), planStore.tags(entry.projectId()))) continue;
                addCard(list, projectCard(entry.projectId(), entry.title(), "更新於 " + new SimpleDateFormat(
                        "yyyy/MM/dd HH:mm", Locale.TAIWAN).format(new Date(entry.updatedAtEpochMillis())),
                        entry.floorCount() + " 層樓", planStore.preview(entry.projectId())));
            }
            if (entries.isEmpty()) list.addView(text("尚無方案，請按右上角的＋新建方案。", 15, false, Color.rgb(65, 70, 76)));
        }
        screen.addView(scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(withSystemBarInset("top", screen));
    }

    private void addCard(LinearLayout list, View card) {
        list.addView(card);
        list.addView(space(MOBILE_UI.layout().projectCardGapDp()));
    }

    /** A project's card; a reference card (no id) has no tags or actions. */
    private View projectCard(String id, String title, String dateLabel, String floorLabel, Optional<PlanModel> plan) {
        MobileUiFidelitySpec.ProjectListStyle style = MOBILE_UI.projectListStyle();
        LinearLayout card = horizontal();
        int padding = dp(style.cardPaddingDp());
        card.setPadding(padding, padding, padding, padding);
        card.setBackground(rounded(Color.WHITE, MOBILE_UI.layout().projectCardRadiusDp()));
        card.setContentDescription(title);
        PlanCanvasView thumbnail = new PlanCanvasView(this);
        thumbnail.applyThumbnailStyle(style);
        plan.ifPresent(thumbnail::setPlan);
        FrameLayout column = new FrameLayout(this);
        column.addView(thumbnail, new FrameLayout.LayoutParams(dp(MOBILE_UI.layout().projectThumbnailWidthDp()),
                dp(MOBILE_UI.layout().projectThumbnailHeightDp()), Gravity.CENTER));
        card.addView(column, new LinearLayout.LayoutParams(dp(MOBILE_UI.layout().projectThumbnailColumnDp()), -2));
        LinearLayout labels = vertical(0);
        labels.addView(text(title, 18, true, Color.rgb(45, 48, 52)));
        labels.addView(text(dateLabel, 13, false, Color.rgb(110, 115, 120)));
        if (!floorLabel.isEmpty()) labels.addView(text(floorLabel, 13, false, Color.rgb(110, 115, 120)));
        card.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        if (id == null) return card;
        LinearLayout tags = horizontal();
        List<String> current = planStore.tags(id);
        for (String tag : current) tags.addView(chip(tag));
        TextView addTag = chip(style.emptyTagLabel());
        addTag.setOnClickListener(v -> showTagsDialog(id, current));
        tags.addView(addTag);
        labels.addView(tags);
        ImageButton more = iconButton(R.drawable.ic_project_more, "方案動作：" + title);
        more.setOnClickListener(v -> showProjectActions(id, title));
        card.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        card.setOnClickListener(v -> openProject(id));
        return card;
    }

    private void showSearchDialog() {
        LinearLayout form = vertical(dp(16));
        EditText query = field(form, "名稱或標籤", projectQuery);
        showForm("搜尋方案", form, () -> {
            projectQuery = query.getText().toString().strip();
            showProjects();
        });
    }

    private void showTagsDialog(String id, List<String> current) {
        LinearLayout form = vertical(dp(16));
        EditText tags = field(form, "標籤（以逗號分隔）", String.join(", ", current));
        showForm("添加標籤", form, () -> {
            planStore.setTags(id, ProjectSearchIndex.parseTags(tags.getText().toString()));
            showProjects();
        });
    }

    /** P5: the project actions other than 新建方案, which the header holds. */
    private void showProjectActions(String id, String title) {
        String[] actions = shell.projectActions().stream().filter(action -> !action.equals("新建方案"))
                .toArray(String[]::new);
        new AlertDialog.Builder(this).setTitle(title).setItems(actions, (dialog, which) -> guarded(() -> {
            switch (actions[which]) {
                case "測繪" -> {
                    loadProject(id);
                    showToolbox("measure");
                }
                case "複製" -> {
                    planStore.duplicate(id);
                    showProjects();
                }
                case "刪除" -> new AlertDialog.Builder(this).setTitle("刪除方案")
                        .setMessage("確定刪除「" + title + "」？此動作無法復原。")
                        .setPositiveButton("刪除", (confirm, button) -> {
                            planStore.delete(id);
                            if (id.equals(projectId)) { workspace = null; projectId = null; projectTitle = null; }
                            showProjects();
                        })
                        .setNegativeButton("取消", null).show();
                default -> throw new IllegalStateException("unknown project action " + actions[which]);
            }
        })).show();
    }

    private void showNewProjectDialog() {
        LinearLayout form = vertical(dp(16));
        EditText title = field(form, "方案名稱", "我的室內規劃");
        EditText width = field(form, "寬度（公尺）", "4");
        EditText depth = field(form, "深度（公尺）", "3");
        showForm("新建方案", form, () -> {
            var plan = new NewProjectPlanFactory().rectangularShell(number(width, "寬度"), number(depth, "深度"));
            String id = AndroidPlanStore.newProjectId();
            var created = new PlannerWorkspace(id);
            created.replacePlan(plan);
            created.commit("新建方案");
            String name = title.getText().toString().strip();
            planStore.create(id, name, created.exportLatest(), plan.floors().size());
            workspace = created; projectId = id; projectTitle = name;
            showProjects();
        });
    }

    // 2D editor (E8; its tools follow the canvas's own).

    private void showEditor() {
        shell.showEditor2d();
        PlannerWorkspace current = activeWorkspace();
        HomeActivity.applySystemBars(this, MOBILE_UI.systemBarStyle("editor-2d"));
        MobileUiFidelitySpec.Layout layout = MOBILE_UI.layout();
        LinearLayout screen = vertical(0);
        screen.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().workspaceBackgroundHex()));
        LinearLayout header = horizontal();
        ImageButton back = iconButton(R.drawable.ic_chevron_left, "返回");
        back.setOnClickListener(v -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(text(projectTitle, 18, true, Color.rgb(45, 48, 52)), new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton save = iconButton(R.drawable.ic_save_outline, "儲存");
        save.setOnClickListener(v -> guarded(() -> saveProject("編輯儲存")));
        header.addView(save, new LinearLayout.LayoutParams(dp(48), dp(48)));
        screen.addView(header);
        LinearLayout modes = horizontal();
        for (String mode : MOBILE_UI.workspaceModes()) {
            TextView label = text(mode.equals(MOBILE_UI.workspaceModes().get(3))
                    ? current.currentPlan().activeFloor().name() : mode, 15, mode.equals("2D"), Color.rgb(45, 48, 52));
            label.setGravity(Gravity.CENTER);
            label.setContentDescription(mode);
            modes.addView(label, new LinearLayout.LayoutParams(0, dp(layout.workspaceModeHeightDp()), 1));
        }
        screen.addView(modes);
        canvas = new PlanCanvasView(this);
        canvas.applyFidelitySpec(MOBILE_UI);
        canvas.setFitPaddingRatio(layout.planFitPaddingRatio());
        canvas.setFitHorizontalBiasRatio(layout.planHorizontalBiasRatio());
        canvas.setFitVerticalBiasRatio(layout.planVerticalBiasRatio());
        canvas.setDimensionChainOffsetPx(dp(layout.dimensionChainOffsetDp()));
        canvas.setEditorCanvasOverlaysEnabled(true);
        canvas.setPlan(current.currentPlan());
        canvas.setMepRoutes(current.currentRoutes());
        canvas.setMepObstacles(current.currentObstacles());
        canvas.setPlanningEnvelope(current.currentPlanningEnvelope());
        // The canvas keeps its own plan (and undo); the workspace follows it, never the reverse.
        canvas.setPlanEditListener((updated, status) -> current.replacePlan(updated));
        canvas.setMepEditListener((routes, obstacles, status) -> {
            current.setRoutes(routes);
            current.setObstacles(obstacles);
        });
        editorStage = new FrameLayout(this);
        editorStage.addView(canvas, new FrameLayout.LayoutParams(-1, -1));
        editorStage.addView(arMeasureButton(), new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.BOTTOM | Gravity.START));
        screen.addView(editorStage, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(withSystemBarInset("both", screen));
    }

    // Toolbox: the six workflow stages and their features.

    private void showToolbox(String focusStageId) {
        shell.showToolbox();
        canvas = null; editorStage = null;
        HomeActivity.applySystemBars(this, MOBILE_UI.systemBarStyle("projects"));
        LinearLayout screen = vertical(0);
        screen.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().projectBackgroundHex()));
        screen.addView(header("工具箱"));
        LinearLayout stages = vertical(dp(MOBILE_UI.layout().pagePaddingDp()));
        ScrollView scroll = scroll(stages);
        for (WorkspaceWorkflowModel.Stage stage : WorkspaceWorkflowModel.stages()) {
            View card = stageCard(stage);
            stages.addView(card);
            stages.addView(space(MOBILE_UI.layout().pagePaddingDp()));
            if (stage.id().equals(focusStageId)) scroll.post(() -> scroll.scrollTo(0, card.getTop()));
        }
        screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(withSystemBarInset("top", screen));
    }

    private LinearLayout stageCard(WorkspaceWorkflowModel.Stage stage) {
        LinearLayout card = vertical(dp(14));
        card.setBackground(rounded(Color.WHITE, MOBILE_UI.layout().projectCardRadiusDp()));
        card.setContentDescription(stage.title());
        card.addView(text(stage.title(), 18, true, Color.rgb(45, 48, 52)));
        card.addView(text(stage.summary(), 14, false, Color.rgb(85, 90, 96)));
        for (FeatureRegistry.Feature feature : FeatureRegistry.baseline()) {
            if (!stage.capabilityIds().contains(feature.id())) continue;
            card.addView(text("• " + feature.id() + "（" + feature.evidenceStatus()
                    + (feature.needsRuntimePermission() ? "，需要權限" : "") + "）", 12, false, Color.rgb(110, 115, 120)));
        }
        if ("measure".equals(stage.id())) depthScanTools(card);
        if ("plan".equals(stage.id())) planTools(card);
        if ("design".equals(stage.id())) designTools(card);
        if ("mep".equals(stage.id())) engineeringTools(card);
        return card;
    }

    // AR measuring and depth capture (A1–A4, V5).

    private void depthScanTools(LinearLayout card) {
        card.addView(button("AR 量測", v -> startArSurvey()));
        card.addView(button("ToF 深度擷取", v -> guarded(this::showDepthCapture)));
    }

    /** A3: the editor's 量測. */
    private ImageButton arMeasureButton() {
        ImageButton measure = iconButton(R.drawable.ic_measure_triangle, "量測");
        measure.setOnClickListener(v -> startArSurvey());
        return measure;
    }

    /** A1: the AR screen picks A and B and locks the distance (and scans depth, A2); the result comes back here. */
    private void startArSurvey() {
        startActivityForResult(new Intent(this, ArCoreSurveyActivity.class), REQUEST_AR_SURVEY);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_AR_SURVEY -> arSurveyReturned(resultCode, data);
            default -> { }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_DEPTH_CAMERA -> {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    guarded(this::showDepthCapture);
                } else {
                    showMessage("ToF 深度擷取", "未允許相機權限，未開啟深度鏡頭。");
                }
            }
            default -> { }
        }
    }

    @Override protected void onDestroy() {
        if (depthCapture != null) depthCapture.close();
        super.onDestroy();
    }

    /** Shows the locked distance, the scan and its exports; a cancelled survey shows nothing new. */
    private void arSurveyReturned(int resultCode, Intent data) {
        ArCoreSurveyResultHolder.Payload payload = ArCoreSurveyResultHolder.consume();
        if (resultCode != RESULT_OK) return;
        String json = payload != null ? payload.measurementJson()
                : data.getStringExtra(ArCoreSurveyActivity.EXTRA_MEASUREMENT_JSON);
        StringBuilder message = new StringBuilder();
        try {
            JSONObject measurement = new JSONObject(json);
            message.append(String.format(Locale.ROOT, "距離：%.3f m（±%.0f mm）", measurement.getDouble("distance_m"),
                    measurement.getDouble("uncertainty_m") * 1000));
            message.append("\nA：").append(measurement.getJSONObject("a").getString("hit_method"))
                    .append(" · B：").append(measurement.getJSONObject("b").getString("hit_method"));
        } catch (JSONException unreadable) {
            message.append("量測結果無法讀取：").append(unreadable.getMessage());
        }
        if (payload != null) {
            message.append("\n深度模式：").append(payload.depthModeLabel()).append("\n深度影格：接受 ")
                    .append(payload.acceptedDepthFrames()).append(" · 拒絕 ").append(payload.rejectedDepthFrames());
            if (payload.hasObservedSurface()) {
                keepObservedSurface(payload.observedSurface());
                message.append("\n觀測表面：").append(payload.observedSurface().vertices().size()).append(" 個頂點，已交給 3D 預覽");
            }
            if (!payload.meshExportUri().isEmpty()) {
                message.append("\nOBJ：").append(payload.meshExportUri()).append("\nSHA-256：").append(payload.meshExportSha256());
            }
            if (!payload.recordExportUri().isEmpty()) {
                message.append("\n量測紀錄：").append(payload.recordExportUri())
                        .append("\nSHA-256：").append(payload.recordExportSha256());
            }
        }
        showMessage("AR 量測結果", message.toString());
    }

    /** V5: the surface stays the open project's until another scan. */
    private void keepObservedSurface(DepthFrameMeshBuilder.Result surface) {
        observedSurface = surface;
        observedSurfaceProjectId = projectId;
    }

    /** V5: what the 3D preview hands to PlanSceneSurface.setObservedSurface; null when the open project has no scan. */
    private DepthFrameMeshBuilder.Result observedSurfaceOfOpenProject() {
        return Objects.equals(observedSurfaceProjectId, projectId) ? observedSurface : null;
    }

    /**
     * A4: the first usable DEPTH16 camera, held still (identity pose, scale INFERRED); its frames are
     * stored and fused into an observed surface until 停止.
     */
    private void showDepthCapture() {
        CameraManager cameras = getSystemService(CameraManager.class);
        AndroidDepth16Capability capability = new AndroidDepth16Capability();
        List<AndroidDepth16Capability.CameraDepthSupport> supports;
        AndroidDepth16Capability.CameraDepthSupport chosen;
        DepthFrameMeshBuilder.Intrinsics intrinsics;
        try {
            supports = capability.inspectAll(cameras);
            chosen = supports.stream().filter(AndroidDepth16Capability.CameraDepthSupport::usable).findFirst().orElse(null);
            intrinsics = chosen == null ? null : capability.readIntrinsics(cameras, chosen).orElse(null);
        } catch (CameraAccessException failure) {
            throw new IllegalStateException("無法讀取鏡頭：" + failure.getMessage());
        }
        StringBuilder listing = new StringBuilder();
        for (AndroidDepth16Capability.CameraDepthSupport support : supports) {
            listing.append("\n鏡頭 ").append(support.cameraId()).append("：").append(support.usable()
                    ? "DEPTH16 " + support.largestWidth() + "×" + support.largestHeight() : support.reason());
        }
        if (chosen == null) {
            showMessage("ToF 深度擷取", "這台裝置沒有可用的 DEPTH16 深度鏡頭，無法擷取深度。"
                    + (supports.isEmpty() ? "\n系統未列出任何鏡頭。" : listing));
            return;
        }
        if (intrinsics == null) throw new IllegalStateException("鏡頭 " + chosen.cameraId() + " 未提供內參，無法把深度換成空間點。");
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, REQUEST_DEPTH_CAMERA);
            return;
        }
        DepthFrameArtifactStore artifacts = new DepthFrameArtifactStore(this);
        depthFusion = null;
        depthStatus = text("啟動中…", 14, false, Color.rgb(45, 48, 52));
        depthCapture = new AndroidDepth16CaptureController(this,
                new AndroidDepth16CaptureController.Config(chosen.cameraId(), 3), intrinsics,
                image -> DepthFrameMeshBuilder.Pose.identity(), SpatialSurveySession.EvidenceStatus.INFERRED,
                System::currentTimeMillis, new AndroidDepth16CaptureController.Listener() {
                    @Override public void onState(String message) { showDepthStatus(message); }
                    @Override public void onFrame(DepthFrameMeshBuilder.DepthFrame frame) { fuseDepthFrame(artifacts, frame); }
                    @Override public void onRejected(String reason) { showDepthStatus("影格已拒絕：" + reason); }
                    @Override public void onFailure(String reason) { showDepthStatus("擷取失敗：" + reason); }
                });
        LinearLayout body = vertical(dp(16));
        body.addView(text(listing.substring(1), 13, false, Color.rgb(85, 90, 96)));
        body.addView(depthStatus);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("ToF 深度擷取").setView(body)
                .setPositiveButton("停止", null).create();
        dialog.setOnDismissListener(closed -> stopDepthCapture());
        dialog.show();
        depthCapture.start();
    }

    /** On the capture thread: the frame is kept only when the fusion takes it. */
    private void fuseDepthFrame(DepthFrameArtifactStore artifacts, DepthFrameMeshBuilder.DepthFrame frame) {
        DepthFrameFusionSession fusion = depthFusion;
        if (fusion == null) depthFusion = fusion = new DepthFrameFusionSession(frame.sessionId());
        DepthFrameArtifactStore.Artifact artifact = null;
        try {
            artifact = artifacts.persist(frame);
            DepthFrameFusionSession.FrameDecision decision = fusion.addFrame(frame);
            if (!decision.accepted()) artifacts.delete(artifact);
            showDepthStatus("影格：接受 " + decision.acceptedFrames() + " · 拒絕 " + decision.rejectedFrames()
                    + "\n" + decision.reason());
        } catch (IOException | RuntimeException failure) {
            artifacts.delete(artifact);
            showDepthStatus("影格未存入：" + failure.getMessage());
        }
    }

    private void showDepthStatus(String message) {
        runOnUiThread(() -> {
            if (depthStatus != null) depthStatus.setText(message);
        });
    }

    /** 停止: the fused frames become the observed surface (V5). */
    private void stopDepthCapture() {
        if (depthCapture == null) return;
        depthCapture.close();
        depthCapture = null;
        depthStatus = null;
        DepthFrameFusionSession fusion = depthFusion;
        if (fusion == null) {
            showMessage("ToF 深度擷取", "已停止；沒有收到深度影格。");
            return;
        }
        DepthFrameMeshBuilder.Result surface = fusion.buildResult();
        if (!surface.accepted()) {
            showMessage("ToF 深度擷取", "已停止；深度融合未成形：" + String.join("、", surface.issues()));
            return;
        }
        keepObservedSurface(surface);
        showMessage("ToF 深度擷取", "已停止；觀測表面 " + surface.vertices().size() + " 個頂點、"
                + surface.triangleIndices().size() / 3 + " 個三角形（" + fusion.acceptedFrameCount()
                + " 個影格），已交給 3D 預覽。");
    }

    // Design and engineering tools (D2–D7).

    private void planTools(LinearLayout card) {
        card.addView(button("格局方案", v -> guarded(this::showLayoutAlternatives)));
        card.addView(button("家具建議", v -> guarded(this::showFurnitureSuggestions)));
    }

    private void designTools(LinearLayout card) {
        card.addView(button("材料算量輸入", v -> guarded(this::showMaterialTakeoff)));
        card.addView(button("燈光分析", v -> guarded(this::showLightingAnalysis)));
    }

    private void engineeringTools(LinearLayout card) {
        card.addView(button("工程檢核", v -> guarded(this::showEngineeringChecks)));
        card.addView(button("MEP 情境自檢", v -> guarded(this::showMepScenarios)));
        card.addView(button("設計審查", v -> guarded(this::showDesignReview)));
    }

    /** D2: wall topology, floor materials and door kinds → the canonical take-off input, kept for this plan. */
    private void showMaterialTakeoff() {
        PlanModel plan = activeWorkspace().currentPlan();
        String fingerprint = ObservedMultiRoomFixture.fingerprint(plan);
        AndroidMaterialTakeoffStore store = new AndroidMaterialTakeoffStore(this);
        String[] values = store.latestFor(fingerprint).map(saved -> takeoffFields(plan, saved.json()))
                .orElseGet(() -> new String[] {
                        IntStream.range(0, plan.walls().size()).mapToObj(String::valueOf).collect(Collectors.joining(",")), "",
                        plan.rooms().stream().map(room -> room.id() + "=").collect(Collectors.joining(";")),
                        plan.openings().stream().filter(opening -> opening.type() == PlanModel.OpeningType.DOOR)
                                .map(door -> door.id() + "=single").collect(Collectors.joining(";"))});
        LinearLayout form = vertical(dp(16));
        EditText exterior = field(form, "外牆順序（牆序號，以逗號分隔）", values[0]);
        EditText interior = field(form, "隔間牆（牆序號，以逗號分隔）", values[1]);
        EditText materials = field(form, "房間地坪材質（房間=材質；以分號分隔）", values[2]);
        EditText doors = field(form, "門型（門編號=single、double 或 sliding）", values[3]);
        showForm("材料算量輸入", form, () -> {
            String json = new CanonicalMaterialTakeoffContract().exportJson(plan,
                    new CanonicalMaterialTakeoffContract.WallTopology(
                            MaterialTakeoffMetadataParser.wallIndexes(exterior.getText().toString()),
                            MaterialTakeoffMetadataParser.wallIndexes(interior.getText().toString())),
                    MaterialTakeoffMetadataParser.roomMaterials(materials.getText().toString()),
                    MaterialTakeoffMetadataParser.doorKinds(doors.getText().toString()));
            store.save(fingerprint, json);
            showMessage("材料算量輸入", "已保存（平面指紋 " + fingerprint.substring(0, 12) + "）\n" + json);
        });
    }

    /** The take-off form's four fields, read back from the input stored for the same plan. */
    private static String[] takeoffFields(PlanModel plan, String json) {
        try {
            JSONObject input = new JSONObject(json);
            Set<Integer> used = new HashSet<>();
            List<String> exterior = new ArrayList<>();
            JSONArray loop = input.getJSONArray("外牆迴圈");
            for (int index = 0; index < loop.length(); index++) {
                exterior.add(String.valueOf(wallIndex(plan, used, loop.getJSONArray(index),
                        loop.getJSONArray((index + 1) % loop.length()))));
            }
            List<String> interior = new ArrayList<>();
            JSONArray partitions = input.getJSONArray("隔間牆");
            for (int index = 0; index < partitions.length(); index++) {
                JSONArray line = partitions.getJSONObject(index).getJSONArray("線");
                interior.add(String.valueOf(wallIndex(plan, used, line.getJSONArray(0), line.getJSONArray(1))));
            }
            List<String> materials = new ArrayList<>();
            JSONArray rooms = input.getJSONArray("房間");
            for (int index = 0; index < rooms.length(); index++) {
                JSONObject room = rooms.getJSONObject(index);
                materials.add(room.getString("名稱") + "=" + room.getString("地坪材質"));
            }
            // The openings are listed in the plan's order; windows have no door kind.
            List<String> doors = new ArrayList<>();
            JSONArray openings = input.getJSONArray("開口");
            for (int index = 0; index < openings.length(); index++) {
                String kind = switch (openings.getJSONObject(index).getString("類型")) {
                    case "單開門" -> "single";
                    case "雙開門" -> "double";
                    case "推拉門" -> "sliding";
                    default -> null;
                };
                if (kind != null) doors.add(plan.openings().get(index).id() + "=" + kind);
            }
            return new String[] {String.join(",", exterior), String.join(",", interior),
                    String.join(";", materials), String.join(";", doors)};
        } catch (JSONException unreadable) {
            throw new IllegalStateException("材料算量輸入無法讀回：" + unreadable.getMessage());
        }
    }

    /** The first plan wall not yet used that runs from start to end (millimetres, as the take-off input writes them). */
    private static int wallIndex(PlanModel plan, Set<Integer> used, JSONArray start, JSONArray end) throws JSONException {
        for (int index = 0; index < plan.walls().size(); index++) {
            PlanModel.Wall wall = plan.walls().get(index);
            if (Math.round(wall.start().x() * 1000) == start.getLong(0) && Math.round(wall.start().y() * 1000) == start.getLong(1)
                    && Math.round(wall.end().x() * 1000) == end.getLong(0) && Math.round(wall.end().y() * 1000) == end.getLong(1)
                    && used.add(index)) return index;
        }
        throw new IllegalStateException("材料算量輸入的牆不在平面中");
    }

    /** D3: a uniform grid of one fixture type in a room, grown until it meets the targets. */
    private void showLightingAnalysis() {
        PlanModel plan = activeWorkspace().currentPlan();
        LinearLayout form = vertical(dp(16));
        EditText room = field(form, "房間", plan.rooms().isEmpty() ? "" : plan.rooms().get(0).id());
        EditText lumens = field(form, "燈具光通量（lm）", "800");
        EditText beam = field(form, "光束角（度）", "120");
        EditText height = field(form, "安裝高度（公尺）", "2.6");
        EditText lux = field(form, "目標平均照度（lx）", "300");
        EditText uniformity = field(form, "最低均勻度（0–1）", "0.4");
        showForm("燈光分析", form, () -> {
            String id = room.getText().toString().strip();
            PlanModel.Room target = plan.rooms().stream().filter(candidate -> candidate.id().equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("找不到房間：" + id));
            LightingAnalysisEngine.PlannedLayout layout = new LightingAnalysisEngine().planUniform(target,
                    number(height, "安裝高度"),
                    new LightingAnalysisEngine.LuminaireSpec(number(lumens, "光通量"), number(beam, "光束角"),
                            LIGHT_MAINTENANCE_FACTOR, LIGHT_UTILIZATION_FACTOR),
                    new LightingAnalysisEngine.Requirements(number(lux, "目標平均照度"), number(uniformity, "最低均勻度"),
                            LIGHT_WORK_PLANE_METERS, 0.25, 0.5));
            StringBuilder message = new StringBuilder(layout.result().summaryZh())
                    .append("\n燈具數量：").append(layout.luminaires().size()).append(" 盞");
            message.append(String.format(Locale.ROOT, "\n維護係數 %.1f、利用係數 %.1f、工作面 %.2f m；規劃等級估算，非 IES/LDT 配光。",
                    LIGHT_MAINTENANCE_FACTOR, LIGHT_UTILIZATION_FACTOR, LIGHT_WORK_PLANE_METERS));
            showMessage("燈光分析", message.toString());
        });
    }

    /**
     * D4: a room program planned on the runner in a width × depth rectangle, or in a boundary with
     * obstacles (each room a rectangle, or rooms along a corridor); the ranked alternatives are listed
     * and the picked one becomes the active floor.
     */
    private void showLayoutAlternatives() {
        PlanModel plan = activeWorkspace().currentPlan();
        LinearLayout form = vertical(dp(16));
        EditText rooms = field(form, "房間需求（名稱,最小面積,偏好面積；以分號分隔）", "客廳,12,16;臥室,9,12;廚房,5,7");
        EditText adjacencies = field(form, "鄰接需求（房間一|房間二|最小共牆公尺）", "客廳|廚房|1.5");
        EditText constraints = field(form, "規劃條件（如 入口=客廳；最小淨寬=2.0）", "入口=客廳");
        Spinner planner = choice(form, "規劃方式", LAYOUT_PLANNERS, null);
        EditText width = field(form, "寬度（公尺）", extent(plan, true));
        EditText depth = field(form, "深度（公尺）", extent(plan, false));
        EditText boundary = field(form, "邊界（x,y|x,y|…，選填）", "");
        EditText obstacles = field(form, "障礙物（編號|類型|minX|minY|maxX|maxY|淨距；選填）", "");
        showForm("格局方案", form, () -> {
            SpaceProgram program = new SpaceProgramInputParser().parse(rooms.getText().toString(),
                    adjacencies.getText().toString());
            SpacePlanningConstraints rules = new SpacePlanningConstraintParser().parse(constraints.getText().toString(), program);
            int kind = planner.getSelectedItemPosition();
            String outline = boundary.getText().toString().strip();
            if (kind == 0 && !(outline.isEmpty() && obstacles.getText().toString().isBlank())) {
                throw new IllegalArgumentException("矩形格局只用寬度與深度；有邊界或障礙物時請改選其他規劃方式");
            }
            double w = kind == 0 || outline.isEmpty() ? number(width, "寬度") : 0;
            double d = kind == 0 || outline.isEmpty() ? number(depth, "深度") : 0;
            PlanningEnvelope envelope = kind == 0 ? PlanningEnvelope.rectangle(w, d) : new PlanningEnvelopeParser().parse(
                    outline.isEmpty() ? "0,0|" + w + ",0|" + w + "," + d + "|0," + d : outline, obstacles.getText().toString());
            SingleFlightTaskRunner.Task<RectangularProgramGenerator.Result> task = switch (kind) {
                case 0 -> () -> new ConstrainedSpacePlanner().generate(w, d, program, rules, LAYOUT_ALTERNATIVES);
                case 1 -> () -> new ObstacleAwareSpacePlanner().generate(envelope, program, rules, LAYOUT_ALTERNATIVES);
                default -> () -> new ConnectedCellSpacePlanner().generate(envelope, program, rules, LAYOUT_ALTERNATIVES);
            };
            if (!runner.submit(task, result -> runOnUiThread(() -> guarded(() -> layoutPlanned(result, envelope))),
                    failure -> runOnUiThread(() -> showMessage("無法完成", failure.getMessage())))) {
                throw new IllegalStateException("上一個格局規劃仍在執行，請稍候再試");
            }
            Toast.makeText(this, "格局規劃中…", Toast.LENGTH_SHORT).show();
        });
    }

    /** The plan's extent along x or y, as the default rectangle. */
    private static String extent(PlanModel plan, boolean alongX) {
        DoubleSummaryStatistics values = plan.walls().stream().flatMap(wall -> Stream.of(wall.start(), wall.end()))
                .mapToDouble(point -> alongX ? point.x() : point.y()).summaryStatistics();
        return values.getCount() == 0 ? "" : String.format(Locale.ROOT, "%.2f", values.getMax() - values.getMin());
    }

    private void layoutPlanned(RectangularProgramGenerator.Result result, PlanningEnvelope envelope) {
        if (!result.feasible()) {
            showMessage("格局方案不可行", result.issues().stream().map(issue -> issue.code() + "：" + issue.detail())
                    .collect(Collectors.joining("\n")));
            return;
        }
        PlanAlternativeCatalog catalog = PlanAlternativeCatalog.from(result);
        pickPlan("格局方案：選擇一個套用", catalog.options().stream().map(PlanAlternativeCatalog.Option::summary).toList(), which -> {
            PlanModel picked = catalog.select(catalog.options().get(which).id()).selected().orElseThrow().plan();
            PlannerWorkspace current = activeWorkspace();
            // The envelope's obstacles join the workspace's (a commit requires them there), replacing any of the same id.
            List<MepObstacle> kept = new ArrayList<>(current.currentObstacles());
            kept.removeIf(obstacle -> envelope.obstacles().stream().anyMatch(added -> added.id().equals(obstacle.id())));
            kept.addAll(envelope.obstacles());
            current.setObstacles(kept);
            current.setPlanningEnvelope(envelope);
            // The layout replaces the active floor only; the other floors stay.
            PlanModel base = current.currentPlan();
            List<PlanModel.Floor> floors = new ArrayList<>();
            for (PlanModel.Floor floor : base.floors()) {
                floors.add(!floor.id().equals(base.activeFloorId()) ? floor : new PlanModel.Floor(floor.id(), floor.name(),
                        floor.elevationMeters(), picked.walls(), picked.rooms(), picked.openings(), picked.furniture()));
            }
            return PlanModel.fromFloors(floors, base.activeFloorId());
        });
    }

    /** D5: furniture requirements placed by each strategy; the ranked options are listed and the picked one applied. */
    private void showFurnitureSuggestions() {
        PlanModel plan = activeWorkspace().currentPlan();
        String room = plan.rooms().isEmpty() ? "房間" : plan.rooms().get(0).id();
        LinearLayout form = vertical(dp(16));
        EditText items = field(form, "家具需求（編號|類別|房間|寬|深|淨距；以分號分隔）",
                "bed|床|" + room + "|2.0|1.6|0.6;desk|書桌|" + room + "|1.2|0.6|0.6");
        EditText grid = field(form, "格點間距（公尺）", "0.1");
        showForm("家具建議", form, () -> {
            List<FurniturePlacementOptimizer.Requirement> requirements = new ArrayList<>();
            for (String[] row : rows(items, "編號|類別|房間|寬|深|淨距")) {
                requirements.add(new FurniturePlacementOptimizer.Requirement(row[0], row[1], row[2],
                        decimal(row[3], "寬"), decimal(row[4], "深"), decimal(row[5], "淨距")));
            }
            FurnitureArrangementCatalog catalog = FurnitureArrangementCatalog.generate(plan, requirements, number(grid, "格點間距"));
            pickPlan("家具建議：選擇一個套用", catalog.options().stream().map(FurnitureArrangementCatalog.Option::summary).toList(),
                    which -> catalog.select(catalog.options().get(which).id()).selected().orElseThrow().plan());
        });
    }

    /** Lists ranked options; the picked one becomes the project's plan, shown in the editor to be saved. */
    private void pickPlan(String title, List<String> summaries, IntFunction<PlanModel> picked) {
        new AlertDialog.Builder(this).setTitle(title).setItems(summaries.toArray(new String[0]), (dialog, which) -> guarded(() -> {
            applyPlan(picked.apply(which));
            showEditor();
        })).setNegativeButton("取消", null).show();
    }

    /** D6: the workspace's plan, style and MEP rules. */
    private void showEngineeringChecks() {
        PlannerWorkspace current = activeWorkspace();
        LinearLayout form = vertical(dp(16));
        EditText area = field(form, "最小房間面積（平方公尺）", "4");
        showForm("工程檢核", form, () -> {
            PlannerWorkspace.Inspection inspection = current.inspect(number(area, "最小房間面積"), DRAINAGE_MINIMUM_SLOPE);
            showMessage("工程檢核", "版本：" + inspection.versionId()
                    + "\n房間：" + inspection.roomCount() + String.format(Locale.ROOT, "；面積 %.2f ㎡", inspection.roomAreaSquareMeters())
                    + "\n平面：" + outcome(inspection.plan().issues().stream().map(issue -> issue.code() + "（" + issue.roomId() + "）：" + issue.detail()).toList())
                    + "\n風格：" + outcome(inspection.style().issues().stream().map(issue -> issue.code() + "：" + issue.detail()).toList())
                    + "\nMEP：" + outcome(inspection.mep().issues().stream().map(issue -> issue.code() + "（" + issue.routeId() + "）：" + issue.detail()).toList())
                    + "\n結論：" + (inspection.passes() ? "全部通過" : "未通過"));
        });
    }

    /** D6 MEP 情境自檢: the fixed scenario batch, its network check and the exchange readback. */
    private void showMepScenarios() {
        MepEngineeringScenarioSuite.BatchResult batch = new MepEngineeringScenarioSuite().run();
        StringBuilder message = new StringBuilder("情境通過 " + batch.passedCount() + "/" + batch.totalCount());
        for (MepEngineeringScenarioSuite.ScenarioResult scenario : batch.scenarios()) {
            message.append('\n').append(scenario.label()).append("（").append(scenario.id()).append("）：").append(outcome(
                    scenario.validation().issues().stream().map(issue -> issue.code() + "：" + issue.detail()).toList()));
        }
        message.append("\n管網檢核：").append(outcome(batch.networkValidation().issues().stream()
                        .map(issue -> issue.code() + "（" + issue.routeId() + "）：" + issue.detail()).toList()))
                .append("\n回讀：").append(batch.readbackVerified() ? "一致" : "不一致")
                .append("（schema ").append(batch.readbackSchemaVersion()).append("）\nSHA-256：").append(batch.exchangeSha256());
        showMessage("MEP 情境自檢", message.toString());
    }

    private static String outcome(List<String> issues) {
        return issues.isEmpty() ? "通過" : "未通過" + issues.stream().map(issue -> "\n  • " + issue).collect(Collectors.joining());
    }

    /** D7: per-room daylight and ventilation evidence and a circuit schedule, reviewed with the workspace. */
    private void showDesignReview() {
        PlannerWorkspace current = activeWorkspace();
        List<PlanModel.Room> rooms = current.currentPlan().rooms();
        LinearLayout form = vertical(dp(16));
        EditText area = field(form, "最小房間面積（平方公尺）", "4");
        List<CheckBox[]> evidence = new ArrayList<>();
        for (PlanModel.Room room : rooms) {
            evidence.add(new CheckBox[] {check(form, room.id() + "：可居住"), check(form, room.id() + "：採光已驗證"),
                    check(form, room.id() + "：有通風策略")});
        }
        EditText circuits = field(form, "迴路表（編號|POWER 或 LOW_VOLTAGE|最大瓦數|導體額定瓦數|負載 名稱:瓦數,…；以分號分隔）", "");
        showForm("設計審查", form, () -> {
            List<EnvironmentalValidator.RoomEvidence> roomEvidence = new ArrayList<>();
            for (int index = 0; index < rooms.size(); index++) {
                CheckBox[] boxes = evidence.get(index);
                roomEvidence.add(new EnvironmentalValidator.RoomEvidence(rooms.get(index).id(), boxes[0].isChecked(),
                        boxes[1].isChecked(), boxes[2].isChecked()));
            }
            List<ElectricalCircuitValidator.Circuit> schedule = new ArrayList<>();
            for (String[] row : rows(circuits, "編號|系統|最大瓦數|導體額定瓦數|負載")) {
                ElectricalCircuitValidator.SystemType system;
                try {
                    system = ElectricalCircuitValidator.SystemType.valueOf(row[1].toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException unknown) {
                    throw new IllegalArgumentException("迴路系統需為 POWER 或 LOW_VOLTAGE：" + row[1]);
                }
                List<ElectricalCircuitValidator.Load> loads = new ArrayList<>();
                for (String load : row[4].split("[,，]")) {
                    if (load.isBlank()) continue;
                    String[] parts = load.split("[:：]", -1);
                    if (parts.length != 2) throw new IllegalArgumentException("負載需為 名稱:瓦數：" + load.strip());
                    loads.add(new ElectricalCircuitValidator.Load(parts[0].strip(), decimal(parts[1], "負載瓦數"), system));
                }
                schedule.add(new ElectricalCircuitValidator.Circuit(row[0], system, decimal(row[2], "最大瓦數"),
                        decimal(row[3], "導體額定瓦數"), loads));
            }
            showMessage("設計審查", new DesignIntelligenceReview().review(current, new DesignIntelligenceReview.Inputs(
                    number(area, "最小房間面積"), DRAINAGE_MINIMUM_SLOPE, roomEvidence, schedule)).summaryZh());
        });
    }

    /** The rows of a "a|b|c;d|e|f" field, each with the fields that the format names. */
    private static List<String[]> rows(EditText input, String format) {
        List<String[]> rows = new ArrayList<>();
        for (String row : input.getText().toString().split("[;；\\n]")) {
            if (row.isBlank()) continue;
            String[] fields = row.split("\\|", -1);
            if (fields.length != format.split("\\|").length) throw new IllegalArgumentException("每列需為 " + format + "：" + row.strip());
            for (int index = 0; index < fields.length; index++) fields[index] = fields[index].strip();
            rows.add(fields);
        }
        return rows;
    }

    private static double decimal(String value, String label) {
        try {
            return Double.parseDouble(value.strip());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(label + "需為數字");
        }
    }

    private Spinner choice(LinearLayout form, String label, Object[] values, Object selected) {
        form.addView(text(label, 13, false, Color.rgb(85, 90, 96)));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setContentDescription(label);
        if (selected != null) spinner.setSelection(Arrays.asList(values).indexOf(selected));
        form.addView(spinner, new LinearLayout.LayoutParams(-1, -2));
        return spinner;
    }

    private CheckBox check(LinearLayout form, String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        form.addView(box);
        return box;
    }

    // Shared views, forms and messages.

    private LinearLayout header(String title) {
        LinearLayout header = horizontal();
        header.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().projectHeaderHex()));
        ImageButton back = iconButton(R.drawable.ic_chevron_left, "返回");
        back.setOnClickListener(v -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView label = text(title, 20, true, Color.WHITE);
        header.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        return header;
    }

    private View withSystemBarInset(String edge, View target) {
        target.setOnApplyWindowInsetsListener(new MainActivity$$ExternalSyntheticLambda18(edge, target,
                target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(), target.getPaddingBottom()));
        return target;
    }

    /** Pads the target's edge ("top", "bottom" or "both") by the system-bar inset, over its own padding. */
    static WindowInsets _lambda$withSystemBarInset$54(String edge, View target, int left, int top, int right,
                                                      int bottom, View view, WindowInsets insets) {
        boolean padTop = "top".equals(edge) || "both".equals(edge);
        boolean padBottom = "bottom".equals(edge) || "both".equals(edge);
        target.setPadding(left, top + (padTop ? insets.getSystemWindowInsetTop() : 0), right,
                bottom + (padBottom ? insets.getSystemWindowInsetBottom() : 0));
        return insets;
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show();
    }

    /** Runs an action; the message of a rejected input or state is shown instead of a crash. */
    private void guarded(Runnable action) {
        try {
            action.run();
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            showMessage("無法完成", rejected.getMessage());
        }
    }

    /** A dialog around a form whose confirm button runs the action guarded. */
    private AlertDialog showForm(String title, LinearLayout form, Runnable confirm) {
        ScrollView body = scroll(form);
        return new AlertDialog.Builder(this).setTitle(title).setView(body)
                .setPositiveButton("確定", (dialog, which) -> guarded(confirm))
                .setNegativeButton("取消", null).show();
    }

    private EditText field(LinearLayout form, String label, String value) {
        form.addView(text(label, 13, false, Color.rgb(85, 90, 96)));
        EditText input = new EditText(this);
        input.setText(value); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setContentDescription(label);
        form.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    private static double number(EditText input, String label) {
        try {
            return Double.parseDouble(input.getText().toString().strip());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(label + "需為數字");
        }
    }

    private Button button(String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label); button.setAllCaps(false); button.setOnClickListener(action);
        button.setMinimumHeight(dp(MOBILE_UI.layout().minimumTapTargetDp()));
        return button;
    }

    private ImageButton iconButton(int icon, String description) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon); button.setContentDescription(description);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setMinimumWidth(dp(MOBILE_UI.layout().minimumTapTargetDp()));
        button.setMinimumHeight(dp(MOBILE_UI.layout().minimumTapTargetDp()));
        return button;
    }

    private TextView chip(String label) {
        TextView chip = text(label, 12, false, Color.rgb(65, 70, 76));
        chip.setPadding(dp(8), dp(2), dp(8), dp(2));
        chip.setBackground(rounded(Color.rgb(236, 238, 240), 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(0, dp(4), dp(6), 0); chip.setLayoutParams(params);
        return chip;
    }

    private TextView text(String value, int size, boolean bold, int color) {
        TextView text = new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(color);
        if (bold) text.setTypeface(null, Typeface.BOLD); return text;
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(content); return scroll;
    }

    private LinearLayout vertical(int paddingPx) {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx); return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp)); return drawable;
    }

    private View space(int heightDp) {
        View view = new View(this); view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(heightDp))); return view;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
