/*
 * Shows a metric scene mesh in a GLSurfaceView and lets the user orbit, pinch-zoom or walk through
 * it. UI-thread setters store the plan, style, workspace scope and observed depth surface,
 * recompose the scene and mesh, and then submitFrame flattens the visible meshes into a RenderData
 * payload for MetricRenderer. The GL thread takes the newest payload in onDrawFrame, builds a
 * camera matrix from its bounds, view state and walkthrough pose, and draws it. Readiness and
 * status updates are posted back to the UI thread. No frame is submitted until a plan is set and
 * importWorkspaceState has supplied a workspace scope, because the mesh is generated only then.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tw.renvofen.cleanroom.DepthFrameMeshBuilder;
import tw.renvofen.cleanroom.InteriorAssetCatalog;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PreviewWorkspaceState;
import tw.renvofen.cleanroom.RendererFrameTiming;
import tw.renvofen.cleanroom.SceneMeshGenerator;
import tw.renvofen.cleanroom.SceneMeshModel;
import tw.renvofen.cleanroom.SpatialSceneComposer;
import tw.renvofen.cleanroom.StyleProfile;
import tw.renvofen.cleanroom.WalkthroughNavigator;
import tw.renvofen.cleanroom.WorkspaceModeReceipt;

/** Realtime OpenGL ES renderer for the metric scene mesh. */
final class PlanGlSceneView extends GLSurfaceView {
  /**
   * Floats per interleaved vertex: 3 position, 3 normal, 4 RGBA color. The 40-byte stride and the
   * attribute offsets 0, 3 and 6 in drawFrame depend on this order.
   */
  private static final int FLOATS_PER_VERTEX = 10;

  /**
   * Receives one-line status strings: readiness messages from setInteractionListener and the
   * renderer's posted callbacks, and walkthrough position updates from emitStatus.
   */
  interface InteractionListener {
    void onStatus(String summary);
  }

  private final SpatialSceneComposer composer = new SpatialSceneComposer();
  private final SceneMeshGenerator meshGenerator = new SceneMeshGenerator();
  private final InteriorAssetCatalog assetCatalog = new InteriorAssetCatalog();
  /**
   * Tracks whether a valid scene frame has been drawn. setPlan and onSurfaceCreated reset it and
   * each onDrawFrame feeds it; it picks the label used in the content description and status
   * messages.
   */
  private final WorkspaceModeReceipt.RenderReadiness renderReadiness =
      new WorkspaceModeReceipt.RenderReadiness();
  private final MetricRenderer renderer;
  private PlanModel plan;
  private StyleProfile style;
  /**
   * Composed from plan and style by rebuildSceneAndMesh; while null, the material and furniture
   * queries return defaults.
   */
  private SpatialSceneComposer.Scene scene;
  /**
   * Regenerated only when a workspace scope exists, and kept unchanged otherwise; submitFrame
   * sends nothing while it is null.
   */
  private SceneMeshModel meshModel;
  /**
   * Set only by importWorkspaceState; supplies the project id and scope passed to the mesh
   * generator.
   */
  private PreviewWorkspaceState workspaceScope;
  private WalkthroughNavigator navigator;
  /**
   * Walkthrough camera position and heading in plan coordinates; null when no navigator could be
   * built, so drags fall back to orbit control.
   */
  private WalkthroughNavigator.Pose cameraPose;
  /**
   * Depth-derived mesh appended to the generated meshes on every rebuild; a new plan clears it.
   */
  private SceneMeshModel.Mesh observedSurfaceMesh;
  /**
   * Caller-supplied accessibility text, kept apart so the readiness label can be appended to it.
   */
  private CharSequence workspaceDescription = "";
  /**
   * Immutable view settings (mode, yaw, tilt, zoom, visibility toggles) replaced on every change;
   * each payload captures the instance current at submit time.
   */
  private SpatialSceneComposer.ViewState viewState =
      SpatialSceneComposer.ViewState.birdEye();
  private InteractionListener interactionListener;
  private String navigationStatus = "尚未進入漫遊";
  /**
   * Last touch position, used to turn MOVE events into deltas.
   */
  private float lastX;
  private float lastY;
  /**
   * Finger spacing at the previous pinch event; zero means no pinch is in progress, so two-finger
   * moves fall through to the drag handling.
   */
  private float lastPinchDistance;

