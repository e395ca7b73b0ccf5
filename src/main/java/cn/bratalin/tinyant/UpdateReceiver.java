/*
 * Handles two broadcasts. The app's INSTALL_RESULT action is passed to Updater.installResult.
 * MY_PACKAGE_REPLACED runs Updater.installed and then, only when Updater.state is "success",
 * restarts ColonyService and/or opens UpdateActivity according to preference flags. Each flag is
 * removed only after its start call returns without throwing, so a failed start leaves the flag in
 * place.
 */
package cn.bratalin.tinyant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

/** Handles install results and finishes the update after the package is replaced. */
public final class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first because both branches read Updater state and preferences.
        Updater.init(context);
        if (Updater.INSTALL_RESULT.equals(intent.getAction())) {
            Updater.installResult(intent);
        }
        // Everything below runs only for the package-replaced broadcast.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        Updater.installed();
        if (!"success".equals(Updater.state)) return;
        Updater.notifyStatus();
        // Restart needs both the resumeColony flag and overlay permission. In panel flow the
        // service also receives the update page and the saved display index.
        if (Updater.prefs().getBoolean("resumeColony", false)
                && Settings.canDrawOverlays(context)) {
            try {
                Intent service = new Intent(context, ColonyService.class);
                if (Updater.prefs().getBoolean("panelFlow", false)) {
                    service.putExtra("controlPage", "update")
                            .putExtra("display", Updater.prefs()
                                    .getInt("panelDisplay", 0));
                }
                context.startForegroundService(service);
                Updater.prefs().edit().remove("resumeColony").apply();
            } catch (RuntimeException e) {
                // A RuntimeException from the start call is only logged, and resumeColony stays
                // set.
                Log.w("TinyAntUpdate", "System deferred colony restart", e);
            }
        }
        // The result activity opens only outside panel flow, since panel flow already routes the
        // service to its update page.
        if (!Updater.prefs().getBoolean("panelFlow", false)
                && Updater.prefs().getBoolean("showResult", false)
                && Settings.canDrawOverlays(context)) {
            try {
                context.startActivity(new Intent(context, UpdateActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                Updater.prefs().edit().remove("showResult").apply();
            } catch (RuntimeException e) {
                Log.w("TinyAntUpdate", "Completion available in notification", e);
            }
        }
    }
}
