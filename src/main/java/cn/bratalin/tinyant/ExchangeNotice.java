/*
 * Shows one exchange event at a time as a small overlay dialog that takes no focus and sits over
 * the running scene. pending picks the first event in the host's online ledger whose key is not in
 * a stored seen set. It builds the title and text with heading and description, and records the
 * key once the dialog is shown. When the dialog is dismissed, by a button or by an 8 second timer,
 * the shown slot is cleared and another pending call is scheduled, so unseen events appear one
 * after another. close stops that chain.
 */
package cn.bratalin.tinyant;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows concise exchange feedback over the full-screen ant scene. */
final class ExchangeNotice {
    final ColonyService host;
    /**
     * Holds the dialog on screen, or null. pending returns early while it is set, so only one
     * notice shows at a time.
     */
    AlertDialog shown;
    /**
     * Set once by close. It blocks new dialogs and stops the dismiss listener from scheduling
     * another pending call.
     */
    boolean closed;

    ExchangeNotice(ColonyService host) { this.host = host; }

    /**
     * Chooses the title from the event type. Any other or missing type falls back to the gift-sent
     * title.
     */
    static String heading(JSONObject event) {
        return switch (event.optString("type")) {
            case "request" -> "收到粮食求助";
            case "delivered" -> "对方已收到";
            case "received" -> "礼物已到账";
            case "asked" -> "求助已发出";
            default -> "礼物已发出";
        };
    }

    /**
     * Builds the message from the from, to, amount and kind fields. Kind "ants" selects the ant
     * unit and anything else selects the food unit, so amount 5 with kind "ants" becomes 5
     * followed by the ant unit. For received events, a positive total adds a line about the part
     * still waiting for room.
     */
    static String description(JSONObject event) {
        String material = "ants".equals(event.optString("kind")) ? "只成蚁" : "份粮食";
        String amount = event.optInt("amount") + material;
        String from = event.optString("from");
        String to = event.optString("to");
        return switch (event.optString("type")) {
            case "request" -> from + " 向 " + to + " 请求 " + amount
                    + "。\n打开大厅选择是否赠送。";
            case "delivered" -> from + " → " + to + "\n" + to + " 已全部收到 "
                    + amount + "。";
            case "received" -> from + " → " + to + "\n本次收到 " + amount
                    + "，已加入你的蚁群/仓库并保存。"
                    + (event.optInt("total") > 0
                    ? "\n还有 " + event.optInt("total") + " 等待空位。"
                    : "\n这笔礼物已全部到账。");
            case "asked" -> from + " 向 " + to + " 请求 " + amount
                    + "。\n等待对方决定是否赠送。";
            default -> from + " → " + to + "\n已送出 " + amount
                    + "，已扣除并保存。\n等待对方接收；全部到账后再通知你。";
        };
    }

    /**
     * Returns without showing anything while closed, while a dialog is up, while the screen is not
     * interactive or while the keyguard is locked. Nothing is marked seen in those cases, so a
     * later call still finds the event.
     */
    void pending() {
        if (closed || shown != null || !host.getSystemService(PowerManager.class).isInteractive()
                || host.getSystemService(KeyguardManager.class).isKeyguardLocked()) return;
        JSONArray events = host.onlineLedger.optJSONArray("events");
        if (events == null) return;
        SharedPreferences preferences =
                host.getSharedPreferences("exchange-notices", Context.MODE_PRIVATE);
        // The stored set is copied into a new set before it is changed, rather than being edited
        // in place.
        Set<String> seen = new HashSet<>(preferences.getStringSet("seen", Collections.emptySet()));
        JSONObject event = null;
        // Scans the ledger in order and stops at the first entry whose key is not in the seen set.
        // Null entries are skipped.
        for (int index = 0; index < events.length(); ++index) {
            JSONObject candidate = events.optJSONObject(index);
            if (candidate != null && !seen.contains(candidate.optString("key"))) {
                event = candidate;
                break;
            }
        }
        if (event == null) return;
        // Prefer the panel's context while a panel is showing.
        Context source = host.panel == null ? host : host.panel.view.getContext();
        Context themed = new ContextThemeWrapper(
                source, android.R.style.Theme_Material_Light_Dialog_Alert);
        AlertDialog dialog = new AlertDialog.Builder(themed)
                .setTitle(heading(event))
                .setMessage(description(event))
                .setPositiveButton("查看大厅", (ignored, option) -> host.openControls(
                        host.panelDisplay, "lobby"))
                .setNegativeButton("知道了", null)
                .create();
        // Without a window there is nothing to overlay, so the method returns and the event stays
        // unseen.
        Window window = dialog.getWindow();
        if (window == null) return;
        // Overlay the running scene without dimming it or taking focus.
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(false);
        // The listener frees the slot only if it still holds this dialog. Unless the notice has
        // been closed, it then runs pending again after 400 ms to show the next unseen event.
        dialog.setOnDismissListener(ignored -> {
            if (shown == dialog) shown = null;
            if (!closed) host.handler.postDelayed(this::pending, 400);
        });
        try {
            dialog.show();
            shown = dialog;
            // Cleared again once the dialog is shown, so the scene behind stays undimmed after the
            // window is attached.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The width is 310 scaled pixels, capped at the screen width minus 32. On a 1080 pixel
            // screen this gives 620 at scale 2 and 1048 at scale 3.5.
            window.setLayout(Math.min(Math.round(310 * host.scale),
                            source.getResources().getDisplayMetrics().widthPixels - 32),
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // The key is stored only after show succeeds. The stored set is then cut down to keys
            // still present in the ledger, so keys of events that have left it are dropped.
            seen.add(event.optString("key"));
            Set<String> retained = new HashSet<>();
            for (int index = 0; index < events.length(); ++index) {
                JSONObject entry = events.optJSONObject(index);
                if (entry == null) continue;
                String key = entry.optString("key");
                if (seen.contains(key)) retained.add(key);
            }
            preferences.edit().putStringSet("seen", retained).apply();
            // Auto-dismisses after 8 seconds, but only if this dialog is still the one being
            // shown.
            host.handler.postDelayed(() -> {
                if (shown == dialog) dialog.dismiss();
            }, 8000);
        } catch (RuntimeException ignored) {
            // If showing fails, the dialog is dismissed and its key is left unseen.
            dialog.dismiss();
        }
    }

    /**
     * Marks the notice closed before dismissing, so the dismiss listener does not schedule another
     * pending call.
     */
    void close() {
        closed = true;
        if (shown != null) shown.dismiss();
        shown = null;
    }
}