  /**
   * The EGL version and config chooser must be set before setRenderer, and setRenderMode needs the
   * renderer already set, so this order is required. The config asks for 8-bit RGBA, a 24-bit
   * depth buffer and no stencil. Preserving the context on pause keeps the compiled program, and
   * WHEN_DIRTY mode draws only when submitFrame calls requestRender.
   */
  PlanGlSceneView(Context context) {
    super(context);
    setEGLContextClientVersion(3);
    setEGLConfigChooser(8, 8, 8, 8, 24, 0);
    setPreserveEGLContextOnPause(true);
    renderer = new MetricRenderer();
    setRenderer(renderer);
    setRenderMode(RENDERMODE_WHEN_DIRTY);
    setFocusable(true);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  /**
   * Resets readiness first so the description stops claiming a rendered scene. It then drops the
   * observed surface, rebuilds the navigator and pose for the new plan, and recomposes the scene
   * and mesh.
   */
  void setPlan(PlanModel value) {
    renderReadiness.reset();
    updateContentDescription();
    plan = value;
    observedSurfaceMesh = null;
    rebuildNavigator();
    rebuildSceneAndMesh();
  }

  void setObservedSurface(
      DepthFrameMeshBuilder.Result result, SpatialSceneComposer.Rgb color) {
    // A null result clears the surface; otherwise the mesh is named after the frame id, e.g. frame
    // 42 gives "observed-depth:42".
    observedSurfaceMesh =
        result == null
            ? null
            : result.toSceneMesh("observed-depth:" + result.frameId(), color);
    rebuildSceneAndMesh();
  }

  void clearObservedSurface() {
    observedSurfaceMesh = null;
    rebuildSceneAndMesh();
  }

  void setStyle(StyleProfile value) {
    style = value;
    rebuildSceneAndMesh();
  }

  /**
   * Entering walkthrough builds the navigator on demand and keeps the pose position while taking
   * the heading from viewState, so the walker faces the yaw the orbit camera had. If no navigator
   * can be built the pose stays null, but the mode still changes.
   */
  void setViewMode(SpatialSceneComposer.ViewMode mode) {
    viewState = viewState.withMode(mode);
    if (mode == SpatialSceneComposer.ViewMode.WALKTHROUGH) {
      if (navigator == null) {
        rebuildNavigator();
      }
      if (cameraPose != null) {
        cameraPose =
            new WalkthroughNavigator.Pose(
                cameraPose.x(), cameraPose.y(), viewState.yawDegrees());
        navigationStatus = "可移動";
      }
    }
    submitFrame();
  }

  /**
   * Pushes the current readiness message at once so a newly attached listener need not wait for
   * the next frame.
   */
  void setInteractionListener(InteractionListener value) {
    interactionListener = value;
    updateContentDescription();
    if (interactionListener != null) {
      interactionListener.onStatus(readinessMessage());
    }
  }

  SpatialSceneComposer.ViewMode viewMode() {
    return viewState.mode();
  }

  boolean wallsVisible() {
    return viewState.wallsVisible();
  }

  boolean sketchEnabled() {
    return viewState.sketch();
  }

  boolean furnitureVisible() {
    return viewState.furnitureVisible();
  }

  /** Import a project/floor-scoped preset rebound to the active floor. */
  void importWorkspaceState(
      PreviewWorkspaceState state, String expectedProjectId, String activeFloorId) {
    // forFloor rebinds the preset to the given project and floor. The scope must be stored before
    // rebuildSceneAndMesh, since the mesh is generated only when one exists, and viewState must be
    // set before rebuildNavigator so the new pose takes the imported yaw.
    var rebound = state.forFloor(expectedProjectId, activeFloorId);
    workspaceScope = rebound;
    viewState = rebound.viewState();
    rebuildNavigator();
    rebuildSceneAndMesh();
  }

  /** Capture the current view state as a project/floor-scoped preset. */
  PreviewWorkspaceState exportWorkspaceState(String projectId, String activeFloorId) {
    // Only viewState is captured; the walkthrough pose and the observed surface are not part of
    // the preset.
    return PreviewWorkspaceState.capture(projectId, activeFloorId, viewState);
  }

  void resetBirdEye() {
    viewState = viewState.resetBirdEye();
    navigationStatus = "已重置鳥瞰總覽";
    submitFrame();
    emitStatus();
  }

  /**
   * Each toggle resubmits a frame and returns the new state so callers can update their control.
   */
  boolean toggleWalls() {
    viewState = viewState.toggleWalls();
    submitFrame();
    return viewState.wallsVisible();
  }

  boolean toggleSketch() {
    viewState = viewState.toggleSketch();
    submitFrame();
    return viewState.sketch();
  }

  boolean toggleFurniture() {
    viewState = viewState.toggleFurniture();
    submitFrame();
    return viewState.furnitureVisible();
  }

  String materialSummary() {
    return scene == null ? "neutral / matte" : scene.materialSummary();
  }

  int furnitureCount() {
    return scene == null ? 0 : scene.furniture().size();
  }

  /** Count the furniture parts the asset catalog expands each volume into. */
  int furniturePartCount() {
    if (scene == null) {
      return 0;
    }
    int parts = 0;
    for (var volume : scene.furniture()) {
      // Sums the parts of each volume; e.g. a 5-part table and two 3-part chairs give 11.
      parts += assetCatalog.furnitureFor(volume).parts().size();
    }
    return parts;
  }

  /** Human-readable floor pattern label. */
  String surfacePatternLabel() {
    // Without a style this falls back to a matte paint material; any pattern other than the three
    // listed gets the plain-colour label.
    var pattern =
        assetCatalog.materialFor(style == null ? new StyleProfile.SurfaceMaterial("paint", "matte", .55) : style.floor())
            .pattern();
    return switch (pattern) {
      case WOOD_PLANK -> "木板紋";
      case STONE_SLAB -> "石材拼縫";
      case TILE_GRID -> "磁磚網格";
      default -> "純色";
    };
  }

  String walkthroughStatus() {
    return cameraPose == null ? navigationStatus : positionStatus(navigationStatus);
  }

  /**
   * An empty GL version, as before onSurfaceCreated runs, reads as " 3.x". The fingerprint is cut
   * to its first 12 characters, so it must be at least that long.
   */
  String rendererSummary() {
    var version = renderer.glVersion();
    return "真3D OpenGL ES"
        + (version.isBlank() ? " 3.x" : " " + version)
        + " · depth=on · back-face-culling=on · unit=m"
        + " · meshes="
        + meshCount()
        + " · triangles="
        + triangleCount()
        + (meshModel == null ? "" : " · meshFingerprint=" + meshModel.fingerprint().substring(0, 12))
        + " · " + renderer.frameTimingSummary();
  }

  int meshCount() {
    return meshModel == null ? 0 : meshModel.meshes().size();
  }

  int triangleCount() {
    return meshModel == null ? 0 : meshModel.triangleCount();
  }

  @Override
  public void setContentDescription(CharSequence description) {
    // Stores the caller's text rather than setting it directly, so the readiness label can be
    // appended on every update; null is kept as empty.
    workspaceDescription = description == null ? "" : description;
    updateContentDescription();
  }

  /**
   * With an empty description only the readiness label is set; otherwise the two are joined by " ·
   * ".
   */
  private void updateContentDescription() {
    var base = workspaceDescription.toString().trim();
    super.setContentDescription(
        base.isEmpty()
            ? renderReadiness.statusLabel()
            : base + " · " + renderReadiness.statusLabel());
  }

  /**
   * Before the first valid frame the message only carries the label and a note that interaction is
   * not yet claimed; after it, the full renderer summary follows.
   */
  private String readinessMessage() {
    return renderReadiness.ready()
        ? renderReadiness.statusLabel() + " · " + rendererSummary()
        : renderReadiness.statusLabel() + "；首張有效場景幀完成前不宣稱可互動。";
  }

  /**
   * With two or more pointers, a new finger starts a pinch, a lifted finger hands the drag to
   * another, and moves change zoom. With one pointer, drags rotate and tilt the orbit camera, or
   * turn and walk in walkthrough when a pose exists. Every event is consumed, and ACTION_UP goes
   * through performClick.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getPointerCount() >= 2) {
      float distance = pointerDistance(event);
      if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
        lastPinchDistance = distance;
        return true;
      }
      // When a finger lifts, the drag continues from the remaining finger's position.
      if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
        // Picks index 1 when index 0 lifts and index 0 otherwise, so the next MOVE delta starts
        // from a finger still down instead of jumping.
        int remaining = event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(remaining);
        lastY = event.getY(remaining);
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_MOVE && lastPinchDistance > 0f) {
        // Zoom changes by the spacing change over 420 px; e.g. spreading from 300 to 342 px passes
        // +0.1 to adjustZoom.
        viewState = viewState.adjustZoom((distance - lastPinchDistance) / 420f);
        lastPinchDistance = distance;
        submitFrame();
        return true;
      }
    }
    // A new gesture clears lastPinchDistance, so a two-finger MOVE without a preceding
    // POINTER_DOWN is handled as a drag.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      lastX = event.getX();
      lastY = event.getY();
      lastPinchDistance = 0f;
      return true;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      float dx = event.getX() - lastX;
      float dy = event.getY() - lastY;
      if (viewState.mode() == SpatialSceneComposer.ViewMode.WALKTHROUGH
          && navigator != null
          && cameraPose != null) {
        // Horizontal drag turns 0.3° per pixel and vertical drag walks; e.g. dx=100 turns 30°, and
        // dragging up 170 px (dy=-170) asks for a 1.0 step forward. The turn is applied before the
        // move so the step follows the new heading, and viewState is rotated too so both headings
        // stay aligned.
        double yaw = 0.3f * dx;
        viewState = viewState.rotate(yaw);
        cameraPose = navigator.turn(cameraPose, yaw);
        var move = navigator.move(cameraPose, -dy / 170f, 0.0);
        cameraPose = move.pose();
        // A blocked move keeps the pose the navigator returned and reports why: plan edge, wall or
        // furniture; any other reason reads as movable.
        navigationStatus =
            move.moved()
                ? "可移動"
                : switch (move.reason()) {
                  case OUTSIDE_PLAN -> "已到規劃邊界";
                  case WALL -> "牆體阻擋";
                  case FURNITURE -> "家具阻擋";
                  default -> "可移動";
                };
        emitStatus();
      } else {
        // Orbit mode: 0.3° of yaw per pixel and a tilt change of -dy/720, so dragging down 72 px
        // lowers tilt by 0.1.
        viewState = viewState.rotate(0.3f * dx).adjustTilt(-dy / 720f);
      }
      // Moving the anchor after each event makes every delta relative to the previous event, not
      // to the gesture start.
      lastX = event.getX();
      lastY = event.getY();
      submitFrame();
      return true;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
      return performClick();
    }
    return true;
  }

  /**
   * Runs the base click handling and always reports the click as handled.
   */
  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }

