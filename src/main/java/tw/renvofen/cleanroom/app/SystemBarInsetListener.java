package tw.renvofen.cleanroom.app;

import android.view.View;
import android.view.WindowInsets;

/**
 * Insets listener holding an edge name, a target view and four int values. It delegates to
 * MainActivity.padBySystemBarInset and returns that method's result as the insets to
 * pass on.
 */
public final class SystemBarInsetListener implements View.OnApplyWindowInsetsListener {
    public final String edge;
    public final View target;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public SystemBarInsetListener(String edge, View target, int left, int top, int right, int bottom) {
        this.edge = edge;
        this.target = target;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        return MainActivity.padBySystemBarInset(this.edge, this.target, this.left, this.top, this.right, this.bottom, view, windowInsets);
    }
}
