/*
 * Builds every screen in code and swaps them with setContentView: the project list, the 2D editor
 * over a PlanCanvasView, the 3D preview on a PlanSceneSurface, and the toolbox of workflow stages
 * with its tool buttons. The screens share state through fields. These are the open
 * PlannerWorkspace with its project id and title, the canvas and editor stage while the editor
 * shows, the preview surface while the preview shows, and the depth, capture and BLE state. Dialog
 * confirms run through guarded, so a rejected input becomes a message. Planners and panorama
 * assembly run on a single-flight runner and post back with runOnUiThread; results and permission
 * answers return through request codes.
 */
package tw.renvofen.cleanroom.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import tw.renvofen.cleanroom.BleDiscoveredDeviceCatalog;
import tw.renvofen.cleanroom.BleGattCapabilityCatalog;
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
import tw.renvofen.cleanroom.MeasurementCaptureSession;
import tw.renvofen.cleanroom.MeasurementDeviceProfile;
import tw.renvofen.cleanroom.MeasurementEngine;
import tw.renvofen.cleanroom.MeasurementReadingParser;
import tw.renvofen.cleanroom.MeasurementSession;
import tw.renvofen.cleanroom.MeasurementStreamSession;
import tw.renvofen.cleanroom.MepEngineeringScenarioSuite;
import tw.renvofen.cleanroom.MepObstacle;
import tw.renvofen.cleanroom.MepRoute;
import tw.renvofen.cleanroom.MepRouteValidator;
import tw.renvofen.cleanroom.MobileUiFidelitySpec;
import tw.renvofen.cleanroom.NewProjectPlanFactory;
import tw.renvofen.cleanroom.ObservedMultiRoomFixture;
import tw.renvofen.cleanroom.ObstacleAwareSpacePlanner;
import tw.renvofen.cleanroom.PanoramaAssemblyCatalog;
import tw.renvofen.cleanroom.PanoramaAssemblyPlan;
import tw.renvofen.cleanroom.PlanAlternativeCatalog;
import tw.renvofen.cleanroom.PlanDiff;
import tw.renvofen.cleanroom.PlanEditor;
import tw.renvofen.cleanroom.PlanInteractionEditor;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PlanViewportModel;
import tw.renvofen.cleanroom.PlannerWorkspace;
import tw.renvofen.cleanroom.PlanningEnvelope;
import tw.renvofen.cleanroom.PlanningEnvelopeParser;
import tw.renvofen.cleanroom.PreviewWorkspaceState;
import tw.renvofen.cleanroom.ProjectCatalog;
import tw.renvofen.cleanroom.ProjectExchange;
import tw.renvofen.cleanroom.ProjectSearchIndex;
import tw.renvofen.cleanroom.RectangularProgramGenerator;
import tw.renvofen.cleanroom.ScanFloorplanImporter;
import tw.renvofen.cleanroom.SelfOwnedAppRedFlagAudit;
import tw.renvofen.cleanroom.SingleFlightTaskRunner;
import tw.renvofen.cleanroom.SpacePlanningConstraintParser;
import tw.renvofen.cleanroom.SpacePlanningConstraints;
import tw.renvofen.cleanroom.SpaceProgram;
import tw.renvofen.cleanroom.SpaceProgramInputParser;
import tw.renvofen.cleanroom.SpatialSceneComposer;
import tw.renvofen.cleanroom.SiteCaptureCatalog;
import tw.renvofen.cleanroom.SpatialSurveySession;
import tw.renvofen.cleanroom.StyleConsistencyValidator;
import tw.renvofen.cleanroom.StyleProfile;
import tw.renvofen.cleanroom.SurveyContour;
import tw.renvofen.cleanroom.SurveyMeasurement;
import tw.renvofen.cleanroom.SurveyMeasurementParser;
import tw.renvofen.cleanroom.SurveyPlanImporter;
import tw.renvofen.cleanroom.VisualComparisonLaunch;
import tw.renvofen.cleanroom.WorkspaceModeReceipt;
import tw.renvofen.cleanroom.WorkspaceShellModel;
import tw.renvofen.cleanroom.WorkspaceWorkflowModel;

/** The workspace: projects, the 2D editor, the 3D preview and the toolbox, built from native views. */
public final class MainActivity extends Activity {
    /**
     * Read from the launch intent in onCreate. The value "toolbox" opens the toolbox first;
     * anything else, or no extra, opens the project list.
     */
    static final String EXTRA_START_DESTINATION = "tw.renvofen.cleanroom.start-destination";
    /**
     * One spec supplies the sizes, colours, labels and ratios of every screen. onCreate validates
     * it before anything is built from it.
     */
    private static final MobileUiFidelitySpec MOBILE_UI = MobileUiFidelitySpec.referenceMobile();

    /**
     * Tracks which screen is showing. onBackPressed, the editor rail and the preview rail read
     * their state and tool lists from it.
     */
    private final WorkspaceShellModel shell = new WorkspaceShellModel();
    /** Long work (planners, panorama assembly) runs here, one task at a time, off the UI thread. */
    private final ExecutorService runnerExecutor = Executors.newSingleThreadExecutor();
    /**
     * submit returns false while a task is still running. Every caller turns that into an "another
     * task is running" message instead of queueing a second task.
     */
    private final SingleFlightTaskRunner runner = new SingleFlightTaskRunner(runnerExecutor);
    /**
     * Set in onCreate before any project is restored, and used by every project, tag and
     * preview-state operation.
     */
    private AndroidPlanStore planStore;
    /**
     * Parsed from the launch intent. It decides whether the workspace is restored before or after
     * the first frame, and whether the project list shows reference cards.
     */
    private VisualComparisonLaunch.Request comparison;
    /** The open project, its id and title, or null before one is created or opened. */
    private PlannerWorkspace workspace;
    private String projectId;
    private String projectTitle;
    /**
     * The project list's filter, kept already stripped. An empty query lists every project and
     * shows no search chip.
     */
    private String projectQuery = "";
    /** The editor's canvas and the frame that holds it with its overlays; null off the editor. */
    private PlanCanvasView canvas;
    private FrameLayout editorStage;
    // The editor's tools: the mode buttons, rail buttons by label, the 更多 column, the overlays,
    // the history badges and the floor button.
    private static final List<String> EDITOR_MODES = List.of("選取", "編輯", "分牆", "併牆", "平移", "量距", "直線", "斜線");
    /**
     * Filled by railButton as the rails are built. highlight looks labels up here, so only labels
     * that are on a rail can be highlighted.
     */
    private final Map<String, Button> editorToolButtons = new HashMap<>();
    private ScrollView moreTools;
    private TextView statusOverlay;
    private TextView selectionLabel;
    private TextView undoBadge;
    private TextView redoBadge;
    private TextView floorButton;
    /** The canvas's selection of the opening that the door and window dialog last added: no pick of the user's. */
    private PlanInteractionEditor.Target addedOpening;
    /**
     * A single instance, so showStatus can remove the pending hide before it posts a new one.
     */
    private final Runnable hideStatus = () -> statusOverlay.setVisibility(View.GONE);
    // AR measuring and depth capture.
    private static final int REQUEST_AR_SURVEY = 71;
    private static final int REQUEST_DEPTH_CAMERA = 72;
    /** The latest depth scan's observed surface (AR or ToF) and the project it was taken for. */
    private DepthFrameMeshBuilder.Result observedSurface;
    /**
     * Compared with projectId before the preview uses the surface, so a scan never shows over
     * another project.
     */
    private String observedSurfaceProjectId;
    /** The running ToF capture and its status line; its fusion is made on the first frame, with its session id. */
    private AndroidDepth16CaptureController depthCapture;
    private TextView depthStatus;
    /**
     * Written on the capture thread in fuseDepthFrame and read on the UI thread in
     * stopDepthCapture, hence volatile.
     */
    private volatile DepthFrameFusionSession depthFusion;
    /** The 3D preview's surface, mode bar and status line, and the floor it shows; null off the preview. */
    private PlanSceneSurface previewSurface;
    private LinearLayout previewModes;
    private TextView previewStatus;
    /**
     * The floor the preview opened on. Its camera is saved under this floor when the preview
     * pauses or closes.
     */
    private String previewFloorId;
    // Delivery and site capture: request codes, the folder the user finds the files in, and the
    // capture that waits for its file from the camera or the picker.
    private static final int REQUEST_IMPORT_EXCHANGE = 901, REQUEST_CAPTURE_FILE = 902, REQUEST_CAPTURE_CAMERA = 903,
            REQUEST_CAPTURE_PERMISSIONS = 904, REQUEST_PANORAMA_PERMISSIONS = 905;
    /**
     * The subfolder name used for MediaStore entries and for the pre-API-29 export folder.
     * savedPlace shows it to the user.
     */
    private static final String EXPORT_DIRECTORY = "CleanroomPlanner";
    private SiteCaptureCatalog.Kind captureKind;
    /**
     * The panorama group last entered. The capture form, the panorama form and a resumed panorama
     * request after a permission answer all read it.
     */
    private String captureGroup = "全景1";
    private double captureHeading;
    /**
     * The MediaStore entry handed to the camera app. deliveryResult saves it on success or deletes
     * it on cancel.
     */
    private Uri cameraOutput;
    // Design and engineering tools.
    private static final double DRAINAGE_MINIMUM_SLOPE = 0.02;
    /**
     * Fixed factors handed to LightingAnalysisEngine and printed with its result, so the shown
     * numbers match the ones used.
     */
    private static final double LIGHT_MAINTENANCE_FACTOR = 0.8;
    private static final double LIGHT_UTILIZATION_FACTOR = 0.6;
    private static final double LIGHT_WORK_PLANE_METERS = 0.75;
    /**
     * The spinner's position picks the planner in showLayoutAlternatives: 0 is the rectangle
     * planner, 1 the obstacle-aware planner, and 2 the corridor-connected planner.
     */
    private static final String[] LAYOUT_PLANNERS = {"矩形（寬度 × 深度）", "邊界與障礙物", "走廊連通"};
    /**
     * Each planner is asked for this many ranked alternatives.
     */
    private static final int LAYOUT_ALTERNATIVES = 5;
    // Measuring tools: request codes, the meter's scan and link, the locked readings, and the
    // views that show them (null until their screen or panel is built).
    private static final int REQUEST_SCAN_FLOORPLAN = 61;
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 62;
    private final AndroidBleDiscovery bleDiscovery = new AndroidBleDiscovery();
    private final AndroidBleConnector bleConnector = new AndroidBleConnector();
    /**
     * Collects the locked width, depth and survey edges from meter readings; captureSummary and
     * the contour forms read it.
     */
    private final MeasurementCaptureSession captureSession = new MeasurementCaptureSession();
    /**
     * The last reading the meter sent, shown in the pill and the capture summary. It is null until
     * the first reading arrives.
     */
    private MeasurementStreamSession.StreamReading latestReading;
    private List<BleDiscoveredDeviceCatalog.Candidate> bleDevices = List.of();
    private List<BleGattCapabilityCatalog.CharacteristicCapability> bleSources = List.of();
    private String bleStatusText = "量測儀尚未連線。";
    private String bleReport = "";
    private boolean bleScanning;
    /**
     * The action waiting on the Bluetooth permission answer. It is cleared as soon as it runs or
     * the request is refused.
     */
    private Runnable pendingBluetoothAction;
    private TextView bleStatus, captureText, measurementPill;
    private EditText bleAddress;
    private Button bleScanButton;
    private LinearLayout bleDeviceList, bleSourceList;

    @Override public void onCreate(Bundle savedInstanceState) {
        // Order matters. The store must exist before any restore. The comparison launch then
        // decides whether the active project opens before the first screen or is posted after the
        // first frame, where guarded keeps a failed restore from crashing the launch.
        super.onCreate(savedInstanceState);
        // Fails at once on an inconsistent spec, before any view is built from it.
        MOBILE_UI.validate();
        planStore = new AndroidPlanStore(this);
        comparison = VisualComparisonLaunch.parse(getIntent().getStringExtra(VisualComparisonLaunch.EXTRA_SURFACE),
                getIntent().getStringExtra(VisualComparisonLaunch.EXTRA_FIXTURE));
        if (comparison.restoreWorkspaceOnCreate()) restoreActiveProject();
        // The start destination only picks the first screen; the shell's state is set by the show
        // method that runs.
        if ("toolbox".equals(getIntent().getStringExtra(EXTRA_START_DESTINATION))) showToolbox(null);
        else showProjects();
        // Posted to the decor view, so it runs after the first frame is drawn.
        if (comparison.preloadWorkspaceAfterFirstFrame()) getWindow().getDecorView().post(() -> guarded(this::restoreActiveProject));
    }

    @Override public void onBackPressed() {
        // The preview's camera is saved first, whatever screen comes next.
        leavePreview();
        // shell.back decides the next screen: PROJECTS rebuilds the list, HOME closes the
        // activity, and any other screen stays as shown.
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
        // Callers rely on the throw below. Under guarded, its message asks the user to create or
        // open a project first.
        if (workspace == null) restoreActiveProject();
        if (workspace == null) throw new IllegalStateException("請先建立或開啟方案");
        return workspace;
    }

    private void restoreActiveProject() {
        // Does nothing while a project is open or the store has no active id. A stored project
        // that cannot be read throws from loadProject.
        if (workspace == null) planStore.activeProjectId().ifPresent(this::loadProject);
    }

    /** Opens a stored project into the workspace; a project that can't be read back throws. */
    private void loadProject(String id) {
        if (workspace != null && id.equals(projectId)) return; // the open project keeps its versions
        ProjectExchange.Imported imported = planStore.open(id)
                .orElseThrow(() -> new IllegalStateException("方案無法讀回：" + id));
        // The new workspace is built and restored before it replaces the open one. A failed
        // restore therefore leaves the previous project open.
        PlannerWorkspace opened = new PlannerWorkspace(id);
        opened.restore(imported);
        workspace = opened; projectId = id;
        // The title comes from the catalog. An id missing there falls back to the id itself.
        projectTitle = planStore.list().stream().filter(entry -> entry.projectId().equals(id))
                .map(ProjectCatalog.Entry::title).findFirst().orElse(id);
    }

    private void openProject(String id) {
        // The editor is shown only if the load succeeded; a failure shows its message and leaves
        // the current screen.
        guarded(() -> {
            loadProject(id);
            showEditor();
        });
    }

    /** The plan becomes the project's, and the editor's when it shows. */
    private void applyPlan(PlanModel plan) {
        // The workspace's plan is always replaced. The canvas only exists while the editor shows,
        // and is otherwise null.
        activeWorkspace().replacePlan(plan);
        if (canvas != null) canvas.setPlan(plan);
    }

    /** A one-floor result in place of the open project's active floor; the other floors stay. */
    private PlanModel onActiveFloor(PlanModel result) {
        // Only the result's walls, rooms, openings and furniture are used. rebuild puts them onto
        // the open plan's active floor, so a one-floor result never drops the other floors.
        return PlanInteractionEditor.rebuild(activeWorkspace().currentPlan(), result.walls(), result.rooms(),
                result.openings(), result.furniture());
    }

    /** Commits the workspace and stores it under the open project. */
    private void saveProject(String note) {
        PlannerWorkspace current = activeWorkspace();
        // The store saves under its active project, which a duplicate elsewhere may have changed.
        if (planStore.open(projectId).isEmpty()) throw new IllegalStateException("方案已不存在：" + projectTitle);
        // The commit happens only after the existence check, so exportLatest then carries this new
        // version to the store.
        current.commit(note);
        planStore.save(current.exportLatest());
        Toast.makeText(this, "已儲存「" + projectTitle + "」", Toast.LENGTH_SHORT).show();
    }

    // Projects.