  /**
   * Without a plan nothing changes. The scene is recomposed each time, the mesh only when a
   * workspace scope exists, and the observed surface is appended on top of the generated meshes.
   */
  private void rebuildSceneAndMesh() {
    if (plan == null) {
      return;
    }
    scene = composer.compose(plan, style);
    if (workspaceScope != null) {
      meshModel = meshGenerator.generate(workspaceScope.projectId(), workspaceScope, plan, scene);
      if (observedSurfaceMesh != null) {
        meshModel = meshModel.withAdditionalMeshes(List.of(observedSurfaceMesh));
      }
    }
    submitFrame();
  }

  /**
   * Navigator and pose are cleared first so a failed build leaves both null. A plan with no rooms
   * gets no navigator and keeps the previous status text; a RuntimeException from the navigator
   * becomes a status about too little walkable clearance instead of being thrown.
   */
  private void rebuildNavigator() {
    navigator = null;
    cameraPose = null;
    if (plan == null || plan.rooms().isEmpty()) {
      return;
    }
    try {
      navigator = new WalkthroughNavigator(plan, 0.18);
      var initial = navigator.initialPose();
      cameraPose =
          new WalkthroughNavigator.Pose(initial.x(), initial.y(), viewState.yawDegrees());
      navigationStatus = "可移動";
    } catch (RuntimeException ignored) {
      navigationStatus = "平面沒有足夠的漫遊淨空";
    }
  }

