package tw.renvofen.cleanroom.app;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Dialog click listener holding the activity and seven text fields. On click it hands them, in
 * constructor order, with the dialog and button id, to a static MainActivity method.
 */
public final class MainActivity$$ExternalSyntheticLambda33 implements DialogInterface.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final EditText f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final EditText f$6;
    public final EditText f$7;

    public MainActivity$$ExternalSyntheticLambda33(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = editText5;
        this.f$6 = editText6;
        this.f$7 = editText7;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity.$r8$lambda$zpGnDe77jCIfG3_IFXzzT_bVMk8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, dialogInterface, which);
    }
}
