/*
 * Describes a room style as an immutable value: a name, one to five RGB colors, ceiling, wall and
 * floor materials, furniture descriptors and at least one lighting layer. Each nested record
 * validates its own fields when it is built, and the profile then checks that every part is
 * present.
 */
package tw.renvofen.cleanroom;

import java.util.List;

public record StyleProfile(
        String name,
        List<Color> palette,
        SurfaceMaterial ceiling,
        SurfaceMaterial wall,
        SurfaceMaterial floor,
        FurnitureLanguage furniture,
        List<LightingLayer> lighting
) {
    public StyleProfile {
        // Any missing part, blank name, empty or over-five palette, or empty lighting list gets
        // the same message.
        if (name == null || name.isBlank() || palette == null || palette.isEmpty() || palette.size() > 5 || ceiling == null
                || wall == null || floor == null || furniture == null || lighting == null || lighting.isEmpty()) {
            throw new IllegalArgumentException("complete style DNA required");
        }
        // List.copyOf makes the lists unmodifiable and throws NullPointerException on a null
        // element.
        palette = List.copyOf(palette);
        lighting = List.copyOf(lighting);
    }

    public record Color(String role, int red, int green, int blue) {
        public Color {
            // Each channel must be 0 to 255 inclusive.
            if (role == null || role.isBlank() || red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
                throw new IllegalArgumentException("valid color required");
            }
        }
    }

    public record SurfaceMaterial(String category, String finish, double reflectance) {
        public SurfaceMaterial {
            if (category == null || category.isBlank() || finish == null || finish.isBlank()
                    || !Double.isFinite(reflectance) || reflectance < 0 || reflectance > 1) {
                throw new IllegalArgumentException("valid material required");
            }
        }
    }

    public record FurnitureLanguage(String geometry, String lineWeight, String legStyle, String density) {
        public FurnitureLanguage {
            if (geometry == null || geometry.isBlank() || lineWeight == null || lineWeight.isBlank()
                    || legStyle == null || legStyle.isBlank() || density == null || density.isBlank()) {
                throw new IllegalArgumentException("furniture language required");
            }
        }
    }

    public record LightingLayer(String purpose, int kelvin, boolean dimmable) {
        public LightingLayer {
            // The kelvin range is inclusive: 2700 passes, 1500 throws.
            if (purpose == null || purpose.isBlank() || kelvin < 1800 || kelvin > 6500) {
                throw new IllegalArgumentException("valid lighting layer required");
            }
        }
    }
}