  /**
   * Nothing is sent until both scene and mesh exist. The payload is built on the calling thread
   * and handed to the renderer; RenderData.from throws when every mesh is hidden, and that
   * exception passes to the caller of submitFrame.
   */
  private void submitFrame() {
    if (meshModel == null || scene == null) {
      return;
    }
    renderer.submit(RenderData.from(meshModel, scene, viewState, cameraPose));
    requestRender();
  }

  private void emitStatus() {
    if (interactionListener != null) {
      interactionListener.onStatus("漫遊模式 · " + positionStatus(navigationStatus) + " · " + rendererSummary());
    }
  }

  /**
   * Formats both coordinates with two decimals under the Taiwan locale; e.g. x=1.234, y=5.6 shows
   * "1.23, 5.60 m" before the state.
   */
  private String positionStatus(String state) {
    if (cameraPose == null) {
      return state;
    }
    return String.format(
        Locale.TAIWAN, "位置 %.2f, %.2f m · %s", cameraPose.x(), cameraPose.y(), state);
  }

  /**
   * Measures only between the first two pointers, however many are down.
   */
  private static float pointerDistance(MotionEvent event) {
    float dx = event.getX(0) - event.getX(1);
    float dy = event.getY(0) - event.getY(1);
    return (float) Math.hypot(dx, dy);
  }

  /** Interleaved vertex payload for one frame: position, normal and RGBA color per vertex. */
  private static final class RenderData {
    final FloatBuffer vertices;
    /**
     * Three per visible triangle; the count passed to glDrawArrays.
     */
    final int vertexCount;
    /**
     * Palette background scaled from 0..255 to 0..1 for glClearColor.
     */
    final float backgroundRed;
    final float backgroundGreen;
    final float backgroundBlue;
    /**
     * Travels with the payload so the GL-thread camera matches the view state the geometry was
     * filtered by.
     */
    final SpatialSceneComposer.ViewState viewState;
    final WalkthroughNavigator.Pose pose;
    /**
     * Union of the visible meshes' bounds; frames the orbit camera and sizes the clip planes.
     */
    final SceneMeshModel.Bounds bounds;

