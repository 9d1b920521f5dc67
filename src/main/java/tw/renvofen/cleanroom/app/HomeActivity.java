/*
 * Builds the home screen in code: onCreate validates the shared UI spec, styles the system bars
 * with the spec's "home" style, then installs a view tree. That tree stacks a painted backdrop
 * under a scrolling centered column holding a top row of two icon buttons, a mark image and two
 * navigation cards. The buttons open information dialogs, and each card starts MainActivity with
 * its destination string as an extra. Every size, color, label and tint flag is read from one
 * static spec instance, and every dp value goes through dp() against the current screen density.
 * applySystemBars is static and takes the activity, so other screens can reuse it with their own
 * style.
 */
package tw.renvofen.cleanroom.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import tw.renvofen.cleanroom.MobileUiFidelitySpec;

/** Home screen built from native views. */
public final class HomeActivity extends Activity {
    /**
     * One spec instance per class load, read by every builder below for palette, layout sizes,
     * labels and tint flags.
     */
    private static final MobileUiFidelitySpec MOBILE_UI = MobileUiFidelitySpec.referenceMobile();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the bars and views are built, so any failure it raises happens before the
        // window is touched.
        MOBILE_UI.validate();
        applySystemBars(this, MOBILE_UI.systemBarStyle("home"));
        setContentView(createHomeScreen());
    }

    private View createHomeScreen() {
        // Only the "native-view-hierarchy" composition is supported; any other value throws
        // instead of falling back.
        if (!"native-view-hierarchy".equals(MOBILE_UI.homeComposition()))
            throw new IllegalStateException("unsupported home composition");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().homeBackgroundHex()));
        // Added first so the backdrop draws beneath the scroll view added at the end.
        root.addView(new BlueprintBackdropView(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout page = vertical(dp(MOBILE_UI.layout().pagePaddingDp()));
        page.setGravity(Gravity.CENTER_HORIZONTAL); page.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout top = horizontal();
        // The lists are indexed by position: top actions 0 and 1 go to the profile and support
        // buttons, and tint flags 0 to 3 go to the two buttons and then the two cards. A shorter
        // list throws at get.
        ImageButton profile = iconButton(R.drawable.ic_profile_outline,
                MOBILE_UI.homeTopActions().get(0), MOBILE_UI.homeGlyphTinted().get(0), true);
        profile.setOnClickListener(v -> showInformationDialog("本機設定",
                "離線優先：方案、量測與設定保存在此裝置。匯出前請先執行交付與回讀檢查。"));
        ImageButton support = iconButton(R.drawable.ic_headset_outline,
                MOBILE_UI.homeTopActions().get(1), MOBILE_UI.homeGlyphTinted().get(1), true);
        support.setOnClickListener(v -> showInformationDialog("協助中心",
                "先選擇「我的方案」或「工具箱」，再依畫面提示完成量測、平面、風格、工程與交付。"));
        top.addView(profile, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // With zero width and weight 1, the spacer takes all free width and pushes the two buttons
        // to opposite edges. Its 1dp height does not change the 48dp row.
        View edgeSpacer = new View(this);
        top.addView(edgeSpacer, new LinearLayout.LayoutParams(0, dp(1), 1));
        top.addView(support, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams edgeRow = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        int edge = dp(MOBILE_UI.layout().homeTopActionHorizontalOutsetDp());
        // Negative side margins pull the row outward past the page padding; an outset of 8dp at
        // density 2 gives -16px on each side.
        edgeRow.setMargins(-edge, 0, -edge, 0); top.setLayoutParams(edgeRow);
        // Translation moves only the drawing upward, so the mark below keeps its laid-out
        // position.
        top.setTranslationY(-dp(MOBILE_UI.layout().homeTopActionVerticalLiftDp()));
        page.addView(top);

        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.ic_self_plan_mark);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER); mark.setContentDescription("自有室內規劃標記");
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(dp(88), dp(88));
        markLp.setMargins(0, dp(MOBILE_UI.layout().homeMarkTopMarginDp()), 0, 0);
        page.addView(mark, markLp);
        page.addView(space(MOBILE_UI.layout().homeCardLeadSpaceDp()));
        page.addView(navigationCard(R.drawable.ic_home_projects,
                MOBILE_UI.homeGlyphTinted().get(2), MOBILE_UI.homeActions().get(0),
                "建立、開啟與驗證本機方案", "projects"));
        page.addView(space(MOBILE_UI.layout().homeCardGapDp()));
        page.addView(navigationCard(R.drawable.ic_home_toolbox,
                MOBILE_UI.homeGlyphTinted().get(3), MOBILE_UI.homeActions().get(1),
                "量測、BLE、風格與工程工具", "toolbox"));
        ScrollView scroll = new ScrollView(this);
        // Stretches the page to at least the viewport height when its content is shorter.
        scroll.setFillViewport(true);
        // Lets the scroll container itself take the initial focus in touch mode.
        scroll.setFocusableInTouchMode(true);
        scroll.addView(page);
        scroll.requestFocus();
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return root;
    }

    /**
     * The body text is used only in the content description and is never displayed. Width is a
     * fraction of the screen's pixel width, truncated by the cast, so 1080px at ratio 0.85 gives
     * 918px.
     */
    private View navigationCard(int icon, boolean tintIcon, String title, String body, String destination) {
        LinearLayout card = horizontal();
        card.setPadding(dp(18), dp(14), dp(18), dp(14));
        card.setBackground(rounded(Color.parseColor(MOBILE_UI.palette().homeCardHex()), 4));
        card.setElevation(dp(3));
        card.setOnClickListener(v -> startActivity(new Intent(this, MainActivity.class)
                .putExtra("tw.renvofen.cleanroom.start-destination", destination)));
        card.setClickable(true); card.setFocusable(true);
        card.setContentDescription(title + "：" + body);
        ImageButton iconView = new ImageButton(this);
        // Clearing the tint list leaves the optional color filter below as the only recoloring.
        iconView.setImageTintList(null);
        iconView.setImageDrawable(getResources().getDrawable(icon, getTheme()));
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setBackgroundColor(Color.TRANSPARENT); iconView.setPadding(0, 0, 0, 0);
        // A non-clickable, non-focusable icon does not consume touches or focus, so taps and focus
        // reach the card.
        iconView.setClickable(false); iconView.setFocusable(false);
        if (tintIcon) iconView.setColorFilter(Color.rgb(231, 235, 238));
        // Left unnamed because the card's own description already announces the title and body.
        iconView.setContentDescription(null);
        int iconBox = dp(MOBILE_UI.layout().homeCardIconBoxDp());
        card.addView(iconView, new LinearLayout.LayoutParams(iconBox, iconBox));
        LinearLayout labels = vertical(0); labels.setPadding(dp(20), 0, 0, 0); labels.setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = darkText(title, 22, true); titleView.setTextColor(Color.WHITE);
        labels.addView(titleView);
        card.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        int cardWidth = (int) (getResources().getDisplayMetrics().widthPixels * MOBILE_UI.layout().homeCardWidthRatio());
        // The caller adds the card without params, so these params decide its size in the page.
        card.setLayoutParams(new LinearLayout.LayoutParams(cardWidth, dp(MOBILE_UI.layout().homeCardHeightDp())));
        return card;
    }

    /**
     * A dark surface gets a light glyph tint and otherwise a dark gray one; both callers pass
     * true. The minimum size keeps the tap target at the spec's minimum even with 12dp padding
     * around the glyph.
     */
    private ImageButton iconButton(int icon, String description, boolean tintIcon, boolean darkSurface) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon); button.setContentDescription(description);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        if (tintIcon) button.setColorFilter(darkSurface ? Color.rgb(235, 239, 243) : Color.rgb(65, 70, 76));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setMinimumWidth(dp(MOBILE_UI.layout().minimumTapTargetDp()));
        button.setMinimumHeight(dp(MOBILE_UI.layout().minimumTapTargetDp()));
        return button;
    }

    private void showInformationDialog(String title, String message) {
        // The null listener means the button only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show();
    }

    /**
     * Padding is in pixels and is applied equally on all four sides; callers convert with dp
     * first.
     */
    private LinearLayout vertical(int paddingPx) {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx); return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * Size is in scaled pixels. The light default color suits the dark surfaces, and callers can
     * override it.
     */
    private TextView darkText(String value, int size, boolean bold) {
        TextView text = new TextView(this); text.setText(value); text.setTextSize(size);
        text.setTextColor(Color.rgb(235, 239, 243)); text.setGravity(Gravity.START);
        if (bold) text.setTypeface(null, Typeface.BOLD); return text;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp)); return drawable;
    }

    /**
     * Only the height matters; the 1px width keeps it from affecting horizontal layout.
     */
    private View space(int heightDp) {
        View view = new View(this); view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(heightDp))); return view;
    }

    /** Shared with MainActivity, whose screens apply their own surface's style. */
    static void applySystemBars(Activity activity, MobileUiFidelitySpec.SystemBarStyle style) {
        // The status bar color set below takes effect only with bar backgrounds drawn by the
        // window and the translucent status flag cleared.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (style.drawBehindCutout()) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            // The attributes copy must be written back with setAttributes for the cutout mode to
            // apply.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            activity.getWindow().setAttributes(attributes);
        }
        // Setting or clearing the flag on every call lets a later style undo an earlier fullscreen
        // one.
        if (style.fullscreen()) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The same color fills the decor background and the status bar; an unparseable hex makes
        // parseColor throw.
        int color = Color.parseColor(style.backgroundHex());
        activity.getWindow().getDecorView().setBackgroundColor(color);
        activity.getWindow().setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The window fits content to the system bars only when the style is not fullscreen.
            activity.getWindow().setDecorFitsSystemWindows(!style.fullscreen());
            View decor = activity.getWindow().getDecorView();
            // Posted so it runs after the current work on the decor view; if the controller is
            // still null, the bars are left unchanged.
            decor.post(() -> {
                WindowInsetsController controller = decor.getWindowInsetsController();
                if (controller == null) return;
                if (style.fullscreen()) controller.hide(WindowInsets.Type.statusBars()
                        | WindowInsets.Type.navigationBars());
                else {
                    // Outside fullscreen the status bar is shown, but the navigation bar is still
                    // hidden.
                    controller.show(WindowInsets.Type.statusBars());
                    controller.hide(WindowInsets.Type.navigationBars());
                }
                // A swipe brings hidden bars back temporarily instead of restoring them for good.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            });
        } else activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Rounds to the nearest pixel, for example 48dp at density 2.625 gives 126px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Draws a faint outline frame with crossing lines and three rectangles in the upper half, then
     * darkening bands below it. All coordinates are fractions of the view size, so the drawing
     * scales with the screen.
     */
    private final class BlueprintBackdropView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BlueprintBackdropView() {
            super(HomeActivity.this);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(HomeActivity.this.dp(1));
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            // Alpha 26 of 255 keeps the outlines faint over the background color.
            paint.setColor(Color.argb(26, 202, 218, 222));
            float left = width * 0.08f;
            float top = height * 0.035f;
            float right = width * 0.92f;
            float bottom = height * 0.48f;
            canvas.drawRect(left, top, right, bottom, paint);
            canvas.drawLine(left, top + height * 0.11f, right, top + height * 0.20f, paint);
            canvas.drawLine(left, top + height * 0.28f, right, top + height * 0.18f, paint);
            canvas.drawLine(left + width * 0.24f, top, left + width * 0.18f, bottom, paint);
            canvas.drawLine(left + width * 0.51f, top, left + width * 0.57f, bottom, paint);
            canvas.drawLine(left + width * 0.70f, top, left + width * 0.78f, bottom, paint);
            canvas.drawRect(width * 0.17f, height * 0.12f, width * 0.42f, height * 0.31f, paint);
            canvas.drawRect(width * 0.55f, height * 0.10f, width * 0.83f, height * 0.26f, paint);
            canvas.drawRect(width * 0.43f, height * 0.28f, width * 0.72f, height * 0.43f, paint);
            paint.setStyle(Paint.Style.FILL);
            // Twelve bands start at 31% of the height and step by 2.5%, each 3% tall, so neighbors
            // overlap by 0.5%. Alpha rises from 5 to 60, and the last band spans 58.5% to 61.5% of
            // the height.
            for (int index = 0; index < 12; index++) {
                int alpha = 5 + index * 5;
                paint.setColor(Color.argb(alpha, 10, 12, 14));
                float y = height * (0.31f + index * 0.025f);
                canvas.drawRect(0, y, width, y + height * 0.03f, paint);
            }
            // Stroke is restored because the next onDraw sets only the color, and its outlines
            // must not be filled.
            paint.setStyle(Paint.Style.STROKE);
        }
    }
}
