/*
 * The launcher. It asks for the overlay permission that the colony's windows need, starts
 * ColonyService in the foreground, and opens what lives outside the floating panel: the strategy
 * dialog, the online lobby and the update check. Its static helpers build the shared cards.
 */
package cn.bratalin.tinyant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ColonyJournal extends Activity {
    TextView status;

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A rounded card with a bold title and a paragraph, appended to root. */
    static void card(Context context, LinearLayout root, String title, String text) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 14);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xffedf2e6); background.setCornerRadius(dp(context, 16));
        card.setBackground(background);
        TextView head = new TextView(context);
        head.setText(title); head.setTextSize(16f); head.setTextColor(Art.GREEN);
        head.setTypeface(null, Typeface.BOLD); card.addView(head);
        TextView body = new TextView(context);
        body.setText(text); body.setTextSize(14f); body.setTextColor(Art.INK);
        body.setPadding(0, dp(context, 6), 0, 0); card.addView(body);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 12);
        root.addView(card, params);
    }

    /** Seconds as the largest two units, e.g. 59 秒, 3分05秒, 2小时07分, 1天3小时. */
    static String duration(double seconds) {
        long s = Math.max(0, (long) seconds);
        if (s < 60) return s + "秒";
        if (s < 3600) return s / 60 + "分" + String.format("%02d", s % 60) + "秒";
        if (s < 86400) return s / 3600 + "小时" + String.format("%02d", s / 60 % 60) + "分";
        return s / 86400 + "天" + s / 3600 % 24 + "小时";
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(this, 20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        card(this, root, "桌面小蚂蚁", "一窝蚂蚁住在你的屏幕上：它们出门找糖、搬回家、长大、繁衍。打开后在桌面上点蚁穴即可展开观察面板。");
        status = new TextView(this);
        status.setTextColor(Art.MUTED);
        root.addView(status);
        button(root, "打开桌面蚁群", this::start);
        button(root, "养成策略", () -> ColonyStrategy.show(this));
        button(root, "联网大厅", () -> OnlineLobby.show(this));
        button(root, "检查更新", () -> Updater.showAvailable(this));
        setContentView(scroll);
    }

    void button(LinearLayout root, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(ignored -> action.run());
        root.addView(button);
    }

    /** Without the overlay permission the system page that grants it opens instead. */
    void start() {
        if (!Settings.canDrawOverlays(this)) {
            status.setText("请允许“显示在其他应用上层”，再回来打开蚁群。");
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        startForegroundService(new Intent(this, ColonyService.class));
        status.setText("蚁群已在桌面上活动。");
    }
}
