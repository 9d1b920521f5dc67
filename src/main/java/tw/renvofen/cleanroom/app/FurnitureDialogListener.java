package tw.renvofen.cleanroom.app;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener holding the activity and seven text fields. On click it hands them, in
 * constructor order, with the dialog and button id, to a static MainActivity method.
 */
public final class FurnitureDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText id;
    public final EditText category;
    public final EditText x;
    public final EditText y;
    public final EditText width;
    public final EditText depth;
    public final EditText clearance;

    public FurnitureDialogListener(MainActivity activity, EditText id, EditText category, EditText x, EditText y, EditText width, EditText depth, EditText clearance) {
        this.activity = activity;
        this.id = id;
        this.category = category;
        this.x = x;
        this.y = y;
        this.width = width;
        this.depth = depth;
        this.clearance = clearance;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.confirmFurnitureDialog(this.activity, this.id, this.category, this.x, this.y, this.width, this.depth, this.clearance, dialogInterface, which);
    }
}