    private RenderData(
        FloatBuffer vertices,
        int vertexCount,
        float backgroundRed,
        float backgroundGreen,
        float backgroundBlue,
        SpatialSceneComposer.ViewState viewState,
        WalkthroughNavigator.Pose pose,
        SceneMeshModel.Bounds bounds) {
      this.vertices = vertices;
      this.vertexCount = vertexCount;
      this.backgroundRed = backgroundRed;
      this.backgroundGreen = backgroundGreen;
      this.backgroundBlue = backgroundBlue;
      this.viewState = viewState;
      this.pose = pose;
      this.bounds = bounds;
    }

    /**
     * Makes two passes over the meshes: the first counts visible triangles to size the array
     * exactly, the second writes three vertices per triangle. E.g. visible meshes with 12 and 2
     * triangles give 42 vertices, 420 floats and a 1680-byte buffer.
     */
    static RenderData from(
        SceneMeshModel model,
        SpatialSceneComposer.Scene scene,
        SpatialSceneComposer.ViewState viewState,
        WalkthroughNavigator.Pose pose) {
      int visibleTriangles = 0;
      for (var mesh : model.meshes()) {
        if (visible(mesh.role(), viewState)) {
          visibleTriangles += mesh.triangleCount();
        }
      }
      var data = new float[visibleTriangles * 3 * FLOATS_PER_VERTEX];
      int offset = 0;
      SceneMeshModel.Bounds bounds = null;
      for (var mesh : model.meshes()) {
        if (!visible(mesh.role(), viewState)) {
          continue;
        }
        // Bounds cover only visible meshes, so hiding walls refits the camera to what remains.
        bounds = union(bounds, mesh.bounds());
        float red = mesh.color().red() / 255f;
        float green = mesh.color().green() / 255f;
        float blue = mesh.color().blue() / 255f;
        // Sketch mode darkens every channel by 18%; e.g. a channel of 200 becomes about 0.784,
        // then 0.643.
        if (viewState.sketch()) {
          red *= 0.82f;
          green *= 0.82f;
          blue *= 0.82f;
        }
        // Indices are read in groups of three, and all three vertices of a triangle share one face
        // normal, which gives flat shading.
        for (int index = 0; index < mesh.triangleIndices().size(); index += 3) {
          var a = mesh.vertices().get(mesh.triangleIndices().get(index));
          var b = mesh.vertices().get(mesh.triangleIndices().get(index + 1));
          var c = mesh.vertices().get(mesh.triangleIndices().get(index + 2));
          float[] normal = normal(a, b, c);
          offset = put(data, offset, a, normal, red, green, blue);
          offset = put(data, offset, b, normal, red, green, blue);
          offset = put(data, offset, c, normal, red, green, blue);
        }
      }
      // Thrown when no mesh passes the visibility filter, including an empty model; without bounds
      // the camera cannot be framed.
      if (bounds == null) {
        throw new IllegalStateException("visible metric scene is empty");
      }
      // glVertexAttribPointer with client-side arrays needs a direct buffer in native byte order;
      // the position is rewound to 0 after the bulk put.
      var buffer =
          ByteBuffer.allocateDirect(data.length * Float.BYTES)
              .order(ByteOrder.nativeOrder())
              .asFloatBuffer();
      ((Buffer) buffer.put(data)).position(0);
      var background = scene.palette().background();
      return new RenderData(
          buffer,
          visibleTriangles * 3,
          background.red() / 255f,
          background.green() / 255f,
          background.blue() / 255f,
          viewState,
          pose,
          bounds);
    }

    /**
     * Walls and openings share the walls toggle, furniture has its own, and every other role is
     * always drawn.
     */
    private static boolean visible(
        SceneMeshModel.Role role, SpatialSceneComposer.ViewState state) {
      if ((role == SceneMeshModel.Role.WALL || role == SceneMeshModel.Role.OPENING)
          && !state.wallsVisible()) {
        return false;
      }
      return role != SceneMeshModel.Role.FURNITURE || state.furnitureVisible();
    }

