package tw.renvofen.cleanroom.app;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import tw.renvofen.cleanroom.PlanModel;

/**
 * Dialog click listener. It holds the activity, an opening type, a flag and the dialog's text
 * fields and spinners. On click it forwards all of them, in constructor order, with the dialog and
 * button, to a MainActivity method.
 */
public final class OpeningDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText id;
    public final PlanModel.OpeningType type;
    public final EditText wallIndex;
    public final EditText offset;
    public final EditText width;
    public final boolean edit;
    public final Spinner operation;
    public final Spinner hand;
    public final Spinner swingSide;

    public OpeningDialogListener(MainActivity activity, EditText id, PlanModel.OpeningType type, EditText wallIndex, EditText offset, EditText width, boolean edit, Spinner operation, Spinner hand, Spinner swingSide) {
        this.activity = activity;
        this.id = id;
        this.type = type;
        this.wallIndex = wallIndex;
        this.offset = offset;
        this.width = width;
        this.edit = edit;
        this.operation = operation;
        this.hand = hand;
        this.swingSide = swingSide;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The views are passed as references, not their contents, so the callee sees their state
        // at click time.
        MainActivity.confirmOpeningDialog(this.activity, this.id, this.type, this.wallIndex, this.offset, this.width, this.edit, this.operation, this.hand, this.swingSide, dialogInterface, which);
    }
}
