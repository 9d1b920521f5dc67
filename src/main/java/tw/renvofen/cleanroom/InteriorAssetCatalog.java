/*
 * Turns coarse material and furniture observations into fixed, repeatable descriptions.
 * materialFor picks a surface pattern, spacing, roughness and joint color from a material's
 * category and reflectance. furnitureFor picks an archetype from a furniture category and lays out
 * box parts inside the item's width, depth and height. Both classify by lowercase substring tests
 * over English and Chinese keywords, and the first test that matches wins. The methods share no
 * state, and the nested records check their own values and throw IllegalArgumentException on bad
 * ones.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Converts coarse object/material observations into deterministic indoor
 * representations: repeatable surface patterns and furniture-specific part models.
 */
public final class InteriorAssetCatalog {
    public MaterialSurface materialFor(StyleProfile.SurfaceMaterial material) {
        Objects.requireNonNull(material, "material required");
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is, so keyword
        // matching gives the same result on every machine.
        String category = material.category().toLowerCase(Locale.ROOT);
        Pattern pattern = Pattern.SOLID;
        double spacing = 1.0;
        // Wood is tested before stone and tile, so a category such as "stone-look wood" becomes
        // WOOD_PLANK; a category matching none of them stays SOLID with 1.0 m spacing.
        if (category.contains("wood") || category.contains("木")) {
            pattern = Pattern.WOOD_PLANK;
            spacing = 0.18;
        } else if (category.contains("stone") || category.contains("石")) {
            pattern = Pattern.STONE_SLAB;
            spacing = 1.2;
        } else if (category.contains("tile") || category.contains("磚")) {
            pattern = Pattern.TILE_GRID;
            spacing = 0.6;
        }
        // Roughness is the inverse of reflectance, held to [0.08, 1]. For example, reflectance
        // 0.95 gives 0.05, raised to 0.08, and reflectance -0.2 gives 1.2, cut to 1.0. A NaN
        // reflectance passes through clamp and is rejected by MaterialSurface.
        double roughness = clamp(1.0 - material.reflectance(), 0.08, 1.0);
        // Only WOOD_PLANK gets the first joint color; SOLID, STONE_SLAB and TILE_GRID all share
        // the second.
        SpatialSceneComposer.Rgb joint = pattern == Pattern.WOOD_PLANK
                ? new SpatialSceneComposer.Rgb(108, 82, 58)
                : new SpatialSceneComposer.Rgb(142, 146, 147);
        return new MaterialSurface(pattern, spacing, roughness, joint);
    }

    public FurnitureComponent furnitureFor(SpatialSceneComposer.FurnitureVolume item) {
        Objects.requireNonNull(item, "furniture volume required");
        FurnitureArchetype type = archetype(item.category());
        List<Part> parts = switch (type) {
            case SOFA -> sofa(item);
            case BED -> bed(item);
            case CHAIR -> chair(item);
            case TABLE -> table(item);
            case CABINET -> cabinet(item);
            // GENERIC is a single box filling the whole volume from the origin at neutral shade 1.
            case GENERIC -> List.of(new Part("body", 0, 0, 0, item.widthMeters(),
                    item.depthMeters(), item.heightMeters(), 1));
        };
        return new FurnitureComponent(item.id(), type, parts);
    }

    /**
     * Test order decides overlaps: "bedside table" contains "bed" and becomes BED, "sofa bed"
     * becomes SOFA, and "desk chair" becomes TABLE because desk is checked before chair.
     */
    private static FurnitureArchetype archetype(String category) {
        String c = category.toLowerCase(Locale.ROOT);
        if (c.contains("sofa") || c.contains("沙發")) return FurnitureArchetype.SOFA;
        if (c.contains("bed") || c.contains("床")) return FurnitureArchetype.BED;
        if (c.contains("table") || c.contains("desk") || c.contains("桌")) return FurnitureArchetype.TABLE;
        if (c.contains("cabinet") || c.contains("shelf") || c.contains("櫃") || c.contains("架"))
            return FurnitureArchetype.CABINET;
        if (c.contains("chair") || c.contains("椅")) return FurnitureArchetype.CHAIR;
        return FurnitureArchetype.GENERIC;
    }

    /**
     * The top's thickness is 18% of the height and each side of the square legs is 14% of the
     * shorter footprint side, both capped at 0.09 m. For 1.2 × 0.6 × 0.75 this gives top 0.09 and
     * leg 0.084, with inset 0.072, so the legs sit at x 0.072/1.044 and y 0.072/0.444.
     */
    private static List<Part> table(SpatialSceneComposer.FurnitureVolume item) {
        double top = Math.min(0.09, item.heightMeters() * 0.18);
        double leg = Math.min(0.09, Math.min(item.widthMeters(), item.depthMeters()) * 0.14);
        double inset = Math.min(0.09, Math.min(item.widthMeters(), item.depthMeters()) * 0.12);
        List<Part> parts = new ArrayList<>();
        parts.add(new Part("top", 0, 0, item.heightMeters() - top,
                item.widthMeters(), item.depthMeters(), top, 1.0));
        // The legs rise exactly to the underside of the top, 0.66 m in the example above.
        double legHeight = item.heightMeters() - top;
        // The nested two-value loops place one leg in each of the four corners.
        for (double x : new double[] { inset, item.widthMeters() - inset - leg })
            for (double y : new double[] { inset, item.depthMeters() - inset - leg })
                parts.add(new Part("leg", x, y, 0, leg, leg, legHeight, 0.78));
        return parts;
    }