    private void showProjects() {
        // Clearing canvas and editorStage tells applyPlan and showAppliedPlan that no editor is
        // showing.
        shell.showProjects();
        canvas = null; editorStage = null;
        HomeActivity.applySystemBars(this, MOBILE_UI.systemBarStyle("projects"));
        LinearLayout screen = vertical(0);
        screen.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().projectBackgroundHex()));
        LinearLayout header = header("我的方案");
        ImageButton search = iconButton(R.drawable.ic_project_search, "搜尋方案");
        search.setOnClickListener(v -> showSearchDialog());
        header.addView(search, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(exchangeButton(), new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageButton add = iconButton(R.drawable.ic_add_outline, "新建方案");
        add.setOnClickListener(v -> showNewProjectDialog());
        header.addView(add, new LinearLayout.LayoutParams(dp(48), dp(48)));
        screen.addView(header);
        LinearLayout list = vertical(dp(MOBILE_UI.projectListStyle().contentHorizontalPaddingDp()));
        // The store's list, in the catalog's order of newest update first.
        List<ProjectCatalog.Entry> entries = planStore.list();
        if (comparison.enabled()) {
            // The reference cards take their thumbnails from the stored projects, wrapped over them.
            List<VisualComparisonLaunch.ProjectCardText> cards = VisualComparisonLaunch.referenceProjectCards();
            for (int index = 0; index < cards.size(); index++) {
                // A negative index means no stored project backs that card, so it gets no
                // thumbnail.
                int source = VisualComparisonLaunch.sourceIndex(index, entries.size());
                VisualComparisonLaunch.ProjectCardText card = cards.get(index);
                addCard(list, projectCard(null, card.title(), card.dateLabel(), card.floorLabel(),
                        source < 0 ? Optional.empty() : planStore.preview(entries.get(source).projectId())));
            }
        } else {
            // The chip shows the active filter above the matching cards.
            if (!projectQuery.isEmpty()) list.addView(chip("搜尋：" + projectQuery));
            for (ProjectCatalog.Entry entry : entries) {
                // Matching uses ProjectSearchIndex: the title or any tag must contain the query,
                // ignoring case.
                if (!ProjectSearchIndex.matches(projectQuery, entry.title(), planStore.tags(entry.projectId()))) continue;
                // Dates are formatted in the Taiwan locale with a fixed year/month/day and 24-hour
                // pattern.
                addCard(list, projectCard(entry.projectId(), entry.title(), "更新於 " + new SimpleDateFormat(
                        "yyyy/MM/dd HH:mm", Locale.TAIWAN).format(new Date(entry.updatedAtEpochMillis())),
                        entry.floorCount() + " 層樓", planStore.preview(entry.projectId())));
            }
            // Shown only when the store holds no projects. A query that hides every card leaves
            // just the search chip.
            if (entries.isEmpty()) list.addView(text("尚無方案，請按右上角的＋新建方案。", 15, false, Color.rgb(65, 70, 76)));
        }
        screen.addView(scroll(list), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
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
        card.addView(column, new LinearLayout.LayoutParams(dp(MOBILE_UI.layout().projectThumbnailColumnDp()), WRAP_CONTENT));
        LinearLayout labels = vertical(0);
        labels.addView(text(title, 18, true, Color.rgb(45, 48, 52)));
        labels.addView(text(dateLabel, 13, false, Color.rgb(110, 115, 120)));
        if (!floorLabel.isEmpty()) labels.addView(text(floorLabel, 13, false, Color.rgb(110, 115, 120)));
        card.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Reference cards stop here: they get no tags, no actions button and no click.
        if (id == null) return card;
        // One chip a line, the ＋ chip last, so that none is squeezed in the narrow label column.
        LinearLayout tags = vertical(0);
        List<String> current = planStore.tags(id);
        for (String tag : current) tags.addView(chip(tag));
        TextView addTag = chip(style.emptyTagLabel());
        // The dialog starts from the tags read when this card was built.
        addTag.setOnClickListener(v -> showTagsDialog(id, current));
        tags.addView(addTag);
        labels.addView(tags);
        ImageButton more = iconButton(R.drawable.ic_project_more, "方案動作：" + title);
        more.setOnClickListener(v -> showProjectActions(id, title));
        card.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Tapping the card body opens the project in the editor; the tag chips and the actions
        // button keep their own clicks.
        card.setOnClickListener(v -> openProject(id));
        return card;
    }

    private void showSearchDialog() {
        LinearLayout form = vertical(dp(16));
        EditText query = field(form, "名稱或標籤", projectQuery);
        showForm("搜尋方案", form, () -> {
            // The query is kept stripped, and the list is rebuilt with it. An empty query shows
            // every project again.
            projectQuery = query.getText().toString().strip();
            showProjects();
        });
    }

    private void showTagsDialog(String id, List<String> current) {
        LinearLayout form = vertical(dp(16));
        EditText tags = field(form, "標籤（以逗號分隔）", String.join(", ", current));
        showForm("添加標籤", form, () -> {
            // parseTags splits on ASCII or full-width commas, strips each tag and drops blanks and
            // repeats. For example, "a, b，a" stores a and b.
            planStore.setTags(id, ProjectSearchIndex.parseTags(tags.getText().toString()));
            showProjects();
        });
    }

    /** The project actions other than 新建方案, which the header holds. */
    private void showProjectActions(String id, String title) {
        // The actions keep shell's order, without 新建方案. An action not handled below throws, and
        // showMenu's guarded shows that as a message.
        List<String> actions = shell.projectActions().stream().filter(action -> !action.equals("新建方案")).toList();
        showMenu(title, actions, which -> {
            switch (actions.get(which)) {
                case "測繪" -> {
                    // loadProject opens the project without the editor, so the toolbox's measuring
                    // stage works on it.
                    loadProject(id);
                    showToolbox("measure");
                }
                case "複製" -> {
                    // The list is rebuilt so the copy's card appears in its sorted place.
                    planStore.duplicate(id);
                    showProjects();
                }
                case "刪除" -> new AlertDialog.Builder(this).setTitle("刪除方案")
                        .setMessage("確定刪除「" + title + "」？此動作無法復原。")
                        .setPositiveButton("刪除", (confirm, button) -> {
                            planStore.delete(id);
                            // Forgetting the open project sends activeWorkspace back to the
                            // store's active project.
                            if (id.equals(projectId)) { workspace = null; projectId = null; projectTitle = null; }
                            showProjects();
                        })
                        .setNegativeButton("取消", null).show();
                default -> throw new IllegalStateException("unknown project action " + actions.get(which));
            }
        });
    }

    private void showNewProjectDialog() {
        LinearLayout form = vertical(dp(16));
        EditText title = field(form, "方案名稱", "我的室內規劃");
        EditText width = field(form, "寬度（公尺）", "4");
        EditText depth = field(form, "深度（公尺）", "3");
        showForm("新建方案", form, () -> {
            // number refuses a non-numeric width or depth before anything is created or stored.
            var plan = new NewProjectPlanFactory().rectangularShell(number(width, "寬度"), number(depth, "深度"));
            String id = AndroidPlanStore.newProjectId();
            var created = new PlannerWorkspace(id);
            created.replacePlan(plan);
            // The plan is committed as the workspace's first version before exportLatest hands it
            // to the store.
            created.commit("新建方案");
            String name = title.getText().toString().strip();
            planStore.create(id, name, created.exportLatest(), plan.floors().size());
            // The new workspace becomes the open project without being loaded from the store
            // again.
            workspace = created; projectId = id; projectTitle = name;
            showProjects();
        });
    }

    // 2D editor (its tools follow the canvas's own).

    private void showEditor() {
        // Rebuilds the whole editor: the header with save, the mode bar, and a new canvas loaded
        // with the workspace's plan, routes, obstacles and envelope. Then editorTools and the
        // measuring overlay are added over the canvas.
        shell.showEditor2d();
        PlannerWorkspace current = activeWorkspace();
        HomeActivity.applySystemBars(this, MOBILE_UI.systemBarStyle("editor-2d"));
        MobileUiFidelitySpec.Layout layout = MOBILE_UI.layout();
        LinearLayout screen = vertical(0);
        screen.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().workspaceBackgroundHex()));
        LinearLayout header = workspaceHeader();
        ImageButton save = iconButton(R.drawable.ic_save_outline, "儲存");
        save.setOnClickListener(v -> guarded(() -> saveProject("編輯儲存")));
        header.addView(save, new LinearLayout.LayoutParams(dp(48), dp(48)));
        screen.addView(header);
        LinearLayout modes = horizontal();
        for (String mode : MOBILE_UI.workspaceModes()) {
            // The fourth mode shows the active floor's name instead of its own label, and only the
            // 2D label is bold.
            TextView label = text(mode.equals(MOBILE_UI.workspaceModes().get(3))
                    ? current.currentPlan().activeFloor().name() : mode, 15, mode.equals("2D"), Color.rgb(45, 48, 52));
            label.setGravity(Gravity.CENTER);
            label.setContentDescription(mode);
            joinWorkspaceMode(label, mode);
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
        // The canvas keeps its own plan (and undo); the workspace follows it (editorTools listens to
        // plan edits), never the reverse.
        canvas.setMepEditListener((routes, obstacles, status) -> {
            // The canvas's MEP edits are copied into the workspace, so a later save includes them.
            current.setRoutes(routes);
            current.setObstacles(obstacles);
        });
        editorStage = new FrameLayout(this);
        editorStage.addView(canvas, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen.addView(editorStage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // editorTools needs editorStage and the canvas set just above. measuringOverlay then needs
        // the statusOverlay that editorTools creates, so these two calls keep this order.
        editorTools(current, modes);
        measuringOverlay(editorStage);
        setContentView(withSystemBarInset("both", screen));
    }

    // Toolbox: the six workflow stages and their features.

    private void showToolbox(String focusStageId) {
        // Clearing canvas and editorStage marks that no editor shows, as showProjects does.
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
            // Posted because a card's top is only known after layout. A null or unknown focus id
            // leaves the list at the top.
            if (stage.id().equals(focusStageId)) scroll.post(() -> scroll.scrollTo(0, card.getTop()));
        }
        screen.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(withSystemBarInset("top", screen));
    }

    private LinearLayout stageCard(WorkspaceWorkflowModel.Stage stage) {
        // A feature line appears when its id is in the stage's capability ids. Tool buttons are
        // added by stage id; the measure stage gets depth scanning, then measuring, then site
        // capture.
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
        if ("design".equals(stage.id())) card.addView(button("風格 DNA", v -> guarded(this::showStyleForm)));
        if ("measure".equals(stage.id())) depthScanTools(card);
        if ("measure".equals(stage.id())) measuringTools(card);
        if ("export".equals(stage.id())) deliveryTools(card);
        if ("measure".equals(stage.id())) siteCaptureTools(card);
        if ("plan".equals(stage.id())) planTools(card);
        if ("design".equals(stage.id())) designTools(card);
        if ("mep".equals(stage.id())) engineeringTools(card);
        return card;
    }

    // 2D editor tools: rail, 物件 and 管線, history and status, floors, bottom actions.

    /** Puts the tools over the canvas that showEditor placed and follows the canvas's reports. */
    private void editorTools(PlannerWorkspace current, LinearLayout modes) {
        MobileUiFidelitySpec.Layout layout = MOBILE_UI.layout();
        // Cleared so buttons from an earlier editor do not stay in the map.
        editorToolButtons.clear();
        LinearLayout rail = railColumn(shell.primaryEditorTools());
        // 更多 is appended to the primary rail, below its tools, and toggles the secondary column.
        rail.addView(railButton("更多"), new LinearLayout.LayoutParams(MATCH_PARENT, dp(layout.workspaceRailButtonHeightDp())));
        moreTools = scroll(railColumn(shell.secondaryEditorTools()));
        // The secondary column starts hidden and is opened by 更多.
        moreTools.setVisibility(View.GONE);
        LinearLayout tools = horizontal();
        tools.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(dp(layout.workspaceRailWidthDp()), MATCH_PARENT);
        moreParams.setMargins(0, 0, dp(8), 0);
        // The secondary column is added first, so it opens to the left of the rail.
        tools.addView(moreTools, moreParams);
        tools.addView(rail, new LinearLayout.LayoutParams(dp(layout.workspaceRailWidthDp()), WRAP_CONTENT));
        FrameLayout.LayoutParams toolsParams = new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, Gravity.END | Gravity.TOP);
        toolsParams.setMargins(0, dp(layout.workspaceRailTopMarginDp()), dp(8), dp(layout.historyBottomMarginDp()));
        editorStage.addView(tools, toolsParams);
        // The highlights are set to the same state that 重置 restores: selection mode, with grid and
        // dimensions marked.
        highlightMode("選取");
        highlight("網格", true);
        highlight("尺寸", true);

        selectionLabel = text("", 13, false, Color.rgb(65, 70, 76));
        FrameLayout.LayoutParams selectionParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START | Gravity.TOP);
        selectionParams.setMargins(dp(12), dp(8), 0, 0);
        editorStage.addView(selectionLabel, selectionParams);
        statusOverlay = text("", 14, false, Color.WHITE);
        statusOverlay.setGravity(Gravity.CENTER);
        statusOverlay.setPadding(dp(12), dp(8), dp(12), dp(8));
        statusOverlay.setBackground(rounded(Color.argb(220, 45, 48, 52), 10));
        statusOverlay.setVisibility(View.GONE);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        // The right margin clears two rail widths plus 24 dp, so the status stays clear of the
        // rail and of the open 更多 column.
        statusParams.setMargins(dp(12), dp(40), dp(layout.workspaceRailWidthDp() * 2 + 24), 0);
        editorStage.addView(statusOverlay, statusParams);

        LinearLayout history = horizontal();
        // Undo and redo act on the canvas's own strokes. The badges change when the canvas reports
        // the edit through the plan listener below.
        history.addView(button("復原", v -> canvas.undoStroke()));
        undoBadge = chip("0");
        undoBadge.setContentDescription("可復原筆數");
        history.addView(undoBadge);
        history.addView(button("重做", v -> canvas.redoStroke()));
        redoBadge = chip("0");
        redoBadge.setContentDescription("可重做筆數");
        history.addView(redoBadge);
        FrameLayout.LayoutParams historyParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START | Gravity.BOTTOM);
        historyParams.setMargins(dp(12), 0, 0, dp(layout.historyBottomMarginDp()));
        editorStage.addView(history, historyParams);

        // The bottom actions sit with their centres at the spec's ratios of the width.
        FrameLayout actions = new FrameLayout(this);
        List<Double> centers = MOBILE_UI.workspaceBottomActionCenterRatios();
        for (String glyph : MOBILE_UI.workspaceBottomGlyphs()) {
            // A glyph this switch does not know throws while the editor is being built.
            ImageButton action = switch (glyph) {
                case "measure" -> arMeasureButton();
                case "bluetooth" -> iconButton(R.drawable.ic_bluetooth_outline, "藍牙");
                case "reset-coordinate" -> iconButton(R.drawable.ic_reset_coordinate, "重設座標");
                case "add" -> iconButton(R.drawable.ic_add_outline, "新增房間");
                default -> throw new IllegalStateException("unknown bottom action " + glyph);
            };
            // The measure button already got its click in arMeasureButton; the other three get
            // theirs here.
            if (glyph.equals("reset-coordinate")) action.setOnClickListener(v -> guarded(() -> editorTool("重置")));
            if (glyph.equals("add")) action.setOnClickListener(v -> guarded(this::showRoomDialog));
            if (glyph.equals("bluetooth")) action.setOnClickListener(v -> showBlePanel());
            actions.addView(action, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START | Gravity.CENTER_VERTICAL));
        }
        // Positions are recomputed on every layout, so they follow the frame's width. The child at
        // index i takes the i-th ratio, so the spec must list ratios in glyph order. For example,
        // ratio 0.5 on a 400 px frame at density 2 gives 200 − 48 = 152 px.
        actions.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            for (int index = 0; index < actions.getChildCount(); index++)
                actions.getChildAt(index).setTranslationX((float) (centers.get(index) * (right - left) - dp(48) / 2.0));
        });
        editorStage.addView(actions, new FrameLayout.LayoutParams(MATCH_PARENT, dp(64), Gravity.BOTTOM));

        // The mode bar's last label becomes the floor button. showEditor gave the fourth mode
        // label the active floor's name.
        floorButton = (TextView) modes.getChildAt(MOBILE_UI.workspaceModes().size() - 1);
        floorButton.setOnClickListener(v -> guarded(this::showFloorsDialog));
        // Every status the canvas reports is shown; the workspace follows the canvas's plan.
        canvas.setPlanEditListener((updated, status) -> {
            // The workspace follows each canvas edit, then the status and the history badges are
            // updated.
            current.replacePlan(updated);
            showStatus(status);
            refreshHistory();
        });
        // The label shows the canvas's description of the current selection.
        canvas.setSelectionListener(state -> selectionLabel.setText(state.label()));
    }

    private LinearLayout railColumn(List<String> tools) {
        LinearLayout column = vertical(0);
        column.setBackground(rounded(Color.parseColor(MOBILE_UI.palette().workspaceRailHex()),
                MOBILE_UI.layout().workspaceRailRadiusDp()));
        for (String tool : tools)
            column.addView(railButton(tool), new LinearLayout.LayoutParams(MATCH_PARENT, dp(MOBILE_UI.layout().workspaceRailButtonHeightDp())));
        return column;
    }

    private Button railButton(String tool) {
        // Every rail tap goes through editorTool under guarded, so an unknown label or a failing
        // canvas call shows as a message.
        Button button = button(tool, v -> guarded(() -> editorTool(tool)));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(Color.WHITE);
        button.setTextSize(12);
        button.setPadding(0, 0, 0, 0);
        // Registered by label, so a label used on both rails keeps only the last button.
        editorToolButtons.put(tool, button);
        return button;
    }

    private void editorTool(String tool) {
        switch (tool) {
            // Each rail label maps to one canvas call. Unknown labels throw in the default branch.
            case "選取" -> editorMode(tool, PlanViewportModel.Mode.SELECT);
            case "編輯" -> editorMode(tool, PlanViewportModel.Mode.EDIT_GEOMETRY);
            case "分牆" -> editorMode(tool, PlanViewportModel.Mode.SPLIT_WALL);
            case "併牆" -> editorMode(tool, PlanViewportModel.Mode.MERGE_WALL);
            case "平移" -> editorMode(tool, PlanViewportModel.Mode.PAN);
            case "量距" -> editorMode(tool, PlanViewportModel.Mode.MEASURE);
            case "直線", "斜線" -> {
                // Stroke modes share the EDITOR_MODES highlight with the interaction modes.
                // Choosing 直線 therefore unmarks 選取, although the interaction mode is not changed
                // here.
                canvas.setStrokeMode(tool.equals("直線") ? PlanCanvasView.StrokeMode.STRAIGHT : PlanCanvasView.StrokeMode.DIAGONAL);
                highlightMode(tool);
            }
            // The toggles return their new state, which sets both the highlight and the status
            // text.
            case "牆厚" -> toggled(tool, canvas.toggleWallThickness());
            case "網格" -> toggled(tool, canvas.toggleGrid());
            case "尺寸" -> toggled(tool, canvas.toggleDimensions());
            case "重置" -> {
                // The viewport's reset also returns to selection with the grid and dimensions shown.
                canvas.resetViewport();
                highlightMode("選取");
                highlight("網格", true);
                highlight("尺寸", true);
            }
            case "輸入模式" -> showWallDialog();
            case "弧牆" -> showArcWallDialog();
            case "自由曲線" -> showFreeCurveDialog();
            case "物件" -> showObjectMenu();
            case "管線" -> showMepMenu();
            case "更多" -> {
                // The column's visibility is the toggle's state: visible means it was just opened.
                boolean shown = moreTools.getVisibility() != View.VISIBLE;
                moreTools.setVisibility(shown ? View.VISIBLE : View.GONE);
                highlight(tool, shown);
            }
            default -> throw new IllegalStateException("unknown editor tool " + tool);
        }
    }

    private void editorMode(String tool, PlanViewportModel.Mode mode) {
        canvas.setInteractionMode(mode);
        highlightMode(tool);
    }

    private void highlightMode(String active) {
        // Exactly one of the eight mode labels ends up marked.
        for (String mode : EDITOR_MODES) highlight(mode, mode.equals(active));
    }

    private void toggled(String tool, boolean on) {
        highlight(tool, on);
        showStatus(tool + (on ? "：開啟" : "：關閉"));
    }

    private void highlight(String tool, boolean on) {
        // The label must be one registered by railButton, since the button is looked up by label.
        Button button = editorToolButtons.get(tool);
        button.setSelected(on);
        button.setTextColor(on ? Color.parseColor(MOBILE_UI.palette().selectedAccentHex()) : Color.WHITE);
    }

    /** Shows a status over the canvas for the spec's duration; a newer one restarts the clock. */
    private void showStatus(String status) {
        statusOverlay.setText(status);
        statusOverlay.setVisibility(View.VISIBLE);
        // Removing the pending hide first means only the newest status decides when the overlay
        // goes.
        statusOverlay.removeCallbacks(hideStatus);
        statusOverlay.postDelayed(hideStatus, MOBILE_UI.layout().workspaceStatusOverlayDurationMillis());
    }

    private void refreshHistory() {
        // The badges show the canvas's counts, not the workspace's committed versions.
        undoBadge.setText(String.valueOf(canvas.undoCount()));
        redoBadge.setText(String.valueOf(canvas.redoCount()));
    }

    private void showWallDialog() {
        LinearLayout form = vertical(dp(16));
        EditText startX = field(form, "起點 X（公尺）", ""), startY = field(form, "起點 Y（公尺）", "");
        EditText endX = field(form, "終點 X（公尺）", ""), endY = field(form, "終點 Y（公尺）", "");
        // Coordinates are metres in the plan's frame. number refuses an empty field, so all four
        // must be filled.
        showForm("輸入模式", form, () -> canvas.addWallByCoordinates(number(startX, "起點 X"), number(startY, "起點 Y"),
                number(endX, "終點 X"), number(endY, "終點 Y")));
    }

    private void showArcWallDialog() {
        LinearLayout form = vertical(dp(16));
        EditText startX = field(form, "起點 X（公尺）", ""), startY = field(form, "起點 Y（公尺）", "");
        EditText endX = field(form, "終點 X（公尺）", ""), endY = field(form, "終點 Y（公尺）", "");
        EditText centerX = field(form, "圓心 X（公尺）", ""), centerY = field(form, "圓心 Y（公尺）", "");
        // 順時針 as drawn: the canvas draws y downward, while PlanArcWallEditor's clockwise is meant with y up.
        CheckBox clockwise = check(form, "順時針");
        EditText segment = field(form, "最大分段角（度）", "15");
        // The checkbox is inverted before the canvas call, for the reason above. atLeast keeps the
        // segment angle at 1 degree or more.
        showForm("弧牆", form, () -> canvas.addArcWallByCoordinates(number(startX, "起點 X"), number(startY, "起點 Y"),
                number(endX, "終點 X"), number(endY, "終點 Y"), number(centerX, "圓心 X"), number(centerY, "圓心 Y"),
                !clockwise.isChecked(), atLeast(segment, 1, "最大分段角")));
    }

    private void showFreeCurveDialog() {
        LinearLayout form = vertical(dp(16));
        EditText points = field(form, "控制點（x,y; x,y; …）", "");
        CheckBox closed = check(form, "封閉");
        showForm("自由曲線", form, () -> canvas.addFreeCurveByCoordinates(parsePoints(points.getText().toString()), closed.isChecked()));
    }

    /** Points written "x,y; x,y; …" in metres. */
    private static List<PlanModel.Point> parsePoints(String text) {
        // Blank pairs are skipped, so a trailing ";" is allowed. A pair that is not exactly two
        // numbers throws with that pair in the message. For example, "0,0; 2,0;" gives two points.
        List<PlanModel.Point> points = new ArrayList<>();
        for (String pair : text.split(";")) {
            if (pair.isBlank()) continue;
            String[] xy = pair.split(",");
            try {
                if (xy.length != 2) throw new NumberFormatException(pair);
                points.add(new PlanModel.Point(Double.parseDouble(xy[0].strip()), Double.parseDouble(xy[1].strip())));
            } catch (NumberFormatException invalid) {
                throw new IllegalArgumentException("控制點需寫成「x,y; x,y」：" + pair.strip());
            }
        }
        return points;
    }

    private void showObjectMenu() {
        List<String> items = List.of("門", "窗", "家具", "旋轉家具", "調整家具尺寸", "刪除家具", "刪除門窗", "刪除所選");
        showMenu("物件", items, which -> {
            // The selected furniture id is read once, when an item is picked, and used as the id
            // field's default.
            String furniture = selectedId(PlanInteractionEditor.TargetKind.FURNITURE);
            switch (items.get(which)) {
                case "門" -> showOpeningDialog(PlanModel.OpeningType.DOOR);
                case "窗" -> showOpeningDialog(PlanModel.OpeningType.WINDOW);
                case "家具" -> showFurnitureDialog();
                case "旋轉家具" -> showIdDialog("旋轉家具", "家具編號", furniture, canvas::rotateFurnitureById);
                case "調整家具尺寸" -> {
                    LinearLayout form = vertical(dp(16));
                    EditText id = field(form, "家具編號", furniture);
                    EditText width = field(form, "寬度（公尺）", ""), depth = field(form, "深度（公尺）", "");
                    showForm("調整家具尺寸", form, () -> canvas.resizeFurnitureByValues(id.getText().toString().strip(),
                            number(width, "寬度"), number(depth, "深度")));
                }
                case "刪除家具" -> showIdDialog("刪除家具", "家具編號", furniture, canvas::removeFurnitureById);
                case "刪除門窗" -> showIdDialog("刪除門窗", "門窗編號",
                        selectedId(PlanInteractionEditor.TargetKind.OPENING), canvas::removeOpeningById);
                // The last item, 刪除所選, falls to the default branch and removes whatever the canvas
                // has selected.
                default -> canvas.removeSelectedObject();
            }
        });
    }

    /** With a door (or window) selected on the canvas, the dialog edits it; otherwise it adds one. */
    private void showOpeningDialog(PlanModel.OpeningType type) {
        boolean door = type == PlanModel.OpeningType.DOOR;
        PlanModel plan = activeWorkspace().currentPlan();
        // Compared by identity. When the selection is the opening this dialog added last, it
        // counts as no selection, so pressing 門 again adds a new opening instead of editing the
        // one just placed.
        String selectedId = canvas.selectedTarget() == addedOpening ? "" : selectedId(PlanInteractionEditor.TargetKind.OPENING);
        PlanModel.Opening selected = plan.openings().stream()
                .filter(opening -> opening.type() == type && opening.id().equals(selectedId)).findFirst().orElse(null);
        boolean edit = selected != null;
        LinearLayout form = vertical(dp(16));
        // The default id numbers by the plan's opening count. For example, three openings give
        // door-4 or window-4.
        EditText id = field(form, "編號", edit ? selected.id() : (door ? "door-" : "window-") + (plan.openings().size() + 1));
        // An edited opening keeps its id, because the edit removes it and adds it back under the
        // same id.
        id.setEnabled(!edit);
        EditText wall = field(form, "牆編號", edit ? String.valueOf(selected.wallIndex()) : "0");
        EditText offset = field(form, "距牆起點（公尺）", edit ? String.valueOf(selected.offsetMeters()) : "");
        EditText width = field(form, "寬度（公尺）", edit ? String.valueOf(selected.widthMeters()) : "");
        Spinner operation = choice(form, "型式", door
                ? new Object[] {PlanModel.OpeningOperation.HINGED, PlanModel.OpeningOperation.SLIDING}
                : new Object[] {PlanModel.OpeningOperation.FIXED}, edit ? selected.operation() : null);
        // A window also gets the hand and swing spinners; their values are passed to the canvas as
        // given.
        Spinner hand = choice(form, "開向", PlanModel.DoorHand.values(), edit ? selected.hand() : null);
        Spinner swing = choice(form, "開啟側", PlanModel.DoorSwingSide.values(), edit ? selected.swingSide() : null);
        showListenerForm((edit ? "編輯" : "新增") + (door ? "門" : "窗"), form,
                new OpeningDialogListener(this, id, type, wall, offset, width, edit, operation, hand, swing));
    }

    /** The door and window dialog's confirm (OpeningDialogListener); an edit removes the old one first. */
    static void confirmOpeningDialog(MainActivity activity, EditText id, PlanModel.OpeningType type,
                                     EditText wallIndex, EditText offset, EditText width, boolean edit,
                                     Spinner operation, Spinner hand, Spinner swingSide,
                                     DialogInterface dialog, int which) {
        activity.guarded(() -> {
            // Every field is parsed before anything changes, so a bad number refuses the whole
            // confirm.
            String openingId = id.getText().toString().strip();
            int wall = wholeNumber(wallIndex, "牆編號");
            double start = number(offset, "距牆起點"), span = number(width, "寬度");
            PlanModel.OpeningOperation kind = (PlanModel.OpeningOperation) operation.getSelectedItem();
            PlanModel.DoorHand doorHand = (PlanModel.DoorHand) hand.getSelectedItem();
            PlanModel.DoorSwingSide doorSwingSide = (PlanModel.DoorSwingSide) swingSide.getSelectedItem();
            if (edit) {
                // The edited opening must fit before the old one goes, or a refused edit would lose it.
                PlanInteractionEditor editor = new PlanInteractionEditor();
                editor.addOpening(editor.removeOpening(activity.activeWorkspace().currentPlan(), openingId), openingId,
                        type, wall, start, span, 0.1, kind, doorHand, doorSwingSide);
                // If the canvas cannot remove the old opening, nothing is added.
                if (!activity.canvas.removeOpeningById(openingId)) return;
            }
            boolean added = activity.canvas.addOpeningByValues(openingId, type, wall, start, span, kind, doorHand, doorSwingSide);
            // The canvas selects what it adds; the next 門 or 窗 adds anew unless the user picks an opening.
            if (added && !edit) activity.addedOpening = activity.canvas.selectedTarget();
        });
    }

    private void showFurnitureDialog() {
        LinearLayout form = vertical(dp(16));
        // The default id numbers by the plan's furniture count; the clearance field starts at 0.6.
        EditText id = field(form, "家具編號", "furniture-" + (activeWorkspace().currentPlan().furniture().size() + 1));
        EditText category = field(form, "類別", "沙發");
        EditText x = field(form, "X（公尺）", ""), y = field(form, "Y（公尺）", "");
        EditText width = field(form, "寬度（公尺）", ""), depth = field(form, "深度（公尺）", "");
        EditText clearance = field(form, "淨空（公尺）", "0.6");
        showListenerForm("家具", form, new FurnitureDialogListener(this, id, category, x, y, width, depth, clearance));
    }

    /** The furniture dialog's confirm (FurnitureDialogListener). */
    static void confirmFurnitureDialog(MainActivity activity, EditText id, EditText category, EditText x,
                                       EditText y, EditText width, EditText depth, EditText clearance,
                                       DialogInterface dialog, int which) {
        // The id and category are stripped. Every number field must parse, or the whole add is
        // refused.
        activity.guarded(() -> activity.canvas.addFurnitureByValues(id.getText().toString().strip(),
                category.getText().toString().strip(), number(x, "X"), number(y, "Y"), number(width, "寬度"),
                number(depth, "深度"), number(clearance, "淨空")));
    }

    private void showMepMenu() {
        List<String> items = List.of("新增或更新管線", "新增障礙物", "刪除管線", "刪除障礙物", "檢核管線");
        showMenu("管線", items, which -> {
            switch (items.get(which)) {
                case "新增或更新管線" -> showRouteDialog();
                case "新增障礙物" -> showObstacleDialog();
                case "刪除管線" -> showIdDialog("刪除管線", "管線編號", "", canvas::removeMepRouteById);
                case "刪除障礙物" -> showIdDialog("刪除障礙物", "障礙物編號", "", canvas::removeMepObstacleById);
                default -> {
                    // No extra obstacles are passed. A pass shows 通過; otherwise each issue gets a
                    // line with its code, route id and detail.
                    MepRouteValidator.Result inspection = canvas.inspectMepRoutes(List.of());
                    showMessage("檢核管線", inspection.passes() ? "通過" : inspection.issues().stream()
                            .map(issue -> issue.code() + "（" + issue.routeId() + "）：" + issue.detail())
                            .collect(Collectors.joining("\n")));
                }
            }
        });
    }

    private void showRouteDialog() {
        LinearLayout form = vertical(dp(16));
        Spinner system = choice(form, "系統", MepRoute.SystemType.values(), null);
        // The default route id numbers by the canvas's current route count, so it follows unsaved
        // edits too.
        EditText id = field(form, "管線編號", "route-" + (canvas.mepRoutes().size() + 1));
        EditText startX = field(form, "起點 X（公尺）", ""), startY = field(form, "起點 Y（公尺）", "");
        EditText endX = field(form, "終點 X（公尺）", ""), endY = field(form, "終點 Y（公尺）", "");
        EditText startElevation = field(form, "起點高程（公尺）", "2.4"), endElevation = field(form, "終點高程（公尺）", "2.4");
        showListenerForm("新增或更新管線", form, new MepRouteDialogListener(this, system, id, startX, startY,
                endX, endY, startElevation, endElevation));
    }

    /** The route dialog's confirm (MepRouteDialogListener): a known id is rerouted, a new one added. */
    static void confirmMepRouteDialog(MainActivity activity, Spinner system, EditText id, EditText startX,
                                      EditText startY, EditText endX, EditText endY,
                                      EditText startElevation, EditText endElevation,
                                      DialogInterface dialog, int which) {
        activity.guarded(() -> {
            String routeId = id.getText().toString().strip();
            MepRoute.SystemType type = (MepRoute.SystemType) system.getSelectedItem();
            double fromX = number(startX, "起點 X"), fromY = number(startY, "起點 Y");
            double toX = number(endX, "終點 X"), toY = number(endY, "終點 Y");
            // All six numbers are parsed before the route list is looked at, so a bad field
            // changes nothing.
            double fromZ = number(startElevation, "起點高程"), toZ = number(endElevation, "終點高程");
            // Routes drawn here declare maintenance access; the stored obstacles are the only keep-outs.
            if (activity.canvas.mepRoutes().stream().anyMatch(route -> route.id().equals(routeId)))
                activity.canvas.updateMepRouteByValues(routeId, type, fromX, fromY, toX, toY, fromZ, toZ, true, List.of());
            else activity.canvas.addMepRouteByValues(routeId, type, fromX, fromY, toX, toY, fromZ, toZ, true, List.of());
        });
    }

    private void showObstacleDialog() {
        LinearLayout form = vertical(dp(16));
        // The default obstacle id numbers by the canvas's obstacle count.
        EditText id = field(form, "障礙物編號", "obstacle-" + (canvas.mepObstacles().size() + 1));
        Spinner kind = choice(form, "類型", MepObstacle.Kind.values(), null);
        EditText minX = field(form, "最小 X（公尺）", ""), minY = field(form, "最小 Y（公尺）", "");
        EditText maxX = field(form, "最大 X（公尺）", ""), maxY = field(form, "最大 Y（公尺）", "");
        EditText minElevation = field(form, "底部高程（公尺）", "0"), maxElevation = field(form, "頂部高程（公尺）", "3");
        EditText clearance = field(form, "淨距（公尺）", "0.05");
        showListenerForm("新增障礙物", form, new MepObstacleDialogListener(this, id, kind, minX, minY, maxX, maxY,
                minElevation, maxElevation, clearance));
    }

    /** The obstacle dialog's confirm (MepObstacleDialogListener). */
    static void confirmMepObstacleDialog(MainActivity activity, EditText id, Spinner kind, EditText minX,
                                         EditText minY, EditText maxX, EditText maxY,
                                         EditText minElevation, EditText maxElevation, EditText clearance,
                                         DialogInterface dialog, int which) {
        // One obstacle is built from all nine fields; any non-numeric field refuses it.
        activity.guarded(() -> activity.canvas.addMepObstacle(new MepObstacle(id.getText().toString().strip(),
                (MepObstacle.Kind) kind.getSelectedItem(), number(minX, "最小 X"), number(minY, "最小 Y"),
                number(maxX, "最大 X"), number(maxY, "最大 Y"), number(minElevation, "底部高程"),
                number(maxElevation, "頂部高程"), number(clearance, "淨距"))));
    }

    /** The floor-name button's dialog. The canvas gets the plan with the chosen floor active. */
    private void showFloorsDialog() {
        PlanModel plan = activeWorkspace().currentPlan();
        List<PlanModel.Floor> floors = plan.floors();
        List<String> items = new ArrayList<>();
        // The active floor is marked 目前. The three floor actions follow the floor rows, so a tap
        // index below the floor count picks a floor.
        for (PlanModel.Floor floor : floors)
            items.add(floor.name() + (floor.id().equals(plan.activeFloorId()) ? "（目前）" : ""));
        items.addAll(List.of("新增樓層", "重新命名", "刪除樓層"));
        // Built from the floors before the menu opens. The add, rename and delete actions change
        // this model and hand it to showFloor.
        PlanModel edited = PlanModel.fromFloors(floors, plan.activeFloorId());
        String active = plan.activeFloor().name();
        showMenu("樓層", items, which -> {
            if (which < floors.size()) {
                // Picking a floor builds another model with that floor active.
                showFloor(PlanModel.fromFloors(floors, floors.get(which).id()));
                return;
            }
            LinearLayout form = vertical(dp(16));
            switch (items.get(which)) {
                case "新增樓層" -> {
                    EditText id = field(form, "樓層編號", "floor-" + (floors.size() + 1));
                    EditText name = field(form, "樓層名稱", (floors.size() + 1) + "F");
                    EditText elevation = field(form, "樓層高程（公尺）",
                            String.valueOf(floors.get(floors.size() - 1).elevationMeters() + 3));
                    showForm("新增樓層", form, () -> {
                        edited.addFloor(id.getText().toString().strip(), name.getText().toString().strip(),
                                number(elevation, "樓層高程"));
                        // The new floor becomes active, so the editor switches to it.
                        edited.selectFloor(id.getText().toString().strip());
                        showFloor(edited);
                    });
                }
                case "重新命名" -> {
                    EditText name = field(form, "樓層名稱", active);
                    showForm("重新命名", form, () -> {
                        edited.renameFloor(plan.activeFloorId(), name.getText().toString().strip());
                        showFloor(edited);
                    });
                }
                // The delete gets its own guarded, because the confirm button runs outside
                // showMenu's guarded.
                default -> new AlertDialog.Builder(this).setTitle("刪除樓層")
                        .setMessage("確定刪除「" + active + "」及其牆線、房間與物件？")
                        .setPositiveButton("刪除", (confirm, button) -> guarded(() -> {
                            edited.removeFloor(plan.activeFloorId());
                            showFloor(edited);
                        }))
                        .setNegativeButton("取消", null).show();
            }
        });
    }

    private void showFloor(PlanModel plan) {
        // applyPlan gives the plan to both the workspace and the canvas; the floor button, badges
        // and status then follow it.
        applyPlan(plan);
        floorButton.setText(plan.activeFloor().name());
        refreshHistory();
        showStatus("目前樓層：" + plan.activeFloor().name());
    }

    /** 新增: a rectangular room with its four walls on the current floor. */
    private void showRoomDialog() {
        LinearLayout form = vertical(dp(16));
        // The default id counts every room of the plan. For example, two rooms give room-3.
        EditText id = field(form, "房間編號", "room-" + (activeWorkspace().currentPlan().rooms().size() + 1));
        EditText x = field(form, "X（公尺）", "0"), y = field(form, "Y（公尺）", "0");
        EditText width = field(form, "寬度（公尺）", ""), depth = field(form, "深度（公尺）", "");
        showForm("新增房間", form, () -> {
            String roomId = id.getText().toString().strip();
            // The room goes into the workspace's plan through applyPlan, which also updates the
            // canvas.
            applyPlan(new PlanEditor().addRectangularRoom(activeWorkspace().currentPlan(), roomId, number(x, "X"),
                    number(y, "Y"), number(width, "寬度"), number(depth, "深度")));
            refreshHistory();
            showStatus("已新增房間「" + roomId + "」");
        });
    }

    private void showIdDialog(String title, String label, String value, Consumer<String> action) {
        LinearLayout form = vertical(dp(16));
        EditText id = field(form, label, value);
        // The id is stripped before the action runs. Whatever the action returns is not shown
        // here.
        showForm(title, form, () -> action.accept(id.getText().toString().strip()));
    }

    private void showMenu(String title, List<String> items, IntConsumer action) {
        // Each item tap runs guarded, so a refusal from any menu shows as a message.
        new AlertDialog.Builder(this).setTitle(title).setItems(items.toArray(new String[0]),
                (dialog, which) -> guarded(() -> action.accept(which))).show();
    }

    /** A form dialog whose confirm is one of MainActivity's own listeners. */
    private void showListenerForm(String title, LinearLayout form, DialogInterface.OnClickListener confirm) {
        // Unlike showForm, the confirm is not wrapped here; each listener's confirm method calls
        // guarded itself.
        new AlertDialog.Builder(this).setTitle(title).setView(scroll(form))
                .setPositiveButton("確定", confirm).setNegativeButton("取消", null).show();
    }

    /** The canvas's selected object's id when it is of that kind, else empty. */
    private String selectedId(PlanInteractionEditor.TargetKind kind) {
        PlanInteractionEditor.Target target = canvas.selectedTarget();
        // Returns empty for no selection or another kind, so the id field starts blank.
        return target != null && target.kind() == kind ? target.id() : "";
    }

    private Spinner choice(LinearLayout form, String label, Object[] values, Object selected) {
        form.addView(text(label, 13, false, Color.rgb(85, 90, 96)));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setContentDescription(label);
        // The selection is matched by equals against the values. A null selection leaves the
        // spinner on its first item.
        if (selected != null) spinner.setSelection(Arrays.asList(values).indexOf(selected));
        form.addView(spinner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return spinner;
    }

    private CheckBox check(LinearLayout form, String label) {
        CheckBox box = new CheckBox(this);
        box.setText(label);
        form.addView(box);
        return box;
    }

    private static int wholeNumber(EditText input, String label) {
        try {
            // The text is stripped first, so " 2 " reads as 2, while "2.0" is refused with the
            // label in the message.
            return Integer.parseInt(input.getText().toString().strip());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(label + "需為整數");
        }
    }

    // AR measuring and depth capture.

    private void depthScanTools(LinearLayout card) {
        card.addView(button("AR 量測", v -> startArSurvey()));
        // The depth capture is guarded: a device without usable depth, or a failed camera read,
        // shows a message.
        card.addView(button("ToF 深度擷取", v -> guarded(this::showDepthCapture)));
    }

    /** The editor's 量測. */
    private ImageButton arMeasureButton() {
        ImageButton measure = iconButton(R.drawable.ic_measure_triangle, "量測");
        measure.setOnClickListener(v -> startArSurvey());
        return measure;
    }

    /** The AR screen picks A and B and locks the distance (and scans depth); the result comes back here. */
    private void startArSurvey() {
        // The result returns to onActivityResult under REQUEST_AR_SURVEY.
        startActivityForResult(new Intent(this, ArCoreSurveyActivity.class), REQUEST_AR_SURVEY);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed fall through and change nothing.
        switch (requestCode) {
            case REQUEST_AR_SURVEY -> arSurveyReturned(resultCode, data);
            case REQUEST_SCAN_FLOORPLAN -> scanFloorplanPicked(resultCode, data);
            case REQUEST_IMPORT_EXCHANGE, REQUEST_CAPTURE_FILE, REQUEST_CAPTURE_CAMERA -> deliveryResult(requestCode, resultCode, data);
            default -> { }
        }
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Both capture codes share one handler, which picks the camera or the panorama by
            // code.
            case REQUEST_CAPTURE_PERMISSIONS, REQUEST_PANORAMA_PERMISSIONS -> capturePermissionsResult(requestCode, grantResults);
            case REQUEST_DEPTH_CAMERA -> {
                // On a grant the capture restarts from the beginning, because showDepthCapture
                // returned when it asked.
                if (allGranted(grantResults)) {
                    guarded(this::showDepthCapture);
                } else {
                    showMessage("ToF 深度擷取", "未允許相機權限，未開啟深度鏡頭。");
                }
            }
            case REQUEST_BLUETOOTH_PERMISSIONS -> bluetoothPermissionsAnswered(grantResults);
            default -> { }
        }
    }

    @Override protected void onDestroy() {
        // The depth camera and the BLE link are released, and the runner's worker is interrupted,
        // before the activity ends.
        if (depthCapture != null) depthCapture.close();
        bleConnector.disconnect();
        runnerExecutor.shutdownNow();
        super.onDestroy();
    }

    /** Shows the locked distance, the scan and its exports; a cancelled survey shows nothing new. */
    private void arSurveyReturned(int resultCode, Intent data) {
        // The holder is consumed before the result code is checked, so a cancelled survey still
        // clears it.
        ArCoreSurveyResultHolder.Payload payload = ArCoreSurveyResultHolder.consume();
        if (resultCode != RESULT_OK) return;
        // The holder's JSON is used first; without a holder, the intent extra is read.
        String json = payload != null ? payload.measurementJson()
                : data == null ? null : data.getStringExtra(ArCoreSurveyActivity.EXTRA_MEASUREMENT_JSON);
        if (json == null) return;
        StringBuilder message = new StringBuilder();
        try {
            JSONObject measurement = new JSONObject(json);
            // The uncertainty is shown in millimetres. For example, 0.0312 m becomes ±31 mm. A
            // missing or non-numeric field lands in the catch and is shown as unreadable.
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
                // The scan's surface replaces any earlier one and is bound to the open project.
                keepObservedSurface(payload.observedSurface());
                message.append("\n觀測表面：").append(payload.observedSurface().vertices().size()).append(" 個頂點，已交給 3D 預覽");
            }
            // Export lines appear only when the survey wrote a file; an empty URI means none was
            // written.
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

    /** The surface stays the open project's until another scan. */
    private void keepObservedSurface(DepthFrameMeshBuilder.Result surface) {
        observedSurface = surface;
        // Tagged with the open project's id, which is null when no project is open.
        observedSurfaceProjectId = projectId;
    }

    /** What the 3D preview hands to PlanSceneSurface.setObservedSurface; null when the open project has no scan. */
    private DepthFrameMeshBuilder.Result observedSurfaceOfOpenProject() {
        // Objects.equals also matches null to null, so a scan taken with no project open shows
        // again while none is open.
        return Objects.equals(observedSurfaceProjectId, projectId) ? observedSurface : null;
    }

    /**
     * The first usable DEPTH16 camera, held still (identity pose, scale INFERRED); its frames are
     * stored and fused into an observed surface until 停止.
     */
    private void showDepthCapture() {
        CameraManager cameras = getSystemService(CameraManager.class);
        AndroidDepth16Capability capability = new AndroidDepth16Capability();
        List<AndroidDepth16Capability.CameraDepthSupport> supports;
        AndroidDepth16Capability.CameraDepthSupport chosen;
        DepthFrameMeshBuilder.Intrinsics intrinsics;
        try {
            // Every camera is inspected and the first usable one is taken. Its intrinsics are
            // needed to turn depth pixels into points.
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
        // Without a usable camera, each camera's reason is shown; an empty camera list gets its
        // own line.
        if (chosen == null) {
            showMessage("ToF 深度擷取", "這台裝置沒有可用的 DEPTH16 深度鏡頭，無法擷取深度。"
                    + (supports.isEmpty() ? "\n系統未列出任何鏡頭。" : listing));
            return;
        }
        if (intrinsics == null) throw new IllegalStateException("鏡頭 " + chosen.cameraId() + " 未提供內參，無法把深度換成空間點。");
        // Permission is asked only after the hardware check, so a device without depth never
        // prompts. A grant re-enters this method from onRequestPermissionsResult.
        if (!permitted(REQUEST_DEPTH_CAMERA, Manifest.permission.CAMERA)) return;
        DepthFrameArtifactStore artifacts = new DepthFrameArtifactStore(this);
        // The fusion for this capture is made from the first frame's session id, in
        // fuseDepthFrame.
        depthFusion = null;
        depthStatus = text("啟動中…", 14, false, Color.rgb(45, 48, 52));
        // The pose source always returns identity, so every frame is fused as if taken from one
        // place.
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
        // substring(1) drops the listing's leading newline. The listing is never empty here,
        // because the chosen camera came from supports.
        body.addView(text(listing.substring(1), 13, false, Color.rgb(85, 90, 96)));
        body.addView(depthStatus);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("ToF 深度擷取").setView(body)
                .setPositiveButton("停止", null).create();
        dialog.setOnDismissListener(closed -> stopDepthCapture());
        dialog.show();
        // Started after the dialog shows, so the first status lines have a view to land in.
        depthCapture.start();
    }

    /** On the capture thread: the frame is kept only when the fusion takes it. */
    private void fuseDepthFrame(DepthFrameArtifactStore artifacts, DepthFrameMeshBuilder.DepthFrame frame) {
        DepthFrameFusionSession fusion = depthFusion;
        // Only this thread writes the field while capturing; stopDepthCapture reads it after the
        // capture is closed.
        if (fusion == null) depthFusion = fusion = new DepthFrameFusionSession(frame.sessionId());
        DepthFrameArtifactStore.Artifact artifact = null;
        try {
            // The frame is stored before fusion, so a rejected frame can be deleted again. If
            // persist itself throws, delete in the catch receives null.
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
        // Posted to the UI thread, and it checks the view, because the capture thread may report
        // after the dialog is gone.
        runOnUiThread(() -> {
            if (depthStatus != null) depthStatus.setText(message);
        });
    }

    /** 停止: the fused frames become the observed surface. */
    private void stopDepthCapture() {
        // Returns at once when no capture runs, so a second dismiss does nothing.
        if (depthCapture == null) return;
        depthCapture.close();
        depthCapture = null;
        // Cleared so that status posts arriving late find no view.
        depthStatus = null;
        DepthFrameFusionSession fusion = depthFusion;
        if (fusion == null) {
            showMessage("ToF 深度擷取", "已停止；沒有收到深度影格。");
            return;
        }
        // The fusion builds the surface from its accepted frames; a surface that is not accepted
        // lists its issues.
        DepthFrameMeshBuilder.Result surface = fusion.buildResult();
        if (!surface.accepted()) {
            showMessage("ToF 深度擷取", "已停止；深度融合未成形：" + String.join("、", surface.issues()));
            return;
        }
        keepObservedSurface(surface);
        // Triangles are counted as index triples. For example, 300 indices give 100 triangles.
        showMessage("ToF 深度擷取", "已停止；觀測表面 " + surface.vertices().size() + " 個頂點、"
                + surface.triangleIndices().size() / 3 + " 個三角形（" + fusion.acceptedFrameCount()
                + " 個影格），已交給 3D 預覽。");
    }

    // 3D preview and style DNA.

    @Override protected void onPause() {
        super.onPause();
        if (previewSurface == null) return;
        // The camera is saved on every pause while the preview shows, so it survives the activity
        // being stopped or destroyed.
        planStore.savePreviewState(previewSurface.exportWorkspaceState(projectId, previewFloorId));
        previewSurface.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // Only a showing preview surface is resumed.
        if (previewSurface != null) previewSurface.onResume();
    }

    /** 2D opens the editor, 3D the preview in bird's-eye and 漫遊 in walkthrough; the floor name is left as it is. */
    private void joinWorkspaceMode(TextView label, String mode) {
        int index = MOBILE_UI.workspaceModes().indexOf(mode);
        // Only the first three modes get a glyph and a click. editorTools sets the floor label's
        // click.
        if (index > 2) return;
        Drawable glyph = getDrawable(new int[] {R.drawable.ic_mode_plan, R.drawable.ic_mode_cube, R.drawable.ic_mode_walk}[index]);
        glyph.setBounds(0, 0, dp(20), dp(20));
        label.setCompoundDrawables(null, glyph, null, null);
        // 2D rebuilds the editor only from another screen, so tapping 2D in the editor keeps the
        // current canvas.
        label.setOnClickListener(v -> guarded(() -> {
            if (index == 1) showPreview(SpatialSceneComposer.ViewMode.BIRD_EYE);
            else if (index == 2) showPreview(SpatialSceneComposer.ViewMode.WALKTHROUGH);
            else if (shell.screen() != WorkspaceShellModel.Screen.EDITOR_2D) {
                leavePreview();
                showEditor();
            }
        }));
    }

    /**
     * The open project's active floor in 3D: the OpenGL ES renderer on ES 3.0 or later, else the Canvas 2.5D one,
     * with the camera kept for this project and rebound to the floor shown, the preview rail, the overview button and the
     * category fan. Dragging orbits, or in walkthrough walks and turns.
     */
    private void showPreview(SpatialSceneComposer.ViewMode mode) {
        PlannerWorkspace current = activeWorkspace();
        // The open preview's camera is saved before a new surface is built, so switching modes
        // reads the saved camera back.
        leavePreview();
        PlanModel plan = current.currentPlan();
        String floorId = plan.activeFloorId();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x30000 means ES 3.0.
        boolean gles3 = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getDeviceConfigurationInfo()
                .reqGlEsVersion >= 0x30000;
        PlanSceneSurface surface = new PlanSceneSurface(this, gles3
                ? PlanSceneSurface.RendererSelection.METRIC_OPENGL_ES : PlanSceneSurface.RendererSelection.LEGACY_CANVAS_2_5D);
        // The saved camera for this project and floor is used, else a bird's-eye default.
        surface.importWorkspaceState(planStore.loadPreviewState(projectId, floorId).orElseGet(() ->
                PreviewWorkspaceState.capture(projectId, floorId, SpatialSceneComposer.ViewState.birdEye())), projectId, floorId);
        surface.setPlan(plan);
        surface.setStyle(current.currentStyle());
        DepthFrameMeshBuilder.Result observed = observedSurfaceOfOpenProject();
        // The scan is drawn in the composed scene's accent colour, and only when it belongs to the
        // open project.
        if (observed != null) surface.setObservedSurface(observed,
                new SpatialSceneComposer().compose(plan, current.currentStyle()).palette().accent());
        // The saved state may carry the other view mode, so it is switched only when it differs.
        if (surface.viewMode() != mode) surface.setViewMode(mode);
        shell.showPreview3d();
        // With canvas and editorStage cleared, applyPlan skips the editor while the preview shows.
        canvas = null; editorStage = null;
        HomeActivity.applySystemBars(this, MOBILE_UI.systemBarStyle("preview-3d"));
        MobileUiFidelitySpec.Layout layout = MOBILE_UI.layout();
        LinearLayout screen = vertical(0);
        screen.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().previewStatusBarHex()));
        screen.addView(workspaceHeader());
        previewModes = horizontal();
        for (String name : MOBILE_UI.workspaceModes()) {
            TextView label = text(name.equals(MOBILE_UI.workspaceModes().get(3)) ? plan.activeFloor().name() : name,
                    15, false, Color.rgb(45, 48, 52));
            label.setGravity(Gravity.CENTER);
            label.setContentDescription(name);
            joinWorkspaceMode(label, name);
            previewModes.addView(label, new LinearLayout.LayoutParams(0, dp(layout.workspaceModeHeightDp()), 1));
        }
        screen.addView(previewModes);
        FrameLayout stage = new FrameLayout(this);
        stage.addView(surface.view(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        previewStatus = text(mode == SpatialSceneComposer.ViewMode.WALKTHROUGH ? "漫遊模式 · " + surface.walkthroughStatus()
                : "鳥瞰模式", 12, false, Color.rgb(45, 48, 52));
        previewStatus.setPadding(dp(10), dp(4), dp(10), dp(4));
        previewStatus.setBackground(rounded(Color.argb(200, 255, 255, 255), 10));
        // Drag and walk updates replace the status text.
        surface.setInteractionListener(status -> previewStatus.setText(status));
        stage.addView(previewStatus, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        ImageButton overview = iconButton(R.drawable.ic_preview_overview, "鳥瞰總覽");
        overview.setOnClickListener(v -> previewTool("鳥瞰總覽"));
        stage.addView(overview, new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.START));
        FrameLayout.LayoutParams railAt = new FrameLayout.LayoutParams(dp(MOBILE_UI.previewRailWidthDp()), WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.END);
        railAt.rightMargin = dp(MOBILE_UI.previewRailEndMarginDp());
        stage.addView(previewRail(), railAt);
        addCategoryFan(stage);
        screen.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Set only at the end, so if building the screen throws, leavePreview finds nothing to
        // save.
        previewSurface = surface; previewFloorId = floorId;
        // Marks the shown mode in the bar and sets the surface's description.
        showPreviewState();
        setContentView(withSystemBarInset("both", screen));
    }

    /** 設置, 鳥瞰圖, 無牆, 手繪 and 更多 on the spec's rail. */
    private LinearLayout previewRail() {
        LinearLayout rail = vertical(0);
        int padding = dp(MOBILE_UI.previewRailVerticalPaddingDp());
        rail.setPadding(0, padding, 0, padding);
        rail.setGravity(Gravity.CENTER);
        rail.setMinimumHeight(dp(MOBILE_UI.previewRailMinHeightDp()));
        rail.setBackground(rounded(Color.parseColor(MOBILE_UI.previewRailBackgroundHex()), MOBILE_UI.layout().workspaceRailRadiusDp()));
        int[] glyphs = {R.drawable.ic_preview_settings, R.drawable.ic_preview_bird_eye, R.drawable.ic_preview_no_wall,
                R.drawable.ic_preview_sketch, R.drawable.ic_preview_more};
        // Centres the icon. For example, a 56 dp rail with a 24 dp icon gives 16 dp of padding on
        // each side; lift does the same vertically.
        int inset = (dp(MOBILE_UI.previewRailWidthDp()) - dp(MOBILE_UI.previewToolIconSizeDp())) / 2;
        int lift = (dp(MOBILE_UI.previewRailButtonHeightDp()) - dp(MOBILE_UI.previewToolIconSizeDp())) / 2;
        for (int index = 0; index < glyphs.length; index++) {
            // The i-th glyph pairs with shell's i-th preview tool, so both lists keep the same
            // order.
            String tool = shell.previewTools().get(index);
            ImageButton button = iconButton(glyphs[index], tool);
            button.setPadding(inset, lift, inset, lift);
            button.setOnClickListener(v -> previewTool(tool));
            rail.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, dp(MOBILE_UI.previewRailButtonHeightDp())));
        }
        return rail;
    }

    private void previewTool(String tool) {
        guarded(() -> {
            // Every tool refreshes the mode bar and the description afterwards, through
            // showPreviewState.
            switch (tool) {
                case "設置" -> showStyleForm();
                case "鳥瞰圖" -> previewSurface.resetBirdEye();
                case "鳥瞰總覽" -> {
                    previewSurface.setViewMode(SpatialSceneComposer.ViewMode.BIRD_EYE);
                    previewStatus.setText("鳥瞰模式");
                }
                case "無牆" -> previewStatus.setText(previewSurface.toggleWalls() ? "顯示牆體" : "已隱藏牆體");
                case "手繪" -> previewStatus.setText(previewSurface.toggleSketch() ? "手繪風格" : "寫實風格");
                case "更多" -> {
                    // 更多 toggles furniture and reports it. The shown count is zero when the toggle
                    // just hid the furniture.
                    boolean shown = previewSurface.toggleFurniture();
                    showMessage("更多", "材質：" + previewSurface.materialSummary()
                            + "\n地面紋理：" + previewSurface.surfacePatternLabel()
                            + "\n家具 " + previewSurface.furnitureCount() + " 件（" + previewSurface.furniturePartCount()
                            + " 個部件），顯示 " + (shown ? previewSurface.furnitureCount() : 0) + " 件"
                            + "\n渲染器：" + previewSurface.rendererSummary()
                            + "\n網格 " + previewSurface.meshCount() + " 個，三角面 " + previewSurface.triangleCount() + " 個");
                }
                default -> throw new IllegalStateException("unknown preview tool " + tool);
            }
            showPreviewState();
        });
    }

    /** The mode bar marks the shown mode; the surface's description is its workspace receipt. */
    private void showPreviewState() {
        // Does nothing when no preview shows, for example after leavePreview.
        if (previewSurface == null) return;
        SpatialSceneComposer.ViewMode mode = previewSurface.viewMode();
        for (int index = 1; index <= 2; index++) {
            // Index 1 is 3D and index 2 is 漫遊. Walkthrough bolds 漫遊, and any other mode bolds 3D.
            boolean shown = (index == 2) == (mode == SpatialSceneComposer.ViewMode.WALKTHROUGH);
            ((TextView) previewModes.getChildAt(index)).setTypeface(null, shown ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Reads workspace directly; the preview only opens with a workspace loaded, through
        // activeWorkspace.
        previewSurface.setContentDescription(WorkspaceModeReceipt.preview(projectId, previewFloorId,
                ObservedMultiRoomFixture.fingerprint(workspace.currentPlan()), mode, previewSurface.wallsVisible(),
                previewSurface.sketchEnabled(), previewSurface.furnitureVisible()).contentDescription());
    }

    /** 測繪, 硬裝 and 軟裝 on a quarter circle around the lower left corner; each opens its toolbox stage. */
    private void addCategoryFan(FrameLayout stage) {
        MobileUiFidelitySpec.Layout layout = MOBILE_UI.layout();
        int[] glyphs = {R.drawable.ic_measure_triangle, R.drawable.ic_hard_finish, R.drawable.ic_soft_decor};
        String[] stageIds = {"measure", "design", "plan"};
        int diameter = dp(layout.previewFanActionDiameterDp());
        for (int index = 0; index < glyphs.length; index++) {
            String label = shell.previewCategories().get(index);
            // The fan's i-th button pairs the i-th category label, the i-th ToolCategory value and
            // the i-th stage id.
            WorkspaceShellModel.ToolCategory category = WorkspaceShellModel.ToolCategory.values()[index];
            String stageId = stageIds[index];
            LinearLayout action = vertical(0);
            action.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageButton button = iconButton(glyphs[index], label);
            int padding = dp(layout.previewFanActionIconPaddingDp());
            button.setPadding(padding, padding, padding, padding);
            button.setBackground(rounded(Color.WHITE, layout.previewFanActionDiameterDp() / 2));
            // The preview is left before the toolbox shows, so its camera is saved.
            button.setOnClickListener(v -> {
                shell.selectCategory(category);
                leavePreview();
                showToolbox(stageId);
            });
            action.addView(button, new LinearLayout.LayoutParams(diameter, diameter));
            TextView name = text(label, layout.previewFanActionLabelTextSp(), true, Color.rgb(45, 48, 52));
            LinearLayout.LayoutParams below = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            below.topMargin = dp(layout.previewFanActionLabelGapDp());
            action.addView(name, below);
            // 15°, 45° and 75° spread the three buttons evenly over the quarter circle.
            double angle = Math.toRadians(15 + 30 * index);
            FrameLayout.LayoutParams at = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
            // Margins put each button's centre on the arc. For example, radius 120 dp at 15° gives
            // about 116 dp across and 31 dp up, less half the diameter.
            at.leftMargin = dp((int) Math.round(layout.previewFanRadiusDp() * Math.cos(angle))) - diameter / 2;
            at.bottomMargin = dp((int) Math.round(layout.previewFanRadiusDp() * Math.sin(angle))) - diameter / 2;
            stage.addView(action, at);
        }
    }

    /** The camera is kept for the project and floor when the preview closes. */
    private void leavePreview() {
        // Does nothing when no preview shows. Otherwise it saves the camera, pauses the surface
        // and clears the preview fields, so showPreviewState stops.
        if (previewSurface == null) return;
        planStore.savePreviewState(previewSurface.exportWorkspaceState(projectId, previewFloorId));
        previewSurface.onPause();
        previewSurface = null; previewModes = null; previewStatus = null;
    }

    /**
     * The style DNA of the open (or active) project. The style goes to the workspace and the saved project, the
     * consistency issues (or 通過) are shown, and the preview redraws with it.
     */
    private void showStyleForm() {
        PlannerWorkspace current = activeWorkspace();
        StyleProfile style = current.currentStyle();
        LinearLayout form = vertical(dp(16));
        // Without a saved style, each field starts from a fixed default.
        EditText name = field(form, "風格名稱", style == null ? "北歐木質" : style.name());
        EditText main = field(form, "主色（#RRGGBB）", paletteHex(style, "main", "#D8D2C4"));
        EditText accent = field(form, "輔色（#RRGGBB）", paletteHex(style, "accent", "#2F6F8F"));
        String[] surfaces = {"牆面", "地板", "天花板"};
        StyleProfile.SurfaceMaterial[] defaults = {new StyleProfile.SurfaceMaterial("paint", "matte", .8),
                new StyleProfile.SurfaceMaterial("wood", "oiled", .35), new StyleProfile.SurfaceMaterial("paint", "matte", .85)};
        // With a saved style, its wall, floor and ceiling materials replace the defaults, in the
        // same row order.
        if (style != null) defaults = new StyleProfile.SurfaceMaterial[] {style.wall(), style.floor(), style.ceiling()};
        EditText[][] materials = new EditText[3][];
        for (int index = 0; index < 3; index++) {
            materials[index] = new EditText[] {field(form, surfaces[index] + "材質類別", defaults[index].category()),
                    field(form, surfaces[index] + "表面處理", defaults[index].finish()),
                    field(form, surfaces[index] + "反射率（0–1）", Double.toString(defaults[index].reflectance()))};
        }
        EditText furniture = field(form, "家具語彙（幾何, 線條, 腳型, 密度）", style == null ? "rounded, thin, tapered, airy"
                : String.join(", ", style.furniture().geometry(), style.furniture().lineWeight(),
                        style.furniture().legStyle(), style.furniture().density()));
        List<String> layers = new ArrayList<>();
        if (style != null) {
            for (StyleProfile.LightingLayer layer : style.lighting()) {
                layers.add(layer.purpose() + " " + layer.kelvin() + "K" + (layer.dimmable() ? " 可調光" : ""));
            }
        }
        EditText lighting = field(form, "照明層（用途 色溫K 可調光；以分號分隔）",
                style == null ? "ambient 3000K 可調光; task 4000K" : String.join("; ", layers));
        showForm("風格 DNA", form, () -> {
            List<StyleProfile.Color> palette = new ArrayList<>();
            // A blank colour is left out of the palette rather than refused.
            if (!main.getText().toString().isBlank()) palette.add(paletteColor("main", main, "主色"));
            if (!accent.getText().toString().isBlank()) palette.add(paletteColor("accent", accent, "輔色"));
            StyleProfile.SurfaceMaterial[] chosen = new StyleProfile.SurfaceMaterial[3];
            for (int index = 0; index < 3; index++) {
                chosen[index] = new StyleProfile.SurfaceMaterial(materials[index][0].getText().toString().strip(),
                        materials[index][1].getText().toString().strip(), number(materials[index][2], surfaces[index] + "反射率"));
            }
            // Exactly four parts, split on ASCII or full-width commas. For example, "rounded,
            // thin, tapered, airy".
            String[] language = furniture.getText().toString().split("[,，]");
            if (language.length != 4) throw new IllegalArgumentException("家具語彙需為：幾何, 線條, 腳型, 密度");
            List<StyleProfile.LightingLayer> lights = new ArrayList<>();
            for (String entry : lighting.getText().toString().split("[;；]")) {
                if (entry.isBlank()) continue;
                // Each layer is a purpose, then a four-digit colour temperature with an optional
                // K. For example, "task 4000K" gives task at 4000 without dimming. 可調光 anywhere in
                // the entry marks the layer dimmable.
                String[] parts = entry.strip().split("\\s+");
                if (parts.length < 2 || !parts[1].matches("\\d{4}[Kk]?")) {
                    throw new IllegalArgumentException("照明層需為：用途 色溫K（可加「可調光」）");
                }
                lights.add(new StyleProfile.LightingLayer(parts[0], Integer.parseInt(parts[1].replaceAll("[Kk]", "")),
                        entry.contains("可調光")));
            }
            // The form's rows are wall, floor and ceiling (0, 1, 2); they are passed here in the
            // order ceiling, wall, floor.
            StyleProfile next = new StyleProfile(name.getText().toString().strip(), palette, chosen[2], chosen[0], chosen[1],
                    new StyleProfile.FurnitureLanguage(language[0].strip(), language[1].strip(), language[2].strip(),
                            language[3].strip()), lights);
            current.setStyle(next);
            // Saved before validation, so a style with consistency issues is still stored; the
            // check below only reports.
            saveProject("風格 DNA：" + next.name());
            // A showing preview redraws with the new style at once.
            if (previewSurface != null) previewSurface.setStyle(next);
            StyleConsistencyValidator.Result result = new StyleConsistencyValidator().validate(next);
            List<String> issues = new ArrayList<>();
            for (StyleConsistencyValidator.Issue issue : result.issues()) issues.add(issue.code() + "：" + issue.detail());
            showMessage("風格 DNA 檢核", result.passes() ? "通過" : String.join("\n", issues));
        });
    }

    private static String paletteHex(StyleProfile style, String role, String fallback) {
        // With a style, a missing role gives an empty field instead of the fallback, and a blank
        // field is then left out on confirm.
        if (style == null) return fallback;
        for (StyleProfile.Color color : style.palette()) {
            if (color.role().equalsIgnoreCase(role)) {
                return String.format(Locale.ROOT, "#%02X%02X%02X", color.red(), color.green(), color.blue());
            }
        }
        return "";
    }

    private static StyleProfile.Color paletteColor(String role, EditText input, String label) {
        String value = input.getText().toString().strip();
        if (!value.matches("#[0-9A-Fa-f]{6}")) throw new IllegalArgumentException(label + "需為 #RRGGBB");
        // For example, #2F6F8F gives red 47, green 111 and blue 143.
        int rgb = Integer.parseInt(value.substring(1), 16);
        return new StyleProfile.Color(role, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    // Delivery and site capture.

    private void deliveryTools(LinearLayout card) {
        card.addView(button("匯出交換包", v -> guarded(this::exportExchange)));
        card.addView(button("匯入交換包", v -> guarded(this::pickExchange)));
        // 上一版 and 下一版 step through the workspace's committed versions, not the canvas's strokes.
        card.addView(button("上一版", v -> guarded(() -> restoreVersion(true))));
        card.addView(button("下一版", v -> guarded(() -> restoreVersion(false))));
        card.addView(button("差異", v -> guarded(this::showPlanDiff)));
        card.addView(button("自我稽核", v -> guarded(this::showSelfAudit)));
    }

    private void siteCaptureTools(LinearLayout card) {
        card.addView(button("新增現場紀錄", v -> guarded(this::showCaptureForm)));
        card.addView(button("現場紀錄", v -> guarded(() -> showCaptures("現場紀錄"))));
        card.addView(button("全景組合", v -> guarded(this::showPanoramaForm)));
    }

    /** In the projects header: the toolbox's two exchange actions. */
    private ImageButton exchangeButton() {
        ImageButton exchange = iconButton(R.drawable.ic_project_upload, "匯出匯入");
        // Both buttons call the same methods as the toolbox's delivery card.
        exchange.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("匯出匯入")
                .setMessage("匯出開啟中的方案，或把交換包匯入為新方案。")
                .setPositiveButton("匯出交換包", (dialog, which) -> guarded(this::exportExchange))
                .setNeutralButton("匯入交換包", (dialog, which) -> guarded(this::pickExchange))
                .setNegativeButton("取消", null).show());
        return exchange;
    }

    /** The latest committed version as a file in Downloads, read back and checked against its SHA-256. */
    private void exportExchange() {
        ProjectExchange.Exported exported = activeWorkspace().exportLatest();
        // The millisecond time gives each export a new name.
        String name = "cleanroom-project-" + System.currentTimeMillis() + ".json";
        Uri file = writeDownload(name, "application/json", exported.json().getBytes(StandardCharsets.UTF_8));
        // The written file is read back and checked against the export's hash; a mismatch throws
        // and guarded shows it.
        ProjectExchange.Imported readBack = new ProjectExchange().verifyReadback(readText(file), exported.sha256());
        showMessage("已匯出交換包", "檔案：" + name + "\n位置：" + savedPlace(file)
                + "\n版本：" + readBack.versionId() + "\nSHA-256：" + readBack.sha256() + "\n已讀回並核對 SHA-256。");
    }

    private void pickExchange() {
        openDocument("*/*", REQUEST_IMPORT_EXCHANGE);
    }

    /** A picked package becomes a new project, named after its file. */
    private void importExchange(Uri uri) {
        ProjectExchange.Imported imported = new ProjectExchange().importJson(readText(uri));
        String id = AndroidPlanStore.newProjectId();
        PlannerWorkspace created = new PlannerWorkspace(id);
        created.restore(imported);
        // Only a trailing .json is dropped. For example, plan.json gives plan.
        String name = displayName(uri).replaceFirst("\\.json$", "");
        // The floor count comes from the imported plan, and the new project gets a new id,
        // whatever id the package carried.
        planStore.create(id, name, created.exportLatest(), imported.plan().floors().size());
        workspace = created; projectId = id; projectTitle = name;
        showProjects();
        showMessage("已匯入交換包", "新方案：" + name + "\n版本：" + imported.versionId() + "\nSHA-256：" + imported.sha256());
    }

    /** The previous or next committed version, shown in the editor. */
    private void restoreVersion(boolean previous) {
        // The editor is rebuilt to show the restored version.
        if (previous) activeWorkspace().undo(); else activeWorkspace().redo();
        showEditor();
    }

    /** The saved plan against the current one, a row per change. */
    private void showPlanDiff() {
        PlannerWorkspace current = activeWorkspace();
        // The saved plan is read through the store's preview of the stored project.
        PlanModel saved = planStore.preview(projectId).orElseThrow(() -> new IllegalStateException("方案無法讀回：" + projectTitle));
        StringBuilder rows = new StringBuilder();
        for (PlanDiff.Change change : PlanDiff.compare(saved, current.currentPlan()).changes()) {
            // One line per change: its kind, a label for the known entity types (or the raw type),
            // and its id.
            rows.append(switch (change.kind()) { case ADDED -> "新增"; case REMOVED -> "刪除"; case MODIFIED -> "修改"; })
                    .append(' ').append(switch (change.entityType()) {
                        case "wall" -> "牆"; case "room" -> "房間"; case "opening" -> "門窗"; case "furniture" -> "家具";
                        default -> change.entityType(); })
                    .append(' ').append(change.entityId()).append('\n');
        }
        showMessage("與已儲存版本的差異", rows.length() == 0 ? "無差異" : rows.toString().strip());
    }

    /** The self-audit's findings, each marked 已控管 or 待處理風險, and whether release is blocked. */
    private void showSelfAudit() {
        SelfOwnedAppRedFlagAudit.Report report = new SelfOwnedAppRedFlagAudit().run();
        // The counts and the release line come first, then one line per finding.
        StringBuilder rows = new StringBuilder("已控管 " + report.containedCount() + " 項，待處理風險 "
                + report.openRiskCount() + " 項\n發布：" + (report.releaseBlocked() ? "已阻擋" : "未阻擋") + "\n");
        for (SelfOwnedAppRedFlagAudit.Finding finding : report.findings()) {
            rows.append("\n• ").append(finding.id()).append("（").append(finding.surface()).append("）")
                    .append(finding.state() == SelfOwnedAppRedFlagAudit.State.CONTAINED ? "已控管" : "待處理風險")
                    .append("：").append(finding.evidence());
        }
        showMessage("自我稽核", rows.toString());
    }

    /** Kind, panorama group and heading, then the file from the camera or the picker. */
    private void showCaptureForm() {
        // Called only for its throw: with no project, the form does not open.
        activeWorkspace();
        SiteCaptureCatalog.Kind[] kinds = SiteCaptureCatalog.Kind.values();
        LinearLayout form = vertical(dp(16));
        Spinner kind = choice(form, "類型", Arrays.stream(kinds).map(MainActivity::kindLabel).toArray(), null);
        EditText group = field(form, "全景組別（全景影格）", captureGroup);
        // Only the four quarter turns can be picked, and the heading is recorded for every kind.
        Spinner heading = choice(form, "方位（度，全景影格）", new String[] {"0", "90", "180", "270"}, null);
        Spinner source = choice(form, "來源", new String[] {"相機", "選擇檔案"}, null);
        showForm("新增現場紀錄", form, () -> {
            captureKind = kinds[kind.getSelectedItemPosition()];
            captureGroup = group.getText().toString().strip();
            // The spinner items are numeric strings, so this parse cannot fail.
            captureHeading = Double.parseDouble(heading.getSelectedItem().toString());
            boolean video = captureKind == SiteCaptureCatalog.Kind.VIDEO;
            // The picker's MIME filter follows the kind: video for VIDEO, images for every other
            // kind.
            if (source.getSelectedItemPosition() == 1) {
                openDocument(video ? "video/*" : "image/*", REQUEST_CAPTURE_FILE);
                return;
            }
            // Before API 29 the MediaStore entry that the camera fills needs the storage permission too.
            if (permitted(REQUEST_CAPTURE_PERMISSIONS, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? new String[] {Manifest.permission.CAMERA}
                    : new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})) startCamera();
        });
    }

    /** The camera app fills a new MediaStore entry. */
    private void startCamera() {
        boolean video = captureKind == SiteCaptureCatalog.Kind.VIDEO;
        String stamp = Long.toString(System.currentTimeMillis());
        // The entry is created first so the camera app writes into it; the grant flags let it
        // write there.
        cameraOutput = video
                ? mediaEntry(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, "site-" + stamp + ".mp4", "video/mp4")
                : mediaEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, "site-" + stamp + ".jpg", "image/jpeg");
        startActivityForResult(new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAPTURE_CAMERA);
    }

    /** The picked package or capture file, or the camera's; a cancelled camera leaves no empty entry. */
    private void deliveryResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAPTURE_CAMERA) {
            // A recreated activity no longer knows the entry the camera was given.
            if (cameraOutput == null) return;
            // A refused camera entry is deleted from MediaStore rather than saved empty.
            if (resultCode == RESULT_OK) guarded(() -> saveCapture(cameraOutput));
            else getContentResolver().delete(cameraOutput, null, null);
        } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            guarded(() -> {
                // Import goes first; only capture files take the persistable grant.
                if (requestCode == REQUEST_IMPORT_EXCHANGE) {
                    importExchange(data.getData());
                    return;
                }
                // A persistable read grant keeps the picked file readable later through the URI
                // stored with the capture.
                getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                saveCapture(data.getData());
            });
        }
    }

    /** Once granted, the camera or the panorama goes on; a refusal says why nothing happened. */
    private void capturePermissionsResult(int requestCode, int[] grantResults) {
        if (!allGranted(grantResults)) {
            showMessage("現場紀錄", "未允許相機或儲存權限，未開始。");
        } else {
            // The panorama code resumes assembly of the group last entered.
            guarded(requestCode == REQUEST_CAPTURE_PERMISSIONS ? this::startCamera : () -> assemblePanorama(captureGroup));
        }
    }

    /** The file's name, size and SHA-256, read through the ContentResolver, stored as the project's capture. */
    private void saveCapture(Uri uri) {
        // Called only for its throw: a capture needs an open project.
        activeWorkspace();
        String name = displayName(uri);
        MessageDigest sha256 = sha256();
        long size = digest(uri, sha256);
        // Only panorama frames keep the group; the heading is stored for every kind.
        boolean frame = captureKind == SiteCaptureCatalog.Kind.PANORAMA_FRAME;
        new AndroidSiteCaptureStore(this).save(new SiteCaptureCatalog.Capture("capture-" + UUID.randomUUID(), projectId,
                captureKind, name, uri.toString(), mimeType(uri, name), size, hex(sha256.digest()),
                System.currentTimeMillis(), frame ? captureGroup : "", captureHeading, ""));
        showCaptures("已儲存現場紀錄");
    }

    /** The project's captures, each panorama group's status and the latest panorama. */
    private void showCaptures(String title) {
        activeWorkspace();
        SiteCaptureCatalog catalog = new AndroidSiteCaptureStore(this).loadCatalog();
        StringBuilder rows = new StringBuilder();
        // LinkedHashSet keeps groups in the order their first frame is listed.
        Set<String> groups = new LinkedHashSet<>();
        for (SiteCaptureCatalog.Capture capture : catalog.forProject(projectId)) {
            boolean frame = capture.kind() == SiteCaptureCatalog.Kind.PANORAMA_FRAME;
            if (frame) groups.add(capture.panoramaGroupId());
            // The heading is shown truncated to whole degrees.
            rows.append("• ").append(kindLabel(capture.kind()))
                    .append(frame ? "（" + capture.panoramaGroupId() + "，" + (int) capture.yawDegrees() + "°）" : "")
                    .append(" ").append(capture.fileName()).append("，").append(capture.sizeBytes()).append(" 位元組\n  SHA-256：")
                    .append(capture.sha256()).append('\n');
        }
        for (String group : groups) {
            SiteCaptureCatalog.PanoramaStatus status = catalog.panoramaStatus(projectId, group);
            // coveredQuadrants is shown out of 4, with 可組合 added when the group is ready.
            rows.append("全景「").append(group).append("」：").append(status.coveredQuadrants()).append("/4 方位")
                    .append(status.ready() ? "，可組合" : "").append('\n');
        }
        // The latest panorama of the project is appended after the captures, whatever its group.
        new AndroidPanoramaAssemblyStore(this).loadCatalog().latestForProject(projectId)
                .ifPresent(latest -> rows.append('\n').append(panoramaSummary(latest)));
        showMessage(title, rows.length() == 0 ? "此方案尚無現場紀錄。" : rows.toString().strip());
    }

    private void showPanoramaForm() {
        activeWorkspace();
        LinearLayout form = vertical(dp(16));
        EditText group = field(form, "全景組別", captureGroup);
        showForm("全景組合", form, () -> {
            // The group is kept for the next capture form and for a resumed permission request.
            captureGroup = group.getText().toString().strip();
            assemblePanorama(captureGroup);
        });
    }

    /** The group's frames composed on the runner, saved as a JPEG and stored; the latest panorama shown. */
    private void assemblePanorama(String group) {
        activeWorkspace();
        // The id and the frames are read on the UI thread before submit, so the worker never reads
        // projectId, which may change meanwhile.
        String id = projectId;
        List<SiteCaptureCatalog.Capture> frames = new AndroidSiteCaptureStore(this).loadCatalog().panoramaStatus(id, group).frames();
        // The MediaStore entry for the JPEG needs the storage permission before API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && !permitted(REQUEST_PANORAMA_PERMISSIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;
        // Both callbacks post to the UI thread. A busy runner makes submit return false, which
        // becomes the message below.
        if (!runner.submit(() -> composePanorama(id, group, frames),
                latest -> runOnUiThread(() -> showMessage("全景組合完成", panoramaSummary(latest))),
                failure -> runOnUiThread(() -> showMessage("無法完成", failure.getMessage())))) {
            throw new IllegalStateException("另一項工作進行中，請稍後再試");
        }
    }

    /** Runs on the runner's worker. */
    private PanoramaAssemblyCatalog.Assembly composePanorama(String id, String group, List<SiteCaptureCatalog.Capture> frames) {
        AndroidPanoramaAssembler.Composed composed;
        try {
            composed = new AndroidPanoramaAssembler().compose(getContentResolver(), id, group, frames);
        } catch (IOException unreadable) {
            // An unreadable frame becomes IllegalStateException, which the runner's failure
            // callback shows.
            throw new IllegalStateException(unreadable.getMessage(), unreadable);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        composed.bitmap().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String name = "cleanroom-panorama-" + System.currentTimeMillis() + ".jpg";
        // From API 29 the entry goes into the Pictures subfolder; it is written from the worker
        // thread.
        Uri file = mediaEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, name, "image/jpeg");
        write(file, jpeg.toByteArray());
        MessageDigest sha256 = sha256();
        // The size and hash come from reading the written entry back, not from the in-memory
        // buffer.
        long size = digest(file, sha256);
        AndroidPanoramaAssemblyStore store = new AndroidPanoramaAssemblyStore(this);
        store.save(new PanoramaAssemblyCatalog.Assembly("panorama-" + UUID.randomUUID(), id, group, name, file.toString(),
                "image/jpeg", size, hex(sha256.digest()), System.currentTimeMillis(), composed.bitmap().getWidth(),
                composed.bitmap().getHeight(), composed.plan().method(),
                composed.plan().frames().stream().map(PanoramaAssemblyPlan.Placement::sha256).toList()));
        // The bitmap is recycled only after its size has been recorded above.
        composed.bitmap().recycle();
        // The store's latest assembly for the project is read back after the save.
        return store.loadCatalog().latestForProject(id).orElseThrow();
    }

    private static String panoramaSummary(PanoramaAssemblyCatalog.Assembly assembly) {
        return "最新全景（" + assembly.panoramaGroupId() + "）：" + assembly.fileName() + "\n" + assembly.widthPixels()
                + " × " + assembly.heightPixels() + " 像素，" + assembly.sizeBytes() + " 位元組，" + assembly.method()
                + "\nSHA-256：" + assembly.sha256();
    }

    private static String kindLabel(SiteCaptureCatalog.Kind kind) {
        // An exhaustive switch over the three kinds, so a new kind would not compile without a
        // label.
        return switch (kind) { case SITE_PHOTO -> "照片"; case VIDEO -> "影片"; case PANORAMA_FRAME -> "全景影格"; };
    }

    /** True when granted; else the permissions are asked for and the answer comes to onRequestPermissionsResult. */
    private boolean permitted(int requestCode, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // Only the missing permissions are asked for. The caller returns, and its action resumes
        // in onRequestPermissionsResult.
        if (!missing.isEmpty()) requestPermissions(missing.toArray(new String[0]), requestCode);
        return missing.isEmpty();
    }

    private static boolean allGranted(int[] grantResults) {
        // An empty result array, as Android gives when a request is interrupted, counts as
        // refused.
        return grantResults.length > 0
                && Arrays.stream(grantResults).allMatch(result -> result == PackageManager.PERMISSION_GRANTED);
    }

    /** A new MediaStore entry; from API 29 in the folder's EXPORT_DIRECTORY. */
    private Uri mediaEntry(Uri collection, String folder, String fileName, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Before API 29 no relative path is set, and the platform picks the folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/" + EXPORT_DIRECTORY);
        }
        Uri entry = getContentResolver().insert(collection, values);
        // A null entry becomes a message rather than a later write to null.
        if (entry == null) throw new IllegalStateException("無法建立檔案：" + fileName);
        return entry;
    }

    /** As the AR survey writes its exports: Downloads through MediaStore from API 29, else the app's documents folder. */
    private Uri writeDownload(String fileName, String mimeType, byte[] content) {
        Uri file;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            file = mediaEntry(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS, fileName, mimeType);
        } else {
            // Before API 29 the export goes to the app's own documents folder under
            // EXPORT_DIRECTORY, created when missing.
            File directory = new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), EXPORT_DIRECTORY);
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IllegalStateException("無法建立匯出資料夾");
            // A file URI; write and readText still open it through the ContentResolver.
            file = Uri.fromFile(new File(directory, fileName));
        }
        write(file, content);
        return file;
    }

    /** Where writeDownload put a file, as the user finds it. */
    private static String savedPlace(Uri file) {
        // From API 29 the shown place is the folder name, not the entry's URI.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Environment.DIRECTORY_DOWNLOADS + "/" + EXPORT_DIRECTORY : file.getPath();
    }

    private void openDocument(String type, int requestCode) {
        // CATEGORY_OPENABLE limits the picker to files that can be opened as streams.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type), requestCode);
    }

    private void write(Uri file, byte[] content) {
        // Mode "w" writes the content from the start. A null stream and any IOException become
        // IllegalStateException, so guarded shows them.
        try (OutputStream output = getContentResolver().openOutputStream(file, "w")) {
            if (output == null) throw new IOException("無法開啟 " + file);
            output.write(content);
        } catch (IOException failed) {
            throw new IllegalStateException("無法寫入檔案：" + failed.getMessage(), failed);
        }
    }

    private String readText(Uri file) {
        // The whole file is read into memory and decoded as UTF-8.
        try (InputStream input = getContentResolver().openInputStream(file)) {
            if (input == null) throw new IOException("無法開啟 " + file);
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failed) {
            throw new IllegalStateException("無法讀取檔案：" + failed.getMessage(), failed);
        }
    }

    /** Reads the file's content into the digest; returns its size in bytes. */
    private long digest(Uri file, MessageDigest digest) {
        try (InputStream input = getContentResolver().openInputStream(file)) {
            if (input == null) throw new IOException("無法開啟 " + file);
            byte[] buffer = new byte[8192];
            long size = 0;
            // Loops until read returns −1, adding each chunk's length. An empty file gives size 0
            // and the hash of no bytes.
            for (int read; (read = input.read(buffer)) >= 0; size += read) digest.update(buffer, 0, read);
            return size;
        } catch (IOException failed) {
            throw new IllegalStateException("無法讀取檔案：" + failed.getMessage(), failed);
        }
    }

    private String displayName(Uri file) {
        try (Cursor cursor = getContentResolver().query(file, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // The provider's display name is used when present; otherwise the URI's last path
            // segment.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        }
        return file.getLastPathSegment();
    }

    /** The provider's type, else the one the file name implies. */
    private String mimeType(Uri file, String name) {
        String type = getContentResolver().getType(file);
        // guessContentTypeFromName goes by the file extension alone.
        return type != null ? type : URLConnection.guessContentTypeFromName(name);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            // SHA-256 is a MessageDigest every Java platform must provide, so its absence is
            // treated as impossible.
            throw new AssertionError(missing);
        }
    }

    private static String hex(byte[] digest) {
        // Signum 1 reads the bytes as unsigned, and %064x pads to 64 digits, so leading zero bytes
        // are kept.
        return String.format("%064x", new BigInteger(1, digest));
    }

    // Design and engineering tools.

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

    /** Wall topology, floor materials and door kinds → the canonical take-off input, kept for this plan. */
    private void showMaterialTakeoff() {
        PlanModel plan = activeWorkspace().currentPlan();
        // The plan's fingerprint keys the stored input, so a changed plan starts again from the
        // defaults.
        String fingerprint = ObservedMultiRoomFixture.fingerprint(plan);
        AndroidMaterialTakeoffStore store = new AndroidMaterialTakeoffStore(this);
        // The defaults list every wall as exterior in index order, no partitions, each room with
        // an empty material, and each door as single. For example, four walls give "0,1,2,3".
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
            // The three parsers turn the fields into the contract's inputs; a malformed field
            // throws under guarded before anything is stored.
            String json = new CanonicalMaterialTakeoffContract().exportJson(plan,
                    new CanonicalMaterialTakeoffContract.WallTopology(
                            MaterialTakeoffMetadataParser.wallIndexes(exterior.getText().toString()),
                            MaterialTakeoffMetadataParser.wallIndexes(interior.getText().toString())),
                    MaterialTakeoffMetadataParser.roomMaterials(materials.getText().toString()),
                    MaterialTakeoffMetadataParser.doorKinds(doors.getText().toString()));
            store.save(fingerprint, json);
            // Only the first 12 characters of the fingerprint are shown.
            showMessage("材料算量輸入", "已保存（平面指紋 " + fingerprint.substring(0, 12) + "）\n" + json);
        });
    }

    /** The take-off form's four fields, read back from the input stored for the same plan. */
    private static String[] takeoffFields(PlanModel plan, String json) {
        try {
            JSONObject input = new JSONObject(json);
            // used keeps one wall from being matched twice when two walls share both endpoints.
            Set<Integer> used = new HashSet<>();
            List<String> exterior = new ArrayList<>();
            JSONArray loop = input.getJSONArray("外牆迴圈");
            for (int index = 0; index < loop.length(); index++) {
                // Each loop vertex pairs with the next one, wrapping to the first, so n vertices
                // give n walls.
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
                // The i-th opening of the input is paired with the plan's i-th opening by
                // position.
                if (kind != null) doors.add(plan.openings().get(index).id() + "=" + kind);
            }
            return new String[] {String.join(",", exterior), String.join(",", interior),
                    String.join(";", materials), String.join(";", doors)};
        } catch (JSONException unreadable) {
            // Any missing key or wrong type in the stored input refuses the whole form.
            throw new IllegalStateException("材料算量輸入無法讀回：" + unreadable.getMessage());
        }
    }

    /** The first plan wall not yet used that runs from start to end (millimetres, as the take-off input writes them). */
    private static int wallIndex(PlanModel plan, Set<Integer> used, JSONArray start, JSONArray end) throws JSONException {
        for (int index = 0; index < plan.walls().size(); index++) {
            PlanModel.Wall wall = plan.walls().get(index);
            // Coordinates are compared in rounded millimetres; for example, 3.0004 m matches 3000.
            // Direction counts: a wall stored end to start does not match. used.add comes last, so
            // only a matching wall is recorded, and one already taken is skipped.
            if (Math.round(wall.start().x() * 1000) == start.getLong(0) && Math.round(wall.start().y() * 1000) == start.getLong(1)
                    && Math.round(wall.end().x() * 1000) == end.getLong(0) && Math.round(wall.end().y() * 1000) == end.getLong(1)
                    && used.add(index)) return index;
        }
        // No free wall with those ends refuses the stored input.
        throw new IllegalStateException("材料算量輸入的牆不在平面中");
    }

    /** A uniform grid of one fixture type in a room, grown until it meets the targets. */
    private void showLightingAnalysis() {
        PlanModel plan = activeWorkspace().currentPlan();
        LinearLayout form = vertical(dp(16));
        // The first room is the default; an empty plan leaves the field blank.
        EditText room = field(form, "房間", plan.rooms().isEmpty() ? "" : plan.rooms().get(0).id());
        EditText lumens = field(form, "燈具光通量（lm）", "800");
        EditText beam = field(form, "光束角（度）", "120");
        EditText height = field(form, "安裝高度（公尺）", "2.6");
        EditText lux = field(form, "目標平均照度（lx）", "300");
        EditText uniformity = field(form, "最低均勻度（0–1）", "0.4");
        showForm("燈光分析", form, () -> {
            String id = room.getText().toString().strip();
            // An id not among the plan's rooms is refused with its name.
            PlanModel.Room target = plan.rooms().stream().filter(candidate -> candidate.id().equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("找不到房間：" + id));
            LightingAnalysisEngine.PlannedLayout layout = new LightingAnalysisEngine().planUniform(target,
                    number(height, "安裝高度"),
                    new LightingAnalysisEngine.LuminaireSpec(number(lumens, "光通量"), number(beam, "光束角"),
                            LIGHT_MAINTENANCE_FACTOR, LIGHT_UTILIZATION_FACTOR),
                    new LightingAnalysisEngine.Requirements(number(lux, "目標平均照度"), number(uniformity, "最低均勻度"),
                            LIGHT_WORK_PLANE_METERS, 0.25, 0.5));
            // The engine's summary comes first, then the luminaire count and the fixed factors.
            StringBuilder message = new StringBuilder(layout.result().summaryZh())
                    .append("\n燈具數量：").append(layout.luminaires().size()).append(" 盞");
            message.append(String.format(Locale.ROOT, "\n維護係數 %.1f、利用係數 %.1f、工作面 %.2f m；規劃等級估算，非 IES/LDT 配光。",
                    LIGHT_MAINTENANCE_FACTOR, LIGHT_UTILIZATION_FACTOR, LIGHT_WORK_PLANE_METERS));
            showMessage("燈光分析", message.toString());
        });
    }

    /**
     * A room program planned on the runner in a width × depth rectangle, or in a boundary with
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
            // The rectangle planner takes no boundary or obstacles; either one refuses it.
            if (kind == 0 && !(outline.isEmpty() && obstacles.getText().toString().isBlank())) {
                throw new IllegalArgumentException("矩形格局只用寬度與深度；有邊界或障礙物時請改選其他規劃方式");
            }
            // Width and depth are read only when they are used, so with a boundary given they may
            // stay blank.
            double w = kind == 0 || outline.isEmpty() ? number(width, "寬度") : 0;
            double d = kind == 0 || outline.isEmpty() ? number(depth, "深度") : 0;
            // Without a boundary, the rectangle's corners are written as one, so the other
            // planners still get an envelope. For example, 4 by 3 gives "0,0|4.0,0|4.0,3.0|0,3.0".
            PlanningEnvelope envelope = kind == 0 ? PlanningEnvelope.rectangle(w, d) : new PlanningEnvelopeParser().parse(
                    outline.isEmpty() ? "0,0|" + w + ",0|" + w + "," + d + "|0," + d : outline, obstacles.getText().toString());
            // Each task reads only local values, never the form, because it runs on the runner's
            // worker.
            SingleFlightTaskRunner.Task<RectangularProgramGenerator.Result> task = switch (kind) {
                case 0 -> () -> new ConstrainedSpacePlanner().generate(w, d, program, rules, LAYOUT_ALTERNATIVES);
                case 1 -> () -> new ObstacleAwareSpacePlanner().generate(envelope, program, rules, LAYOUT_ALTERNATIVES);
                default -> () -> new ConnectedCellSpacePlanner().generate(envelope, program, rules, LAYOUT_ALTERNATIVES);
            };
            // The result returns guarded on the UI thread. The toast only confirms that the task
            // was queued.
            if (!runner.submit(task, result -> runOnUiThread(() -> guarded(() -> layoutPlanned(result, envelope))),
                    failure -> runOnUiThread(() -> showMessage("無法完成", failure.getMessage())))) {
                throw new IllegalStateException("另一項工作進行中，請稍後再試");
            }
            // Reached only after a successful submit, since a busy runner has already thrown.
            Toast.makeText(this, "格局規劃中…", Toast.LENGTH_SHORT).show();
        });
    }

    /** The plan's extent along x or y, as the default rectangle. */
    private static String extent(PlanModel plan, boolean alongX) {
        // The extent spans the wall endpoints. For example, x from −1 to 3 gives 4.00, and a plan
        // without walls gives an empty default.
        DoubleSummaryStatistics values = plan.walls().stream().flatMap(wall -> Stream.of(wall.start(), wall.end()))
                .mapToDouble(point -> alongX ? point.x() : point.y()).summaryStatistics();
        return values.getCount() == 0 ? "" : String.format(Locale.ROOT, "%.2f", values.getMax() - values.getMin());
    }

    private void layoutPlanned(RectangularProgramGenerator.Result result, PlanningEnvelope envelope) {
        // An infeasible result lists its issues and offers no options.
        if (!result.feasible()) {
            showMessage("格局方案不可行", result.issues().stream().map(issue -> issue.code() + "：" + issue.detail())
                    .collect(Collectors.joining("\n")));
            return;
        }
        PlanAlternativeCatalog catalog = PlanAlternativeCatalog.from(result);
        pickPlan("格局方案：選擇一個套用", catalog.options().stream().map(PlanAlternativeCatalog.Option::summary).toList(), which -> {
            // The option is looked up by its id in the catalog, and its plan is the one applied.
            PlanModel picked = catalog.select(catalog.options().get(which).id()).selected().orElseThrow().plan();
            PlannerWorkspace current = activeWorkspace();
            // The envelope's obstacles join the workspace's (a commit requires them there), replacing any of the same id.
            List<MepObstacle> kept = new ArrayList<>(current.currentObstacles());
            kept.removeIf(obstacle -> envelope.obstacles().stream().anyMatch(added -> added.id().equals(obstacle.id())));
            kept.addAll(envelope.obstacles());
            // The workspace takes the merged obstacles and the envelope before the picked plan is
            // applied.
            current.setObstacles(kept);
            current.setPlanningEnvelope(envelope);
            // The picked plan replaces only the active floor.
            return onActiveFloor(picked);
        });
    }

    /** Furniture requirements placed by each strategy; the ranked options are listed and the picked one applied. */
    private void showFurnitureSuggestions() {
        PlanModel plan = activeWorkspace().currentPlan();
        // The first room's id goes into the sample rows; an empty plan uses a placeholder name.
        String room = plan.rooms().isEmpty() ? "房間" : plan.rooms().get(0).id();
        LinearLayout form = vertical(dp(16));
        EditText items = field(form, "家具需求（編號|類別|房間|寬|深|淨距；以分號分隔）",
                "bed|床|" + room + "|2.0|1.6|0.6;desk|書桌|" + room + "|1.2|0.6|0.6");
        EditText grid = field(form, "格點間距（公尺）", "0.1");
        showForm("家具建議", form, () -> {
            List<FurniturePlacementOptimizer.Requirement> requirements = new ArrayList<>();
            // Each row needs exactly six fields, and the sizes are parsed as decimals.
            for (String[] row : rows(items, "編號|類別|房間|寬|深|淨距")) {
                requirements.add(new FurniturePlacementOptimizer.Requirement(row[0], row[1], row[2],
                        decimal(row[3], "寬"), decimal(row[4], "深"), decimal(row[5], "淨距")));
            }
            // atLeast keeps the grid step at 0.05 or more.
            FurnitureArrangementCatalog catalog = FurnitureArrangementCatalog.generate(plan, requirements, atLeast(grid, 0.05, "格點間距"));
            pickPlan("家具建議：選擇一個套用", catalog.options().stream().map(FurnitureArrangementCatalog.Option::summary).toList(),
                    which -> catalog.select(catalog.options().get(which).id()).selected().orElseThrow().plan());
        });
    }

    /** Lists ranked options; the picked one becomes the project's plan, shown in the editor to be saved. */
    private void pickPlan(String title, List<String> summaries, IntFunction<PlanModel> picked) {
        new AlertDialog.Builder(this).setTitle(title).setItems(summaries.toArray(new String[0]), (dialog, which) -> guarded(() -> {
            // The picked plan goes through applyPlan, then the editor rebuilds to show it.
            applyPlan(picked.apply(which));
            showEditor();
        })).setNegativeButton("取消", null).show();
    }

    /** The workspace's plan, style and MEP rules. */
    private void showEngineeringChecks() {
        PlannerWorkspace current = activeWorkspace();
        LinearLayout form = vertical(dp(16));
        EditText area = field(form, "最小房間面積（平方公尺）", "4");
        showForm("工程檢核", form, () -> {
            // One inspection covers plan, style and MEP, each listed with its own outcome.
            PlannerWorkspace.Inspection inspection = current.inspect(number(area, "最小房間面積"), DRAINAGE_MINIMUM_SLOPE);
            showMessage("工程檢核", "版本：" + inspection.versionId()
                    + "\n房間：" + inspection.roomCount() + String.format(Locale.ROOT, "；面積 %.2f ㎡", inspection.roomAreaSquareMeters())
                    + "\n平面：" + outcome(inspection.plan().issues().stream().map(issue -> issue.code() + "（" + issue.roomId() + "）：" + issue.detail()).toList())
                    + "\n風格：" + outcome(inspection.style().issues().stream().map(issue -> issue.code() + "：" + issue.detail()).toList())
                    + "\nMEP：" + outcome(inspection.mep().issues().stream().map(issue -> issue.code() + "（" + issue.routeId() + "）：" + issue.detail()).toList())
                    + "\n結論：" + (inspection.passes() ? "全部通過" : "未通過"));
        });
    }

    /** MEP 情境自檢: the fixed scenario batch, its network check and the exchange readback. */
    private void showMepScenarios() {
        // The scenario batch is fixed and does not read the open project.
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
        // For example, no issues gives 通過; two issues give 未通過 followed by two bulleted lines.
        return issues.isEmpty() ? "通過" : "未通過" + issues.stream().map(issue -> "\n  • " + issue).collect(Collectors.joining());
    }

    /** Per-room daylight and ventilation evidence and a circuit schedule, reviewed with the workspace. */
    private void showDesignReview() {
        PlannerWorkspace current = activeWorkspace();
        List<PlanModel.Room> rooms = current.currentPlan().rooms();
        LinearLayout form = vertical(dp(16));
        EditText area = field(form, "最小房間面積（平方公尺）", "4");
        // One row of three boxes per room, in the same room order used on confirm.
        List<CheckBox[]> evidence = new ArrayList<>();
        for (PlanModel.Room room : rooms) {
            evidence.add(new CheckBox[] {check(form, room.id() + "：可居住"), check(form, room.id() + "：採光已驗證"),
                    check(form, room.id() + "：有通風策略")});
        }
        EditText circuits = field(form, "迴路表（編號|POWER 或 LOW_VOLTAGE|最大瓦數|導體額定瓦數|負載 名稱:瓦數,…；以分號分隔）", "");
        showForm("設計審查", form, () -> {
            List<EnvironmentalValidator.RoomEvidence> roomEvidence = new ArrayList<>();
            // Rooms and boxes are paired by index, using the room list read when the form opened.
            for (int index = 0; index < rooms.size(); index++) {
                CheckBox[] boxes = evidence.get(index);
                roomEvidence.add(new EnvironmentalValidator.RoomEvidence(rooms.get(index).id(), boxes[0].isChecked(),
                        boxes[1].isChecked(), boxes[2].isChecked()));
            }
            List<ElectricalCircuitValidator.Circuit> schedule = new ArrayList<>();
            for (String[] row : rows(circuits, "編號|系統|最大瓦數|導體額定瓦數|負載")) {
                ElectricalCircuitValidator.SystemType system;
                try {
                    // The system name is matched ignoring case, so "power" is accepted.
                    system = ElectricalCircuitValidator.SystemType.valueOf(row[1].toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException unknown) {
                    throw new IllegalArgumentException("迴路系統需為 POWER 或 LOW_VOLTAGE：" + row[1]);
                }
                List<ElectricalCircuitValidator.Load> loads = new ArrayList<>();
                // Loads are split on ASCII or full-width commas, for example "lamp:60, tv:120",
                // with a full-width colon also accepted.
                for (String load : row[4].split("[,，]")) {
                    if (load.isBlank()) continue;
                    // The limit of -1 keeps an empty watt part, so "lamp:" reaches decimal and is
                    // refused there instead of counting as one part.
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
        // Rows are split on ASCII or full-width semicolons or newlines, and blank rows are
        // skipped. The -1 limit keeps trailing empty fields, so "a|b|" still counts three fields.
        for (String row : input.getText().toString().split("[;；\\n]")) {
            if (row.isBlank()) continue;
            String[] fields = row.split("\\|", -1);
            // The field count must equal the format's. For example, "bed|床|r|2|1.6|0.6" fits a
            // six-field format.
            if (fields.length != format.split("\\|").length) throw new IllegalArgumentException("每列需為 " + format + "：" + row.strip());
            for (int index = 0; index < fields.length; index++) fields[index] = fields[index].strip();
            rows.add(fields);
        }
        return rows;
    }

    // Measuring tools.

    private void measuringTools(LinearLayout card) {
        card.addView(buttonRow(button("手動量距", v -> showManualDistance()), button("寬×深", v -> showRectangularRoom())));
        card.addView(buttonRow(button("多點量測", v -> showSurveyPoints()), button("掃描平面匯入", v -> showScanImport())));
        card.addView(button("藍牙量測", v -> showBlePanel()));
        // Kept in a field so showReading can update the summary as readings arrive.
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
        for (Button button : buttons) row.addView(button, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return row;
    }

    /** A distance with its unit, calibrated through a manual measurement session. */
    private void showManualDistance() {
        LinearLayout form = vertical(dp(16));
        EditText distance = field(form, "距離（含單位）", "3.60 m");
        showForm("手動量距", form, () -> {
            MeasurementEngine.Reading reading = MeasurementReadingParser.parseMeters(distance.getText().toString());
            MeasurementSession session = new MeasurementSession(new MeasurementEngine());
            // The manual entry goes through a measurement session, so the shown value is the
            // session's calibrated metres.
            MeasurementSession.CapturedReading captured = session.manual(reading.meters(), reading.referenceMeters());
            showMessage("手動量距", String.format(Locale.ROOT, "%.3f 公尺（手動輸入）", session.calibratedMeters(captured)));
        });
    }

    private void showRectangularRoom() {
        LinearLayout form = vertical(dp(16));
        EditText width = field(form, "寬度（含單位）", "4 m");
        EditText depth = field(form, "深度（含單位）", "3 m");
        showForm("寬×深", form, () -> {
            // Each side is parsed with its unit before the engine combines them.
            MeasurementEngine.Result result = new MeasurementEngine().rectangularRoom(
                    MeasurementReadingParser.parseMeters(width.getText().toString()),
                    MeasurementReadingParser.parseMeters(depth.getText().toString()));
            showMessage("寬×深", String.format(Locale.ROOT, "平均邊長 %.3f 公尺\n面積 %.2f 平方公尺\n誤差比 %.3f",
                    result.calibratedMeters(), result.squareMeters(), result.errorRatio()));
        });
    }

    /** Surveyed points → area, perimeter and accuracy; on confirm the room becomes the project's plan. */
    private void showSurveyPoints() {
        LinearLayout form = vertical(dp(16));
        EditText room = field(form, "房間名稱", "客廳");
        EditText points = field(form, "量測點（id:x,y,精度; …）", "a:0,0,0.01; b:4,0,0.01; c:4,3,0.01; d:0,3,0.01");
        showForm("多點量測", form, () -> {
            String survey = points.getText().toString();
            // The points are parsed here for the summary, and again on confirm by the importer.
            SurveyMeasurement.Result result = SurveyMeasurementParser.parseClosedRoom(survey);
            confirmPlan("多點量測", String.format(Locale.ROOT, "%d 點\n面積 %.2f 平方公尺\n周長 %.2f 公尺\n最差精度 %.3f 公尺",
                    result.pointCount(), result.areaSquareMeters(), result.perimeterMeters(), result.worstAccuracyMeters()),
                    () -> SurveyPlanImporter.fromClosedRoom(room.getText().toString(), survey));
        });
    }

    /** A scan floor plan pasted or picked as a file. */
    private void showScanImport() {
        LinearLayout form = vertical(dp(16));
        EditText json = field(form, "掃描 JSON", "");
        // The JSON field is multi-line, unlike every other form field.
        json.setSingleLine(false); json.setMinLines(4);
        Button pick = button("選擇檔案…", null);
        form.addView(pick);
        // The pick button dismisses the form and opens the picker; the file returns through
        // REQUEST_SCAN_FLOORPLAN to previewScan.
        AlertDialog dialog = showForm("掃描平面匯入", form, () -> previewScan(json.getText().toString()));
        pick.setOnClickListener(v -> {
            dialog.dismiss();
            openDocument("*/*", REQUEST_SCAN_FLOORPLAN);
        });
    }

    private void previewScan(String json) {
        ScanFloorplanImporter.Result result = new ScanFloorplanImporter().importJson(json);
        String summary = String.format(Locale.ROOT, "牆 %d、開口 %d、家具 %d、房間 %d\n來源 %s · 信心 %s",
                result.wallCount(), result.openingCount(), result.furnitureCount(), result.roomCount(),
                result.source(), result.confidence());
        // Warnings are appended as bullet lines; the plan can still be applied.
        if (!result.warnings().isEmpty()) summary += "\n警告：\n• " + String.join("\n• ", result.warnings());
        confirmPlan("掃描平面匯入", summary, result::plan);
    }

    private void scanFloorplanPicked(int resultCode, Intent data) {
        // A cancelled or empty pick does nothing.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) guarded(() -> previewScan(readText(data.getData())));
    }

    /** Shows a tool's result; on confirm the plan it builds becomes the open (or active) project's plan. */
    private void confirmPlan(String title, String summary, Supplier<PlanModel> plan) {
        LinearLayout form = vertical(dp(16));
        form.addView(text(summary + "\n\n按「確定」套用到方案。", 15, false, Color.rgb(45, 48, 52)));
        // The plan is built only when the user confirms.
        showForm(title, form, () -> showAppliedPlan(plan.get()));
    }

    /** The plan becomes the project's and the editor shows it, to be saved there. */
    private void showAppliedPlan(PlanModel plan) {
        applyPlan(onActiveFloor(plan));
        // From the toolbox, where there is no canvas, the editor opens. In the editor, applyPlan
        // has already updated the canvas.
        if (canvas == null) showEditor();
    }

    // The BLE meter panel of the toolbox and of the editor's 藍牙 button.

    private void showBlePanel() {
        // Each opening builds new views and rebinds the fields; the status text survives in
        // bleStatusText.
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
        // Connecting uses the address in the field and the saved or default profile.
        panel.addView(buttonRow(button("連線", v -> withBluetoothPermissions(() -> bleConnector.connect(this,
                        meterAddress(), meterProfile(), meterListener()))),
                button("中斷", v -> { bleConnector.disconnect(); showBleStatus("量測儀已中斷連線。"); }),
                button("診斷", v -> withBluetoothPermissions(() -> bleConnector.diagnose(this, meterAddress(), meterListener())))));
        bleSourceList = vertical(0);
        panel.addView(bleSourceList);
        // Ends a raw capture started from a characteristic button in the source list.
        panel.addView(button("停止擷取", v -> guarded(this::stopRawCapture)));
        // Fills the new lists from the last scan and capabilities.
        showBleLists();
        new AlertDialog.Builder(this).setTitle("藍牙量測").setView(scroll(panel)).setPositiveButton("關閉", null).show();
    }

    /** From SDK 31 the scan and connect permissions, before that location for the scan, are asked first. */
    private void withBluetoothPermissions(Runnable action) {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        // Stored before asking, because the answer arrives in onRequestPermissionsResult. It is
        // cleared at once when the action can run now.
        pendingBluetoothAction = action;
        if (!permitted(REQUEST_BLUETOOTH_PERMISSIONS, needed)) return;
        pendingBluetoothAction = null;
        guarded(action);
    }

    private void bluetoothPermissionsAnswered(int[] grantResults) {
        Runnable action = pendingBluetoothAction;
        // Cleared before the check, so a refused request never runs the action later.
        pendingBluetoothAction = null;
        if (!allGranted(grantResults)) showBleStatus("需要「附近裝置」藍牙權限才能搜尋與連線量測儀。");
        else if (action != null) guarded(action);
    }

    private void scanMeters() {
        // The scan button is disabled while scanning, and onFinished replaces the device list.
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
        Spinner format = choice(form, "封包格式", MeasurementDeviceProfile.PayloadFormat.values(), current.payloadFormat());
        EditText multiplier = field(form, "校正倍率", Double.toString(current.calibrationMultiplier()));
        EditText minimum = field(form, "最小公尺", Double.toString(current.minimumMeters()));
        EditText maximum = field(form, "最大公尺", Double.toString(current.maximumMeters()));
        CheckBox reconnect = check(form, "自動重連");
        // The checkbox starts from the current profile's setting.
        reconnect.setChecked(current.autoReconnect());
        EditText attempts = field(form, "重連次數", Integer.toString(current.maximumReconnectAttempts()));
        showForm("量測儀設定", form, () -> {
            MeasurementDeviceProfile profile = new MeasurementDeviceProfile(id.getText().toString().strip(),
                    service.getText().toString(), characteristic.getText().toString(),
                    (MeasurementDeviceProfile.PayloadFormat) format.getSelectedItem(), number(multiplier, "校正倍率"),
                    number(minimum, "最小公尺"), number(maximum, "最大公尺"), reconnect.isChecked(),
                    wholeNumber(attempts, "重連次數"));
            // The profile is saved together with the address in the panel.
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
                // The reading is kept even when the capture session refuses it; the refusal shows
                // as a message, and the pill still updates.
                runOnUiThread(() -> { latestReading = reading; guarded(() -> captureSession.observe(reading)); showReading(); });
            }
        };
    }

    private void showBleStatus(String message) {
        // The text is kept even when no panel is open, so the next panel starts with it.
        bleStatusText = message;
        if (bleStatus != null) bleStatus.setText(message);
    }

    private void showBleLists() {
        // Returns before any panel exists, so background updates only keep the data.
        if (bleScanButton == null) return;
        bleScanButton.setEnabled(!bleScanning);
        bleDeviceList.removeAllViews();
        for (BleDiscoveredDeviceCatalog.Candidate device : bleDevices) {
            // Tapping a device fills the address field; connecting is a separate step.
            bleDeviceList.addView(button(device.selectionLabel(), v -> bleAddress.setText(device.address())));
        }
        bleSourceList.removeAllViews();
        if (!bleReport.isEmpty()) bleSourceList.addView(text(bleReport, 12, false, Color.rgb(85, 90, 96)));
        for (BleGattCapabilityCatalog.CharacteristicCapability source : bleSources) {
            bleSourceList.addView(button(source.selectionLabel(), v -> withBluetoothPermissions(
                    () -> bleConnector.captureRawEvidence(this, meterAddress(), source, meterListener()))));
        }
    }

    /** Ends the raw capture, shows its JSON and writes it to Downloads. */
    private void stopRawCapture() {
        AndroidBleConnector.RawEvidenceCaptureSession capture = bleConnector.stopRawEvidenceCapture();
        if (capture == null) throw new IllegalStateException("尚未開始原始擷取：請先診斷，再選擇一個特徵。");
        String json = capture.toJson();
        String name = "ble-raw-evidence-" + capture.startedAtEpochMillis() + ".json";
        String saved;
        // A write failure does not lose the capture: its message replaces the saved line and the
        // JSON is still shown.
        try {
            saved = "已存到 " + savedPlace(writeDownload(name, "application/json", json.getBytes(StandardCharsets.UTF_8)))
                    + "：" + name;
        } catch (IllegalStateException failed) {
            saved = failed.getMessage();
        }
        showMessage("原始擷取", saved + "\n\n" + json);
    }

    // Readings into the plan.

    /** The editor's reading pill with 套用到牆, shown once a reading came. */
    private void measuringOverlay(FrameLayout stage) {
        MobileUiFidelitySpec.Layout layout = MOBILE_UI.layout();
        LinearLayout top = horizontal();
        measurementPill = text("", 15, true, Color.WHITE);
        measurementPill.setGravity(Gravity.CENTER);
        measurementPill.setBackground(rounded(Color.parseColor(MOBILE_UI.palette().workspaceRailHex()),
                layout.measurementPillHeightDp() / 2));
        top.addView(measurementPill, new LinearLayout.LayoutParams(dp(layout.measurementPillWidthDp()),
                dp(layout.measurementPillHeightDp())));
        // The row becomes visible only once a reading exists, so the button is never reachable
        // without one.
        top.addView(button("套用到牆", v -> canvas.applyMeasuredLengthToSelectedWall(latestReading)));
        top.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = dp(layout.measurementPillTopMarginDp());
        stage.addView(top, params);
        // The editor's status, e.g. the canvas's word on 套用到牆 without a selected wall, stays readable over it.
        statusOverlay.setTranslationZ(dp(1));
        showReading();
    }

    private void showReading() {
        if (captureText != null) captureText.setText(captureSummary());
        if (measurementPill != null && latestReading != null) {
            MeasurementEngine.Reading reading = latestReading.reading();
            // The pill shows millimetres of meters() times referenceMeters(). For example, 1.2 and
            // 1.0 give L 1200.
            measurementPill.setText("L " + Math.round(reading.meters() * reading.referenceMeters() * 1000));
            ((View) measurementPill.getParent()).setVisibility(View.VISIBLE);
        }
    }

    private String captureSummary() {
        String latest = latestReading == null ? "尚無" : String.format(Locale.ROOT, "#%d %.3f 公尺",
                latestReading.sequence(), latestReading.reading().meters() * latestReading.reading().referenceMeters());
        // Unlocked values show a dash, and the edge count is the number of locked edges.
        return "最新讀值：" + latest + "\n已鎖定：寬 " + meters(captureSession.widthMeters()) + " · 深 "
                + meters(captureSession.depthMeters()) + " · 量測邊 " + captureSession.surveyEdges().size() + " 條";
    }

    private static String meters(OptionalDouble value) {
        return value.isPresent() ? String.format(Locale.ROOT, "%.3f 公尺", value.getAsDouble()) : "—";
    }

    private void lockReading(MeasurementCaptureSession.Target target) {
        // Locks the latest observed reading as the target; a refusal throws under the button's
        // guarded.
        captureSession.capture(target);
        showReading();
    }

    private void showSurveyEdgeForm() {
        LinearLayout form = vertical(dp(16));
        EditText heading = field(form, "方向（度）", "0");
        EditText accuracy = field(form, "精度（公尺）", "0.01");
        showForm("鎖定邊", form, () -> {
            // Each edge pairs the latest reading with the typed heading and accuracy.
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
            // The room name is passed as typed, without stripping.
            String roomId = room.getText().toString();
            double closure = number(tolerance, "閉合容許");
            PlannerWorkspace target = activeWorkspace();
            if (!draft) {
                // 產生房間 sets the contour and applies the room to the active floor.
                PlanModel plan = SurveyPlanImporter.fromContour(roomId, contour, closure);
                target.setSurveyContour(contour);
                showAppliedPlan(plan);
                return;
            }
            // 量測草稿 also sets the envelope from the contour before the shell is applied.
            SurveyPlanImporter.MeasuredDesignDraft measured = SurveyPlanImporter.toMeasuredDesignDraft(roomId, contour, closure);
            target.setSurveyContour(contour);
            target.setPlanningEnvelope(measured.envelope());
            showAppliedPlan(measured.measuredShell());
            showMessage("量測草稿", "邊界 " + measured.boundaryText());
        });
    }

    // Shared views, forms and messages.

    /** The editor's and the preview's light header: back and the open project's title. */
    private LinearLayout workspaceHeader() {
        LinearLayout header = horizontal();
        ImageButton back = iconButton(R.drawable.ic_chevron_left, "返回");
        back.setOnClickListener(v -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Shows projectTitle, which is set whenever a project is opened, created or imported.
        header.addView(text(projectTitle, 18, true, Color.rgb(45, 48, 52)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return header;
    }

    private LinearLayout header(String title) {
        LinearLayout header = horizontal();
        header.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().projectHeaderHex()));
        ImageButton back = iconButton(R.drawable.ic_chevron_left, "返回");
        back.setOnClickListener(v -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(text(title, 20, true, Color.WHITE), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return header;
    }

    private View withSystemBarInset(String edge, View target) {
        // The original padding is captured once, so each inset pass adds to it instead of stacking
        // on the previous pass.
        target.setOnApplyWindowInsetsListener(new SystemBarInsetListener(edge, target,
                target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(), target.getPaddingBottom()));
        return target;
    }

    /** Pads the target's edge ("top", "bottom" or "both") by the system-bar inset, over its own padding. */
    static WindowInsets padBySystemBarInset(String edge, View target, int left, int top, int right,
                                            int bottom, View view, WindowInsets insets) {
        boolean padTop = "top".equals(edge) || "both".equals(edge);
        boolean padBottom = "bottom".equals(edge) || "both".equals(edge);
        // Only the top and bottom edges take insets; left and right keep their original padding.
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
        // The confirm runs guarded, so a refused input shows its message; the dialog has already
        // closed by then.
        return new AlertDialog.Builder(this).setTitle(title).setView(scroll(form))
                .setPositiveButton("確定", (dialog, which) -> guarded(confirm))
                .setNegativeButton("取消", null).show();
    }

    private EditText field(LinearLayout form, String label, String value) {
        form.addView(text(label, 13, false, Color.rgb(85, 90, 96)));
        EditText input = new EditText(this);
        // Single-line plain text; number fields are parsed from it later.
        input.setText(value); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setContentDescription(label);
        form.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return input;
    }

    private static double number(EditText input, String label) {
        return decimal(input.getText().toString(), label);
    }

    /** A step that the engines take unbounded, but that below the minimum would run away with time and memory. */
    private static double atLeast(EditText input, double minimum, String label) {
        double value = number(input, label);
        // The negated test also refuses NaN, which fails every comparison.
        if (!(value >= minimum)) throw new IllegalArgumentException(label + "需至少 " + minimum);
        return value;
    }

    private static double decimal(String value, String label) {
        try {
            // The text is stripped first, so " 4 " parses as 4.
            return Double.parseDouble(value.strip());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(label + "需為數字");
        }
    }

    private Button button(String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label); button.setAllCaps(false); button.setOnClickListener(action);
        // Every button is at least the spec's tap target high.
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
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // Margins keep chips apart when stacked in a column.
        params.setMargins(0, dp(2), dp(6), dp(2)); chip.setLayoutParams(params);
        return chip;
    }

    private TextView text(String value, int size, boolean bold, int color) {
        TextView text = new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(color);
        if (bold) text.setTypeface(null, Typeface.BOLD); return text;
    }

    private ScrollView scroll(View content) {
        // fillViewport lets a short form stretch to the dialog's height.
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

    /**
     * Rounds to the nearest pixel. For example, 48 dp at density 2.75 gives 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
