/*
 * Holds an in-memory list of panorama assembly records and answers which one was assembled most
 * recently for a project, or for a project and panorama group. Every public method is synchronized
 * on the catalog, so the list is read and changed by one caller at a time. Each record checks and
 * normalizes its own fields in its constructor before it can be added, using the same required and
 * sha helpers the catalog uses for its lookup arguments.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class PanoramaAssemblyCatalog {
    /**
     * Kept in insertion order and touched only inside synchronized methods of this instance.
     */
    private final List<Assembly> assemblies = new ArrayList<>();

    /**
     * Duplicates are found by a linear scan over every stored record, comparing ids that the
     * record constructor has already trimmed; the same instance is returned.
     */
    public synchronized Assembly add(Assembly assembly) {
        if (assembly == null) throw new IllegalArgumentException("assembly is required");
        if (assemblies.stream().anyMatch(existing -> existing.assemblyId().equals(assembly.assemblyId()))) {
            throw new IllegalArgumentException("assemblyId already exists: " + assembly.assemblyId());
        }
        assemblies.add(assembly);
        return assembly;
    }

    /**
     * The project id is trimmed before comparison, so " p1 " finds records stored as "p1"; the
     * result is empty when no record matches.
     */
    public synchronized Optional<Assembly> latestForProject(String projectId) {
        String requiredProject = required(projectId, "projectId");
        return assemblies.stream()
            .filter(assembly -> assembly.projectId().equals(requiredProject))
            .max(Comparator.comparingLong(Assembly::assembledAtEpochMillis));
    }

    /**
     * Both ids are trimmed, and among records matching both, the one with the largest
     * assembledAtEpochMillis is returned.
     */
    public synchronized Optional<Assembly> forGroup(String projectId, String panoramaGroupId) {
        String requiredProject = required(projectId, "projectId");
        String requiredGroup = required(panoramaGroupId, "panoramaGroupId");
        return assemblies.stream()
            .filter(assembly -> assembly.projectId().equals(requiredProject)
                && assembly.panoramaGroupId().equals(requiredGroup))
            .max(Comparator.comparingLong(Assembly::assembledAtEpochMillis));
    }

    public record Assembly(
        String assemblyId,
        String projectId,
        String panoramaGroupId,
        String fileName,
        String contentUri,
        String mimeType,
        long sizeBytes,
        String sha256,
        long assembledAtEpochMillis,
        int widthPixels,
        int heightPixels,
        String method,
        List<String> inputSha256
    ) {
        /**
         * Reassigning the parameters here means the stored components hold the trimmed or
         * lowercased values, not the raw arguments.
         */
        public Assembly {
            assemblyId = required(assemblyId, "assemblyId");
            projectId = required(projectId, "projectId");
            panoramaGroupId = required(panoramaGroupId, "panoramaGroupId");
            fileName = required(fileName, "fileName");
            contentUri = required(contentUri, "contentUri");
            if (!contentUri.startsWith("content://")) {
                throw new IllegalArgumentException("contentUri must use the content scheme");
            }
            mimeType = required(mimeType, "mimeType");
            // The image/ prefix is checked case-insensitively, but the trimmed value is stored
            // with its original case.
            if (!mimeType.toLowerCase(Locale.ROOT).startsWith("image/")) {
                throw new IllegalArgumentException("assembly mimeType must be image/*");
            }
            if (sizeBytes <= 0) throw new IllegalArgumentException("assembly file must not be empty");
            sha256 = sha(sha256, "sha256");
            if (assembledAtEpochMillis <= 0) {
                throw new IllegalArgumentException("assembledAtEpochMillis must be positive");
            }
            if (widthPixels <= 0 || heightPixels <= 0) {
                throw new IllegalArgumentException("assembly dimensions must be positive");
            }
            method = required(method, "method");
            if (inputSha256 == null || inputSha256.size() != 4) {
                throw new IllegalArgumentException("exactly four input hashes are required");
            }
            // Each input hash is trimmed, lowercased and format-checked before uniqueness is
            // tested.
            List<String> normalized = inputSha256.stream()
                .map(value -> sha(value, "inputSha256"))
                .collect(Collectors.toList());
            // Uniqueness is tested on the lowercased values, so the same hash written in upper and
            // lower case counts as a duplicate.
            Set<String> unique = new HashSet<>(normalized);
            if (unique.size() != 4) throw new IllegalArgumentException("input hashes must be unique");
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do
            // not reach the record.
            inputSha256 = List.copyOf(normalized);
        }
    }

    private static String sha(String value, String label) {
        // Trims, then lowercases, so padded or upper-case hex is accepted and stored in a single
        // form.
        String normalized = required(value, label).toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(label + " must be 64 hexadecimal characters");
        }
        return normalized;
    }

    private static String required(String value, String label) {
        // Blank means empty or whitespace only; the returned value is trimmed.
        if (value == null || value.isBlank()) throw new IllegalArgumentException(label + " is required");
        return value.trim();
    }
}
