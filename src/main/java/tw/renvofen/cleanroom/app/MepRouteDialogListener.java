package tw.renvofen.cleanroom.app;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Dialog click listener holding the activity, one spinner and seven text fields. On any click it
 * passes them in constructor order, with the dialog and button id, to a static MainActivity
 * method.
 */
public final class MepRouteDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Spinner system;
    public final EditText id;
    public final EditText startX;
    public final EditText startY;
    public final EditText endX;
    public final EditText endY;
    public final EditText startElevation;
    public final EditText endElevation;

    public MepRouteDialogListener(MainActivity activity, Spinner system, EditText id, EditText startX, EditText startY, EditText endX, EditText endY, EditText startElevation, EditText endElevation) {
        this.activity = activity;
        this.system = system;
        this.id = id;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.startElevation = startElevation;
        this.endElevation = endElevation;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.confirmMepRouteDialog(this.activity, this.system, this.id, this.startX, this.startY, this.endX, this.endY, this.startElevation, this.endElevation, dialogInterface, which);
    }
}
