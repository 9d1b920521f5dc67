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
public final class MainActivity$$ExternalSyntheticLambda111 implements DialogInterface.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final PlanModel.OpeningType f$2;
    public final EditText f$3;
    public final EditText f$4;
    public final EditText f$5;
    public final boolean f$6;
    public final Spinner f$7;
    public final Spinner f$8;
    public final Spinner f$9;

    public MainActivity$$ExternalSyntheticLambda111(MainActivity mainActivity, EditText editText, PlanModel.OpeningType openingType, EditText editText2, EditText editText3, EditText editText4, boolean flag, Spinner spinner, Spinner spinner2, Spinner spinner3) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = openingType;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = flag;
        this.f$7 = spinner;
        this.f$8 = spinner2;
        this.f$9 = spinner3;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The views are passed as references, not their contents, so the callee sees their state
        // at click time.
        MainActivity.$r8$lambda$Ar5aNIhNvb3whUgTc_Y2UKqr0a4(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, dialogInterface, which);
    }
}
