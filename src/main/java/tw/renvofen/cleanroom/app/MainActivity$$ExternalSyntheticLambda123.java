package tw.renvofen.cleanroom.app;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Dialog click listener holding the activity, one spinner and seven text fields. On any click it
 * passes them in constructor order, with the dialog and button id, to a static MainActivity
 * method.
 */
public final class MainActivity$$ExternalSyntheticLambda123 implements DialogInterface.OnClickListener {
    public final MainActivity f$0;
    public final Spinner f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final EditText f$6;
    public final EditText f$7;
    public final EditText f$8;

    public MainActivity$$ExternalSyntheticLambda123(MainActivity mainActivity, Spinner spinner, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7) {
        this.f$0 = mainActivity;
        this.f$1 = spinner;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = editText6;
        this.f$8 = editText7;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.$r8$lambda$sxMauiBqVoDHYysXdr81PbdHam4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, dialogInterface, which);
    }
}