    /**
     * Arms and back are capped at 0.18 m. For 2.0 × 0.9 × 0.85 the seat spans x 0.18–1.82 and is
     * 0.72 deep, the back is 0.63 tall, and each arm is about 0.53 tall.
     */
    private static List<Part> sofa(SpatialSceneComposer.FurnitureVolume item) {
        double arm = Math.min(0.18, item.widthMeters() * 0.12);
        double back = Math.min(0.18, item.depthMeters() * 0.22);
        return List.of(
                new Part("seat", arm, 0, 0.22, item.widthMeters() - 2 * arm,
                        item.depthMeters() - back, Math.min(0.22, item.heightMeters() * 0.30), 1.05),
                new Part("back", 0, item.depthMeters() - back, 0.22, item.widthMeters(),
                        back, Math.max(0.20, item.heightMeters() - 0.22), 0.82),
                new Part("left-arm", 0, 0, 0.20, arm, item.depthMeters(),
                        Math.max(0.25, item.heightMeters() * 0.62), 0.92),
                new Part("right-arm", item.widthMeters() - arm, 0, 0.20, arm, item.depthMeters(),
                        Math.max(0.25, item.heightMeters() * 0.62), 0.92));
    }

    /**
     * The mattress sits on the 0.18 m base, inset 0.04 m on each side, and the 0.10 m headboard
     * spans the far edge from the floor to the full height. Width or depth of 0.08 m or less makes
     * Part reject the mattress.
     */
    private static List<Part> bed(SpatialSceneComposer.FurnitureVolume item) {
        return List.of(
                new Part("base", 0, 0, 0, item.widthMeters(), item.depthMeters(), 0.18, 0.75),
                new Part("mattress", 0.04, 0.04, 0.18, item.widthMeters() - 0.08,
                        item.depthMeters() - 0.08, Math.max(0.16, item.heightMeters() - 0.25), 1.12),
                new Part("headboard", 0, item.depthMeters() - 0.10, 0,
                        item.widthMeters(), 0.10, item.heightMeters(), 0.84));
    }

    /**
     * The front panel covers the y = 0 face, inset 0.03 m at the sides and 0.04 m at top and
     * bottom, so the height must exceed 0.08 m.
     */
    private static List<Part> cabinet(SpatialSceneComposer.FurnitureVolume item) {
        return List.of(
                new Part("carcass", 0, 0, 0, item.widthMeters(), item.depthMeters(), item.heightMeters(), 0.88),
                new Part("front", 0.03, 0, 0.04, item.widthMeters() - 0.06, Math.min(0.04, item.depthMeters()),
                        item.heightMeters() - 0.08, 1.08));
    }

    /**
     * The seat slab spans z 0.42–0.50, the back starts at the seat's top surface, and the 0.42 m
     * legs reach exactly to the seat's underside.
     */
    private static List<Part> chair(SpatialSceneComposer.FurnitureVolume item) {
        double leg = Math.min(0.06, Math.min(item.widthMeters(), item.depthMeters()) * 0.14);
        List<Part> parts = new ArrayList<>();
        parts.add(new Part("seat", 0, 0, 0.42, item.widthMeters(), item.depthMeters(), 0.08, 1.0));
        parts.add(new Part("back", 0, item.depthMeters() - 0.08, 0.50,
                item.widthMeters(), 0.08, Math.max(0.20, item.heightMeters() - 0.50), 0.85));
        for (double x : new double[] { 0.04, item.widthMeters() - 0.04 - leg })
            for (double y : new double[] { 0.04, item.depthMeters() - 0.04 - leg })
                parts.add(new Part("leg", x, y, 0, leg, leg, 0.42, 0.72));
        return parts;
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }

    public enum Pattern { SOLID, WOOD_PLANK, STONE_SLAB, TILE_GRID }

    public enum FurnitureArchetype { GENERIC, TABLE, SOFA, BED, CABINET, CHAIR }

    /**
     * The compact constructor requires finite, positive spacing and roughness within [0, 1].
     */
    public record MaterialSurface(Pattern pattern, double spacingMeters,
                                  double roughness, SpatialSceneComposer.Rgb jointColor) {
        public MaterialSurface {
            Objects.requireNonNull(pattern, "pattern required");
            Objects.requireNonNull(jointColor, "joint color required");
            if (!Double.isFinite(spacingMeters) || spacingMeters <= 0
                    || !Double.isFinite(roughness) || roughness < 0 || roughness > 1)
                throw new IllegalArgumentException("bounded material pattern required");
        }
    }

    /**
     * Offsets are measured from the item's origin and may be any finite value; sizes must be
     * positive, and the shade must be above 0 and at most 1.5.
     */
    public record Part(String role, double xOffset, double yOffset, double zOffset,
                       double widthMeters, double depthMeters, double heightMeters,
                       double shadeFactor) {
        public Part {
            if (role == null || role.isBlank() || !Double.isFinite(xOffset)
                    || !Double.isFinite(yOffset) || !Double.isFinite(zOffset)
                    || !Double.isFinite(widthMeters) || widthMeters <= 0
                    || !Double.isFinite(depthMeters) || depthMeters <= 0
                    || !Double.isFinite(heightMeters) || heightMeters <= 0
                    || !Double.isFinite(shadeFactor) || shadeFactor <= 0 || shadeFactor > 1.5)
                throw new IllegalArgumentException("valid parametric furniture part required");
        }
    }

    public record FurnitureComponent(String id, FurnitureArchetype archetype, List<Part> parts) {
        public FurnitureComponent {
            if (id == null || id.isBlank() || archetype == null || parts == null || parts.isEmpty())
                throw new IllegalArgumentException("furniture component requires parts");
            // List.copyOf stores an unmodifiable list and throws NullPointerException if any part
            // is null.
            parts = List.copyOf(parts);
        }
    }
}
