package tw.renvofen.cleanroom.app;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Dialog click listener holding the activity, one spinner and eight text fields. The spinner comes
 * second. On click all are forwarded in constructor order, with the dialog and button id, to a
 * MainActivity method.
 */
public final class MepObstacleDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText id;
    public final Spinner kind;
    public final EditText minX;
    public final EditText minY;
    public final EditText maxX;
    public final EditText maxY;
    public final EditText minElevation;
    public final EditText maxElevation;
    public final EditText clearance;

    public MepObstacleDialogListener(MainActivity activity, EditText id, Spinner kind, EditText minX, EditText minY, EditText maxX, EditText maxY, EditText minElevation, EditText maxElevation, EditText clearance) {
        this.activity = activity;
        this.id = id;
        this.kind = kind;
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.minElevation = minElevation;
        this.maxElevation = maxElevation;
        this.clearance = clearance;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.confirmMepObstacleDialog(this.activity, this.id, this.kind, this.minX, this.minY, this.maxX, this.maxY, this.minElevation, this.maxElevation, this.clearance, dialogInterface, which);
    }
}
