/*
 * Writes one depth frame as a binary file under the app's files directory in depth-evidence,
 * hashing the bytes with SHA-256 as they are written. persist writes to a .tmp staging file, syncs
 * it to disk, renames it to a .d16 file, and returns an Artifact holding the content URI, hex
 * hash, size and file. resolve maps a requested file name back to a file inside that directory and
 * refuses names that lead outside it. delete removes the file of an Artifact that persist
 * returned.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import tw.renvofen.cleanroom.DepthFrameMeshBuilder;

/**
 * Persists depth frames as binary artifacts in app-private storage.
 *
 * <p>Each artifact stores the frame identity, capture time, dimensions, intrinsics,
 * camera-to-world pose, scale status, depth values in metres and confidence values,
 * together with the SHA-256 of the written bytes.
 */
final class DepthFrameArtifactStore {
    /**
     * Authority used as the host part of every content URI that contentUri builds.
     */
    static final String AUTHORITY = "tw.renvofen.cleanroom.app.depth";
    private static final String DIRECTORY = "depth-evidence";
    /**
     * Written first in each artifact, so a reader can tell this format apart from other files.
     */
    private static final String MAGIC = "RENVOFEN-DEPTH16-1";

    private final Context context;

    DepthFrameArtifactStore(Context context) {
        // Keeps the application context instead of the context passed in, which may be
        // shorter-lived.
        this.context = context.getApplicationContext();
    }

    Artifact persist(DepthFrameMeshBuilder.DepthFrame frame) throws IOException {
        if (frame == null) {
            throw new IllegalArgumentException("depth frame is required");
        }
        File directory = new File(context.getFilesDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create depth evidence directory");
        }
        // Frame ids that differ only in replaced characters, e.g. "a/b" and "a:b", both map to
        // "a_b" and so to the same file names.
        String safeId = safeFileName(frame.frameId());
        File target = new File(directory, safeId + ".d16");
        // Bytes go to the staging file first, so the .d16 name only appears after a complete
        // write.
        File staging = new File(directory, safeId + ".tmp");
        MessageDigest digest = sha256();
        long size;
        // Chain order is data, buffer, digest, file, so the digest sees exactly the bytes that
        // reach the file and the hash matches the file content.
        try (FileOutputStream fileOutput = new FileOutputStream(staging, false);
             DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                     new DigestOutputStream(fileOutput, digest)))) {
            // A reader must follow this order: UTF strings with length prefix, the capture time as
            // a long, width and height, four intrinsics, the pose doubles in row-major order, the
            // scale status name, then all depth and all confidence floats.
            output.writeUTF(MAGIC);
            output.writeUTF(frame.sessionId());
            output.writeUTF(frame.frameId());
            output.writeLong(frame.capturedAtEpochMillis());
            output.writeInt(frame.width());
            output.writeInt(frame.height());
            DepthFrameMeshBuilder.Intrinsics intrinsics = frame.intrinsics();
            output.writeDouble(intrinsics.fx());
            output.writeDouble(intrinsics.fy());
            output.writeDouble(intrinsics.cx());
            output.writeDouble(intrinsics.cy());
            for (double value : frame.cameraToWorld().rowMajor()) {
                output.writeDouble(value);
            }
            output.writeUTF(frame.scaleStatus().name());
            for (float depth : frame.depthMeters()) {
                output.writeFloat(depth);
            }
            for (float confidence : frame.confidence()) {
                output.writeFloat(confidence);
            }
            // Pushes the buffered bytes through the digest into the file; without it, sync and
            // length would miss data still held in the buffer.
            output.flush();
            fileOutput.getFD().sync();
            // Read after the flush, so the size counts every byte written.
            size = staging.length();
        } catch (IOException | RuntimeException failure) {
            staging.delete();
            throw failure;
        }
        // Commit only after the streams are closed.
        if (!staging.renameTo(target)) {
            staging.delete();
            throw new IOException("cannot commit depth evidence artifact");
        }
        // digest() completes the hash over all bytes that passed through the stream.
        return new Artifact(frame.frameId(), contentUri(target.getName()), hex(
                digest.digest()), size, target);
    }

    /**
     * A null artifact or a null file is ignored, and a failed delete is not reported.
     */
    void delete(Artifact artifact) {
        if (artifact != null && artifact.file() != null) {
            artifact.file().delete();
        }
    }

    /**
     * The name must use only letters, digits, dot, underscore and hyphen; ".." passes that check
     * but resolves to the parent of root and is refused, and root itself is refused because the
     * prefix includes a trailing separator.
     */
    static File resolve(Context context, String fileName) throws IOException {
        if (context == null || fileName == null || !fileName.matches("[A-Za-z0-9._-]+")) {
            throw new IOException("invalid depth artifact path");
        }
        File root = new File(context.getFilesDir(), DIRECTORY).getCanonicalFile();
        File file = new File(root, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("depth artifact path escapes directory");
        }
        return file;
    }

    private static String contentUri(String fileName) {
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(fileName)).toString();
    }

    /**
     * Every character outside the allowed set becomes an underscore, so the result passes the same
     * pattern that resolve checks; an empty id is rejected.
     */
    private static String safeFileName(String value) {
        String safe = value.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isBlank()) {
            throw new IllegalArgumentException("depth frame id has no safe filename");
        }
        return safe;
    }

    /**
     * Java platforms must provide SHA-256, so its absence is treated as an assertion failure
     * instead of a checked error.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, e.g. byte -1 gives "ff"; a 32-byte SHA-256 gives
     * 64 characters, which meets the pattern Artifact checks.
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            value.append(String.format(Locale.ROOT, "%02x", item));
        }
        return value.toString();
    }

    /**
     * Both write forms are overridden so that every byte, single or in an array, updates the
     * digest before it goes to the wrapped stream.
     */
    private static final class DigestOutputStream extends FilterOutputStream {
        private final MessageDigest digest;

        DigestOutputStream(OutputStream output, MessageDigest digest) {
            super(output);
            this.digest = digest;
        }

        @Override
        public void write(int value) throws IOException {
            digest.update((byte) value);
            out.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            digest.update(bytes, offset, length);
            out.write(bytes, offset, length);
        }
    }

    /**
     * Requires a non-blank frame id and URI, a 64-character lowercase hex hash, a positive size
     * and a non-null file.
     */
    record Artifact(String frameId, String contentUri, String sha256, long sizeBytes, File file) {
        Artifact {
            if (frameId == null || frameId.isBlank() || contentUri == null || contentUri.isBlank()
                    || sha256 == null || !sha256.matches("[0-9a-f]{64}") || sizeBytes <= 0L
                    || file == null) {
                throw new IllegalArgumentException("valid depth artifact metadata is required");
            }
        }
    }
}
