/*
 * Shows a floor plan on an Android canvas and turns touch gestures and value-based calls into
 * edits of that plan, its MEP routes and its 3D obstacles. Each edit hands the current immutable
 * plan or route list to an editor or validator, which returns a new value or throws
 * IllegalArgumentException. Successful edits push a CanvasState snapshot onto the undo stack, swap
 * in the new value, and report a status string to the registered listeners. Rejected edits report
 * the error instead and leave the state unchanged. onDraw recomputes a Bounds fit of rooms and
 * planning envelope on every frame, and the touch handlers reuse that Bounds to map screen pixels
 * to world metres. Until the first draw with rooms, touches in the editing modes find no target.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import tw.renvofen.cleanroom.CorridorClearanceAnalyzer;
import tw.renvofen.cleanroom.DoorSwingClearanceAnalyzer;
import tw.renvofen.cleanroom.MeasurementStreamSession;
import tw.renvofen.cleanroom.MepObstacle;
import tw.renvofen.cleanroom.MepRoute;
import tw.renvofen.cleanroom.MepRouteEditor;
import tw.renvofen.cleanroom.MepRouteValidator;
import tw.renvofen.cleanroom.MobileUiFidelitySpec;
import tw.renvofen.cleanroom.PlanArcWallEditor;
import tw.renvofen.cleanroom.PlanFreeCurveEditor;
import tw.renvofen.cleanroom.PlanInteractionEditor;
import tw.renvofen.cleanroom.PlanMeasurementSession;
import tw.renvofen.cleanroom.PlanMeasurementSnapper;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PlanSelectionSummary;
import tw.renvofen.cleanroom.PlanViewportModel;
import tw.renvofen.cleanroom.PlanningEnvelope;

/**
 * Holds the plan, MEP routes and obstacles as replaceable values, plus one shared undo/redo
 * history over all of them, so a single undo can revert a wall edit or a route edit alike.
 * Rendering and hit testing share the viewport transform and the Bounds computed in onDraw. The
 * current gesture's state lives in the down/last/moved/pinched fields and the active edit target.
 */
final class PlanCanvasView extends View {
    /**
     * Called on a tap without movement in SELECT mode, with whatever id viewport.selectRoom
     * returns for the tapped world point.
     */
    interface InteractionListener {
        void onRoomSelected(String roomId);
    }

    /**
     * Receives the current plan with every status message, including rejected edits, undo/redo and
     * MEP edits, because notifyWorkspaceEdit routes through notifyPlanEdit.
     */
    interface PlanEditListener {
        void onPlanEdited(PlanModel updated, String status);
    }

    /**
     * Notified through the same notifyPlanEdit call as PlanEditListener, so it also hears
     * plan-only edits and rejections, each time with the current routes and obstacles.
     */
    interface MepEditListener {
        void onMepEdited(List<MepRoute> routes, List<MepObstacle> obstacles, String status);
    }

    /**
     * Receives a fresh PlanSelectionSummary each time the selected edit target is set, and once at
     * registration.
     */
    interface SelectionListener {
        void onSelectionChanged(PlanSelectionSummary.State state);
    }

    /**
     * Simple drawing modes; setStrokeMode maps them onto PlanViewportModel modes, with NONE
     * becoming SELECT.
     */
    enum StrokeMode { NONE, STRAIGHT, DIAGONAL }

    /**
     * The constructor configures these paints. applyFidelitySpec later restyles the grid, room,
     * wall, label and door paints from a spec.
     */
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dimensionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint roomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The thumbnail paints are styled only by applyThumbnailStyle and used in place of the room,
     * wall and opening paints while thumbnailMode is set.
     */
    private final Paint thumbnailRoomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbnailWallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbnailOpeningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint roomLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint roomMetaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint doorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint doorArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint windowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint furniturePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedRoomPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint editTargetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mepRoutePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mepClashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint obstaclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint obstacleBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint planningEnvelopePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearancePassPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearanceFailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint clearanceLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint furnitureClearancePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each entry is read in onDraw as start x, start y, end x, end y in world coordinates. The
     * arrays are mutable, so snapshots deep-copy them through copyStrokes.
     */
    private final List<float[]> strokes = new ArrayList<>();
    /**
     * Undo and redo stacks of whole-canvas snapshots, with the newest at the end. pushUndoState
     * empties the redo stack, so any new edit drops the redo branch.
     */
    private final List<CanvasState> undoStates = new ArrayList<>();
    private final List<CanvasState> redoStates = new ArrayList<>();
    /**
     * Owns the interaction mode, zoom, pan, grid and dimension toggles and the selected room id
     * that the drawing and touch code consult.
     */
    private final PlanViewportModel viewport = new PlanViewportModel();
    private final PlanInteractionEditor interactionEditor = new PlanInteractionEditor();
    private final PlanFreeCurveEditor freeCurveEditor = new PlanFreeCurveEditor();
    private final MepRouteEditor mepRouteEditor = new MepRouteEditor();
    private final MepRouteValidator mepRouteValidator = new MepRouteValidator();
    private final CorridorClearanceAnalyzer corridorClearanceAnalyzer = new CorridorClearanceAnalyzer();
    private final DoorSwingClearanceAnalyzer doorSwingClearanceAnalyzer = new DoorSwingClearanceAnalyzer();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Replaced wholesale by each edit, never mutated. Its object identity is the cache key for the
     * corridor and door-swing analyses in the draw methods.
     */
    private PlanModel plan;
    /**
     * Recomputed at the start of every onDraw that has rooms and stays null before that. The touch
     * code checks for null before converting coordinates.
     */
    private Bounds bounds;
    private InteractionListener interactionListener;
    private PlanEditListener planEditListener;
    private SelectionListener selectionListener;
    /**
     * selectedEditTarget is what is highlighted and reported to the selection listener.
     * activeEditTarget is what the current touch gesture grabbed on ACTION_DOWN and is cleared on
     * ACTION_UP.
     */
    private PlanInteractionEditor.Target selectedEditTarget;
    private List<MepRoute> mepRoutes = Collections.emptyList();
    private List<MepObstacle> mepObstacles = Collections.emptyList();
    /**
     * Id of the route drawn with the edit highlight. It is set after a successful route add or
     * update and cleared when the route list is replaced or a route is removed.
     */
    private String selectedMepRouteId;
    private MepEditListener mepEditListener;
    /**
     * Index of the first wall picked in MERGE_WALL mode. -1 means no first wall has been chosen
     * yet.
     */
    private int pendingMergeWallIndex = -1;
    private final PlanMeasurementSession measurementSession = new PlanMeasurementSession();
    /**
     * The analysis results are cached per plan instance. A draw reruns an analysis only when plan
     * is no longer the same object as the stored key.
     */
    private PlanModel corridorClearancePlan;
    private CorridorClearanceAnalyzer.Result corridorClearance;
    private PlanModel doorSwingClearancePlan;
    private DoorSwingClearanceAnalyzer.Result doorSwingClearance;
    private PlanningEnvelope planningEnvelope;
    /**
     * NaN selects the fixed 50 px padding in Bounds.from. A set value is read as a fraction of the
     * shorter view side.
     */
    private double fitPaddingRatio = Double.NaN;
    private double fitVerticalBiasRatio;
    private double fitHorizontalBiasRatio;
    /**
     * Distance in pixels between the room outline and the dimension chains drawn by
     * drawDimensions.
     */
    private float dimensionChainOffsetPx = 48f;
    private boolean showPassingClearance = true;
    private boolean roomInformationLabelsEnabled;
    private float roomLabelLineGapPx = 10f;
    private float normalWallStrokePx = 4f;
    /**
     * Shown only as the H= line of room labels. applyFidelitySpec replaces it with the spec's
     * value.
     */
    private int roomHeightMillimeters = 2930;
    private boolean thickWalls;
    private boolean thumbnailMode;
    private boolean editorCanvasOverlaysEnabled;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    /**
     * downWorld is the unsnapped world point under the finger at ACTION_DOWN. drawPreviewWorld is
     * the snapped end point for draw and measure previews. Both are null outside a gesture.
     */
    private float[] downWorld;
    private float[] drawPreviewWorld;
    /**
     * Becomes true once the finger has travelled more than 8 px from the down point. This decides
     * tap versus drag on ACTION_UP.
     */
    private boolean moved;
    /** Set once a second finger touches during a gesture, so its lift is neither a tap nor a stroke. */
    private boolean pinched;
    private PlanInteractionEditor.Target activeEditTarget;

