package tw.renvofen.cleanroom.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import tw.renvofen.cleanroom.BleDiscoveredDeviceCatalog;
import tw.renvofen.cleanroom.BleGattCapabilityCatalog;
import tw.renvofen.cleanroom.FeatureRegistry;
import tw.renvofen.cleanroom.MeasurementCaptureSession;
import tw.renvofen.cleanroom.MeasurementDeviceProfile;
import tw.renvofen.cleanroom.MeasurementEngine;
import tw.renvofen.cleanroom.MeasurementReadingParser;
import tw.renvofen.cleanroom.MeasurementSession;
import tw.renvofen.cleanroom.MeasurementStreamSession;
import tw.renvofen.cleanroom.MobileUiFidelitySpec;
import tw.renvofen.cleanroom.NewProjectPlanFactory;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PlannerWorkspace;
import tw.renvofen.cleanroom.ProjectCatalog;
import tw.renvofen.cleanroom.ProjectExchange;
import tw.renvofen.cleanroom.ProjectSearchIndex;
import tw.renvofen.cleanroom.ScanFloorplanImporter;
import tw.renvofen.cleanroom.SingleFlightTaskRunner;
import tw.renvofen.cleanroom.SurveyContour;
import tw.renvofen.cleanroom.SurveyMeasurement;
import tw.renvofen.cleanroom.SurveyMeasurementParser;
import tw.renvofen.cleanroom.SurveyPlanImporter;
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
    // Measuring tools (M1–M6): request codes, the meter's scan and link, the locked readings, and the
    // views that show them (null until their screen or panel is built).
    private static final int REQUEST_SCAN_FLOORPLAN = 61;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 62;
    private final AndroidBleDiscovery bleDiscovery = new AndroidBleDiscovery();
    private final AndroidBleConnector bleConnector = new AndroidBleConnector();
    private final MeasurementCaptureSession captureSession = new MeasurementCaptureSession();
    private MeasurementStreamSession.StreamReading latestReading;
    private List<BleDiscoveredDeviceCatalog.Candidate> bleDevices = List.of();
    private List<BleGattCapabilityCatalog.CharacteristicCapability> bleSources = List.of();
    private String bleStatusText = "量測儀尚未連線。";
    private String bleReport = "";
    private boolean bleScanning;
    private Runnable pendingBluetoothAction;
    private TextView bleStatus, captureText, measurementPill;
    private EditText bleAddress;
    private Button bleScanButton;
    private LinearLayout bleDeviceList, bleSourceList;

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
        measuringOverlay(editorStage);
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
        if ("measure".equals(stage.id())) measuringTools(card);
        return card;
    }

    // Measuring tools (M1–M6).

    private void measuringTools(LinearLayout card) {
        card.addView(buttonRow(button("手動量距", v -> showManualDistance()), button("寬×深", v -> showRectangularRoom())));
        card.addView(buttonRow(button("多點量測", v -> showSurveyPoints()), button("掃描平面匯入", v -> showScanImport())));
        card.addView(button("藍牙量測", v -> showBlePanel()));
        captureText = text(captureSummary(), 13, false, Color.rgb(65, 70, 76));
        card.addView(captureText);
        card.addView(buttonRow(button("鎖定寬", v -> guarded(() -> lockReading(MeasurementCaptureSession.Target.WIDTH))),
                button("鎖定深", v -> guarded(() -> lockReading(MeasurementCaptureSession.Target.DEPTH))),
                button("鎖定邊", v -> showSurveyEdgeForm()),
                button("復原", v -> guarded(() -> { captureSession.undoLastCapture(); showReading(); }))));
        card.addView(buttonRow(button("產生房間", v -> showContourForm(false)), button("量測草稿", v -> showContourForm(true))));
    }

    private LinearLayout buttonRow(Button... buttons) {
        LinearLayout row = horizontal();
        for (Button button : buttons) row.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /** M1: a distance with its unit, calibrated through a manual measurement session. */
    private void showManualDistance() {
        LinearLayout form = vertical(dp(16));
        EditText distance = field(form, "距離（含單位）", "3.60 m");
        showForm("手動量距", form, () -> {
            MeasurementEngine.Reading reading = MeasurementReadingParser.parseMeters(distance.getText().toString());
            MeasurementSession session = new MeasurementSession(new MeasurementEngine());
            MeasurementSession.CapturedReading captured = session.manual(reading.meters(), reading.referenceMeters());
            showMessage("手動量距", String.format(Locale.ROOT, "%.3f 公尺（手動輸入）", session.calibratedMeters(captured)));
        });
    }

    private void showRectangularRoom() {
        LinearLayout form = vertical(dp(16));
        EditText width = field(form, "寬度（含單位）", "4 m");
        EditText depth = field(form, "深度（含單位）", "3 m");
        showForm("寬×深", form, () -> {
            MeasurementEngine.Result result = new MeasurementEngine().rectangularRoom(
                    MeasurementReadingParser.parseMeters(width.getText().toString()),
                    MeasurementReadingParser.parseMeters(depth.getText().toString()));
            showMessage("寬×深", String.format(Locale.ROOT, "平均邊長 %.3f 公尺\n面積 %.2f 平方公尺\n誤差比 %.3f",
                    result.calibratedMeters(), result.squareMeters(), result.errorRatio()));
        });
    }

    /** M2: surveyed points → area, perimeter and accuracy; on confirm the room becomes the project's plan. */
    private void showSurveyPoints() {
        LinearLayout form = vertical(dp(16));
        EditText room = field(form, "房間名稱", "客廳");
        EditText points = field(form, "量測點（id:x,y,精度; …）", "a:0,0,0.01; b:4,0,0.01; c:4,3,0.01; d:0,3,0.01");
        showForm("多點量測", form, () -> {
            String survey = points.getText().toString();
            SurveyMeasurement.Result result = SurveyMeasurementParser.parseClosedRoom(survey);
            confirmPlan("多點量測", String.format(Locale.ROOT, "%d 點\n面積 %.2f 平方公尺\n周長 %.2f 公尺\n最差精度 %.3f 公尺",
                    result.pointCount(), result.areaSquareMeters(), result.perimeterMeters(), result.worstAccuracyMeters()),
                    () -> SurveyPlanImporter.fromClosedRoom(room.getText().toString(), survey));
        });
    }

    /** M3: a scan floor plan pasted or picked as a file. */
    private void showScanImport() {
        LinearLayout form = vertical(dp(16));
        EditText json = field(form, "掃描 JSON", "");
        json.setSingleLine(false); json.setMinLines(4);
        Button pick = button("選擇檔案…", null);
        form.addView(pick);
        AlertDialog dialog = showForm("掃描平面匯入", form, () -> previewScan(json.getText().toString()));
        pick.setOnClickListener(v -> {
            dialog.dismiss();
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*"), REQUEST_SCAN_FLOORPLAN);
        });
    }

    private void previewScan(String json) {
        ScanFloorplanImporter.Result result = new ScanFloorplanImporter().importJson(json);
        String summary = String.format(Locale.ROOT, "牆 %d、開口 %d、家具 %d、房間 %d\n來源 %s · 信心 %s",
                result.wallCount(), result.openingCount(), result.furnitureCount(), result.roomCount(),
                result.source(), result.confidence());
        if (!result.warnings().isEmpty()) summary += "\n警告：\n• " + String.join("\n• ", result.warnings());
        confirmPlan("掃描平面匯入", summary, result::plan);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        switch (requestCode) {
            case REQUEST_SCAN_FLOORPLAN -> guarded(() -> previewScan(readText(data.getData())));
            default -> { }
        }
    }

    private String readText(Uri uri) {
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException(uri.toString());
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            throw new IllegalArgumentException("無法讀取所選檔案：" + unreadable.getMessage());
        }
    }

    /** Shows a tool's result; on confirm the plan it builds becomes the open (or active) project's plan. */
    private void confirmPlan(String title, String summary, Supplier<PlanModel> plan) {
        LinearLayout form = vertical(dp(16));
        form.addView(text(summary + "\n\n按「確定」套用到方案。", 15, false, Color.rgb(45, 48, 52)));
        showForm(title, form, () -> showAppliedPlan(plan.get()));
    }

    /** The plan becomes the project's and the editor shows it, to be saved there. */
    private void showAppliedPlan(PlanModel plan) {
        applyPlan(plan);
        if (canvas == null) showEditor();
    }

    // M4 and M5: the BLE meter panel of the toolbox and of the editor's 藍牙 button.

    private void showBlePanel() {
        LinearLayout panel = vertical(dp(16));
        bleStatus = text(bleStatusText, 13, false, Color.rgb(65, 70, 76));
        panel.addView(bleStatus);
        bleScanButton = button("掃描", v -> withBluetoothPermissions(this::scanMeters));
        panel.addView(bleScanButton);
        bleDeviceList = vertical(0);
        panel.addView(bleDeviceList);
        // The address typed last, else the saved one.
        bleAddress = field(panel, "量測儀位址", bleAddress != null ? meterAddress() : new AndroidMeasurementProfileStore(this)
                .load().map(AndroidMeasurementProfileStore.SavedProfile::address).orElse(""));
        panel.addView(button("量測儀設定", v -> showMeterProfileForm()));
        panel.addView(buttonRow(button("連線", v -> withBluetoothPermissions(() -> bleConnector.connect(this,
                        meterAddress(), meterProfile(), meterListener()))),
                button("中斷", v -> { bleConnector.disconnect(); showBleStatus("量測儀已中斷連線。"); }),
                button("診斷", v -> withBluetoothPermissions(() -> bleConnector.diagnose(this, meterAddress(), meterListener())))));
        bleSourceList = vertical(0);
        panel.addView(bleSourceList);
        panel.addView(button("停止擷取", v -> guarded(this::stopRawCapture)));
        showBleLists();
        new AlertDialog.Builder(this).setTitle("藍牙量測").setView(scroll(panel)).setPositiveButton("關閉", null).show();
    }

    /** From SDK 31 the scan and connect permissions, before that location for the scan, are asked first. */
    private void withBluetoothPermissions(Runnable action) {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : needed) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                pendingBluetoothAction = action;
                requestPermissions(needed, REQUEST_BLUETOOTH_PERMISSIONS);
                return;
            }
        }
        guarded(action);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_BLUETOOTH_PERMISSIONS -> {
                Runnable action = pendingBluetoothAction;
                pendingBluetoothAction = null;
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) granted &= result == PackageManager.PERMISSION_GRANTED;
                if (!granted) showBleStatus("需要「附近裝置」藍牙權限才能搜尋與連線量測儀。");
                else if (action != null) guarded(action);
            }
            default -> { }
        }
    }

    private void scanMeters() {
        bleScanning = true;
        bleDevices = List.of();
        showBleLists();
        bleDiscovery.start(this, new AndroidBleDiscovery.Listener() {
            @Override public void onUpdate(String message) { runOnUiThread(() -> showBleStatus(message)); }

            @Override public void onFinished(List<BleDiscoveredDeviceCatalog.Candidate> devices) {
                runOnUiThread(() -> { bleScanning = false; bleDevices = devices; showBleLists(); });
            }
        });
    }

    private String meterAddress() {
        return bleAddress.getText().toString().strip();
    }

    /** The saved profile, else the default meter's. */
    private MeasurementDeviceProfile meterProfile() {
        return new AndroidMeasurementProfileStore(this).load().map(AndroidMeasurementProfileStore.SavedProfile::profile)
                .orElse(MeasurementDeviceProfile.leicaDistoD2Meters());
    }

    private void showMeterProfileForm() {
        MeasurementDeviceProfile current = meterProfile();
        LinearLayout form = vertical(dp(16));
        EditText id = field(form, "設定檔 ID", current.id());
        EditText service = field(form, "服務 UUID", current.serviceUuid());
        EditText characteristic = field(form, "特徵 UUID", current.characteristicUuid());
        form.addView(text("封包格式", 13, false, Color.rgb(85, 90, 96)));
        Spinner format = new Spinner(this);
        format.setContentDescription("封包格式");
        format.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                MeasurementDeviceProfile.PayloadFormat.values()));
        format.setSelection(current.payloadFormat().ordinal());
        form.addView(format);
        EditText multiplier = field(form, "校正倍率", Double.toString(current.calibrationMultiplier()));
        EditText minimum = field(form, "最小公尺", Double.toString(current.minimumMeters()));
        EditText maximum = field(form, "最大公尺", Double.toString(current.maximumMeters()));
        CheckBox reconnect = new CheckBox(this);
        reconnect.setText("自動重連"); reconnect.setChecked(current.autoReconnect());
        form.addView(reconnect);
        EditText attempts = field(form, "重連次數", Integer.toString(current.maximumReconnectAttempts()));
        showForm("量測儀設定", form, () -> {
            MeasurementDeviceProfile profile = new MeasurementDeviceProfile(id.getText().toString().strip(),
                    service.getText().toString(), characteristic.getText().toString(),
                    (MeasurementDeviceProfile.PayloadFormat) format.getSelectedItem(), number(multiplier, "校正倍率"),
                    number(minimum, "最小公尺"), number(maximum, "最大公尺"), reconnect.isChecked(),
                    (int) number(attempts, "重連次數"));
            new AndroidMeasurementProfileStore(this).save(meterAddress(), profile);
            showBleStatus("已儲存量測儀設定：" + profile.id());
        });
    }

    /** The connector's events, on the UI thread: status, the listed characteristics and each reading. */
    private AndroidBleConnector.Listener meterListener() {
        return new AndroidBleConnector.Listener() {
            @Override public void onUpdate(String message) { runOnUiThread(() -> showBleStatus(message)); }

            @Override public void onCapabilities(List<BleGattCapabilityCatalog.CharacteristicCapability> sources,
                                                 String report) {
                runOnUiThread(() -> { bleSources = sources; bleReport = report; showBleLists(); });
            }

            @Override public void onReading(MeasurementStreamSession.StreamReading reading) {
                runOnUiThread(() -> { latestReading = reading; captureSession.observe(reading); showReading(); });
            }
        };
    }

    private void showBleStatus(String message) {
        bleStatusText = message;
        if (bleStatus != null) bleStatus.setText(message);
    }

    private void showBleLists() {
        if (bleScanButton == null) return;
        bleScanButton.setEnabled(!bleScanning);
        bleDeviceList.removeAllViews();
        for (BleDiscoveredDeviceCatalog.Candidate device : bleDevices) {
            bleDeviceList.addView(button(device.selectionLabel(), v -> bleAddress.setText(device.address())));
        }
        bleSourceList.removeAllViews();
        if (!bleReport.isEmpty()) bleSourceList.addView(text(bleReport, 12, false, Color.rgb(85, 90, 96)));
        for (BleGattCapabilityCatalog.CharacteristicCapability source : bleSources) {
            bleSourceList.addView(button(source.selectionLabel(), v -> withBluetoothPermissions(
                    () -> bleConnector.captureRawEvidence(this, meterAddress(), source, meterListener()))));
        }
    }

    /** M5: ends the raw capture, shows its JSON and writes it to Downloads. */
    private void stopRawCapture() {
        AndroidBleConnector.RawEvidenceCaptureSession capture = bleConnector.stopRawEvidenceCapture();
        if (capture == null) throw new IllegalStateException("尚未開始原始擷取：請先診斷，再選擇一個特徵。");
        String json = capture.toJson();
        String name = "ble-raw-evidence-" + capture.startedAtEpochMillis() + ".json";
        String saved;
        try {
            saved = "已存到「下載」：" + name + "（" + writeDownload(name, "application/json", json) + "）";
        } catch (IOException failed) {
            saved = "無法寫入檔案：" + failed.getMessage();
        }
        showMessage("原始擷取", saved + "\n\n" + json);
    }

    /** Writes a file to the public Downloads (from API 29; before, the app's documents folder), as the AR survey's exports. */
    private String writeDownload(String fileName, String mimeType, String content) throws IOException {
        byte[] payload = content.getBytes(StandardCharsets.UTF_8);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            Uri target = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (target == null) throw new IOException("cannot create Downloads entry for " + fileName);
            try (OutputStream output = getContentResolver().openOutputStream(target, "w")) {
                if (output == null) throw new IOException("cannot open Downloads stream");
                output.write(payload);
            }
            return target.toString();
        }
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
        try (FileOutputStream output = new FileOutputStream(file, false)) {
            output.write(payload);
        }
        return Uri.fromFile(file).toString();
    }

    // M6: readings into the plan.

    /** The editor's reading pill with 套用到牆 (shown once a reading came), and its 藍牙 button. */
    private void measuringOverlay(FrameLayout stage) {
        MobileUiFidelitySpec.Layout layout = MOBILE_UI.layout();
        LinearLayout top = horizontal();
        measurementPill = text("", 15, true, Color.WHITE);
        measurementPill.setGravity(Gravity.CENTER);
        measurementPill.setBackground(rounded(Color.parseColor(MOBILE_UI.palette().workspaceRailHex()),
                layout.measurementPillHeightDp() / 2));
        top.addView(measurementPill, new LinearLayout.LayoutParams(dp(layout.measurementPillWidthDp()),
                dp(layout.measurementPillHeightDp())));
        top.addView(button("套用到牆", v -> canvas.applyMeasuredLengthToSelectedWall(latestReading)));
        top.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = dp(layout.measurementPillTopMarginDp());
        stage.addView(top, params);
        // Until the editor's bottom actions hold the 藍牙 button, it sits at the spec's centre for it.
        ImageButton bluetooth = iconButton(R.drawable.ic_bluetooth_outline, "藍牙");
        bluetooth.setOnClickListener(v -> showBlePanel());
        double center = MOBILE_UI.workspaceBottomActionCenterRatios().get(MOBILE_UI.workspaceBottomGlyphs().indexOf("bluetooth"));
        stage.addView(bluetooth, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.BOTTOM));
        stage.addOnLayoutChangeListener((view, left, t, right, b, oldLeft, oldTop, oldRight, oldBottom) ->
                bluetooth.setTranslationX((float) (center * (right - left) - dp(48) / 2.0)));
        showReading();
    }

    private void showReading() {
        if (captureText != null) captureText.setText(captureSummary());
        if (measurementPill != null && latestReading != null) {
            MeasurementEngine.Reading reading = latestReading.reading();
            measurementPill.setText("L " + Math.round(reading.meters() * reading.referenceMeters() * 1000));
            ((View) measurementPill.getParent()).setVisibility(View.VISIBLE);
        }
    }

    private String captureSummary() {
        String latest = latestReading == null ? "尚無" : String.format(Locale.ROOT, "#%d %.3f 公尺",
                latestReading.sequence(), latestReading.reading().meters() * latestReading.reading().referenceMeters());
        return "最新讀值：" + latest + "\n已鎖定：寬 " + meters(captureSession.widthMeters()) + " · 深 "
                + meters(captureSession.depthMeters()) + " · 量測邊 " + captureSession.surveyEdges().size() + " 條";
    }

    private static String meters(OptionalDouble value) {
        return value.isPresent() ? String.format(Locale.ROOT, "%.3f 公尺", value.getAsDouble()) : "—";
    }

    private void lockReading(MeasurementCaptureSession.Target target) {
        captureSession.capture(target);
        showReading();
    }

    private void showSurveyEdgeForm() {
        LinearLayout form = vertical(dp(16));
        EditText heading = field(form, "方向（度）", "0");
        EditText accuracy = field(form, "精度（公尺）", "0.01");
        showForm("鎖定邊", form, () -> {
            captureSession.captureSurveyEdge(number(heading, "方向"), number(accuracy, "精度"));
            showReading();
        });
    }

    /** 產生房間 (a room from the locked edges) or 量測草稿 (that room and its planning envelope). */
    private void showContourForm(boolean draft) {
        LinearLayout form = vertical(dp(16));
        EditText room = field(form, "房間名稱", "量測房間");
        EditText tolerance = field(form, "閉合容許（公尺）", "0.05");
        showForm(draft ? "量測草稿" : "產生房間", form, () -> {
            SurveyContour contour = captureSession.surveyContour();
            String roomId = room.getText().toString();
            double closure = number(tolerance, "閉合容許");
            PlannerWorkspace target = activeWorkspace();
            if (!draft) {
                PlanModel plan = SurveyPlanImporter.fromContour(roomId, contour, closure);
                target.setSurveyContour(contour);
                showAppliedPlan(plan);
                return;
            }
            SurveyPlanImporter.MeasuredDesignDraft measured = SurveyPlanImporter.toMeasuredDesignDraft(roomId, contour, closure);
            target.setSurveyContour(contour);
            target.setPlanningEnvelope(measured.envelope());
            showAppliedPlan(measured.measuredShell());
            showMessage("量測草稿", "邊界 " + measured.boundaryText());
        });
    }

    @Override protected void onDestroy() {
        bleConnector.disconnect();
        super.onDestroy();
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