    /**
     * Writes one vertex in the 10-float layout with alpha fixed at 1 and returns the next free
     * offset.
     */
    private static int put(
        float[] data,
        int offset,
        SceneMeshModel.Vec3 point,
        float[] normal,
        float red,
        float green,
        float blue) {
      data[offset++] = (float) point.x();
      data[offset++] = (float) point.y();
      data[offset++] = (float) point.z();
      data[offset++] = normal[0];
      data[offset++] = normal[1];
      data[offset++] = normal[2];
      data[offset++] = red;
      data[offset++] = green;
      data[offset++] = blue;
      data[offset++] = 1f;
      return offset;
    }

    /**
     * Normalised cross product of edges b−a and c−a, which faces the viewer for counter-clockwise
     * winding, matching glFrontFace(GL_CCW). E.g. a=(0,0,0), b=(0,0,1), c=(1,0,0) gives (0,1,0). A
     * degenerate triangle, with length under 1e-12, gets the up normal rather than a division by
     * zero.
     */
    private static float[] normal(
        SceneMeshModel.Vec3 a, SceneMeshModel.Vec3 b, SceneMeshModel.Vec3 c) {
      double ux = b.x() - a.x();
      double uy = b.y() - a.y();
      double uz = b.z() - a.z();
      double vx = c.x() - a.x();
      double vy = c.y() - a.y();
      double vz = c.z() - a.z();
      double nx = uy * vz - uz * vy;
      double ny = uz * vx - ux * vz;
      double nz = ux * vy - uy * vx;
      double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
      if (length < 1e-12) {
        return new float[] {0f, 1f, 0f};
      }
      return new float[] {(float) (nx / length), (float) (ny / length), (float) (nz / length)};
    }

    /**
     * A null first box means nothing gathered yet, so the second is returned as is; otherwise the
     * axis-aligned box covering both.
     */
    private static SceneMeshModel.Bounds union(
        SceneMeshModel.Bounds first, SceneMeshModel.Bounds second) {
      if (first == null) {
        return second;
      }
      return new SceneMeshModel.Bounds(
          Math.min(first.minX(), second.minX()),
          Math.min(first.minY(), second.minY()),
          Math.min(first.minZ(), second.minZ()),
          Math.max(first.maxX(), second.maxX()),
          Math.max(first.maxY(), second.maxY()),
          Math.max(first.maxZ(), second.maxZ()));
    }
  }

  /** GL-thread renderer; the UI thread only replaces its pending payload. */
  private final class MetricRenderer implements GLSurfaceView.Renderer {
    /**
     * Transforms by a single MVP matrix; vertices already hold world coordinates, so there is no
     * separate model matrix.
     */
    private static final String VERTEX_SHADER =
        "uniform mat4 uMvp;\n"
            + "attribute vec3 aPosition;\n"
            + "attribute vec3 aNormal;\n"
            + "attribute vec4 aColor;\n"
            + "varying vec3 vNormal;\n"
            + "varying vec4 vColor;\n"
            + "void main(){ gl_Position=uMvp*vec4(aPosition,1.0); vNormal=aNormal; vColor=aColor; }";
    /**
     * Diffuse shading against one fixed light direction with an ambient floor: brightness runs
     * from 0.38 for faces turned away to 1.0 for faces toward the light.
     */
    private static final String FRAGMENT_SHADER =
        "precision mediump float;\n"
            + "varying vec3 vNormal;\n"
            + "varying vec4 vColor;\n"
            + "void main(){ float d=max(dot(normalize(vNormal),normalize(vec3(0.35,0.85,0.45))),0.0); "
            + "float l=0.38+0.62*d; gl_FragColor=vec4(vColor.rgb*l,vColor.a); }";
    private final RendererFrameTiming frameTiming = new RendererFrameTiming(240, 30);
    /**
     * Touched only on the GL thread; the last payload is redrawn when nothing new has arrived.
     */
    private RenderData active;
    /**
     * Written by submit on the UI thread and taken by drawFrame; volatile makes a new payload
     * visible across threads. A payload replaced before it is drawn is never shown.
     */
    private volatile RenderData pending;
    private int program;
    private int positionHandle;
    private int normalHandle;
    private int colorHandle;
    private int mvpHandle;
    /**
     * Start at 1 and are clamped to at least 1, so the aspect ratio never divides by zero.
     */
    private int width = 1;
    private int height = 1;
    private String glVersion = "";

    void submit(RenderData data) {
      pending = data;
    }

    String glVersion() {
      return glVersion;
    }

    String frameTimingSummary() {
      return frameTiming.snapshot().machineSummary();
    }

