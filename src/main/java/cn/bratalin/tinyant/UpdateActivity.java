/*
 * Builds an update dialog in code and mirrors Updater's shared static state into it. onCreate
 * stacks text views, a progress bar and one button inside a scroll view, and render fills them
 * from Updater's state string, progress, byte counts and available release. onResume registers the
 * activity as Updater.screen and onPause clears it again. An intent extra carrying a version code
 * starts the update once the activity is resumed, and the result for request 21 goes back to
 * Updater.
 */
package cn.bratalin.tinyant;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class UpdateActivity extends Activity {
    TextView title, version, detail, notes, amount;
    ProgressBar progress;
    Button primary;
    /**
     * True only between onResume and onPause, so a new intent is handled at once only while the
     * dialog is in front.
     */
    boolean resumed;

    /**
     * Rounds to whole pixels; at density 2.75, dp(24) is round(66.0) = 66.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); Updater.init(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(18), dp(24), dp(24));
        GradientDrawable paper = new GradientDrawable(); paper.setColor(0xfff7f8f1); paper.setCornerRadius(dp(24));
        root.setBackground(paper);

        title = text(root, "发现新版本", 22, Art.INK);
        version = text(root, "", 13, Art.MUTED);
        detail = text(root, "", 15, Art.GREEN);
        notes = text(root, "", 14, Art.INK);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(Art.GREEN));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(10));
        pl.topMargin = dp(14); root.addView(progress, pl);
        amount = text(root, "", 12, Art.MUTED);

        primary = new Button(this); primary.setAllCaps(false); primary.setTextColor(0xffffffff);
        GradientDrawable button = new GradientDrawable(); button.setColor(Art.GREEN); button.setCornerRadius(dp(14));
        primary.setBackground(button);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        bl.topMargin = dp(12); root.addView(primary, bl);
        // Finishes the dialog once the update has succeeded or the latest version is installed; in
        // every other state, error included, it calls Updater.begin.
        primary.setOnClickListener(v -> { if ("success".equals(Updater.state) || "latest".equals(Updater.state)) finish(); else Updater.begin(); });

        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        // Caps the width at 360dp while keeping 16dp clear on each side; at density 2 on a 600 px
        // screen, min(720, 536) gives 536 px.
        getWindow().setLayout(Math.min(dp(360), getResources().getDisplayMetrics().widthPixels - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT);
        setFinishOnTouchOutside(false); render();
    }

    TextView text(LinearLayout root, String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setPadding(0, dp(6), 0, dp(6)); root.addView(view); return view;
    }

    /**
     * Formats with Locale.ROOT so the decimal separator is always a dot; 1572864 bytes gives "1.50
     * MB".
     */
    static String size(long bytes) { return String.format(Locale.ROOT, "%.2f MB", bytes / (1024.0 * 1024.0)); }

    void render() {
        // Does nothing until onCreate has built the views, since title is the first of them
        // assigned.
        if (title == null) return;
        String state = Updater.state;
        version.setText("当前 V1.7.6" +
                (Updater.available != null && Updater.installedCode() < Updater.available.code ? "  →  V" + Updater.available.version : ""));
        detail.setText(Updater.detail);
        // An update counts only when the installed code is lower, so an equal or older release
        // shows neither notes nor the version arrow.
        boolean hasUpdate = Updater.available != null && Updater.installedCode() < Updater.available.code;
        notes.setText(hasUpdate ? Updater.available.notes : "");
        notes.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
        title.setText("success".equals(state) ? "更新完成" : "error".equals(state) ? "更新未完成" :
                Updater.accepted ? "正在更新 TinyAnt" : "available".equals(state) ? "发现新版本" : "TinyAnt 更新");
        // While busy or accepted, the button is hidden and progress is shown; progress also stays
        // visible after success.
        boolean active = Updater.busy || Updater.accepted;
        progress.setVisibility(active || "success".equals(state) ? View.VISIBLE : View.GONE);
        progress.setIndeterminate("checking".equals(state));
        progress.setProgress(Updater.progress);
        String line = Updater.progress + "%";
        // Byte counts appear only while downloading, and speed only once it is positive.
        if ("download".equals(state)) {
            line += " · " + size(Updater.bytes) + " / " + size(Updater.total);
            if (Updater.speed > 0) line += String.format(Locale.ROOT, "\n%.0f KB/s", Updater.speed / 1024.0);
        } else if (!active && !"success".equals(state)) {
            line = hasUpdate ? "安装包 " + size(Updater.available.size) + " · 保留蚁群存档" : "";
        }
        amount.setText(line);
        primary.setVisibility(active ? View.GONE : View.VISIBLE);
        primary.setText("success".equals(state) || "latest".equals(state) ? "完成" : "error".equals(state) ? "重试更新" : "确定更新");
    }

    @Override protected void onResume() {
        super.onResume(); resumed = true; Updater.screen = this; Updater.closePrompt();
        Updater.resumeInstaller(this); acceptIntent(); render();
    }

    void acceptIntent() {
        int accepted = getIntent().getIntExtra("acceptVersion", 0);
        // Removing the extra keeps a later onResume from starting the same update twice.
        getIntent().removeExtra("acceptVersion");
        // A missing extra gives 0 and is ignored, as is a code differing from the currently
        // available release.
        if (accepted > 0 && Updater.available != null && Updater.available.code == accepted) {
            Updater.begin();
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        // setIntent comes first so acceptIntent reads the new extras; while paused, onResume
        // handles them instead.
        super.onNewIntent(intent); setIntent(intent); if (resumed) acceptIntent();
    }

    /**
     * Clears the reference only if it still points here, so another registered screen is not
     * wiped.
     */
    @Override protected void onPause() { resumed = false; if (Updater.screen == this) Updater.screen = null; super.onPause(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 21) Updater.confirmationReturned(result);
    }
}
