/*
 * Serves files from DepthFrameArtifactStore through a ContentProvider that can only read them.
 * openFile resolves the URI's last path segment through the store and returns a read-only
 * descriptor. Queries return no cursor, and insert, delete and update throw. The store's resolve
 * decides which names are valid, and its IOException becomes the FileNotFoundException that
 * openFile is allowed to throw.
 */
package tw.renvofen.cleanroom.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the artefacts of {@link DepthFrameArtifactStore} read-only under its
 * {@link DepthFrameArtifactStore#AUTHORITY}: {@code content://…/<file name>}.
 */
public final class DepthFrameArtifactProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing to set up here: the store is reached on each call through getContext().
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused with SecurityException before a file is
        // looked up, including "rw" and "rwt".
        if (!"r".equals(mode)) {
            throw new SecurityException("depth artifacts are read-only");
        }
        File file;
        try {
            file = DepthFrameArtifactStore.resolve(getContext(), uri.getLastPathSegment());
        } catch (IOException invalid) {
            throw new FileNotFoundException(invalid.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every artefact is typed as raw bytes, whatever its file name.
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows are offered; the provider only opens files.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("depth artifacts are read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("depth artifacts are read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("depth artifacts are read-only");
    }
}