    /**
     * Runs for each new EGL context: readiness and timing start over, depth testing and back-face
     * culling are enabled, the program is linked and its attribute and uniform locations cached.
     * The readiness update is posted so the view and listener are touched on the UI thread; a
     * compile or link failure throws here on the GL thread.
     */
    @Override
    public void onSurfaceCreated(GL10 ignored, EGLConfig config) {
      renderReadiness.reset();
      frameTiming.reset();
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      GLES20.glDepthFunc(GLES20.GL_LEQUAL);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glCullFace(GLES20.GL_BACK);
      GLES20.glFrontFace(GLES20.GL_CCW);
      program = linkProgram(VERTEX_SHADER, FRAGMENT_SHADER);
      positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
      normalHandle = GLES20.glGetAttribLocation(program, "aNormal");
      colorHandle = GLES20.glGetAttribLocation(program, "aColor");
      mvpHandle = GLES20.glGetUniformLocation(program, "uMvp");
      var raw = GLES20.glGetString(GLES20.GL_VERSION);
      // Strips the "OpenGL ES" prefix; e.g. "OpenGL ES 3.2 build 7" becomes "3.2 build 7".
      glVersion = raw == null ? "" : raw.replace("OpenGL ES", "").trim();
      post(
          () -> {
            updateContentDescription();
            if (interactionListener != null) {
              interactionListener.onStatus(readinessMessage());
            }
          });
    }

