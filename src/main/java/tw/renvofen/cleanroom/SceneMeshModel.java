/*
 * Holds one floor's scene as validated metric triangle meshes and computes a SHA-256 fingerprint
 * of it at construction. Vec3 and Bounds reject non-finite coordinates. Mesh copies its lists and
 * checks its triangle indices against its vertices. The outer constructor rejects an empty mesh
 * list or a repeated mesh id, and only then hashes. An instance never changes after it is built:
 * withAdditionalMeshes makes a new model, so every check and the fingerprint run again instead of
 * being updated.
 */
package tw.renvofen.cleanroom;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class SceneMeshModel {
    public enum Unit { METERS }
    public enum Role { FLOOR, WALL, OPENING, FURNITURE, OBSERVED_SURFACE }

    /**
     * Rejects NaN and both infinities on every axis, so any vertex that exists can be bounded and
     * hashed without special cases.
     */
    public record Vec3(double x, double y, double z) {
        public Vec3(double x, double y, double z) {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                throw new IllegalArgumentException("finite metric vertex required");
            }
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * Each min must be no greater than its max; equal values are allowed, so a flat box or a
     * single-point box is valid.
     */
    public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        public Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            if (!Double.isFinite(minX) || !Double.isFinite(minY) || !Double.isFinite(minZ)
                    || !Double.isFinite(maxX) || !Double.isFinite(maxY) || !Double.isFinite(maxZ)
                    || minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("ordered finite metric bounds required");
            }
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /**
         * Inclusive on every face and widened by the tolerance on both sides: with minX 0, maxX 1
         * and tolerance 0.1, an x of 1.05 is inside and 1.2 is not. A negative or non-finite
         * tolerance throws instead of returning false.
         */
        public boolean contains(double x, double y, double z, double tolerance) {
            if (!Double.isFinite(tolerance) || tolerance < 0.0) {
                throw new IllegalArgumentException("non-negative finite tolerance required");
            }
            return x >= minX - tolerance && x <= maxX + tolerance
                    && y >= minY - tolerance && y <= maxY + tolerance
                    && z >= minZ - tolerance && z <= maxZ + tolerance;
        }

        /**
         * Starts from opposite infinities so the first vertex sets every min and max; because each
         * Vec3 is finite, the result always passes the Bounds checks. Null or empty input throws
         * IllegalArgumentException.
         */
        static Bounds of(List<Vec3> vertices) {
            if (vertices == null || vertices.isEmpty()) {
                throw new IllegalArgumentException("vertices required for bounds");
            }
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;
            for (Vec3 vertex : vertices) {
                minX = Math.min(minX, vertex.x());
                minY = Math.min(minY, vertex.y());
                minZ = Math.min(minZ, vertex.z());
                maxX = Math.max(maxX, vertex.x());
                maxY = Math.max(maxY, vertex.y());
                maxZ = Math.max(maxZ, vertex.z());
            }
            return new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    public record Mesh(String id, Role role, String sourceObjectId, List<Vec3> vertices,
            List<Integer> triangleIndices, SpatialSceneComposer.Rgb color, Bounds bounds) {

        /**
         * Derives the bounds from the vertices; Bounds.of runs before the canonical constructor's
         * null check, so a null or empty vertex list fails here with IllegalArgumentException
         * rather than NullPointerException.
         */
        public Mesh(String id, Role role, String sourceObjectId, List<Vec3> vertices,
                List<Integer> triangleIndices, SpatialSceneComposer.Rgb color) {
            this(id, role, sourceObjectId, vertices, triangleIndices, color, Bounds.of(vertices));
        }

        /**
         * Does not compare the given bounds with the vertices, so a caller that passes bounds
         * decides what they cover.
         */
        public Mesh(String id, Role role, String sourceObjectId, List<Vec3> vertices,
                List<Integer> triangleIndices, SpatialSceneComposer.Rgb color, Bounds bounds) {
            // Ids are stored trimmed, so " a " and "a" become the same id when the scene checks
            // for duplicates.
            String meshId = requireText(id, "mesh id required");
            String sourceId = requireText(sourceObjectId, "source object id required");
            Objects.requireNonNull(role, "mesh role required");
            // The copies are unmodifiable, so later changes to the caller's lists reach neither
            // the mesh nor the fingerprint; List.copyOf also throws on null elements.
            List<Vec3> vertexList = List.copyOf(Objects.requireNonNull(vertices, "mesh vertices required"));
            List<Integer> triangleList = List.copyOf(Objects.requireNonNull(triangleIndices, "triangle indices required"));
            Objects.requireNonNull(color, "mesh color required");
            Objects.requireNonNull(bounds, "mesh bounds required");
            // Needs at least three vertices and a non-zero multiple of three indices: four
            // vertices with six indices make two triangles, while seven indices throw.
            if (vertexList.size() < 3 || triangleList.isEmpty() || triangleList.size() % 3 != 0) {
                throw new IllegalArgumentException("mesh requires complete triangles");
            }
            // Every index must address a vertex, from 0 up to vertices.size() - 1; indices may
            // repeat or leave vertices unused.
            for (Integer index : triangleList) {
                if (index == null || index < 0 || index >= vertexList.size()) {
                    throw new IllegalArgumentException("triangle index outside vertex range");
                }
            }
            this.id = meshId;
            this.role = role;
            this.sourceObjectId = sourceId;
            this.vertices = vertexList;
            this.triangleIndices = triangleList;
            this.color = color;
            this.bounds = bounds;
        }

        /**
         * Exact, because the constructor guarantees a multiple of three indices.
         */
        public int triangleCount() { return triangleIndices.size() / 3; }
    }

    private final String projectId;
    private final String floorId;
    private final String planFingerprint;
    private final Unit unit;
    private final List<Mesh> meshes;
    /**
     * Computed once in the constructor from the trimmed fields and the meshes; mesh bounds are not
     * part of it.
     */
    private final String fingerprint;

    public SceneMeshModel(String projectId, String floorId, String planFingerprint,
            Unit unit, List<Mesh> meshes) {
        this.projectId = requireText(projectId, "scene project id required");
        this.floorId = requireText(floorId, "scene floor id required");
        this.planFingerprint = requireText(planFingerprint, "plan fingerprint required");
        this.unit = Objects.requireNonNull(unit, "scene unit required");
        this.meshes = List.copyOf(Objects.requireNonNull(meshes, "scene meshes required"));
        if (this.meshes.isEmpty()) {
            throw new IllegalArgumentException("scene meshes required");
        }
        // Linear search over the ids seen so far; the first repeated id, in list order, is named
        // in the exception.
        List<String> ids = new ArrayList<>();
        for (Mesh mesh : this.meshes) {
            if (ids.contains(mesh.id())) {
                throw new IllegalArgumentException("duplicate mesh id: " + mesh.id());
            }
            ids.add(mesh.id());
        }
        this.fingerprint = fingerprintOf(this.projectId, this.floorId,
                this.planFingerprint, this.unit, this.meshes);
    }

    public String projectId() { return projectId; }
    public String floorId() { return floorId; }
    public String planFingerprint() { return planFingerprint; }
    public Unit unit() { return unit; }
    public List<Mesh> meshes() { return meshes; }
    public String fingerprint() { return fingerprint; }

    /**
     * Appends after the existing meshes, keeping their order, and goes through the full
     * constructor. An added mesh whose id already exists therefore throws, and the result gets a
     * fresh fingerprint. An empty list yields an equal scene with the same fingerprint.
     */
    public SceneMeshModel withAdditionalMeshes(List<Mesh> additional) {
        Objects.requireNonNull(additional, "additional meshes required");
        List<Mesh> combined = new ArrayList<>(meshes);
        combined.addAll(additional);
        return new SceneMeshModel(projectId, floorId, planFingerprint, unit, combined);
    }

    public long meshCount(Role role) {
        Objects.requireNonNull(role, "mesh role required");
        return meshes.stream().filter(mesh -> mesh.role() == role).count();
    }

    public int triangleCount() {
        int total = 0;
        for (Mesh mesh : meshes) {
            // addExact throws ArithmeticException if the sum passes Integer.MAX_VALUE, instead of
            // wrapping to a negative count.
            total = Math.addExact(total, mesh.triangleCount());
        }
        return total;
    }

    /** SHA-256 hex digest over a canonical text form of the scene and all mesh geometry. */
    private static String fingerprintOf(String projectId, String floorId, String planFingerprint,
            Unit unit, List<Mesh> meshes) {
        // Both the field values and the mesh order shape this text, so reordering meshes changes
        // the fingerprint even when the geometry is identical.
        StringBuilder canonical = new StringBuilder(projectId).append('|').append(floorId)
                .append('|').append(planFingerprint).append('|').append(unit);
        for (Mesh mesh : meshes) {
            canonical.append("|M:").append(mesh.id()).append(':').append(mesh.role())
                    .append(':').append(mesh.sourceObjectId()).append(':')
                    .append(mesh.color().red()).append(',').append(mesh.color().green()).append(',')
                    .append(mesh.color().blue());
            // Double.toHexString writes each double exactly, so values that differ only in their
            // last bit, or 0.0 and -0.0, produce different text.
            for (Vec3 vertex : mesh.vertices()) {
                canonical.append("|V:")
                        .append(Double.toHexString(vertex.x())).append(',')
                        .append(Double.toHexString(vertex.y())).append(',')
                        .append(Double.toHexString(vertex.z()));
            }
            // A mesh's indices follow its vertices, each one prefixed by a comma.
            for (Integer index : mesh.triangleIndices()) {
                canonical.append(',').append(index);
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            // Each byte becomes two lowercase digits, high nibble first. A byte of -85 masks to
            // 171, which gives 10 ('a') and 11 ('b'), so the 32-byte digest yields 64 characters.
            char[] digits = "0123456789abcdef".toCharArray();
            char[] result = new char[digest.length * 2];
            for (int index = 0; index < digest.length; index++) {
                int value = digest[index] & 0xff;
                result[index * 2] = digits[value >>> 4];
                result[index * 2 + 1] = digits[value & 0x0f];
            }
            return new String(result);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * Returns the trimmed value; null, empty or whitespace-only input throws with the given
     * message.
     */
    private static String requireText(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value.trim();
    }
}
