package tw.renvofen.cleanroom.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tw.renvofen.cleanroom.FeatureRegistry;
import tw.renvofen.cleanroom.MobileUiFidelitySpec;
import tw.renvofen.cleanroom.NewProjectPlanFactory;
import tw.renvofen.cleanroom.PlannerWorkspace;
import tw.renvofen.cleanroom.ProjectCatalog;
import tw.renvofen.cleanroom.WorkspaceShellModel;
import tw.renvofen.cleanroom.WorkspaceWorkflowModel;

/** The workspace: projects, the 2D editor, the 3D preview and the toolbox, built from native views. */
public final class MainActivity extends Activity {
    static final String EXTRA_START_DESTINATION = "tw.renvofen.cleanroom.start-destination";
    private static final MobileUiFidelitySpec MOBILE_UI = MobileUiFidelitySpec.referenceMobile();

    private final WorkspaceShellModel shell = new WorkspaceShellModel();
    private AndroidPlanStore planStore;
    /** The open project and its id, or null before one is created or opened. */
    private PlannerWorkspace workspace;
    private String projectId;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MOBILE_UI.validate();
        planStore = new AndroidPlanStore(this);
        if ("toolbox".equals(getIntent().getStringExtra(EXTRA_START_DESTINATION))) showToolbox(null);
        else showProjects();
    }

    @Override public void onBackPressed() {
        shell.back();
        switch (shell.screen()) {
            case PROJECTS -> showProjects();
            case HOME -> finish();
            default -> { }
        }
    }

    // Projects (P1, P2).

    private void showProjects() {
        shell.showProjects();
        HomeActivity.applySystemBars(this, MOBILE_UI.systemBarStyle("projects"));
        LinearLayout screen = vertical(0);
        screen.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().projectBackgroundHex()));
        LinearLayout header = header("我的方案");
        ImageButton add = iconButton(R.drawable.ic_add_outline, "新建方案");
        add.setOnClickListener(v -> showNewProjectDialog());
        header.addView(add, new LinearLayout.LayoutParams(dp(48), dp(48)));
        screen.addView(header);
        LinearLayout list = vertical(dp(MOBILE_UI.projectListStyle().contentHorizontalPaddingDp()));
        for (ProjectCatalog.Entry entry : planStore.list()) {
            list.addView(projectCard(entry));
            list.addView(space(MOBILE_UI.layout().projectCardGapDp()));
        }
        if (planStore.list().isEmpty()) list.addView(text("尚無方案，請按右上角的＋新建方案。", 15, false, Color.rgb(65, 70, 76)));
        screen.addView(scroll(list), new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(withSystemBarInset("top", screen));
    }

    private View projectCard(ProjectCatalog.Entry entry) {
        MobileUiFidelitySpec.ProjectListStyle style = MOBILE_UI.projectListStyle();
        LinearLayout card = horizontal();
        int padding = dp(style.cardPaddingDp());
        card.setPadding(padding, padding, padding, padding);
        card.setBackground(rounded(Color.WHITE, MOBILE_UI.layout().projectCardRadiusDp()));
        card.setContentDescription(entry.title());
        PlanCanvasView thumbnail = new PlanCanvasView(this);
        thumbnail.applyThumbnailStyle(style);
        planStore.preview(entry.projectId()).ifPresent(thumbnail::setPlan);
        FrameLayout column = new FrameLayout(this);
        column.addView(thumbnail, new FrameLayout.LayoutParams(dp(MOBILE_UI.layout().projectThumbnailWidthDp()),
                dp(MOBILE_UI.layout().projectThumbnailHeightDp()), Gravity.CENTER));
        card.addView(column, new LinearLayout.LayoutParams(dp(MOBILE_UI.layout().projectThumbnailColumnDp()), -2));
        LinearLayout labels = vertical(0);
        labels.addView(text(entry.title(), 18, true, Color.rgb(45, 48, 52)));
        labels.addView(text("更新於 " + new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.TAIWAN)
                .format(new Date(entry.updatedAtEpochMillis())), 13, false, Color.rgb(110, 115, 120)));
        labels.addView(text(entry.floorCount() + " 層樓", 13, false, Color.rgb(110, 115, 120)));
        LinearLayout tags = horizontal();
        for (String tag : planStore.tags(entry.projectId())) tags.addView(chip(tag));
        if (planStore.tags(entry.projectId()).isEmpty()) tags.addView(chip(style.emptyTagLabel()));
        labels.addView(tags);
        card.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        return card;
    }

    private void showNewProjectDialog() {
        LinearLayout form = vertical(dp(16));
        EditText title = field(form, "方案名稱", "我的室內規劃");
        EditText width = field(form, "寬度（公尺）", "4");
        EditText depth = field(form, "深度（公尺）", "3");
        showForm("新建方案", form, () -> {
            var plan = new NewProjectPlanFactory().rectangularShell(number(width, "寬度"), number(depth, "深度"));
            String id = AndroidPlanStore.newProjectId();
            var created = new PlannerWorkspace(id);
            created.replacePlan(plan);
            created.commit("新建方案");
            planStore.create(id, title.getText().toString().strip(), created.exportLatest(), plan.floors().size());
            workspace = created; projectId = id;
            showProjects();
        });
    }

    // Toolbox: the six workflow stages and their features.

    private void showToolbox(String focusStageId) {
        shell.showToolbox();
        HomeActivity.applySystemBars(this, MOBILE_UI.systemBarStyle("projects"));
        LinearLayout screen = vertical(0);
        screen.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().projectBackgroundHex()));
        screen.addView(header("工具箱"));
        LinearLayout stages = vertical(dp(MOBILE_UI.layout().pagePaddingDp()));
        ScrollView scroll = scroll(stages);
        for (WorkspaceWorkflowModel.Stage stage : WorkspaceWorkflowModel.stages()) {
            View card = stageCard(stage);
            stages.addView(card);
            stages.addView(space(MOBILE_UI.layout().projectCardGapDp()));
            if (stage.id().equals(focusStageId)) scroll.post(() -> scroll.scrollTo(0, card.getTop()));
        }
        screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(withSystemBarInset("top", screen));
    }

    private View stageCard(WorkspaceWorkflowModel.Stage stage) {
        LinearLayout card = vertical(dp(14));
        card.setBackground(rounded(Color.WHITE, MOBILE_UI.layout().projectCardRadiusDp()));
        card.setContentDescription(stage.title());
        card.addView(text(stage.title(), 18, true, Color.rgb(45, 48, 52)));
        card.addView(text(stage.summary(), 14, false, Color.rgb(85, 90, 96)));
        for (FeatureRegistry.Feature feature : FeatureRegistry.baseline()) {
            if (!stage.capabilityIds().contains(feature.id())) continue;
            card.addView(text("• " + feature.id() + "（" + feature.evidenceStatus()
                    + (feature.needsRuntimePermission() ? "，需要權限" : "") + "）", 12, false, Color.rgb(110, 115, 120)));
        }
        return card;
    }

    // Shared views, forms and messages.

    private LinearLayout header(String title) {
        LinearLayout header = horizontal();
        header.setBackgroundColor(Color.parseColor(MOBILE_UI.palette().projectHeaderHex()));
        ImageButton back = iconButton(R.drawable.ic_chevron_left, "返回");
        back.setOnClickListener(v -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView label = text(title, 20, true, Color.WHITE);
        header.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        return header;
    }

    private View withSystemBarInset(String edge, View target) {
        target.setOnApplyWindowInsetsListener(new MainActivity$$ExternalSyntheticLambda18(edge, target,
                target.getPaddingLeft(), target.getPaddingTop(), target.getPaddingRight(), target.getPaddingBottom()));
        return target;
    }

    /** Pads the target's edge ("top", "bottom" or "both") by the system-bar inset, over its own padding. */
    static WindowInsets _lambda$withSystemBarInset$54(String edge, View target, int left, int top, int right,
                                                      int bottom, View view, WindowInsets insets) {
        boolean padTop = "top".equals(edge) || "both".equals(edge);
        boolean padBottom = "bottom".equals(edge) || "both".equals(edge);
        target.setPadding(left, top + (padTop ? insets.getSystemWindowInsetTop() : 0), right,
                bottom + (padBottom ? insets.getSystemWindowInsetBottom() : 0));
        return insets;
    }

    private void showMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("知道了", null).show();
    }

    /** Runs an action; the message of a rejected input or state is shown instead of a crash. */
    private void guarded(Runnable action) {
        try {
            action.run();
        } catch (IllegalArgumentException | IllegalStateException rejected) {
            showMessage("無法完成", rejected.getMessage());
        }
    }

    /** A dialog around a form whose confirm button runs the action guarded. */
    private AlertDialog showForm(String title, LinearLayout form, Runnable confirm) {
        ScrollView body = scroll(form);
        return new AlertDialog.Builder(this).setTitle(title).setView(body)
                .setPositiveButton("確定", (dialog, which) -> guarded(confirm))
                .setNegativeButton("取消", null).show();
    }

    private EditText field(LinearLayout form, String label, String value) {
        form.addView(text(label, 13, false, Color.rgb(85, 90, 96)));
        EditText input = new EditText(this);
        input.setText(value); input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setContentDescription(label);
        form.addView(input, new LinearLayout.LayoutParams(-1, -2));
        return input;
    }

    private static double number(EditText input, String label) {
        try {
            return Double.parseDouble(input.getText().toString().strip());
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException(label + "需為數字");
        }
    }

    private Button button(String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label); button.setAllCaps(false); button.setOnClickListener(action);
        button.setMinimumHeight(dp(MOBILE_UI.layout().minimumTapTargetDp()));
        return button;
    }

    private ImageButton iconButton(int icon, String description) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon); button.setContentDescription(description);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setMinimumWidth(dp(MOBILE_UI.layout().minimumTapTargetDp()));
        button.setMinimumHeight(dp(MOBILE_UI.layout().minimumTapTargetDp()));
        return button;
    }

    private TextView chip(String label) {
        TextView chip = text(label, 12, false, Color.rgb(65, 70, 76));
        chip.setPadding(dp(8), dp(2), dp(8), dp(2));
        chip.setBackground(rounded(Color.rgb(236, 238, 240), 10));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.setMargins(0, dp(4), dp(6), 0); chip.setLayoutParams(params);
        return chip;
    }

    private TextView text(String value, int size, boolean bold, int color) {
        TextView text = new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(color);
        if (bold) text.setTypeface(null, Typeface.BOLD); return text;
    }

    private ScrollView scroll(View content) {
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(content); return scroll;
    }

    private LinearLayout vertical(int paddingPx) {
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx); return layout;
    }

    private LinearLayout horizontal() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL); layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp)); return drawable;
    }

    private View space(int heightDp) {
        View view = new View(this); view.setLayoutParams(new LinearLayout.LayoutParams(1, dp(heightDp))); return view;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