    @Override
    public void onSurfaceChanged(GL10 ignored, int w, int h) {
      width = Math.max(1, w);
      height = Math.max(1, h);
      GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Timing is recorded in finally so a frame that throws still counts, with at least 1 ns. The
     * UI is refreshed only when recordFrame returns true, not on every frame.
     */
    @Override
    public void onDrawFrame(GL10 ignored) {
      long startedNanos = System.nanoTime();
      boolean sceneRendered;
      try {
        sceneRendered = drawFrame();
      } finally {
        frameTiming.recordFrameNanos(Math.max(1L, System.nanoTime() - startedNanos));
      }
      if (renderReadiness.recordFrame(sceneRendered)) {
        post(
            () -> {
              updateContentDescription();
              if (interactionListener != null) {
                interactionListener.onStatus(readinessMessage());
              }
            });
      }
    }

    private boolean drawFrame() {
      // Swaps in the newest payload if one is waiting; otherwise the previous one is drawn again.
      var incoming = pending;
      if (incoming != null) {
        active = incoming;
        pending = null;
      }
      // Before the first payload, or without a program, the surface is cleared to a fixed colour
      // and the frame reports no scene.
      if (active == null || program == 0) {
        GLES20.glClearColor(0.78f, 0.90f, 0.96f, 1f);
        GLES20.glClear(
            GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        return false;
      }
      GLES20.glClearColor(
          active.backgroundRed, active.backgroundGreen, active.backgroundBlue, 1f);
      GLES20.glClear(
          GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      GLES20.glUseProgram(program);
      // Aspect comes from the last surface size; e.g. 1080×2160 gives 0.5.
      var mvp = cameraMatrix(active, (float) width / (float) height);
      GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvp, 0);
      int stride = FLOATS_PER_VERTEX * Float.BYTES;
      ((Buffer) active.vertices).position(0);
      GLES20.glEnableVertexAttribArray(positionHandle);
      GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, stride, active.vertices);
      ((Buffer) active.vertices).position(3);
      GLES20.glEnableVertexAttribArray(normalHandle);
      GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, stride, active.vertices);
      ((Buffer) active.vertices).position(6);
      GLES20.glEnableVertexAttribArray(colorHandle);
      GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_FLOAT, false, stride, active.vertices);
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, active.vertexCount);
      GLES20.glDisableVertexAttribArray(positionHandle);
      GLES20.glDisableVertexAttribArray(normalHandle);
      GLES20.glDisableVertexAttribArray(colorHandle);
      // A payload whose visible meshes hold no triangles counts as not rendered.
      return active.vertexCount > 0;
    }

    /**
     * Shaders are deleted right after linking; GL only flags attached shaders for deletion, so the
     * linked program keeps working. On link failure the program is deleted and its info log goes
     * into the exception.
     */
    private int linkProgram(String vertex, String fragment) {
      int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertex);
      int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment);
      int result = GLES20.glCreateProgram();
      GLES20.glAttachShader(result, vertexShader);
      GLES20.glAttachShader(result, fragmentShader);
      GLES20.glLinkProgram(result);
      int[] status = new int[1];
      GLES20.glGetProgramiv(result, GLES20.GL_LINK_STATUS, status, 0);
      GLES20.glDeleteShader(vertexShader);
      GLES20.glDeleteShader(fragmentShader);
      if (status[0] == 0) {
        var log = GLES20.glGetProgramInfoLog(result);
        GLES20.glDeleteProgram(result);
        throw new IllegalStateException("OpenGL program link failed: " + log);
      }
      return result;
    }

    /**
     * A shader that fails to compile is deleted and its info log goes into the exception.
     */
    private int compileShader(int type, String source) {
      int shader = GLES20.glCreateShader(type);
      GLES20.glShaderSource(shader, source);
      GLES20.glCompileShader(shader);
      int[] status = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
      if (status[0] == 0) {
        var log = GLES20.glGetShaderInfoLog(shader);
        GLES20.glDeleteShader(shader);
        throw new IllegalStateException("OpenGL shader compile failed: " + log);
      }
      return shader;
    }

    /**
     * Both modes size the view from the payload's bounds. Walkthrough uses a 62° lens at the pose;
     * orbit uses 43° around the box centre. Far planes grow with the radius, e.g. radius 10 gives
     * 120 in walkthrough and 140 in orbit.
     */
    private float[] cameraMatrix(RenderData data, float aspect) {
      var bounds = data.bounds;
      float cx = (float) ((bounds.minX() + bounds.maxX()) / 2.0);
      float cz = (float) ((bounds.minZ() + bounds.maxZ()) / 2.0);
      float spanX = (float) (bounds.maxX() - bounds.minX());
      float spanY = (float) (bounds.maxY() - bounds.minY());
      float spanZ = (float) (bounds.maxZ() - bounds.minZ());
      // Radius is half the box diagonal, at least 2; e.g. spans 8, 3 and 6 give √109 ≈ 10.44, so
      // radius 5.22.
      float radius = Math.max(2f, (float) Math.sqrt(spanX * spanX + spanY * spanY + spanZ * spanZ) / 2f);
      float[] projection = new float[16];
      float[] view = new float[16];
      float[] result = new float[16];
      if (data.viewState.mode() == SpatialSceneComposer.ViewMode.WALKTHROUGH && data.pose != null) {
        // The plan's y axis maps to world z. The eye sits at 1.62 m and looks one unit ahead at
        // 1.48 m, so the gaze tilts about 8° down. It looks along WalkthroughNavigator's forward
        // direction (cos yaw, sin yaw), so yaw 0 faces +x; the orbit camera at yaw 0 sits on the
        // +z side looking back toward the centre.
        float x = (float) data.pose.x();
        float z = (float) data.pose.y();
        float yaw = (float) Math.toRadians(data.pose.yawDegrees());
        Matrix.perspectiveM(projection, 0, 62f, aspect, .05f, Math.max(80f, radius * 12f));
        Matrix.setLookAtM(
            view,
            0,
            x,
            1.62f,
            z,
            x + (float) Math.cos(yaw),
            1.48f,
            z + (float) Math.sin(yaw),
            0f,
            1f,
            0f);
      } else {
        float yaw = (float) Math.toRadians(data.viewState.yawDegrees());
        // Tilt adds up to 72° above an 18° base; e.g. tilt 0.5 gives 54°.
        float pitch = (float) Math.toRadians(18.0 + data.viewState.tilt() * 72.0);
        float verticalHalfFov = (float) Math.toRadians(43.0 * .5);
        float horizontalHalfFov = (float) Math.atan(Math.tan(verticalHalfFov) * aspect);
        // The smaller half-angle decides the fit, so a portrait screen is fitted by its width; at
        // aspect 0.5 the horizontal half-angle is about 11.1° against 21.5° vertical.
        float fitHalfFov = Math.min(verticalHalfFov, horizontalHalfFov);
        // Places the bounding sphere just inside that half-angle with a 12% margin, then divides
        // by zoom; radius 5.22 at 11.1° gives about 30.3, and zoom 2 halves it.
        float distance =
            radius / (float) Math.sin(fitHalfFov) * 1.12f / (float) data.viewState.zoom();
        float horizontal = (float) (distance * Math.cos(pitch));
        // Aims at 28% of the scene height above its lowest point rather than at the box centre.
        float target = (float) bounds.minY() + spanY * .28f;
        float eyeY = target + (float) (distance * Math.sin(pitch));
        Matrix.perspectiveM(projection, 0, 43f, aspect, .05f, Math.max(100f, radius * 14f));
        // Yaw 0 puts the eye on the +z side of the centre; yaw 90° moves it to the +x side.
        Matrix.setLookAtM(
            view,
            0,
            cx + (float) Math.sin(yaw) * horizontal,
            eyeY,
            cz + (float) Math.cos(yaw) * horizontal,
            cx,
            target,
            cz,
            0f,
            1f,
            0f);
      }
      // Projection times view gives the single matrix the vertex shader applies.
      Matrix.multiplyMM(result, 0, projection, 0, view, 0);
      return result;
    }
  }
}
