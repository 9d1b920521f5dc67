package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Finds views by their label or description and works the app's dialogs, as a user would. */
final class UiTestSupport {
    private UiTestSupport() {
    }

    /** The first view whose content description or text equals the label. */
    static View find(View root, String label) {
        View found = findOrNull(root, label);
        if (found == null) throw new AssertionError("no view labelled " + label);
        return found;
    }

    static View findOrNull(View root, String label) {
        for (View view : all(root)) {
            if (label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
            if (view instanceof TextView text && label.contentEquals(text.getText())) return view;
        }
        return null;
    }

    static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) views.addAll(all(group.getChildAt(index)));
        }
        return views;
    }

    static void click(Activity activity, String label) {
        click(activity.getWindow().getDecorView(), label);
    }

    static void click(View root, String label) {
        find(root, label).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The one entry of the media collection, checked to lie in the folder. */
    static Uri mediaEntry(Uri collection, String folder) {
        try (Cursor entries = RuntimeEnvironment.getApplication().getContentResolver().query(collection,
                new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertEquals(1, entries.getCount());
            entries.moveToFirst();
            assertEquals(folder, entries.getString(1));
            return ContentUris.withAppendedId(collection, entries.getLong(0));
        }
    }

    /** The file's bytes, read through the content resolver as the app reads them. */
    static byte[] read(Uri uri) throws Exception {
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes();
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof AlertDialog alert) || !alert.isShowing()) throw new AssertionError("no dialog shown");
        return alert;
    }

    /** Types into the latest dialog's field with that label. */
    static void type(String label, String value) {
        for (View view : all(latestDialog().getWindow().getDecorView())) {
            if (view instanceof EditText input && label.contentEquals(input.getContentDescription())) {
                input.setText(value);
                return;
            }
        }
        throw new AssertionError("no field labelled " + label);
    }

    static void confirm() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the workspace on the projects screen and makes a width × depth project through 新建方案. */
    static MainActivity projectsWith(String title, String width, String depth) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_START_DESTINATION, "projects")).setup().get();
        click(main, "新建方案");
        type("方案名稱", title); type("寬度（公尺）", width); type("深度（公尺）", depth);
        confirm();
        return main;
    }

    /** The message of the latest dialog, e.g. a rejected input's. */
    static String dialogMessage() {
        TextView message = latestDialog().findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
