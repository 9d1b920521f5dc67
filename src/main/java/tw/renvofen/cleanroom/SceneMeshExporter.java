/*
 * Serializes a mesh builder result, which is a vertex list plus a flat list of triangle indices
 * taken three at a time, into Wavefront OBJ or ASCII PLY text. It can also read OBJ text back, but
 * only far enough to count its vertex and face lines. Both writers pass the caller's comment
 * through sanitizeComment so it stays on one header line, and both label the unit as meters.
 * Running parseObj on toObj output reports one vertex per vertex and one face per complete index
 * triple.
 */
package tw.renvofen.cleanroom;

import java.util.List;
import java.util.Objects;

/**
 * Export serializers for canonical scene-space meshes.
 */
public final class SceneMeshExporter {
    private SceneMeshExporter() {}

    /**
     * OBJ face indices are 1-based, so each stored 0-based index is written plus one; the triple
     * 0, 1, 2 becomes the line "f 1 2 3".
     */
    public static String toObj(DepthFrameMeshBuilder.Result result, String comment) {
        Objects.requireNonNull(result, "mesh result required");
        List<SceneMeshModel.Vec3> vertices = result.vertices();
        List<Integer> triangles = result.triangleIndices();
        StringBuilder out = new StringBuilder();
        out.append("# ").append(sanitizeComment(comment)).append('\n');
        out.append("# unit: meters\n");
        for (SceneMeshModel.Vec3 vertex : vertices) {
            out.append("v ")
                .append(Double.toString(vertex.x())).append(' ')
                .append(Double.toString(vertex.y())).append(' ')
                .append(Double.toString(vertex.z())).append('\n');
        }
        // The i + 2 bound skips a trailing group of fewer than three indices, so seven indices
        // give two faces.
        for (int i = 0; i + 2 < triangles.size(); i += 3) {
            out.append("f ")
                .append(triangles.get(i) + 1).append(' ')
                .append(triangles.get(i + 1) + 1).append(' ')
                .append(triangles.get(i + 2) + 1).append('\n');
        }
        return out.toString();
    }

    public static String toPlyAscii(DepthFrameMeshBuilder.Result result, String comment) {
        Objects.requireNonNull(result, "mesh result required");
        List<SceneMeshModel.Vec3> vertices = result.vertices();
        List<Integer> triangles = result.triangleIndices();
        // Integer division rounds down, so the declared face count matches the loop below, which
        // also ignores a trailing partial triple.
        int faceCount = triangles.size() / 3;
        StringBuilder out = new StringBuilder();
        out.append("ply\n");
        out.append("format ascii 1.0\n");
        out.append("comment ").append(sanitizeComment(comment)).append('\n');
        out.append("comment unit meters\n");
        out.append("element vertex ").append(vertices.size()).append('\n');
        out.append("property float x\n");
        out.append("property float y\n");
        out.append("property float z\n");
        out.append("element face ").append(faceCount).append('\n');
        out.append("property list uchar int vertex_indices\n");
        out.append("end_header\n");
        for (SceneMeshModel.Vec3 vertex : vertices) {
            out.append(Double.toString(vertex.x())).append(' ')
               .append(Double.toString(vertex.y())).append(' ')
               .append(Double.toString(vertex.z())).append('\n');
        }
        // PLY keeps 0-based indices, and each face line starts with its vertex count, 3.
        for (int i = 0; i + 2 < triangles.size(); i += 3) {
            out.append("3 ")
               .append(triangles.get(i)).append(' ')
               .append(triangles.get(i + 1)).append(' ')
               .append(triangles.get(i + 2)).append('\n');
        }
        return out.toString();
    }

    /**
     * Counts the vertex and face lines of a serialized OBJ.
     */
    public static Parsed parseObj(String obj) {
        if (obj == null) throw new IllegalArgumentException("OBJ text required");
        int vertexCount = 0;
        int faceCount = 0;
        // Lines are stripped first, so indented records count too; "vn" or "vt" lines do not match
        // because the letter must be followed by a space or end the line.
        for (String line : obj.split("\n", -1)) {
            String trimmed = line.strip();
            if (trimmed.startsWith("v ") || trimmed.equals("v")) vertexCount++;
            else if (trimmed.startsWith("f ") || trimmed.equals("f")) faceCount++;
        }
        return new Parsed(vertexCount, faceCount);
    }

    private static String sanitizeComment(String comment) {
        // Null becomes empty, and carriage returns and line feeds become spaces so the comment
        // cannot break out of its single header line.
        String text = comment == null ? "" : comment;
        return text.replace("\r", " ").replace("\n", " ");
    }

    public record Parsed(int vertexCount, int faceCount) {}
}