    /**
     * Sets up every paint from the reference mobile spec and fixed colours. The wall stroke width
     * comes from dp, so it scales with screen density.
     */
    PlanCanvasView(Context context) {
        super(context);
        MobileUiFidelitySpec fidelity = MobileUiFidelitySpec.referenceMobile();
        MobileUiFidelitySpec.Palette palette = fidelity.palette();
        MobileUiFidelitySpec.Layout layout = fidelity.layout();
        setBackgroundColor(Color.parseColor(palette.planCanvasBackgroundHex()));
        gridPaint.setColor(Color.parseColor(palette.planGridHex())); gridPaint.setStrokeWidth(1f);
        dimensionPaint.setColor(Color.rgb(105, 111, 117)); dimensionPaint.setStrokeWidth(2f); dimensionPaint.setTextSize(20f);
        dimensionPaint.setTextAlign(Paint.Align.CENTER);
        overlayPaint.setColor(Color.rgb(72, 78, 84)); overlayPaint.setStrokeWidth(2f); overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setTextSize(18f); overlayPaint.setTextAlign(Paint.Align.CENTER);
        targetPaint.setColor(Color.rgb(242, 104, 38)); targetPaint.setStrokeWidth(3f); targetPaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.rgb(242, 104, 38)); strokePaint.setStrokeWidth(5f); strokePaint.setStrokeCap(Paint.Cap.ROUND);
        roomPaint.setColor(Color.parseColor(palette.planRoomFillHex()));
        roomPaint.setStyle(Paint.Style.FILL);
        wallPaint.setColor(Color.parseColor(palette.planWallHex()));
        wallPaint.setStyle(Paint.Style.STROKE);
        normalWallStrokePx = dp(layout.planWallStrokeDp());
        wallPaint.setStrokeWidth(normalWallStrokePx);
        labelPaint.setColor(Color.parseColor(palette.planLabelHex())); labelPaint.setTextSize(28f);
        roomLabelPaint.setColor(Color.parseColor(palette.planLabelHex())); roomLabelPaint.setTextSize(28f);
        roomLabelPaint.setTextAlign(Paint.Align.CENTER);
        roomMetaPaint.setColor(Color.parseColor(palette.planLabelHex())); roomMetaPaint.setTextSize(16f);
        roomMetaPaint.setTextAlign(Paint.Align.CENTER);
        doorPaint.setColor(Color.rgb(210, 120, 40));
        doorPaint.setStrokeWidth(8f);
        doorArcPaint.setColor(Color.rgb(210, 120, 40)); doorArcPaint.setStyle(Paint.Style.STROKE); doorArcPaint.setStrokeWidth(4f);
        windowPaint.setColor(Color.rgb(40, 140, 190));
        windowPaint.setStrokeWidth(8f);
        furniturePaint.setColor(Color.rgb(121, 152, 103));
        furniturePaint.setStyle(Paint.Style.FILL);
        selectedRoomPaint.setColor(Color.argb(90, 242, 104, 38));
        selectedRoomPaint.setStyle(Paint.Style.FILL);
        editTargetPaint.setColor(Color.rgb(242, 104, 38)); editTargetPaint.setStyle(Paint.Style.STROKE); editTargetPaint.setStrokeWidth(12f); editTargetPaint.setStrokeCap(Paint.Cap.ROUND);
        mepRoutePaint.setStyle(Paint.Style.STROKE); mepRoutePaint.setStrokeWidth(8f); mepRoutePaint.setStrokeCap(Paint.Cap.ROUND); mepRoutePaint.setStrokeJoin(Paint.Join.ROUND);
        mepClashPaint.setColor(Color.rgb(214, 45, 45)); mepClashPaint.setStyle(Paint.Style.STROKE); mepClashPaint.setStrokeWidth(15f); mepClashPaint.setStrokeCap(Paint.Cap.ROUND);
        obstaclePaint.setColor(Color.argb(95, 180, 55, 45)); obstaclePaint.setStyle(Paint.Style.FILL);
        obstacleBorderPaint.setColor(Color.rgb(145, 42, 35)); obstacleBorderPaint.setStyle(Paint.Style.STROKE); obstacleBorderPaint.setStrokeWidth(4f);
        planningEnvelopePaint.setColor(Color.rgb(25, 118, 210));
        planningEnvelopePaint.setStyle(Paint.Style.STROKE);
        planningEnvelopePaint.setStrokeWidth(6f);
        clearancePassPaint.setColor(Color.argb(88, 34, 167, 92));
        clearancePassPaint.setStyle(Paint.Style.FILL);
        clearanceFailPaint.setColor(Color.argb(112, 219, 55, 45));
        clearanceFailPaint.setStyle(Paint.Style.FILL);
        clearanceLabelPaint.setColor(Color.rgb(118, 28, 28));
        clearanceLabelPaint.setTextSize(18f); clearanceLabelPaint.setTextAlign(Paint.Align.CENTER);
        furnitureClearancePaint.setColor(Color.argb(56, 255, 176, 32));
        furnitureClearancePaint.setStyle(Paint.Style.FILL);
        // Pinch zoom is anchored at the gesture focus, so the point between the fingers stays put
        // while zooming.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                viewport.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                invalidate(); return true;
            }
        });
        setFocusable(true);
        setContentDescription("2D 平面編輯畫布，可選取並拖曳牆線、門窗與家具，並顯示自動門位、走廊淨寬、家具人體工學淨空、門扇碰撞熱區、規劃外框、MEP 機電路由、三維障礙物與衝突");
    }

    /**
     * Treats the new plan as a fresh document: undo/redo history, selection, pending merge,
     * measurement and analysis caches are all reset, so undo cannot return to the previous plan.
     */
    void setPlan(PlanModel value) {
        plan = value;
        undoStates.clear(); redoStates.clear(); setSelectedEditTarget(null); pendingMergeWallIndex = -1;
        downWorld = null; drawPreviewWorld = null; measurementSession.clear(); corridorClearancePlan = null; corridorClearance = null;
        doorSwingClearancePlan = null; doorSwingClearance = null;
        invalidate();
    }

    /**
     * Copies the caller's list so later outside changes cannot alter what is drawn. This does not
     * touch the undo history.
     */
    void setMepRoutes(List<MepRoute> routes) {
        mepRoutes = routes == null ? Collections.emptyList() : List.copyOf(routes);
        selectedMepRouteId = null;
        invalidate();
    }
    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    List<MepRoute> mepRoutes() { return List.copyOf(mepRoutes); }
    void setMepObstacles(List<MepObstacle> obstacles) {
        mepObstacles = obstacles == null ? Collections.emptyList() : List.copyOf(obstacles);
        invalidate();
    }
    List<MepObstacle> mepObstacles() { return List.copyOf(mepObstacles); }
    void setPlanningEnvelope(PlanningEnvelope envelope) {
        planningEnvelope = envelope;
        invalidate();
    }

    /**
     * A ratio of 0.5 or more would leave no drawable width on the shorter side. On a 1000 × 600
     * view, 0.5 gives 300 px padding and 600 − 600 = 0 px, and Bounds.from would fall back to a
     * scale of 1.
     */
    void setFitPaddingRatio(double value) {
        if (value < 0 || value >= 0.5) throw new IllegalArgumentException("fit padding ratio out of range");
        fitPaddingRatio = value;
        invalidate();
    }

    /**
     * The bias shifts the fitted origin by this fraction of the view height. For example, −0.12 on
     * a 2000 px tall view moves the plan up by 240 px.
     */
    void setFitVerticalBiasRatio(double value) {
        if (value < -0.12 || value > 0.04) throw new IllegalArgumentException("fit vertical bias ratio out of range");
        fitVerticalBiasRatio = value;
        invalidate();
    }

    /**
     * Same as the vertical bias, applied to the view width. A value of 0.1 on a 1080 px wide view
     * moves the plan 108 px to the right.
     */
    void setFitHorizontalBiasRatio(double value) {
        if (value < -0.12 || value > 0.12) throw new IllegalArgumentException("fit horizontal bias ratio out of range");
        fitHorizontalBiasRatio = value;
        invalidate();
    }

    /**
     * Values below 24 px, NaN or infinity are refused.
     */
    void setDimensionChainOffsetPx(float value) {
        if (!Float.isFinite(value) || value < 24f) throw new IllegalArgumentException("dimension chain offset too small");
        dimensionChainOffsetPx = value;
        invalidate();
    }

    /**
     * Applies colours, stroke widths and text sizes from a spec, converting dp and sp values with
     * the display metrics. It also turns on the centred room information labels. Neither this
     * method nor any other shown here turns them off again.
     */
    void applyFidelitySpec(MobileUiFidelitySpec spec) {
        MobileUiFidelitySpec.Layout layout = spec.layout();
        MobileUiFidelitySpec.Palette palette = spec.palette();
        setBackgroundColor(Color.parseColor(palette.planCanvasBackgroundHex()));
        gridPaint.setColor(Color.parseColor(palette.planGridHex()));
        roomPaint.setColor(Color.parseColor(palette.planRoomFillHex()));
        wallPaint.setColor(Color.parseColor(palette.planWallHex()));
        normalWallStrokePx = dp(layout.planWallStrokeDp());
        wallPaint.setStrokeWidth(normalWallStrokePx);
        labelPaint.setColor(Color.parseColor(palette.planLabelHex()));
        roomLabelPaint.setColor(Color.parseColor(palette.planLabelHex()));
        roomMetaPaint.setColor(Color.parseColor(palette.planLabelHex()));
        // The centred three-line room label replaces the plain room id drawn at the first outline
        // point.
        roomInformationLabelsEnabled = true;
        roomLabelPaint.setTextSize(sp(layout.planRoomNameTextSp()));
        roomMetaPaint.setTextSize(sp(layout.planRoomMetaTextSp()));
        roomLabelLineGapPx = dp(layout.planRoomLabelLineGapDp());
        roomHeightMillimeters = layout.planRoomHeightMillimeters();
        doorPaint.setColor(Color.parseColor(palette.planDoorLeafHex()));
        // doorPaint has no style set in the constructor, so this is where door leaves become
        // stroked lines.
        doorPaint.setStyle(Paint.Style.STROKE);
        doorPaint.setStrokeWidth(dp(layout.planDoorLeafStrokeDp()));
        doorArcPaint.setColor(Color.parseColor(palette.planDoorSwingHex()));
        doorArcPaint.setStrokeWidth(dp(layout.planDoorSwingStrokeDp()));
        showPassingClearance = layout.planShowPassingClearance();
        invalidate();
    }

    void setEditorCanvasOverlaysEnabled(boolean value) {
        editorCanvasOverlaysEnabled = value;
        invalidate();
    }

    /**
     * In thumbnail mode onTouchEvent returns false at once and onDraw skips all editor overlays.
     */
    void setThumbnailMode(boolean value) {
        thumbnailMode = value; setClickable(!value); setFocusable(!value); invalidate();
    }

    /**
     * Styles the view for a project-list preview. Thumbnails use their own padding ratio and thin
     * 1 dp walls and 2 dp openings.
     */
    void applyThumbnailStyle(MobileUiFidelitySpec.ProjectListStyle style) {
        if (style == null) throw new IllegalArgumentException("thumbnail style required");
        setThumbnailMode(true);
        fitPaddingRatio = style.thumbnailFitPaddingRatio();
        thumbnailRoomPaint.setColor(Color.parseColor(style.thumbnailRoomFillHex())); thumbnailRoomPaint.setStyle(Paint.Style.FILL);
        thumbnailWallPaint.setColor(Color.parseColor(style.thumbnailWallHex())); thumbnailWallPaint.setStyle(Paint.Style.STROKE);
        thumbnailWallPaint.setStrokeJoin(Paint.Join.MITER); thumbnailWallPaint.setStrokeWidth(dp(1));
        thumbnailOpeningPaint.setColor(Color.parseColor(style.thumbnailOpeningHex())); thumbnailOpeningPaint.setStyle(Paint.Style.STROKE);
        thumbnailOpeningPaint.setStrokeWidth(dp(2));
        invalidate();
    }

    /**
     * A null value maps to SELECT. Unlike setInteractionMode, any gesture preview, pending merge
     * or selection is left as it is.
     */
    void setStrokeMode(StrokeMode value) {
        StrokeMode mode = value == null ? StrokeMode.NONE : value;
        viewport.setMode(switch (mode) {
            case NONE -> PlanViewportModel.Mode.SELECT;
            case STRAIGHT -> PlanViewportModel.Mode.DRAW_STRAIGHT;
            case DIAGONAL -> PlanViewportModel.Mode.DRAW_DIAGONAL;
        });
        invalidate();
    }

    /**
     * Leaving MERGE_WALL forgets the first picked wall, and leaving MEASURE clears the
     * measurement. Any in-progress preview and the selection are dropped on every mode change.
     */
    void setInteractionMode(PlanViewportModel.Mode mode) {
        viewport.setMode(mode);
        if (mode != PlanViewportModel.Mode.MERGE_WALL) pendingMergeWallIndex = -1;
        if (mode != PlanViewportModel.Mode.MEASURE) measurementSession.clear();
        downWorld = null; drawPreviewWorld = null; setSelectedEditTarget(null); invalidate();
    }
    void setInteractionListener(InteractionListener listener) { interactionListener = listener; }
    void setPlanEditListener(PlanEditListener listener) { planEditListener = listener; }
    void setMepEditListener(MepEditListener listener) { mepEditListener = listener; }
    /**
     * Notifies the new listener at once so it starts with the current selection.
     */
    void setSelectionListener(SelectionListener listener) { selectionListener = listener; notifySelectionChanged(); }
    /**
     * Recomputed on each call from the current plan and selected target.
     */
    PlanSelectionSummary.State selectionState() { return PlanSelectionSummary.describe(plan, selectedEditTarget); }
    PlanInteractionEditor.Target selectedTarget() { return selectedEditTarget; }
    boolean toggleGrid() { boolean value = viewport.toggleGrid(); invalidate(); return value; }
    boolean toggleDimensions() { boolean value = viewport.toggleDimensions(); invalidate(); return value; }
    void resetViewport() { viewport.reset(); setSelectedEditTarget(null); invalidate(); }
    /**
     * The factors 1.25 and 0.8 multiply to 1, so one zoomIn followed by one zoomOut returns to the
     * starting zoom. Both anchor at the view centre.
     */
    void zoomIn() { viewport.zoomBy(1.25, getWidth() / 2.0, getHeight() / 2.0); invalidate(); }
    void zoomOut() { viewport.zoomBy(0.8, getWidth() / 2.0, getHeight() / 2.0); invalidate(); }
    /**
     * Zoom is shown as a rounded percentage, so a zoom of 1.25 is shown as 125%, followed by the
     * pan offsets in pixels.
     */
    String viewportStatus() {
        return String.format(Locale.TRADITIONAL_CHINESE, "縮放 %.0f%% · X %.0f · Y %.0f", viewport.zoom() * 100.0, viewport.panX(), viewport.panY());
    }

    /**
     * Resizes the selected wall to a streamed measurement while keeping the wall's start point
     * fixed. It refuses when there is no reading or no in-range wall is selected.
     */
    boolean applyMeasuredLengthToSelectedWall(MeasurementStreamSession.StreamReading event) {
        if (event == null) { notifyPlanEdit("尚未收到可套用的量測讀值。"); return false; }
        if (selectedEditTarget == null || selectedEditTarget.kind() != PlanInteractionEditor.TargetKind.WALL
            || selectedEditTarget.index() < 0 || selectedEditTarget.index() >= plan.walls().size()) {
            notifyPlanEdit("量牆模式：請先選擇右側「編輯」，再點選一面牆。");
            return false;
        }
        // The applied length is the reading's meters multiplied by its referenceMeters.
        double measured = event.reading().meters() * event.reading().referenceMeters();
        int wallIndex = selectedEditTarget.index();
        try {
            // The resize runs before pushUndoState. A rejected length therefore throws before the
            // history changes and leaves nothing to roll back.
            PlanModel resized = interactionEditor.resizeWallFromStart(plan, wallIndex, measured, 0.1);
            pushUndoState();
            plan = resized;
            setSelectedEditTarget(new PlanInteractionEditor.Target(PlanInteractionEditor.TargetKind.WALL, "wall-" + wallIndex, wallIndex));
            // Reports the wall length read back from the resized plan, which can differ from the
            // measured value after the editor applies the 0.1 argument. The status messages call
            // that argument a 100 mm grid.
            notifyPlanEdit(String.format(Locale.ROOT,
                "已將量測 #%d 套用至牆 %d：%.3f 公尺；起點固定，相連端點、房間與門窗已重新驗證。",
                event.sequence(), wallIndex, plan.walls().get(wallIndex).length()));
            invalidate();
            return true;
        } catch (IllegalArgumentException rejected) {
            notifyPlanEdit("量測牆長被安全規則拒絕：" + rejected.getMessage());
            return false;
        }
    }
    /**
     * Undo first saves the current state onto the redo stack and then restores the newest undo
     * snapshot. Redo mirrors this, so alternating the two walks back and forth through the same
     * states.
     */
    boolean undoStroke() { if (undoStates.isEmpty()) return false; redoStates.add(captureState()); restoreState(undoStates.remove(undoStates.size() - 1)); notifyPlanEdit("已復原上一筆平面編輯。"); return true; }
    boolean redoStroke() { if (redoStates.isEmpty()) return false; undoStates.add(captureState()); restoreState(redoStates.remove(redoStates.size() - 1)); notifyPlanEdit("已重做上一筆平面編輯。"); return true; }
    int undoCount() { return undoStates.size(); }
    int redoCount() { return redoStates.size(); }
    /**
     * A snapshot is pushed only when there are strokes to clear. The redo stack is emptied in both
     * cases.
     */
    void clearStrokes() { if (!strokes.isEmpty()) pushUndoState(); strokes.clear(); redoStates.clear(); invalidate(); }
    /**
     * The thick width is a fixed 7 dp. Toggling back restores the width from the spec, not the
     * previous width.
     */
    boolean toggleWallThickness() {
        thickWalls = !thickWalls;
        wallPaint.setStrokeWidth(thickWalls ? dp(7) : normalWallStrokePx);
        invalidate();
        return thickWalls;
    }

    /**
     * Adds a wall from exact world coordinates. A rise in the room count is reported as the closed
     * space having been split into two rooms.
     */
    boolean addWallByCoordinates(double startX, double startY, double endX, double endY) {
        try {
            int previousRooms = plan.rooms().size();
            PlanModel edited = interactionEditor.addWall(plan, new PlanModel.Point(startX, startY),
                new PlanModel.Point(endX, endY), 0.1);
            pushUndoState(); plan = edited;
            // Selects the last wall of the edited plan as the newly added one, with a target id
            // built as "wall-" plus its index.
            setSelectedEditTarget(new PlanInteractionEditor.Target(PlanInteractionEditor.TargetKind.WALL, "wall-" + (plan.walls().size() - 1), plan.walls().size() - 1));
            notifyPlanEdit("已用精確座標新增牆線並吸附 100 mm 網格" + (edited.rooms().size() > previousRooms ? "；封閉隔間已自動重建為兩個房間" : "") + "；按儲存可建立版本。");
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            notifyPlanEdit("精確座標牆被安全規則拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * The arc is split into straight segments no longer than maxSegmentAngleDegrees. The last wall
     * of the result is selected, and the status reports sweep, radius and segment count.
     */
    boolean addArcWallByCoordinates(double startX, double startY, double endX, double endY, double centerX, double centerY,
                                    boolean clockwise, double maxSegmentAngleDegrees) {
        try {
            // The id prefix is one more than the current wall count. For example, a plan with 6
            // walls gives "arc-wall-7".
            String idPrefix = "arc-wall-" + (plan.walls().size() + 1);
            PlanArcWallEditor.ArcWallResult result = new PlanArcWallEditor().addCircularArcWall(plan, idPrefix,
                new PlanModel.Point(startX, startY), new PlanModel.Point(endX, endY),
                new PlanModel.Point(centerX, centerY), clockwise, 0.1, maxSegmentAngleDegrees);
            pushUndoState(); plan = result.plan();
            int wallIndex = plan.walls().size() - 1;
            setSelectedEditTarget(new PlanInteractionEditor.Target(PlanInteractionEditor.TargetKind.WALL, "wall-" + wallIndex, wallIndex));
            notifyPlanEdit(String.format(Locale.ROOT, "已新增弧形牆：%.1f°、半徑 %.3f 公尺、%d 段細分；可儲存、復原與重做。",
                result.arc().sweepDegrees(), result.arc().radiusMeters(), result.arc().segmentCount()));
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            notifyPlanEdit("弧形牆被安全規則拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * Builds a free-form curved wall through the control points, optionally closed. The id uses
     * the same count-plus-one rule as arc walls.
     */
    boolean addFreeCurveByCoordinates(List<PlanModel.Point> controlPoints, boolean closed) {
        try {
            String id = "free-curve-" + (plan.walls().size() + 1);
            PlanFreeCurveEditor.FreeCurveResult result = freeCurveEditor.addFreeCurve(plan, id, controlPoints, closed, 0.1);
            pushUndoState(); plan = result.plan();
            int wallIndex = plan.walls().size() - 1;
            setSelectedEditTarget(new PlanInteractionEditor.Target(PlanInteractionEditor.TargetKind.WALL, "wall-" + wallIndex, wallIndex));
            notifyPlanEdit(String.format(Locale.ROOT, "已新增%s自由曲線牆：%d 個控制點、%d 段細分、總長 %.3f 公尺；可儲存、復原與重做。",
                closed ? "封閉" : "", result.curve().controlPoints().size(), result.curve().segmentCount(), result.curve().lengthMeters()));
            invalidate(); return true;
        } catch (IllegalArgumentException error) {
            notifyPlanEdit("自由曲線牆被安全規則拒絕：" + error.getMessage()); return false;
        }
    }

    /**
     * Convenience overload: doors default to HINGED and every other opening type to FIXED. All
     * openings get the LEFT hand and the AUTO_ROOM_SIDE swing side.
     */
    boolean addOpeningByValues(String id, PlanModel.OpeningType type, int wallIndex, double offsetMeters, double widthMeters) {
        return addOpeningByValues(id, type, wallIndex, offsetMeters, widthMeters,
            type == PlanModel.OpeningType.DOOR ? PlanModel.OpeningOperation.HINGED : PlanModel.OpeningOperation.FIXED,
            PlanModel.DoorHand.LEFT, PlanModel.DoorSwingSide.AUTO_ROOM_SIDE);
    }

    boolean addOpeningByValues(String id, PlanModel.OpeningType type, int wallIndex, double offsetMeters, double widthMeters,
                               PlanModel.OpeningOperation operation, PlanModel.DoorHand hand, PlanModel.DoorSwingSide swingSide) {
        try {
            // The editor checks the host wall, the limits and the overlaps. A failure throws here,
            // before any undo snapshot exists.
            PlanModel edited = interactionEditor.addOpening(plan, id, type, wallIndex, offsetMeters, widthMeters, 0.1, operation, hand, swingSide);
            pushUndoState(); plan = edited;
            // The new opening is selected as the last entry of the edited plan's openings.
            int openingIndex = plan.openings().size() - 1;
            setSelectedEditTarget(new PlanInteractionEditor.Target(PlanInteractionEditor.TargetKind.OPENING, id, openingIndex));
            notifyPlanEdit("已新增" + (type == PlanModel.OpeningType.DOOR ? "門" : "窗") + "「" + id + "」；型式=" + operation
                + "、開向=" + hand + "/" + swingSide + "；宿主牆、界限與重疊檢查已通過。");
            invalidate(); return true;
        } catch (IllegalArgumentException error) { notifyPlanEdit("新增門窗被安全規則拒絕：" + error.getMessage()); return false; }
    }

    boolean removeOpeningById(String id) {
        // The redo stack has to be copied before pushUndoState, because the push empties it.
        List<CanvasState> previousRedo = new ArrayList<>(redoStates);
        try {
            // The removal may throw after the undo state was pushed. The catch therefore pops that
            // state again, and restores the redo states that the push cleared, so the rejected
            // delete leaves no trace.
            pushUndoState();
            plan = interactionEditor.removeOpening(plan, id);
            setSelectedEditTarget(null);
            notifyPlanEdit("已刪除門窗「" + id + "」；可使用復原還原。"); invalidate(); return true;
        } catch (IllegalArgumentException error) {
            discardLastUndoState(); redoStates.addAll(previousRedo); notifyPlanEdit("刪除門窗被拒絕：" + error.getMessage()); return false;
        }
    }

    /**
     * Deletes whatever is selected, choosing the editor call by target kind. Any kind other than
     * WALL or OPENING is treated as furniture.
     */
    boolean removeSelectedObject() {
        if (selectedEditTarget == null) {
            notifyPlanEdit("刪除模式：請先選擇「編輯」，再點選要刪除的牆、門窗或家具。");
            return false;
        }
        PlanInteractionEditor.Target target = selectedEditTarget;
        // Room and opening counts taken before the delete feed the status message. A wall delete
        // can merge rooms and remove the openings it hosted.
        int previousRooms = plan.rooms().size(), previousOpenings = plan.openings().size();
        List<CanvasState> previousRedo = new ArrayList<>(redoStates);
        try {
            // Same push-then-discard order as the other removals. Any rejection from removeWall,
            // removeOpening or removeFurniture drops the pushed state and restores the redo states.
            pushUndoState();
            String message;
            if (target.kind() == PlanInteractionEditor.TargetKind.WALL) {
                plan = interactionEditor.removeWall(plan, target.index());
                // Math.max keeps the reported counts at zero or above if the edited plan should
                // hold more rooms or openings than before.
                int mergedRooms = Math.max(0, previousRooms - plan.rooms().size());
                int removedOpenings = Math.max(0, previousOpenings - plan.openings().size());
                message = "已刪除牆 " + target.index() + (mergedRooms > 0 ? "，並合併相鄰房間" : "")
                    + (removedOpenings > 0 ? "；同步刪除宿主門窗 " + removedOpenings + " 個" : "")
                    + "；可使用復原還原。";
            } else if (target.kind() == PlanInteractionEditor.TargetKind.OPENING) {
                plan = interactionEditor.removeOpening(plan, target.id());
                message = "已刪除門窗「" + target.id() + "」；可使用復原還原。";
            } else {
                plan = interactionEditor.removeFurniture(plan, target.id());
                message = "已刪除家具「" + target.id() + "」；可使用復原還原。";
            }
            setSelectedEditTarget(null);
            notifyPlanEdit(message);
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            discardLastUndoState();
            redoStates.addAll(previousRedo);
            notifyPlanEdit("刪除已選物件被安全規則拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * The editor checks the room limits, collisions and clearance first. The undo snapshot is
     * pushed only after it succeeds.
     */
    boolean addFurnitureByValues(String id, String category, double x, double y, double widthMeters,
                                 double depthMeters, double clearanceMeters) {
        try {
            PlanModel edited = interactionEditor.addFurniture(plan, id, category, x, y, widthMeters,
                depthMeters, clearanceMeters, 0.1);
            pushUndoState();
            plan = edited;
            int furnitureIndex = plan.furniture().size() - 1;
            setSelectedEditTarget(new PlanInteractionEditor.Target(PlanInteractionEditor.TargetKind.FURNITURE, id, furnitureIndex));
            notifyPlanEdit("已新增家具「" + id + "」；房間界限、碰撞與淨空檢查已通過。");
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            notifyPlanEdit("新增家具被安全規則拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * Turns a furniture item by a quarter turn about its centre. The item is selected again by id,
     * because its index in the edited plan is looked up afresh.
     */
    boolean rotateFurnitureById(String id) {
        try {
            PlanModel edited = interactionEditor.rotateFurnitureQuarterTurn(plan, id, 0.1);
            pushUndoState();
            plan = edited;
            setSelectedEditTarget(targetForFurniture(id));
            notifyPlanEdit("已將家具「" + id + "」旋轉 90°；中心點與 100 mm 網格已保留。");
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            notifyPlanEdit("家具旋轉被安全規則拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * Sets the furniture item to exact width and depth values, keeping its centre.
     */
    boolean resizeFurnitureByValues(String id, double widthMeters, double depthMeters) {
        try {
            PlanModel edited = interactionEditor.resizeFurniture(plan, id, widthMeters, depthMeters, 0.1);
            pushUndoState();
            plan = edited;
            setSelectedEditTarget(targetForFurniture(id));
            notifyPlanEdit("已精確縮放家具「" + id + "」；中心點、碰撞與淨空檢查已通過。");
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            notifyPlanEdit("家具縮放被安全規則拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * Follows the same push-then-discard rollback as removeOpeningById.
     */
    boolean removeFurnitureById(String id) {
        List<CanvasState> previousRedo = new ArrayList<>(redoStates);
        try {
            pushUndoState();
            plan = interactionEditor.removeFurniture(plan, id);
            setSelectedEditTarget(null);
            notifyPlanEdit("已刪除家具「" + id + "」；可使用復原還原。");
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            discardLastUndoState();
            redoStates.addAll(previousRedo);
            notifyPlanEdit("刪除家具被拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * Convenience overload: a BRANCH run with the system's default specification, PLANAR
     * preference and an allowed elevation band of 0.0 to 3.2 m.
     */
    boolean addMepRouteByValues(String id, MepRoute.SystemType system, double startX, double startY,
                                double endX, double endY, double startElevationMeters, double endElevationMeters,
                                boolean maintenanceAccessible, List<MepRouteValidator.ForbiddenZone> zones) {
        return addMepRouteByValues(id, system, startX, startY, endX, endY, startElevationMeters,
            endElevationMeters, MepRoute.RunType.BRANCH, MepRoute.defaultSpecification(system),
            maintenanceAccessible, zones, MepRoute.VerticalPreference.PLANAR,
            0.0, 3.2);
    }

    /**
     * Routes a new 3D MEP run and keeps it only if the whole route set then passes validation.
     * Legacy 2D zones become keep-out obstacles over the requested elevation band.
     */
    boolean addMepRouteByValues(String id, MepRoute.SystemType system, double startX, double startY,
                                double endX, double endY, double startElevationMeters, double endElevationMeters,
                                MepRoute.RunType runType, MepRoute.Specification specification,
                                boolean maintenanceAccessible, List<MepRouteValidator.ForbiddenZone> zones,
                                MepRoute.VerticalPreference preference,
                                double minimumElevationMeters, double maximumElevationMeters) {
        try {
            List<MepObstacle> obstacles = effectiveObstacles(zones, minimumElevationMeters, maximumElevationMeters);
            // route3d plans the new route around the existing routes and the effective obstacles
            // within the elevation band. The 0.02 and 0.1 arguments are passed unchanged to the
            // editor.
            MepRoute route = mepRouteEditor.route3d(mepRoutes, id, system,
                new MepRoute.RouteNode(startX, startY, startElevationMeters),
                new MepRoute.RouteNode(endX, endY, endElevationMeters), runType, specification,
                maintenanceAccessible, obstacles, 0.02, 0.1, preference,
                minimumElevationMeters, maximumElevationMeters);
            List<MepRoute> edited = mepRouteEditor.add3d(mepRoutes, route, obstacles, 0.02);
            // Checks the complete candidate list, not just the new route. A clash with an existing
            // route rejects the add, and the first issue becomes the error message.
            requireMep3dPass(edited);
            // The snapshot is pushed only after routing and validation have both passed, so a
            // rejected route never touches the history.
            pushUndoState();
            mepRoutes = edited;
            selectedMepRouteId = route.id();
            notifyWorkspaceEdit("已新增三維 MEP 路由「" + route.id() + "」；類型=" + route.runType()
                + "，策略=" + preference
                + "，節點=" + route.nodes().size()
                + "，高程=" + String.format(Locale.ROOT, "%.2f–%.2f",
                minimumRouteElevation(route), maximumRouteElevation(route)) + " m"
                + "，總長=" + String.format(Locale.ROOT, "%.2f", route.totalLengthMeters()) + " m"
                + "，規格=" + specificationLabel(route)
                + "。三維避障、坡度、維修與 Clash 已通過。");
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            notifyWorkspaceEdit("新增 MEP 路由被安全規則拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * Convenience overload with the same defaults as the short addMepRouteByValues.
     */
    boolean updateMepRouteByValues(String id, MepRoute.SystemType system, double startX, double startY,
                                   double endX, double endY, double startElevationMeters, double endElevationMeters,
                                   boolean maintenanceAccessible, List<MepRouteValidator.ForbiddenZone> zones) {
        return updateMepRouteByValues(id, system, startX, startY, endX, endY, startElevationMeters,
            endElevationMeters, MepRoute.RunType.BRANCH, MepRoute.defaultSpecification(system),
            maintenanceAccessible, zones, MepRoute.VerticalPreference.PLANAR,
            0.0, 3.2);
    }

    /**
     * Replaces an existing route by id with a freshly routed one. An unknown id is rejected before
     * any routing starts.
     */
    boolean updateMepRouteByValues(String id, MepRoute.SystemType system, double startX, double startY,
                                   double endX, double endY, double startElevationMeters, double endElevationMeters,
                                   MepRoute.RunType runType, MepRoute.Specification specification,
                                   boolean maintenanceAccessible, List<MepRouteValidator.ForbiddenZone> zones,
                                   MepRoute.VerticalPreference preference,
                                   double minimumElevationMeters, double maximumElevationMeters) {
        try {
            List<MepObstacle> obstacles = effectiveObstacles(zones, minimumElevationMeters, maximumElevationMeters);
            // base holds every route except the one being replaced, so the new path is not routed
            // around the old copy of itself.
            List<MepRoute> base = new ArrayList<>(); boolean found = false;
            for (MepRoute route : mepRoutes) {
                if (route.id().equals(id)) found = true; else base.add(route);
            }
            if (!found) throw new IllegalArgumentException("MEP route not found: " + id);
            MepRoute replacement = mepRouteEditor.route3d(base, id, system,
                new MepRoute.RouteNode(startX, startY, startElevationMeters),
                new MepRoute.RouteNode(endX, endY, endElevationMeters), runType, specification,
                maintenanceAccessible, obstacles, 0.02, 0.1, preference,
                minimumElevationMeters, maximumElevationMeters);
            // update3d receives the full current list together with the replacement, and the whole
            // result must then pass requireMep3dPass.
            List<MepRoute> edited = mepRouteEditor.update3d(mepRoutes, replacement, obstacles, 0.02);
            requireMep3dPass(edited);
            pushUndoState();
            mepRoutes = edited;
            selectedMepRouteId = replacement.id();
            notifyWorkspaceEdit("已更新三維 MEP 路由「" + replacement.id()
                + "」；類型=" + replacement.runType()
                + "，節點=" + replacement.nodes().size()
                + "，規格=" + specificationLabel(replacement)
                + "；已重新完成上下繞障、坡度與 Clash 檢查。");
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            notifyWorkspaceEdit("更新 MEP 路由被安全規則拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * remove may throw after the undo state was pushed, so the catch discards that state and
     * restores the redo states that the push cleared.
     */
    boolean removeMepRouteById(String id) {
        List<CanvasState> previousRedo = new ArrayList<>(redoStates);
        try {
            pushUndoState();
            mepRoutes = mepRouteEditor.remove(mepRoutes, id);
            selectedMepRouteId = null;
            notifyWorkspaceEdit("已刪除 MEP 路由「" + id + "」；可使用復原還原。");
            invalidate(); return true;
        } catch (IllegalArgumentException error) {
            discardLastUndoState();
            redoStates.addAll(previousRedo);
            notifyWorkspaceEdit("刪除 MEP 路由被拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * Adds a 3D obstacle even when it clashes with existing routes. Such clashes are only counted
     * and reported, and drawMepRoutes then shows the affected routes in the clash colour.
     */
    boolean addMepObstacle(MepObstacle obstacle) {
        try {
            if (obstacle == null) throw new IllegalArgumentException("obstacle required");
            // Ids must be unique. A duplicate is refused before the undo snapshot is pushed.
            for (MepObstacle existing : mepObstacles) {
                if (existing.id().equals(obstacle.id())) throw new IllegalArgumentException("duplicate obstacle id: " + obstacle.id());
            }
            pushUndoState();
            List<MepObstacle> edited = new ArrayList<>(mepObstacles);
            edited.add(obstacle);
            mepObstacles = List.copyOf(edited);
            MepRouteValidator.Result inspection = mepRouteValidator.validate3d(mepRoutes, mepObstacles, 0.02);
            long clashes = inspection.issues().stream()
                .filter(issue -> "MEP_OBSTACLE_CLASH".equals(issue.code()))
                .count();
            notifyWorkspaceEdit("已保存三維障礙物「" + obstacle.id() + "」；類型=" + obstacle.kind()
                + "，高程=" + obstacle.minElevationMeters() + "–" + obstacle.maxElevationMeters() + " m"
                + "，現有路由衝突=" + clashes + "。可復原並於儲存後重啟回讀。");
            invalidate();
            return true;
        } catch (IllegalArgumentException error) {
            notifyWorkspaceEdit("新增三維障礙物被拒絕：" + error.getMessage());
            return false;
        }
    }

    /**
     * Filters out the obstacle with the given id. A blank id or an id that is not found is refused
     * without touching the history.
     */
    boolean removeMepObstacleById(String id) {
        try {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("obstacle id required");
            List<MepObstacle> edited = new ArrayList<>(); boolean found = false;
            for (MepObstacle obstacle : mepObstacles) {
                if (obstacle.id().equals(id)) found = true; else edited.add(obstacle);
            }
            if (!found) throw new IllegalArgumentException("obstacle not found: " + id);
            pushUndoState(); mepObstacles = List.copyOf(edited);
            notifyWorkspaceEdit("已刪除三維障礙物「" + id + "」；可使用復原還原。");
            invalidate(); return true;
        } catch (IllegalArgumentException error) {
            notifyWorkspaceEdit("刪除三維障礙物被拒絕：" + error.getMessage());
            return false;
        }
    }
    /**
     * Validates the stored routes against the stored obstacles with the same 0.02 argument the
     * edit methods use.
     */
    MepRouteValidator.Result inspectMepRoutes(List<MepRouteValidator.ForbiddenZone> ignoredLegacyZones) {
        return mepRouteValidator.validate3d(mepRoutes, mepObstacles, 0.02);
    }

    /**
     * Builds one list holding the routing envelope of each stored obstacle, followed by any
     * explicit zones.
     */
    private List<MepRouteValidator.ForbiddenZone> routingZones(List<MepRouteValidator.ForbiddenZone> explicit) {
        List<MepRouteValidator.ForbiddenZone> zones = new ArrayList<>();
        for (MepObstacle obstacle : mepObstacles) zones.add(obstacle.routingEnvelope());
        if (explicit != null) zones.addAll(explicit);
        return List.copyOf(zones);
    }

    /**
     * Combines the stored obstacles with the legacy 2D zones. Each zone becomes a KEEP_OUT
     * obstacle with the prefixed id and the same x/y box, filling the requested elevation band
     * from minimum to maximum.
     */
    private List<MepObstacle> effectiveObstacles(List<MepRouteValidator.ForbiddenZone> legacyZones,
                                                 double minimumElevationMeters, double maximumElevationMeters) {
        List<MepObstacle> obstacles = new ArrayList<>(mepObstacles);
        if (legacyZones != null) {
            for (MepRouteValidator.ForbiddenZone zone : legacyZones) {
                obstacles.add(new MepObstacle("legacy-zone-" + zone.id(), MepObstacle.Kind.KEEP_OUT,
                    zone.minX(), zone.minY(), zone.maxX(), zone.maxY(),
                    minimumElevationMeters, maximumElevationMeters, 0.0));
            }
        }
        return List.copyOf(obstacles);
    }

    /**
     * getAsDouble throws NoSuchElementException if the route has no nodes. The same applies to the
     * maximum below.
     */
    private static double minimumRouteElevation(MepRoute route) {
        return route.nodes().stream().mapToDouble(MepRoute.RouteNode::elevationMeters).min().getAsDouble();
    }

    private static double maximumRouteElevation(MepRoute route) {
        return route.nodes().stream().mapToDouble(MepRoute.RouteNode::elevationMeters).max().getAsDouble();
    }

    /**
     * Power and low-voltage routes show conductor area, circuit id and design load. Every other
     * system shows its diameter, for example "20 mm".
     */
    private static String specificationLabel(MepRoute route) {
        MepRoute.Specification specification = route.specification();
        return route.system() == MepRoute.SystemType.POWER
            || route.system() == MepRoute.SystemType.LOW_VOLTAGE
            ? specification.conductorAreaSquareMillimeters() + " mm² / "
            + specification.circuitId() + " / " + specification.designLoadWatts() + " W"
            : specification.diameterMillimeters() + " mm";
    }

    /**
     * Converts the first validation issue into an IllegalArgumentException with its code and
     * detail, so the callers' existing catch blocks report it as a rule rejection.
     */
    private void requireMep3dPass(List<MepRoute> candidate) {
        MepRouteValidator.Result inspection = mepRouteValidator.validate3d(candidate, mepObstacles, 0.02);
        if (!inspection.passes()) {
            MepRouteValidator.Issue first = inspection.issues().get(0);
            throw new IllegalArgumentException(first.code() + ": " + first.detail());
        }
    }

    /**
     * Looks furniture up by id in the current plan. It returns null when the id is absent, and
     * passing that on clears the selection.
     */
    private PlanInteractionEditor.Target targetForFurniture(String id) {
        for (int index = 0; index < plan.furniture().size(); index++) {
            if (plan.furniture().get(index).id().equals(id))
                return new PlanInteractionEditor.Target(PlanInteractionEditor.TargetKind.FURNITURE, id, index);
        }
        return null;
    }

    /**
     * Removes the newest undo snapshot, which the callers have just pushed, and does nothing on an
     * empty stack.
     */
    private void discardLastUndoState() {
        if (!undoStates.isEmpty()) undoStates.remove(undoStates.size() - 1);
    }

    /**
     * Dispatches touches by viewport mode. The scale detector sees every event first, and gesture
     * state set on ACTION_DOWN is used and then cleared on ACTION_UP.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        if (thumbnailMode) return false;
        scaleDetector.onTouchEvent(event);
        // Any event with more than one pointer marks the gesture as a pinch, so its final lift is
        // neither a tap nor a committed stroke.
        if (event.getPointerCount() > 1) pinched = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // ACTION_DOWN resets the tap/drag state and the pinch flag for the new gesture.
            downX = event.getX(); downY = event.getY(); lastX = downX; lastY = downY; moved = false; pinched = false;
            if ((viewport.mode() == PlanViewportModel.Mode.EDIT_GEOMETRY
                || viewport.mode() == PlanViewportModel.Mode.SPLIT_WALL
                || viewport.mode() == PlanViewportModel.Mode.MERGE_WALL) && bounds != null) {
                downWorld = toWorld(downX, downY);
                // The hit tolerance is 18 screen pixels expressed in metres, with a floor of 0.12
                // m. At a scale of 100 px/m and zoom 1 it is 0.18 m. At 200 px/m it would be 0.09
                // m, so 0.12 m is used.
                double tolerance = Math.max(0.12, 18.0 / (bounds.scale * viewport.zoom()));
                // Geometry editing can grab any wall, opening or furniture item. Split and merge
                // hit-test walls alone.
                activeEditTarget = viewport.mode() == PlanViewportModel.Mode.EDIT_GEOMETRY
                    ? interactionEditor.hitTest(plan, downWorld[0], downWorld[1], tolerance)
                    : interactionEditor.hitWall(plan, downWorld[0], downWorld[1], tolerance);
                setSelectedEditTarget(activeEditTarget); invalidate();
            }
            if ((viewport.mode() == PlanViewportModel.Mode.DRAW_STRAIGHT
                || viewport.mode() == PlanViewportModel.Mode.DRAW_DIAGONAL
                || viewport.mode() == PlanViewportModel.Mode.MEASURE)
                && bounds != null) {
                downWorld = toWorld(downX, downY);
                // The preview starts at the snapped down point so it is visible before the finger
                // moves, but downWorld itself stays unsnapped.
                drawPreviewWorld = snappedPreview(downWorld);
            }
            return true;
        }
        // Moves are ignored while a pinch is in progress, so panning and preview updates do not
        // fight the zoom.
        if (event.getAction() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            float dx = event.getX() - lastX, dy = event.getY() - lastY;
            if (Math.hypot(event.getX() - downX, event.getY() - downY) > 8.0) moved = true;
            // Panning uses the step since the last event, not the total since down, so each move
            // adds only its own delta.
            if (viewport.mode() == PlanViewportModel.Mode.PAN) { viewport.panBy(dx, dy); invalidate(); }
            if ((viewport.mode() == PlanViewportModel.Mode.DRAW_STRAIGHT
                || viewport.mode() == PlanViewportModel.Mode.DRAW_DIAGONAL
                || viewport.mode() == PlanViewportModel.Mode.MEASURE)
                && downWorld != null) {
                float[] current = toWorld(event.getX(), event.getY());
                drawPreviewWorld = snappedPreview(current);
                invalidate();
            }
            lastX = event.getX(); lastY = event.getY();
            return true;
        }
        // After one finger of several lifts, tracking switches to a finger that stays down.
        // Otherwise the next move would jump by the distance between the fingers. getActionMasked
        // is needed because ACTION_POINTER_UP carries the pointer index in its high bits.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // If the lifted pointer is index 0, pointer 1 stays down. Otherwise pointer 0 does.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(remaining); lastY = event.getY(remaining);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            lastX = event.getX(); lastY = event.getY();
        }
        // A gesture that was ever a pinch ends without applying anything, and its target and
        // preview are dropped.
        if (event.getAction() == MotionEvent.ACTION_UP && pinched) {
            activeEditTarget = null; downWorld = null; drawPreviewWorld = null; invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float endX = event.getX(), endY = event.getY();
            // A tap in SELECT mode picks a room. Dragging in SELECT mode does nothing on release.
            if (viewport.mode() == PlanViewportModel.Mode.SELECT && !moved) {
                String selected = selectRoomAt(endX, endY);
                if (interactionListener != null) interactionListener.onRoomSelected(selected);
                performClick();
            } else if (viewport.mode() == PlanViewportModel.Mode.EDIT_GEOMETRY) {
                // A drag commits the move from the down point to the release point. A release with
                // nothing grabbed only posts a hint.
                if (moved && activeEditTarget != null && downWorld != null) applyGeometryDrag(toWorld(endX, endY));
                else if (activeEditTarget == null) notifyPlanEdit("編輯模式：請從牆線、門窗或家具上開始拖曳。");
                activeEditTarget = null; downWorld = null; performClick();
            } else if (viewport.mode() == PlanViewportModel.Mode.SPLIT_WALL) {
                applyWallSplit(); activeEditTarget = null; downWorld = null; performClick();
            } else if (viewport.mode() == PlanViewportModel.Mode.MERGE_WALL) {
                applyWallMergeSelection(); activeEditTarget = null; downWorld = null; performClick();
            } else if (viewport.mode() == PlanViewportModel.Mode.MEASURE) {
                // The measurement end falls back to a freshly snapped release point when no
                // preview was recorded during the gesture.
                float[] current = drawPreviewWorld == null ? snappedPreview(toWorld(endX, endY)) : drawPreviewWorld;
                if (moved && downWorld != null) {
                    float[] start = snappedPreview(downWorld);
                    // A drag measures from the snapped down point to the end point in one step.
                    // The result stays in the measurement session and is not written into the
                    // plan.
                    measurementSession.drag(point(start), point(current));
                    notifyPlanEdit(String.format(Locale.ROOT,
                        "量測 %.2f m；未寫入方案，下一次點選或拖曳可重新量測。", measurementSession.segment().lengthMeters()));
                } else if (!moved && current != null) {
                    // Taps build the measurement in two steps: the first tap anchors a point and
                    // the second completes the segment.
                    PlanMeasurementSession.State next = measurementSession.tap(point(current));
                    if (next == PlanMeasurementSession.State.STARTED) {
                        notifyPlanEdit("量距第一點已吸附；再點第二點或拖曳完成量測。");
                    } else {
                        notifyPlanEdit(String.format(Locale.ROOT,
                                                            "量測 %.2f m；未寫入方案，下一次點選或拖曳可重新量測。",
                                                            measurementSession.segment().lengthMeters()));
                    }
                }
                downWorld = null;
                drawPreviewWorld = null;
                invalidate();
                performClick();
            } else if (viewport.mode() == PlanViewportModel.Mode.DRAW_STRAIGHT
                || viewport.mode() == PlanViewportModel.Mode.DRAW_DIAGONAL) {
                // The wall starts at the unsnapped down point and ends at the snapped preview.
                // Snapping the start is left to the editor's 0.1 argument.
                float[] start = downWorld == null ? toWorld(downX, downY) : downWorld;
                float[] end = drawPreviewWorld == null ? snappedPreview(toWorld(endX, endY)) : drawPreviewWorld;
                // A release within 8 screen pixels of the down point counts as a tap and adds no
                // wall.
                if (Math.hypot(endX - downX, endY - downY) > 8.0) {
                    try {
                        int previousRooms = plan.rooms().size();
                        // DIAGONAL mode adds the wall through the angle-snapping editor call with
                        // the 15.0 argument. STRAIGHT mode adds it through addWall, and only the
                        // angle-snapped result reports the snapped angle and length.
                        PlanInteractionEditor.AngleSnapResult angleSnap = viewport.mode() == PlanViewportModel.Mode.DRAW_DIAGONAL
                            ? interactionEditor.addWallWithAngleSnap(plan, new PlanModel.Point(start[0], start[1]),
                                new PlanModel.Point(end[0], end[1]), 0.1, 15.0)
                            : null;
                        PlanModel edited = angleSnap != null
                            ? angleSnap.plan()
                            : interactionEditor.addWall(plan, new PlanModel.Point(start[0], start[1]),
                                new PlanModel.Point(end[0], end[1]), 0.1);
                        // The snapshot is pushed after the editor succeeds, so a rejected wall
                        // leaves the history unchanged.
                        pushUndoState(); plan = edited;
                        setSelectedEditTarget(new PlanInteractionEditor.Target(PlanInteractionEditor.TargetKind.WALL, "wall-" + (plan.walls().size() - 1), plan.walls().size() - 1));
                        String roomHint = edited.rooms().size() > previousRooms ? "；封閉隔間已自動重建為兩個房間" : "";
                        String angleHint = angleSnap == null
                            ? ""
                            : String.format(Locale.ROOT, "；角度吸附 %.0f°、長度 %.2f m", angleSnap.angleDegrees(), angleSnap.lengthMeters());
                        notifyPlanEdit("已新增可持久化牆線並吸附 100 mm 長度網格" + angleHint + roomHint + "；按儲存可建立版本。");
                    } catch (IllegalArgumentException error) {
                        notifyPlanEdit("新增牆線被安全規則拒絕：" + error.getMessage());
                    }
                }
                drawPreviewWorld = null; downWorld = null; invalidate();
            }
            return true;
        }
        return true;
    }

    /**
     * Overridden only to always report the click as handled after the default behaviour runs.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Commits a drag of the active target. Furniture and walls move by the world delta from the
     * down point to the release point, and openings slide along their host wall.
     */
    private void applyGeometryDrag(float[] worldEnd) {
        try {
            PlanModel edited;
            String status;
            if (activeEditTarget.kind() == PlanInteractionEditor.TargetKind.FURNITURE) {
                PlanModel.Furniture item = plan.furniture().get(activeEditTarget.index());
                // The new position is the item's current corner plus the finger delta. For
                // example, x = 2.0 with down at 3.1 and release at 3.6 gives 2.5 before snapping.
                edited = interactionEditor.moveFurniture(plan, activeEditTarget.id(),
                    item.x() + worldEnd[0] - downWorld[0], item.y() + worldEnd[1] - downWorld[1], 0.1);
                status = "家具「" + item.category() + "」已吸附到 100 mm 網格；按儲存可建立版本。";
            } else if (activeEditTarget.kind() == PlanInteractionEditor.TargetKind.OPENING) {
                PlanModel.Opening opening = plan.openings().get(activeEditTarget.index());
                PlanModel.Wall wall = plan.walls().get(opening.wallIndex());
                // The release point is projected onto the host wall, and half the opening width is
                // subtracted so the finger sets the opening's centre. A centre at 1.5 m with a
                // width of 0.9 m gives an offset of 1.05 m.
                double centerDistance = projectionDistance(wall, worldEnd[0], worldEnd[1]);
                edited = interactionEditor.moveOpening(plan, opening.id(),
                    centerDistance - opening.widthMeters() / 2.0, 0.1);
                status = (opening.type() == PlanModel.OpeningType.DOOR ? "門" : "窗")
                    + "「" + opening.id() + "」已沿牆吸附；按儲存可建立版本。";
            } else {
                edited = interactionEditor.moveWall(plan, activeEditTarget.index(),
                    worldEnd[0] - downWorld[0], worldEnd[1] - downWorld[1], 0.1);
                status = "牆線已沿法向吸附到 100 mm 網格；相連端點已同步更新。";
            }
            pushUndoState(); plan = edited; redoStates.clear(); notifyPlanEdit(status); invalidate();
        } catch (IllegalArgumentException error) {
            notifyPlanEdit("編輯被安全規則拒絕：" + error.getMessage());
        }
    }

    /**
     * Splits the wall grabbed on ACTION_DOWN at the point on that wall closest to the down
     * position. A tap that missed every wall only posts a hint.
     */
    private void applyWallSplit() {
        if (activeEditTarget == null || downWorld == null) {
            notifyPlanEdit("分牆模式：請點選要分割的牆線位置。"); return;
        }
        try {
            // The tap counts where it falls on the highlighted wall, which may be up to the hit
            // tolerance away from the finger.
            PlanModel.Wall host = plan.walls().get(activeEditTarget.index());
            // along is the fraction of the wall length. On a wall from (0,0) to (4,0), a down
            // point of (1.23, 0.1) projects to 1.23 m, giving along = 0.3075 and a split point of
            // (1.23, 0).
            double along = projectionDistance(host, downWorld[0], downWorld[1]) / host.length();
            PlanModel edited = interactionEditor.splitWall(plan, activeEditTarget.index(), new PlanModel.Point(
                host.start().x() + (host.end().x() - host.start().x()) * along, host.start().y() + (host.end().y() - host.start().y()) * along), 0.1);
            pushUndoState(); plan = edited; setSelectedEditTarget(null);
            notifyPlanEdit("牆線已分割；房間輪廓與門窗宿主索引已同步重映射。"); invalidate();
        } catch (IllegalArgumentException error) { notifyPlanEdit("分牆被安全規則拒絕：" + error.getMessage()); }
    }

    /**
     * Merging takes two taps: the first stores the wall index and the second merges that wall with
     * the newly tapped one. A failed merge resets the first pick, so the user starts over.
     */
    private void applyWallMergeSelection() {
        if (activeEditTarget == null) {
            notifyPlanEdit("併牆模式：請依序點選兩段共端點且共線的牆。"); return;
        }
        if (pendingMergeWallIndex < 0) {
            pendingMergeWallIndex = activeEditTarget.index(); setSelectedEditTarget(activeEditTarget);
            notifyPlanEdit("已選第一段牆；請再點選相鄰且共線的第二段牆。"); return;
        }
        // Tapping the same wall again keeps it as the first pick and only asks for a different
        // one.
        if (pendingMergeWallIndex == activeEditTarget.index()) {
            notifyPlanEdit("第二段牆必須不同於第一段牆。"); return;
        }
        try {
            PlanModel edited = interactionEditor.mergeWalls(plan, pendingMergeWallIndex, activeEditTarget.index());
            pushUndoState(); plan = edited; pendingMergeWallIndex = -1; setSelectedEditTarget(null);
            notifyPlanEdit("兩段牆已合併；房間輪廓與門窗 offset 已保留。"); invalidate();
        } catch (IllegalArgumentException error) { pendingMergeWallIndex = -1; setSelectedEditTarget(null);
            notifyPlanEdit("併牆被安全規則拒絕：" + error.getMessage()); }
    }

    /**
     * Returns how far along the wall the point projects, clamped to the wall. On (0,0)–(4,0),
     * point (5,1) gives 5, clamped to 4, and (−1,0) gives −1, clamped to 0.
     */
    private static double projectionDistance(PlanModel.Wall wall, double x, double y) {
        double dx = wall.end().x() - wall.start().x(), dy = wall.end().y() - wall.start().y();
        double distance = ((x - wall.start().x()) * dx + (y - wall.start().y()) * dy) / wall.length();
        return Math.max(0.0, Math.min(wall.length(), distance));
    }

    /**
     * The plan and the route and obstacle lists are stored directly because they are replaced
     * rather than mutated. Only the mutable stroke arrays are deep-copied.
     */
    private CanvasState captureState() { return new CanvasState(plan, copyStrokes(strokes), mepRoutes, mepObstacles); }
    /**
     * Restoring clears the selection, since the selected index may not exist in the restored plan.
     */
    private void restoreState(CanvasState state) {
        plan = state.plan(); mepRoutes = List.copyOf(state.mepRoutes()); mepObstacles = List.copyOf(state.mepObstacles());
        strokes.clear(); strokes.addAll(copyStrokes(state.strokes())); setSelectedEditTarget(null); invalidate();
    }
    /**
     * Any new edit empties the redo stack, so redo is offered only right after undo.
     */
    private void pushUndoState() { undoStates.add(captureState()); redoStates.clear(); }
    /**
     * Both listeners hear every status, whether it came from a plan or a workspace edit, together
     * with the current values.
     */
    private void notifyPlanEdit(String status) {
        if (planEditListener != null) planEditListener.onPlanEdited(plan, status);
        if (mepEditListener != null) mepEditListener.onMepEdited(mepRoutes, mepObstacles, status);
    }
    private void setSelectedEditTarget(PlanInteractionEditor.Target target) {
        selectedEditTarget = target; notifySelectionChanged();
    }
    private void notifySelectionChanged() {
        if (selectionListener != null) selectionListener.onSelectionChanged(selectionState());
    }
    private void notifyWorkspaceEdit(String status) { notifyPlanEdit(status); }

    /**
     * Clones every array so snapshots and the live stroke list never share a float[].
     */
    private static List<float[]> copyStrokes(List<float[]> source) {
        List<float[]> copy = new ArrayList<>(source.size());
        for (float[] value : source) copy.add(value.clone());
        return copy;
    }

    /**
     * Draws in layers: grid, rooms, clearance zones, walls, openings, furniture, MEP obstacles and
     * routes, the selected wall, dimensions, the cursor, strokes and the measurement preview.
     * Later layers draw on top. Thumbnail mode skips every editor layer.
     */
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!thumbnailMode && viewport.showGrid()) drawGrid(canvas);
        // With no rooms the placeholder text is drawn and bounds is not recomputed, so touches
        // keep using the last fit.
        if (plan == null || plan.rooms().isEmpty()) {
            canvas.drawText("尚未建立平面", 28f, getHeight() / 2f, labelPaint); return;
        }
        // The fit is redone on every frame, so resizing, plan edits and envelope changes are
        // picked up without extra calls.
        bounds = Bounds.from(plan, planningEnvelope, getWidth(), getHeight(), fitPaddingRatio,
            fitHorizontalBiasRatio, fitVerticalBiasRatio);
        if (!thumbnailMode && editorCanvasOverlaysEnabled) drawNorthIndicator(canvas);
        drawPlanningEnvelope(canvas);
        // Each room is filled, tinted if it is the selected room, outlined with the wall paint and
        // then labelled.
        for (PlanModel.Room room : plan.rooms()) {
            Path path = new Path();
            for (int i = 0; i < room.outline().size(); i++) {
                PlanModel.Point point = room.outline().get(i);
                float x = toScreenX(point.x()), y = toScreenY(point.y());
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            path.close(); canvas.drawPath(path, thumbnailMode ? thumbnailRoomPaint : roomPaint);
            if (!thumbnailMode && room.id().equals(viewport.selectedRoomId())) canvas.drawPath(path, selectedRoomPaint);
            canvas.drawPath(path, thumbnailMode ? thumbnailWallPaint : wallPaint);
            if (!thumbnailMode) drawRoomInformationLabel(canvas, room);
        }
        // Clearance zones are drawn before the walls and openings so those stay visible on top.
        // drawDoorSwingClearance also fills the cache that drawDoorSwing reads further down this
        // frame.
        if (!thumbnailMode) {
            drawCorridorClearance(canvas);
            drawDoorSwingClearance(canvas);
        }
        for (PlanModel.Wall wall : plan.walls()) canvas.drawLine(toScreenX(wall.start().x()), toScreenY(wall.start().y()),
            toScreenX(wall.end().x()), toScreenY(wall.end().y()), thumbnailMode ? thumbnailWallPaint : wallPaint);
        // Openings are placed by their offset and width along the host wall. On a 4 m wall, offset
        // 1.0 m and width 0.9 m give t0 = 0.25 and t1 = 0.475.
        for (PlanModel.Opening opening : plan.openings()) {
            PlanModel.Wall wall = plan.walls().get(opening.wallIndex());
            double wallLength = wall.length();
            double t0 = opening.offsetMeters() / wallLength;
            double t1 = (opening.offsetMeters() + opening.widthMeters()) / wallLength;
            float x1 = toScreenX(wall.start().x() + (wall.end().x() - wall.start().x()) * t0);
            float y1 = toScreenY(wall.start().y() + (wall.end().y() - wall.start().y()) * t0);
            float x2 = toScreenX(wall.start().x() + (wall.end().x() - wall.start().x()) * t1);
            float y2 = toScreenY(wall.start().y() + (wall.end().y() - wall.start().y()) * t1);
            Paint openingPaint = thumbnailMode ? thumbnailOpeningPaint : opening.type() == PlanModel.OpeningType.DOOR ? doorPaint : windowPaint;
            canvas.drawLine(x1, y1, x2, y2, openingPaint);
            // Sliding doors get a parallel track line. Other doors get a swing leaf and arc taken
            // from the door-swing analysis.
            if (!thumbnailMode && opening.type() == PlanModel.OpeningType.DOOR) {
                if (opening.operation() == PlanModel.OpeningOperation.SLIDING) drawSlidingDoor(canvas, x1, y1, x2, y2);
                else drawDoorSwing(canvas, opening);
            }
            if (!thumbnailMode && selectedEditTarget != null
                && selectedEditTarget.kind() == PlanInteractionEditor.TargetKind.OPENING
                && opening.id().equals(selectedEditTarget.id()))
                canvas.drawLine(x1, y1, x2, y2, editTargetPaint);
        }
        if (!thumbnailMode) {
            // Each item's clearance box is the footprint grown by clearanceMeters on every side.
            // Min and max put the screen corners in order before drawing.
            for (PlanModel.Furniture item : plan.furniture()) {
                float left = toScreenX(item.x()), top = toScreenY(item.y());
                float right = toScreenX(item.x() + item.widthMeters()), bottom = toScreenY(item.y() + item.depthMeters());
                float clearLeft = toScreenX(item.x() - item.clearanceMeters()), clearTop = toScreenY(item.y() - item.clearanceMeters());
                float clearRight = toScreenX(item.x() + item.widthMeters() + item.clearanceMeters()), clearBottom = toScreenY(item.y() + item.depthMeters() + item.clearanceMeters());
                canvas.drawRect(Math.min(clearLeft, clearRight), Math.min(clearTop, clearBottom),
                    Math.max(clearLeft, clearRight), Math.max(clearTop, clearBottom), furnitureClearancePaint);
                canvas.drawRect(left, top, right, bottom, furniturePaint);
                if (selectedEditTarget != null && selectedEditTarget.kind() == PlanInteractionEditor.TargetKind.FURNITURE
                    && item.id().equals(selectedEditTarget.id())) canvas.drawRect(left, top, right, bottom, editTargetPaint);
                canvas.drawText(item.category(), left + 4, top + 24, labelPaint);
            }
        }
        if (!thumbnailMode) {
            drawMepObstacles(canvas);
            drawMepRoutes(canvas);
        }
        // The index is range-checked because a selection can outlive the wall it points to.
        if (!thumbnailMode && selectedEditTarget != null && selectedEditTarget.kind() == PlanInteractionEditor.TargetKind.WALL
            && selectedEditTarget.index() >= 0 && selectedEditTarget.index() < plan.walls().size()) {
            PlanModel.Wall selectedWall = plan.walls().get(selectedEditTarget.index());
            canvas.drawLine(toScreenX(selectedWall.start().x()), toScreenY(selectedWall.start().y()),
                toScreenX(selectedWall.end().x()), toScreenY(selectedWall.end().y()), editTargetPaint);
        }
        // The chained dimensions are used with the editor overlays. Otherwise a simple overall
        // width and height are drawn.
        if (!thumbnailMode && viewport.showDimensions()) {
            if (editorCanvasOverlaysEnabled) drawDimensions(canvas);
            else drawLegacyDimensions(canvas);
        }
        if (!thumbnailMode && editorCanvasOverlaysEnabled && viewport.mode() == PlanViewportModel.Mode.SELECT) drawTargetCursor(canvas);
        if (!thumbnailMode) {
            for (float[] stroke : strokes) canvas.drawLine(toScreenX(stroke[0]), toScreenY(stroke[1]),
                toScreenX(stroke[2]), toScreenY(stroke[3]), strokePaint);
        }
        if (!thumbnailMode) drawMeasurementPreview(canvas);
    }

    /**
     * Snaps a raw world point with the same 18 px / 0.12 m tolerance as hit testing, and falls
     * back to 0.12 m before the first fit. Null input stays null.
     */
    private float[] snappedPreview(float[] raw) {
        if (raw == null) return null;
        double tolerance = bounds != null ? Math.max(0.12, 18.0 / (bounds.scale * viewport.zoom())) : 0.12;
        PlanMeasurementSnapper.Result result = PlanMeasurementSnapper.snap(plan, raw[0], raw[1], tolerance, 0.1);
        return new float[]{(float) result.x(), (float) result.y()};
    }

    /**
     * Draws a dashed-free guide line labelled with length and angle for the active draw or measure
     * gesture. In MEASURE mode with no gesture running, it shows the session's last segment.
     */
    private void drawMeasurementPreview(Canvas canvas) {
        boolean measuring = viewport.mode() == PlanViewportModel.Mode.MEASURE;
        float[] start = measuring && downWorld == null ? array(measurementSession.start()) : downWorld;
        float[] end = measuring && drawPreviewWorld == null ? array(measurementSession.end()) : drawPreviewWorld;
        if (start == null || end == null || !(measuring
            || viewport.mode() == PlanViewportModel.Mode.DRAW_STRAIGHT
            || viewport.mode() == PlanViewportModel.Mode.DRAW_DIAGONAL)) return;
        double dx = end[0] - start[0], dy = end[1] - start[1], length = Math.hypot(dx, dy);
        // Segments shorter than 0.05 m are not drawn, so a tap shows no zero-length label.
        if (length < 0.05) return;
        float startX = toScreenX(start[0]), startY = toScreenY(start[1]);
        float endX = toScreenX(end[0]), endY = toScreenY(end[1]);
        canvas.drawLine(startX, startY, endX, endY, targetPaint);
        // The angle is taken in world coordinates. dx = 3, dy = 4 gives the label "5.00 m · 53°".
        String label = String.format(Locale.ROOT, "%.2f m · %.0f°", length, Math.toDegrees(Math.atan2(dy, dx)));
        float centerX = (startX + endX) / 2f, centerY = (startY + endY) / 2f;
        canvas.drawText(label, centerX, centerY - dp(12), dimensionPaint);
    }

    private static PlanModel.Point point(float[] value) { return new PlanModel.Point(value[0], value[1]); }

    private static float[] array(PlanModel.Point point) { return point == null ? null : new float[]{(float) point.x(), (float) point.y()}; }

    /**
     * Analyses corridor clearance once per plan instance with the arguments "走廊" and 0.8. A failed
     * analysis is stored as null and not retried until the plan object changes.
     */
    private void drawCorridorClearance(Canvas canvas) {
        if (corridorClearancePlan != plan) {
            corridorClearancePlan = plan;
            try {
                corridorClearance = corridorClearanceAnalyzer.analyze(plan, "走廊", 0.8);
            } catch (IllegalArgumentException ignored) {
                corridorClearance = null;
            }
        }
        if (corridorClearance == null) return;
        for (CorridorClearanceAnalyzer.Zone zone : corridorClearance.zones()) {
            // Passing zones are hidden when the spec turns them off. Failing zones are always
            // drawn.
            if (zone.passes() && !showPassingClearance) {
                continue;
            }
            float x1 = toScreenX(zone.minX()), x2 = toScreenX(zone.maxX());
            float y1 = toScreenY(zone.minY()), y2 = toScreenY(zone.maxY());
            RectF rect = new RectF(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
            canvas.drawRect(rect, zone.passes() ? clearancePassPaint : clearanceFailPaint);
            // Labels appear only in boxes at least 46 × 24 px, so text does not spill out of
            // narrow zones. A clearance of 0.72 m is shown as 720 mm.
            if (!zone.passes() && rect.width() >= 46f && rect.height() >= 24f) {
                canvas.drawText(String.format(Locale.ROOT, "淨寬 %.0f mm", zone.clearanceMeters() * 1000.0),
                    rect.centerX(), rect.centerY() + 6f, clearanceLabelPaint);
            }
        }
    }

    /**
     * Analyses door swings once per plan instance and fills each swing outline in the pass or fail
     * colour, labelling only the failing ones.
     */
    private void drawDoorSwingClearance(Canvas canvas) {
        if (doorSwingClearancePlan != plan) {
            doorSwingClearancePlan = plan;
            doorSwingClearance = doorSwingClearanceAnalyzer.analyze(plan);
        }
        for (DoorSwingClearanceAnalyzer.Zone zone : doorSwingClearance.zones()) {
            if (zone.passes() && !showPassingClearance) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < zone.outline().size(); i++) {
                PlanModel.Point point = zone.outline().get(i);
                if (i == 0) {
                    path.moveTo(toScreenX(point.x()), toScreenY(point.y()));
                } else {
                    path.lineTo(toScreenX(point.x()), toScreenY(point.y()));
                }
            }
            path.close();
            canvas.drawPath(path, zone.passes() ? clearancePassPaint : clearanceFailPaint);
            if (!zone.passes()) {
                // The label sits at the centre of the zone's bounding box, which can lie outside a
                // curved outline.
                canvas.drawText("門扇碰撞", (toScreenX(zone.minX()) + toScreenX(zone.maxX())) / 2f,
                    (toScreenY(zone.minY()) + toScreenY(zone.maxY())) / 2f, clearanceLabelPaint);
            }
        }
    }

    /**
     * Strokes the envelope's closed boundary. An absent or empty boundary draws nothing.
     */
    private void drawPlanningEnvelope(Canvas canvas) {
        if (planningEnvelope == null || planningEnvelope.boundary().isEmpty()) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < planningEnvelope.boundary().size(); i++) {
            PlanModel.Point point = planningEnvelope.boundary().get(i);
            float x = toScreenX(point.x()), y = toScreenY(point.y());
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        canvas.drawPath(path, planningEnvelopePaint);
    }

    /**
     * Draws the open leaf and swing arc from the matching door-swing zone. The outline's points 0,
     * 1 and 3 serve as hinge, closed tip and open tip. Doors without a zone, or shorter than 1 px
     * on screen, are skipped.
     */
    private void drawDoorSwing(Canvas canvas, PlanModel.Opening opening) {
        if (doorSwingClearance == null) {
            return;
        }
        DoorSwingClearanceAnalyzer.Zone zone = doorSwingClearance.zones().stream()
            .filter(value -> value.openingId().equals(opening.id())).findFirst().orElse(null);
        if (zone == null) {
            return;
        }
        PlanModel.Point hinge = zone.outline().get(0);
        PlanModel.Point closedTip = zone.outline().get(1);
        PlanModel.Point openTip = zone.outline().get(3);
        float hx = toScreenX(hinge.x()), hy = toScreenY(hinge.y());
        float closedX = toScreenX(closedTip.x()), closedY = toScreenY(closedTip.y());
        float openX = toScreenX(openTip.x()), openY = toScreenY(openTip.y());
        float radius = (float) Math.hypot(closedX - hx, closedY - hy);
        if (radius < 1f) {
            return;
        }
        canvas.drawLine(hx, hy, openX, openY, doorArcPaint);
        RectF rect = new RectF(hx - radius, hy - radius, hx + radius, hy + radius);
        float closedAngle = (float) Math.toDegrees(Math.atan2(closedY - hy, closedX - hx));
        float openAngle = (float) Math.toDegrees(Math.atan2(openY - hy, openX - hx));
        // The sweep is brought into −180°…180° so the arc takes the shorter way round. A closed
        // angle of 170° and an open angle of −100° give −270°, which becomes +90°.
        float sweep = openAngle - closedAngle;
        while (sweep > 180f) sweep -= 360f;
        while (sweep < -180f) sweep += 360f;
        canvas.drawArc(rect, closedAngle, sweep, false, doorArcPaint);
    }

    /**
     * Without the fidelity spec this draws the room id near the first outline point. With it, the
     * id, height and area are centred on the average of the outline vertices.
     */
    private void drawRoomInformationLabel(Canvas canvas, PlanModel.Room room) {
        if (!roomInformationLabelsEnabled) {
            PlanModel.Point first = room.outline().get(0);
            canvas.drawText(room.id(), toScreenX(first.x()) + 8f, toScreenY(first.y()) + 30f, labelPaint);
            return;
        }
        float centerX = 0f, centerY = 0f;
        for (PlanModel.Point point : room.outline()) {
            centerX += toScreenX(point.x());
            centerY += toScreenY(point.y());
        }
        // This is the plain mean of the vertices, not the area centroid. For an L-shaped room it
        // can fall near or outside an inner corner.
        centerX /= room.outline().size();
        centerY /= room.outline().size();
        canvas.drawText(room.id(), centerX, centerY - roomLabelLineGapPx * 0.65f, roomLabelPaint);
        canvas.drawText("H=" + roomHeightMillimeters + "mm", centerX, centerY + roomLabelLineGapPx * 0.2f, roomMetaPaint);
        canvas.drawText(String.format(Locale.ROOT, "S=%.1f㎡", room.areaSquareMeters()),
            centerX, centerY + roomLabelLineGapPx, roomMetaPaint);
    }

    /**
     * dp scales by display density and sp by the font-scaled density, so text follows the user's
     * font size setting.
     */
    private float dp(int value) { return value * getResources().getDisplayMetrics().density; }
    private float sp(int value) { return value * getResources().getDisplayMetrics().scaledDensity; }

    /**
     * Draws a line parallel to the opening, 7 px along its unit normal (−dy, dx)/length. Openings
     * shorter than 1 px on screen are skipped.
     */
    private void drawSlidingDoor(Canvas canvas, float x1, float y1, float x2, float y2) {
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        if (length < 1f) return;
        float nx = -(y2 - y1) / length, ny = (x2 - x1) / length;
        float offset = 7f;
        canvas.drawLine(x1 + nx * offset, y1 + ny * offset, x2 + nx * offset, y2 + ny * offset, doorArcPaint);
    }

    /**
     * Revalidates all routes against the obstacles on every draw to find clashing routes.
     * Route-to-route clash issues hold comma-separated route ids, and obstacle clashes hold one
     * id.
     */
    private void drawMepRoutes(Canvas canvas) {
        Set<String> clashingRoutes = new HashSet<>();
        for (MepRouteValidator.Issue issue : mepRouteValidator.validate3d(mepRoutes, mepObstacles, 0.02).issues()) {
            if ("MEP_ROUTE_CLASH".equals(issue.code())) for (String id : issue.routeId().split(",")) clashingRoutes.add(id);
            else if ("MEP_OBSTACLE_CLASH".equals(issue.code())) clashingRoutes.add(issue.routeId());
        }
        for (MepRoute route : mepRoutes) {
            Paint routePaint = clashingRoutes.contains(route.id()) ? mepClashPaint : mepRoutePaint;
            // The shared route paint is recoloured per route before use. The clash paint keeps its
            // fixed red.
            if (routePaint == mepRoutePaint) routePaint.setColor(mepColor(route.system()));
            Path path = new Path();
            for (int i = 0; i < route.path().size(); i++) {
                PlanModel.Point point = route.path().get(i);
                float x = toScreenX(point.x()), y = toScreenY(point.y());
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            canvas.drawPath(path, routePaint);
            if (route.id().equals(selectedMepRouteId)) canvas.drawPath(path, editTargetPaint);
            // The label is anchored at the route's first path point and shows system, run type,
            // id, specification and elevation range.
            PlanModel.Point label = route.path().get(0);
            canvas.drawText(systemLabel(route.system()) + " " + runTypeLabel(route.runType())
                    + " · " + route.id() + " · " + specificationLabel(route) + " · Z "
                    + String.format(Locale.ROOT, "%.2f–%.2f", minimumRouteElevation(route), maximumRouteElevation(route)),
                toScreenX(label.x()) + 6f, toScreenY(label.y()) - 8f, labelPaint);
        }
    }

    /**
     * Obstacles are drawn as their x/y boxes with a translucent fill, a border and a kind label.
     * Elevation appears only in the edit status messages.
     */
    private void drawMepObstacles(Canvas canvas) {
        for (MepObstacle obstacle : mepObstacles) {
            float left = toScreenX(obstacle.minX()), top = toScreenY(obstacle.minY());
            float right = toScreenX(obstacle.maxX()), bottom = toScreenY(obstacle.maxY());
            RectF rect = new RectF(Math.min(left, right), Math.min(top, bottom),
                Math.max(left, right), Math.max(top, bottom));
            canvas.drawRect(rect, obstaclePaint);
            canvas.drawRect(rect, obstacleBorderPaint);
            canvas.drawText(obstacleLabel(obstacle.kind()) + " · " + obstacle.id(),
                rect.left + 4f, rect.top + 24f, labelPaint);
        }
    }

    /**
     * Switch expressions over an enum without a default must be exhaustive, so a new Kind constant
     * fails compilation until it gets a label. The same holds for the colour and label switches
     * below.
     */
    private static String obstacleLabel(MepObstacle.Kind kind) {
        return switch (kind) {
            case BEAM -> "梁";
            case COLUMN -> "柱";
            case KEEP_OUT -> "禁入";
            case SERVICE_ACCESS -> "維修區";
        };
    }

    private static int mepColor(MepRoute.SystemType system) {
        return switch (system) {
            case COLD_WATER -> Color.rgb(40, 128, 210);
            case HOT_WATER -> Color.rgb(220, 68, 52);
            case WASTE_DRAIN -> Color.rgb(106, 78, 58);
            case VENT -> Color.rgb(120, 120, 120);
            case POWER -> Color.rgb(240, 155, 20);
            case LOW_VOLTAGE -> Color.rgb(125, 70, 190);
            case HVAC_CONDENSATE -> Color.rgb(30, 160, 155);
        };
    }

    private static String systemLabel(MepRoute.SystemType system) {
        return switch (system) {
            case COLD_WATER -> "冷水";
            case HOT_WATER -> "熱水";
            case WASTE_DRAIN -> "污排水";
            case VENT -> "通氣";
            case POWER -> "強電";
            case LOW_VOLTAGE -> "弱電";
            case HVAC_CONDENSATE -> "冷氣排水";
        };
    }

    private static String runTypeLabel(MepRoute.RunType runType) {
        return switch (runType) {
            case BRANCH -> "支線";
            case RISER -> "立管";
            case TRUNK -> "幹管";
        };
    }

    /**
     * The grid is screen-space decoration: spacing is 32 px times zoom, with a floor of 16 px, and
     * is offset by the pan so it moves with the plan. At zoom 0.4, 12.8 px is raised to 16 px.
     */
    private void drawGrid(Canvas canvas) {
        float spacing = (float) Math.max(16.0, 32.0 * viewport.zoom());
        float startX = (float) (viewport.panX() % spacing);
        float startY = (float) (viewport.panY() % spacing);
        for (float x = startX; x < getWidth(); x += spacing) canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        for (float y = startY; y < getHeight(); y += spacing) canvas.drawLine(0, y, getWidth(), y, gridPaint);
    }

    /**
     * Draws chained segment dimensions along the top, left and right of the room coordinates, plus
     * the overall width and height of the fitted bounds, which include the planning envelope. The
     * paint's text size is changed here and restored at the end.
     */
    private void drawDimensions(Canvas canvas) {
        float left = toScreenX(bounds.minX), top = toScreenY(bounds.minY);
        float right = toScreenX(bounds.maxX), bottom = toScreenY(bounds.maxY);
        float chainOffset = dimensionChainOffsetPx;
        List<Double> xs = uniqueRoomCoordinates(true);
        List<Double> ys = uniqueRoomCoordinates(false);
        float previousTextSize = dimensionPaint.getTextSize();
        dimensionPaint.setTextSize(14f);
        drawHorizontalDimensionChain(canvas, xs, top - chainOffset);
        drawVerticalDimensionChain(canvas, ys, left - chainOffset, true);
        drawVerticalDimensionChain(canvas, ys, right + chainOffset, false);
        dimensionPaint.setTextSize(20f);
        canvas.drawLine(left, top - chainOffset / 2f, right, top - chainOffset / 2f, dimensionPaint);
        canvas.drawLine(left - chainOffset / 2f, top, left - chainOffset / 2f, bottom, dimensionPaint);
        canvas.drawText(String.format(Locale.ROOT, "%.0f mm", bounds.width() * 1000.0), (left + right) / 2f, top - chainOffset / 2f - 6f, dimensionPaint);
        // The canvas is rotated about the label point so the height text reads vertically, and
        // restore undoes the rotation for later drawing.
        canvas.save(); canvas.rotate(-90f, left - chainOffset / 2f - 6f, (top + bottom) / 2f);
        canvas.drawText(String.format(Locale.ROOT, "%.0f mm", bounds.height() * 1000.0), left - chainOffset / 2f - 6f, (top + bottom) / 2f, dimensionPaint);
        canvas.restore();
        dimensionPaint.setTextSize(previousTextSize);
    }

    /**
     * Places the overall width and height lines a fixed 18 px outside the fitted bounds.
     */
    private void drawLegacyDimensions(Canvas canvas) {
        float left = toScreenX(bounds.minX), top = toScreenY(bounds.minY), right = toScreenX(bounds.maxX), bottom = toScreenY(bounds.maxY);
        canvas.drawLine(left, top - 18f, right, top - 18f, dimensionPaint);
        canvas.drawLine(left - 18f, top, left - 18f, bottom, dimensionPaint);
        canvas.drawText(String.format(Locale.ROOT, "%.0f mm", bounds.width() * 1000.0), (left + right) / 2f, top - 23f, dimensionPaint);
        canvas.save(); canvas.rotate(-90f, left - 25f, (top + bottom) / 2f);
        canvas.drawText(String.format(Locale.ROOT, "%.0f mm", bounds.height() * 1000.0), left - 25f, (top + bottom) / 2f, dimensionPaint);
        canvas.restore();
    }

    /**
     * Collects the sorted distinct x or y values of all room vertices. Values within 0.01 m of one
     * already kept are dropped, so 0, 3.004 and 3.0 give 0 and 3.004.
     */
    private List<Double> uniqueRoomCoordinates(boolean xAxis) {
        List<Double> coordinates = new ArrayList<>();
        for (PlanModel.Room room : plan.rooms()) {
            for (PlanModel.Point point : room.outline()) {
                double value = xAxis ? point.x() : point.y();
                boolean exists = coordinates.stream().anyMatch(item -> Math.abs(item - value) < 0.01);
                if (!exists) coordinates.add(value);
            }
        }
        coordinates.sort((first, second) -> first.compareTo(second));
        return coordinates;
    }

    /**
     * Draws a tick at each coordinate and labels each gap in millimetres. Coordinates 0, 2.4 and
     * 5.1 give the labels 2400 and 2700. Fewer than two values draw nothing.
     */
    private void drawHorizontalDimensionChain(Canvas canvas, List<Double> xs, float y) {
        if (xs.size() < 2) return;
        float firstX = toScreenX(xs.get(0)), lastX = toScreenX(xs.get(xs.size() - 1));
        canvas.drawLine(firstX, y, lastX, y, dimensionPaint);
        for (int index = 0; index < xs.size(); index++) {
            float x = toScreenX(xs.get(index));
            canvas.drawLine(x, y - 7f, x, y + 7f, dimensionPaint);
            if (index == 0) continue;
            float previous = toScreenX(xs.get(index - 1));
            double value = (xs.get(index) - xs.get(index - 1)) * 1000.0;
            canvas.drawText(String.format(Locale.ROOT, "%.0f", value), (previous + x) / 2f, y - 8f, dimensionPaint);
        }
    }

    /**
     * Vertical counterpart of the horizontal chain, with labels rotated −90° and placed 10 px to
     * the left or right of the chain line.
     */
    private void drawVerticalDimensionChain(Canvas canvas, List<Double> ys, float x, boolean labelOnLeft) {
        if (ys.size() < 2) return;
        float firstY = toScreenY(ys.get(0)), lastY = toScreenY(ys.get(ys.size() - 1));
        canvas.drawLine(x, firstY, x, lastY, dimensionPaint);
        for (int index = 0; index < ys.size(); index++) {
            float y = toScreenY(ys.get(index));
            canvas.drawLine(x - 7f, y, x + 7f, y, dimensionPaint);
            if (index == 0) continue;
            float previous = toScreenY(ys.get(index - 1));
            double value = (ys.get(index) - ys.get(index - 1)) * 1000.0;
            float labelX = x + (labelOnLeft ? -10 : 10), labelY = (previous + y) / 2f;
            canvas.save(); canvas.rotate(-90f, labelX, labelY);
            canvas.drawText(String.format(Locale.ROOT, "%.0f", value), labelX, labelY, dimensionPaint);
            canvas.restore();
        }
    }

    /**
     * Places the north arrow at a fixed 7.5% of the view size from the top-left corner,
     * independent of pan and zoom.
     */
    private void drawNorthIndicator(Canvas canvas) {
        float centerX = getWidth() * 0.075f, centerY = getHeight() * 0.075f;
        canvas.drawText("N", centerX, centerY - 22f, overlayPaint);
        Path arrow = new Path(); arrow.moveTo(centerX, centerY - 16f);
        arrow.lineTo(centerX - 9f, centerY + 18f); arrow.lineTo(centerX, centerY + 10f);
        arrow.lineTo(centerX + 9f, centerY + 18f); arrow.close(); canvas.drawPath(arrow, overlayPaint);
    }

    /**
     * The cursor sits at a fixed 40% across and 78% down the fitted bounds. It does not follow
     * touches.
     */
    private void drawTargetCursor(Canvas canvas) {
        float x = toScreenX(bounds.minX + bounds.width() * 0.40), y = toScreenY(bounds.minY + bounds.height() * 0.78);
        canvas.drawCircle(x, y, 10f, targetPaint);
        canvas.drawLine(x - 24f, y, x + 24f, y, targetPaint); canvas.drawLine(x, y - 24f, x, y + 24f, targetPaint);
    }

    /**
     * Converts the tap to world coordinates and lets the viewport choose and remember the room,
     * then redraws to show the selection tint.
     */
    private String selectRoomAt(float x, float y) {
        float[] world = toWorld(x, y);
        String selected = viewport.selectRoom(plan, world[0], world[1]);
        invalidate();
        return selected;
    }

    /**
     * Inverse of toScreenX/Y: undo pan and zoom first, then the fit origin and scale. Before the
     * first fit it returns (0, 0).
     */
    private float[] toWorld(float screenX, float screenY) {
        if (bounds == null) return new float[]{0, 0};
        double scaledX = (screenX - viewport.panX()) / viewport.zoom(), scaledY = (screenY - viewport.panY()) / viewport.zoom();
        return new float[]{(float) (bounds.minX + (scaledX - bounds.originX) / bounds.scale),
            (float) (bounds.minY + (scaledY - bounds.originY) / bounds.scale)};
    }

    /**
     * World to screen: fit scale and origin first, then zoom, then pan. With minX 0, originX 50,
     * scale 100, zoom 2 and pan 10, world x 1.5 maps to (50 + 150) × 2 + 10 = 410 px, and toWorld
     * maps 410 back to 1.5.
     */
    private float toScreenX(double worldX) {
        return (float) ((bounds.originX + (worldX - bounds.minX) * bounds.scale) * viewport.zoom() + viewport.panX());
    }

    private float toScreenY(double worldY) {
        return (float) ((bounds.originY + (worldY - bounds.minY) * bounds.scale) * viewport.zoom() + viewport.panY());
    }

    /**
     * A fit of world metres into view pixels. The extents are floored at 1 m so a degenerate plan
     * cannot give a zero or near-zero size.
     */
    private record Bounds(double minX, double minY, double maxX, double maxY,
                          double scale, double originX, double originY) {
        double width() { return Math.max(1.0, maxX - minX); }
        double height() { return Math.max(1.0, maxY - minY); }

        /**
         * Unions the room vertices with the envelope boundary and picks the largest scale that
         * fits both axes inside the padding, never below 1 px per metre. The result is centred and
         * then shifted by the bias ratios.
         */
        static Bounds from(PlanModel plan, PlanningEnvelope envelope, int viewWidth, int viewHeight,
                           double paddingRatio, double horizontalBiasRatio, double verticalBiasRatio) {
            double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
            for (PlanModel.Room room : plan.rooms()) for (PlanModel.Point point : room.outline()) {
                minX = Math.min(minX, point.x()); minY = Math.min(minY, point.y());
                maxX = Math.max(maxX, point.x()); maxY = Math.max(maxY, point.y());
            }
            if (envelope != null) for (PlanModel.Point point : envelope.boundary()) {
                minX = Math.min(minX, point.x());
                minY = Math.min(minY, point.y());
                maxX = Math.max(maxX, point.x());
                maxY = Math.max(maxY, point.y());
            }
            double width = Math.max(1.0, maxX - minX), height = Math.max(1.0, maxY - minY);
            // On a 1080 × 1920 view with no ratio set, the padding is 50 px. A 10 × 8 m plan gets
            // min(980/10, 1820/8) = 98 px/m, originX = (1080 − 980)/2 = 50 and originY = (1920 −
            // 784)/2 = 568.
            double padding = Double.isNaN(paddingRatio) ? 50.0 : Math.min(viewWidth, viewHeight) * paddingRatio;
            double scale = Math.max(1.0, Math.min((viewWidth - padding * 2.0) / width, (viewHeight - padding * 2.0) / height));
            double originX = (viewWidth - width * scale) / 2.0 + viewWidth * horizontalBiasRatio;
            double originY = (viewHeight - height * scale) / 2.0 + viewHeight * verticalBiasRatio;
            return new Bounds(minX, minY, maxX, maxY, scale, originX, originY);
        }
    }

    /**
     * One undo/redo snapshot. The compact constructor copies the route and obstacle lists, while
     * the callers supply stroke lists already deep-copied through copyStrokes.
     */
    private record CanvasState(PlanModel plan, List<float[]> strokes, List<MepRoute> mepRoutes,
                               List<MepObstacle> mepObstacles) {
        CanvasState {
            mepRoutes = List.copyOf(mepRoutes);
            mepObstacles = List.copyOf(mepObstacles);
        }
    }
}
