/*
 * Turns a floor plan and an optional style profile into an immutable scene. compose first picks
 * main and accent colours, then builds a six-colour Palette from material keywords and the first
 * lighting layer. It then maps each plan furniture item to a FurnitureVolume whose height and
 * colour come from keyword checks on its category. Derived colours come from blend, which clamps
 * its weight and rounds each channel so results stay within Rgb's 0..255 check. ViewState is a
 * separate immutable camera model, and each of its changes returns a new instance that is checked
 * again by its constructor.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class SpatialSceneComposer {

    public Scene compose(PlanModel plan, StyleProfile style) {
        Objects.requireNonNull(plan, "plan required");
        // With no style, fixed default colours are used throughout; otherwise the main and accent
        // roles are looked up, falling back to palette positions 0 and 1.
        Rgb main = style == null ? new Rgb(210, 214, 212) : colorForRole(style, "main", 0);
        Rgb accent = style == null ? new Rgb(188, 116, 62) : colorForRole(style, "accent", 1);
        String floorCategory = style == null ? "neutral" : style.floor().category();
        String floorFinish = style == null ? "matte" : style.floor().finish();
        // Arguments are floor, wall, ceiling, furniture, accent, background; furniture is main
        // pulled 35% toward accent, so with no style its red channel is 210*0.65 + 188*0.35 =
        // 202.3, rounded to 202.
        Palette palette = new Palette(
            materialColor(floorCategory, main),
            style == null ? new Rgb(232, 233, 229) : materialColor(style.wall().category(), main),
            style == null ? new Rgb(246, 246, 242) : materialColor(style.ceiling().category(), main),
            blend(main, accent, 0.35),
            accent,
            backgroundFor(style)
        );
        List<FurnitureVolume> volumes = new ArrayList<>();
        // Plan order is kept, and each item's id, category, position and footprint pass through
        // unchanged; the FurnitureVolume constructor rejects blank ids or non-positive sizes.
        for (PlanModel.Furniture item : plan.furniture()) {
            volumes.add(new FurnitureVolume(
                item.id(),
                item.category(),
                item.x(),
                item.y(),
                item.widthMeters(),
                item.depthMeters(),
                heightFor(item.category()),
                furnitureColor(item.category(), palette)
            ));
        }
        // The summary always contains the separator, so it is never blank and satisfies the Scene
        // constructor.
        return new Scene(palette, volumes, floorCategory + " / " + floorFinish);
    }

    /**
     * The first palette entry whose role matches ignoring case wins; later duplicates are ignored.
     */
    private static Rgb colorForRole(StyleProfile style, String role, int fallbackIndex) {
        for (StyleProfile.Color color : style.palette()) {
            if (role.equalsIgnoreCase(color.role())) {
                return new Rgb(color.red(), color.green(), color.blue());
            }
        }
        // With no matching role the index is clamped to the last entry, so a one-colour palette
        // serves both roles; an empty palette gives get(-1), which throws.
        StyleProfile.Color fallback = style.palette().get(Math.min(fallbackIndex, style.palette().size() - 1));
        return new Rgb(fallback.red(), fallback.green(), fallback.blue());
    }

    /**
     * Checks run in order and the first keyword match wins, so a category naming both wood and
     * tile is treated as wood; lowercasing with Locale.ROOT makes the English keywords
     * case-insensitive, and unmatched categories return main unchanged.
     */
    private static Rgb materialColor(String category, Rgb main) {
        String value = category.toLowerCase(Locale.ROOT);
        if (value.contains("wood") || value.contains("木")) {
            return blend(main, new Rgb(166, 127, 84), 0.52);
        }
        if (value.contains("stone") || value.contains("石")) {
            return blend(main, new Rgb(157, 162, 164), 0.58);
        }
        if (value.contains("tile") || value.contains("磚")) {
            return blend(main, new Rgb(184, 193, 196), 0.5);
        }
        if (value.contains("paint") || value.contains("plaster") || value.contains("漆")) {
            return blend(main, new Rgb(236, 236, 232), 0.62);
        }
        return main;
    }

    private static Rgb backgroundFor(StyleProfile style) {
        // No style or no lighting layers falls back to the same cool colour used for layers above
        // 3200.
        if (style == null || style.lighting().isEmpty()) {
            return new Rgb(206, 235, 248);
        }
        // Warm first light layer (3200 K or below) gives a warm backdrop.
        double kelvin = style.lighting().get(0).kelvin();
        return kelvin <= 3200 ? new Rgb(238, 229, 210) : new Rgb(206, 235, 248);
    }

    /**
     * Order decides overlaps, so a category containing both sofa and table takes the sofa branch;
     * tables start from the floor colour and storage from the wall colour, tying furniture to the
     * room surfaces.
     */
    private static Rgb furnitureColor(String category, Palette palette) {
        String value = category.toLowerCase(Locale.ROOT);
        if (value.contains("sofa") || value.contains("沙發") || value.contains("bed") || value.contains("床")) {
            return blend(palette.furniture(), palette.accent(), 0.30);
        }
        if (value.contains("table") || value.contains("desk") || value.contains("桌")) {
            return blend(palette.floor(), palette.accent(), 0.25);
        }
        if (value.contains("cabinet") || value.contains("shelf") || value.contains("櫃") || value.contains("架")) {
            return blend(palette.wall(), palette.accent(), 0.46);
        }
        return palette.furniture();
    }

    /**
     * Heights are in metres and the first match wins, so a sofa bed gets 0.85 and anything
     * unmatched gets 0.80.
     */
    private static double heightFor(String category) {
        String value = category.toLowerCase(Locale.ROOT);
        if (value.contains("cabinet") || value.contains("wardrobe") || value.contains("高櫃") || value.contains("衣櫃")) {
            return 2.10;
        }
        if (value.contains("shelf") || value.contains("書櫃") || value.contains("層架")) {
            return 1.80;
        }
        if (value.contains("sofa") || value.contains("沙發")) {
            return 0.85;
        }
        if (value.contains("bed") || value.contains("床")) {
            return 0.55;
        }
        if (value.contains("table") || value.contains("desk") || value.contains("桌")) {
            return 0.75;
        }
        if (value.contains("chair") || value.contains("椅")) {
            return 0.90;
        }
        return 0.80;
    }

    /**
     * Clamping the weight to 0..1 keeps each channel between the two inputs, so the result always
     * passes Rgb's range check; weight 0 returns first and 1 returns second.
     */
    private static Rgb blend(Rgb first, Rgb second, double secondWeight) {
        double weight = clamp(secondWeight, 0.0, 1.0);
        return new Rgb(
            (int) Math.round(first.red() * (1.0 - weight) + second.red() * weight),
            (int) Math.round(first.green() * (1.0 - weight) + second.green() * weight),
            (int) Math.round(first.blue() * (1.0 - weight) + second.blue() * weight)
        );
    }

    /**
     * Java's % keeps the dividend's sign, so negatives are shifted up: -30 becomes 330 and 725
     * becomes 5.
     */
    private static double normalizeDegrees(double value) {
        double normalized = value % 360.0;
        return normalized < 0.0 ? 360.0 + normalized : normalized;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public enum ViewMode {
        BIRD_EYE,
        WALKTHROUGH
    }

    /**
     * Every modifier returns a new instance built through the validating constructor.
     */
    public record ViewState(
        ViewMode mode,
        double yawDegrees,
        double tilt,
        double zoom,
        boolean wallsVisible,
        boolean sketch,
        boolean furnitureVisible
    ) {
        public ViewState {
            Objects.requireNonNull(mode, "view mode required");
            // Tilt and zoom must already lie in range here; the adjust methods clamp first so they
            // never trip this check, while direct construction can throw.
            if (!Double.isFinite(yawDegrees)
                || !Double.isFinite(tilt)
                || !Double.isFinite(zoom)
                || tilt < 0.16
                || tilt > 0.72
                || zoom < 0.60
                || zoom > 2.40) {
                throw new IllegalArgumentException("bounded finite camera state required");
            }
            // Yaw is unbounded on input and reduced to [0, 360), so rotate can add freely.
            yawDegrees = normalizeDegrees(yawDegrees);
        }

        public static ViewState birdEye() {
            return new ViewState(ViewMode.BIRD_EYE, 8.0, 0.68, 1.0, true, false, true);
        }

        /**
         * Switching mode resets tilt and zoom to that mode's preset but keeps yaw and the three
         * visibility flags.
         */
        public ViewState withMode(ViewMode next) {
            return next == ViewMode.WALKTHROUGH
                ? new ViewState(next, yawDegrees, 0.24, 1.55, wallsVisible, sketch, furnitureVisible)
                : new ViewState(next, yawDegrees, 0.68, 1.0, wallsVisible, sketch, furnitureVisible);
        }

        /**
         * 350 rotated by 20 gives 370, stored as 10.
         */
        public ViewState rotate(double deltaDegrees) {
            return new ViewState(mode, yawDegrees + deltaDegrees, tilt, zoom, wallsVisible, sketch, furnitureVisible);
        }

        /**
         * Clamping keeps the result inside the constructor's bounds: 0.70 plus 0.10 yields 0.72
         * instead of throwing.
         */
        public ViewState adjustTilt(double delta) {
            return new ViewState(
                mode,
                yawDegrees,
                clamp(tilt + delta, 0.16, 0.72),
                zoom,
                wallsVisible,
                sketch,
                furnitureVisible
            );
        }

        public ViewState adjustZoom(double delta) {
            return new ViewState(mode, yawDegrees, tilt, clamp(zoom + delta, 0.60, 2.40), wallsVisible, sketch, furnitureVisible);
        }

        public ViewState toggleWalls() {
            return new ViewState(mode, yawDegrees, tilt, zoom, !wallsVisible, sketch, furnitureVisible);
        }

        public ViewState toggleSketch() {
            return new ViewState(mode, yawDegrees, tilt, zoom, wallsVisible, !sketch, furnitureVisible);
        }

        public ViewState toggleFurniture() {
            return new ViewState(mode, yawDegrees, tilt, zoom, wallsVisible, sketch, !furnitureVisible);
        }

        /**
         * Unlike birdEye(), this keeps the current visibility flags.
         */
        public ViewState resetBirdEye() {
            return new ViewState(ViewMode.BIRD_EYE, 8.0, 0.68, 1.0, wallsVisible, sketch, furnitureVisible);
        }
    }

    public record Rgb(int red, int green, int blue) {
        public Rgb {
            if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
                throw new IllegalArgumentException("RGB channels must be 0..255");
            }
        }
    }

    public record Palette(Rgb floor, Rgb wall, Rgb ceiling, Rgb furniture, Rgb accent, Rgb background) {
        public Palette {
            Objects.requireNonNull(floor);
            Objects.requireNonNull(wall);
            Objects.requireNonNull(ceiling);
            Objects.requireNonNull(furniture);
            Objects.requireNonNull(accent);
            Objects.requireNonNull(background);
        }
    }

    public record FurnitureVolume(
        String id,
        String category,
        double x,
        double y,
        double widthMeters,
        double depthMeters,
        double heightMeters,
        Rgb color
    ) {
        public FurnitureVolume {
            if (id == null || id.isBlank()
                || category == null || category.isBlank()
                || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(widthMeters) || widthMeters <= 0.0
                || !Double.isFinite(depthMeters) || depthMeters <= 0.0
                || !Double.isFinite(heightMeters) || heightMeters <= 0.0
                || color == null) {
                throw new IllegalArgumentException("valid furniture volume required");
            }
        }
    }

    public record Scene(Palette palette, List<FurnitureVolume> furniture, String materialSummary) {
        public Scene {
            Objects.requireNonNull(palette, "palette required");
            // List.copyOf makes the scene's list unmodifiable and independent of the caller's
            // list, and throws on null elements.
            furniture = List.copyOf(Objects.requireNonNull(furniture, "furniture required"));
            if (materialSummary == null || materialSummary.isBlank()) {
                throw new IllegalArgumentException("material summary required");
            }
        }
    }
}
