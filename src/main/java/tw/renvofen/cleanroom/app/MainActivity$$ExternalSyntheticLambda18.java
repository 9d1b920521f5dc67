package tw.renvofen.cleanroom.app;

import android.view.View;
import android.view.WindowInsets;

/**
 * Insets listener holding an edge name, a target view and four int values. It delegates to
 * MainActivity._lambda$withSystemBarInset$54 and returns that method's result as the insets to
 * pass on.
 */
public final class MainActivity$$ExternalSyntheticLambda18 implements View.OnApplyWindowInsetsListener {
    public final String f$0;
    public final View f$1;
    public final int f$2;
    public final int f$3;
    public final int f$4;
    public final int f$5;

    public MainActivity$$ExternalSyntheticLambda18(String edge, View target, int left, int top, int right, int bottom) {
        this.f$0 = edge;
        this.f$1 = target;
        this.f$2 = left;
        this.f$3 = top;
        this.f$4 = right;
        this.f$5 = bottom;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        return MainActivity._lambda$withSystemBarInset$54(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view, windowInsets);
    }
}
