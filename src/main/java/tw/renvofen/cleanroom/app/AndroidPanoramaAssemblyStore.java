/*
 * Keeps panorama assembly metadata as a set of encoded strings in a private SharedPreferences
 * file. save checks a new assembly by rebuilding the catalog from every stored record and adding
 * it, then writes the enlarged set synchronously. loadCatalog decodes each record back into a
 * fresh PanoramaAssemblyCatalog. Each record has 13 pipe-separated fields, with the text fields
 * Base64url-encoded so that the separators cannot appear inside them.
 */
package tw.renvofen.cleanroom.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import tw.renvofen.cleanroom.PanoramaAssemblyCatalog;

final class AndroidPanoramaAssemblyStore {
    private static final String FILE = "cleanroom-panorama-assemblies-v1";
    private static final String RECORDS = "records";
    private final SharedPreferences preferences;

    AndroidPanoramaAssemblyStore(Context context) {
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    void save(PanoramaAssemblyCatalog.Assembly assembly) {
        // Running add against the catalog of stored records first means that anything it rejects,
        // or corrupted stored data, throws before anything is written.
        PanoramaAssemblyCatalog catalog = loadCatalog();
        catalog.add(assembly);
        // The set returned by SharedPreferences is copied rather than edited. An identical encoded
        // record is stored only once.
        Set<String> records = new HashSet<>(preferences.getStringSet(RECORDS, Collections.emptySet()));
        records.add(encode(assembly));
        // commit writes synchronously, and a false result becomes an exception, so a caller never
        // assumes that unsaved metadata was kept.
        if (!preferences.edit().putStringSet(RECORDS, records).commit()) {
            throw new IllegalStateException("panorama assembly metadata could not be committed");
        }
    }

    PanoramaAssemblyCatalog loadCatalog() {
        PanoramaAssemblyCatalog catalog = new PanoramaAssemblyCatalog();
        Set<String> records = preferences.getStringSet(RECORDS, Collections.emptySet());
        if (records == null) {
            return catalog;
        }
        // One undecodable record fails the whole load instead of being skipped.
        for (String record : records) {
            try {
                catalog.add(decode(record));
            } catch (RuntimeException corrupted) {
                throw new IllegalStateException("stored panorama assembly metadata is corrupted", corrupted);
            }
        }
        return catalog;
    }

    private static String encode(PanoramaAssemblyCatalog.Assembly assembly) {
        // The hash and numeric fields are written raw and the input hashes are joined by commas,
        // so none of them may contain a pipe.
        return String.join("|",
                text(assembly.assemblyId()),
                text(assembly.projectId()),
                text(assembly.panoramaGroupId()),
                text(assembly.fileName()),
                text(assembly.contentUri()),
                text(assembly.mimeType()),
                Long.toString(assembly.sizeBytes()),
                assembly.sha256(),
                Long.toString(assembly.assembledAtEpochMillis()),
                Integer.toString(assembly.widthPixels()),
                Integer.toString(assembly.heightPixels()),
                text(assembly.method()),
                String.join(",", assembly.inputSha256()));
    }

    private static PanoramaAssemblyCatalog.Assembly decode(String stored) {
        // The limit of -1 keeps trailing empty fields, so a record whose last field is empty still
        // counts 13 fields.
        String[] fields = stored.split("\\|", -1);
        if (fields.length != 13) {
            throw new IllegalArgumentException("assembly field count is invalid");
        }
        return new PanoramaAssemblyCatalog.Assembly(
                value(fields[0]),
                value(fields[1]),
                value(fields[2]),
                value(fields[3]),
                value(fields[4]),
                value(fields[5]),
                Long.parseLong(fields[6]),
                fields[7],
                Long.parseLong(fields[8]),
                Integer.parseInt(fields[9]),
                Integer.parseInt(fields[10]),
                value(fields[11]),
                Arrays.asList(fields[12].split(",", -1)));
    }

    /**
     * The URL-safe alphabet without padding produces only letters, digits, '-' and '_', none of
     * which clash with the separators.
     */
    private static String text(String value) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static String value(String encoded) {
        if (encoded.isEmpty()) {
            return "";
        }
        return new String(Base64.getUrlDecoder().decode(encoded), java.nio.charset.StandardCharsets.UTF_8);
    }
}
