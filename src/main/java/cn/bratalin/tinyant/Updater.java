/*
 * Keeps one process-wide update state in static fields and drives it from manifest check through
 * download, package verification and a PackageInstaller session. Network reads, hashing and
 * session writes run on the single worker thread, and each result is posted back to the main
 * looper, which owns every state change and redraw. check and checkNow parse the manifest into
 * Release and store it as available; begin marks it accepted, then download feeds install, and
 * install commits a session that installResult, the session callback and watchInstall follow until
 * installed() reports success or fail() resets. SharedPreferences hold the release, session id and
 * flags so init can resume after a process restart; init must run first because every helper reads
 * app.
 */
package cn.bratalin.tinyant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Process-wide update checker, downloader and installer. */
final class Updater {
  /** The lobby and update server; the property points runs at a stand-in on this machine. */
  static final String SERVER = System.getProperty("tinyant.server", "203.0.113.10");
  /**
   * Manifest address; redirects are not followed, so a 3xx reply reaches the HTTP-status error
   * branch of checkNow.
   */
  static final String ENDPOINT =
      "https://" + SERVER + "/tinyant/android/latest.json";
  /**
   * Action of the broadcast that the committed session sends to UpdateReceiver with its status.
   */
  static final String INSTALL_RESULT = "cn.bratalin.tinyant.INSTALL_RESULT";

  /**
   * One thread, so checks, downloads and installs never overlap and run in submission order.
   */
  static final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Worker results are posted here, so the static state below is only written on the main thread
   * by worker code.
   */
  static final Handler main = new Handler(Looper.getMainLooper());

  /**
   * One of idle, checking, error, latest, available, download, verify, permission, installing or
   * success; the code branches on these exact strings.
   */
  static String state = "idle";
  static String detail = "检查新版本，蚁群存档会保留";
  /**
   * progress runs 0–80 for download, 80 for verify, 82–85 before the session, 85–90 while writing
   * it, 90–99 from system progress and 100 on success; sessionId is -1 when no session is tracked;
   * checkFailures is capped at 4.
   */
  static int progress, sessionId = -1, checkFailures;
  /**
   * nextAutoCheck and completedAt are SystemClock.uptimeMillis values; completedAt is only set
   * when success is found while an install marker is still persisted.
   */
  static long bytes, total, speed, nextAutoCheck, completedAt;
  /**
   * busy is true while a check, download or install step runs; accepted, permissionRequested and
   * panelFlow are also persisted so they survive a restart.
   */
  static boolean busy, checking, accepted, permissionRequested, panelFlow;
  /**
   * Version code whose begin was asked for during a check; the check's main-thread finally replays
   * it.
   */
  static int pendingBeginVersion;
  /**
   * Confirmation intent from a pending-user-action result, also kept as a URI string in prefs
   * until launched.
   */
  static Intent confirmation;
  static Release available;
  static UpdateDownload.Control control;
  static UpdateActivity screen;
  static Context app;
  /**
   * At most one prompt dialog is tracked; maybePrompt returns early while this is set.
   */
  static AlertDialog prompt;

  /**
   * Immutable, validated copy of one manifest entry; the constructor throws instead of producing a
   * partial object.
   */
  static final class Release {
    final int code;
    final String version, url, hash, json;
    final String notes;
    final long size;

    /**
     * Missing or mistyped required keys throw JSONException; the checks below then reject a zero
     * or negative code, a size above 100 MiB (104857600 passes, 104857601 fails), a hash that is
     * not 64 lowercase hex characters, a version not shaped like 1.2.3 and any URL safeUrl
     * refuses.
     */
    Release(JSONObject object) throws Exception {
      code = object.getInt("versionCode");
      version = object.getString("version");
      url = object.getString("url");
      hash = object.getString("sha256");
      size = object.getLong("size");
      // Serialized form kept so the release can be persisted and re-parsed through this same
      // validation.
      json = object.toString();
      notes = object.optString("notes", "本次版本包含功能改进与问题修复。");
      if (notes.length() > 6000) throw new IOException("更新说明过长");
      if (code <= 0 || size <= 0 || size > 100L * 1024 * 1024
          || !hash.matches("[a-f0-9]{64}") || !safeUrl(url)
          || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
        throw new IOException("发布信息无效");
      }
    }
  }

  static PackageInstaller installer() {
    return app.getPackageManager().getPackageInstaller();
  }

  /**
   * Accepts only https to the one configured host on the default port, 443 or its own, under the
   * app's path prefix, with no user info; any parse failure, including a null path from an opaque
   * URI, yields false.
   */
  static boolean safeUrl(String value) {
    try {
      URI uri = URI.create(value);
      URI server = URI.create("https://" + SERVER);
      return "https".equals(uri.getScheme()) && server.getHost().equals(uri.getHost())
          && (uri.getPort() == -1 || uri.getPort() == 443 || uri.getPort() == server.getPort())
          && uri.getPath().startsWith("/tinyant/android/")
          && uri.getRawUserInfo() == null;
    } catch (Exception ignore) {
      return false;
    }
  }

  static SharedPreferences prefs() {
    return app.getSharedPreferences("updater", Activity.MODE_PRIVATE);
  }

  /**
   * Partial download target; apk() is the complete file that fetch produces.
   */
  static File part() {
    return new File(app.getFilesDir(), "update.part");
  }

  static File apk() {
    return new File(app.getFilesDir(), "update.apk");
  }

  /**
   * Runs once per process; later calls return at once because app is already set.
   */
  static void init(Context context) {
    if (app != null) return;
    app = context.getApplicationContext();
    try {
      String saved = prefs().getString("release", "");
      // A saved release that no longer validates is dropped silently and available stays null.
      if (!saved.isEmpty()) available = new Release(new JSONObject(saved));
    } catch (Exception ignore) {
    }
    if (available != null) {
      total = available.size;
      // Resumed progress is read from the partial file size, so the screen shows how much is
      // already on disk.
      bytes = part().length();
      state = "available";
      detail = apk().isFile() ? "安装包已下载，可继续安装" : "上次任务已中断，可继续下载";
    }
    panelFlow = prefs().getBoolean("panelFlow", false);
    accepted = prefs().getBoolean("accepted", false);
    sessionId = prefs().getInt("session", -1);
    permissionRequested = prefs().getBoolean("permission", false);
    // Callbacks arrive on the main handler, so they may touch the static state directly.
    installer().registerSessionCallback(
        new PackageInstaller.SessionCallback() {
          @Override
          public void onCreated(int id) {
          }

          @Override
          public void onBadgingChanged(int id) {
          }

          @Override
          public void onActiveChanged(int id, boolean active) {
          }

          @Override
          public void onProgressChanged(int id, float value) {
            // Only counts once install has reached the commit stage (progress 90); system progress
            // 0.0–1.0 maps to 90–99, for example 0.5 gives 94, and Math.max keeps it from going
            // backwards.
            if (id == sessionId && progress >= 90) {
              progress = Math.max(progress, 90 + (int) (value * 9));
              render();
            }
          }

          @Override
          public void onFinished(int id, boolean success) {
            if (id == sessionId) {
              // Waits two seconds and re-checks the id, since a result broadcast may already have
              // cleared or replaced the session; if the version is still old and the session is
              // gone, the install is reported failed.
              main.postDelayed(() -> {
                if (id == sessionId) {
                  installed();
                  if (!"success".equals(state)
                      && installer().getSessionInfo(id) == null) {
                    fail("系统未完成安装，请重试");
                  }
                }
              }, 2_000);
            }
          }
        },
        main);
    // Detects an update that finished while the process was not running.
    installed();
    if (!"success".equals(state) && sessionId >= 0) {
      PackageInstaller.SessionInfo info = installer().getSessionInfo(sessionId);
      // A sealed session is still with the system, so it is watched; a missing one failed or was
      // abandoned; an unsealed one is simply forgotten.
      if (info != null && info.isSealed()) {
        busy = true;
        progress = 90;
        set("installing", "正在安装更新…");
        watchInstall(sessionId);
      } else if (info == null) {
        fail("上次安装未完成，可重试更新");
      } else {
        sessionId = -1;
      }
    }
  }

  /**
   * Falls back to a fixed code if the package lookup throws.
   */
  static long installedCode() {
    try {
      return app.getPackageManager()
          .getPackageInfo(app.getPackageName(), 0)
          .getLongVersionCode();
    } catch (Exception ignore) {
      return 10706L;
    }
  }

  /**
   * Skipped while a check is running; otherwise success means the installed code has reached the
   * available release.
   */
  static void installed() {
    if (!checking && !"checking".equals(state) && available != null
        && installedCode() >= available.code) {
      // The persisted installing marker is only written by install, so completedAt marks successes
      // reached through this code.
      if (prefs().contains("installing")) completedAt = SystemClock.uptimeMillis();
      state = "success";
      detail = "升级成功 · 当前 V1.7.6";
      bytes = total = available.size;
      busy = accepted = false;
      progress = 100;
      sessionId = -1;
      // Clears the per-attempt keys but keeps release, manifest and prompted.
      prefs().edit()
          .remove("installing")
          .remove("session")
          .remove("accepted")
          .remove("permission")
          .remove("confirmation")
          .apply();
    }
  }

  static void showAvailable(Activity activity) {
    check(activity, true);
  }

  /**
   * An explicit call always brings up UpdateActivity, even if an update is already underway; only
   * the check itself is then skipped.
   */
  static void check(Context context, boolean explicit) {
    init(context);
    if (explicit) {
      if (ColonyService.active != null) ColonyService.active.closePanel();
      context.startActivity(new Intent(context, UpdateActivity.class)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
    if (busy || accepted) return;
    if (!explicit) {
      // Automatic calls first try the overlay prompt, then respect the back-off deadline and skip
      // when the active network lacks internet capability.
      maybePrompt();
      if (SystemClock.uptimeMillis() < nextAutoCheck) return;
      ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
      NetworkCapabilities capabilities =
          connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
      if (capabilities == null
          || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        return;
      }
    }
    // Automatic checks run silent, so they do not overwrite the visible state with checking, error
    // or latest.
    checkNow(!explicit);
  }

  static void checkNow() {
    checkNow(false);
  }

  static void checkNow(boolean silent) {
    // Does nothing while busy or after acceptance, so a running update never has its release
    // replaced.
    if (busy || accepted) return;
    busy = checking = true;
    // Spaces automatic checks at least 20 seconds apart even on success; failures extend this
    // below.
    nextAutoCheck = SystemClock.uptimeMillis() + 20_000L;
    if (!silent) set("checking", "正在获取版本信息…");
    worker.execute(
        () -> {
          Release found = null;
          String failure = null, etag = "", modified = "";
          HttpURLConnection connection = null;
          // Per-request scheduler for the hard deadline, shut down in finally.
          ScheduledExecutorService cancel = Executors.newSingleThreadScheduledExecutor();
          try {
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // Validators are only sent when a cached manifest exists, because a 304 reply is
            // served from that cache.
            String cached = prefs().getString("manifest", "");
            if (!cached.isEmpty()) {
              String tag = prefs().getString("etag", "");
              if (!tag.isEmpty()) connection.setRequestProperty("If-None-Match", tag);
              String since = prefs().getString("modified", "");
              if (!since.isEmpty())
                connection.setRequestProperty("If-Modified-Since", since);
            }
            // Hard deadline for the whole request, independent of the socket timeouts.
            HttpURLConnection active = connection;
            // Disconnecting from the scheduler thread makes a blocked getResponseCode or read
            // throw, which lands in the catch as a normal failure.
            cancel.schedule(active::disconnect, 15, TimeUnit.SECONDS);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED && !cached.isEmpty()) {
              // The cached JSON goes through Release validation again and keeps the stored
              // validators.
              found = new Release(new JSONObject(cached));
              etag = prefs().getString("etag", "");
              modified = prefs().getString("modified", "");
            } else if (status == HttpURLConnection.HTTP_OK) {
              try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                for (int len; (len = in.read(data)) != -1; ) {
                  buffer.write(data, 0, len);
                  // Checked after each 1 KiB chunk, so at most about 17 KiB is buffered before the
                  // reply is refused.
                  if (buffer.size() > 16 * 1024) throw new IOException("版本信息过大");
                }
                found = new Release(new JSONObject(buffer.toString("UTF-8")));
              }
              // Either header may be absent and come back null; the main-thread code stores null
              // as an empty string.
              etag = connection.getHeaderField("ETag");
              modified = connection.getHeaderField("Last-Modified");
            } else {
              throw new IOException("版本服务器返回 HTTP " + status);
            }
          } catch (Exception e) {
            failure = error(e);
          } finally {
            if (connection != null) connection.disconnect();
            cancel.shutdownNow();
          }
          // Copies into final locals so the main-thread lambda can capture them.
          final Release checked = found;
          final String error = failure;
          final String etagValue = etag;
          final String modifiedValue = modified;
          main.post(
              () -> {
                busy = false;
                try {
                  if (checked == null) {
                    // Back-off doubles with each failure: 1 gives 40 s, 2 gives 80 s, 3 gives 160
                    // s, and 4 would give 320 s but is capped at 300 s.
                    checkFailures = Math.min(4, checkFailures + 1);
                    nextAutoCheck =
                        SystemClock.uptimeMillis()
                            + Math.min(300_000, (1 << checkFailures) * 20_000L);
                    if (!silent) set("error", "检查失败：" + error);
                    return;
                  }
                  checkFailures = 0;
                  prefs().edit()
                      .putString("manifest", checked.json)
                      .putString("etag", etagValue == null ? "" : etagValue)
                      .putString(
                          "modified", modifiedValue == null ? "" : modifiedValue)
                      .apply();
                  // A release not newer than the installed code is not made available and leaves
                  // any earlier available release untouched.
                  if (checked.code <= installedCode()) {
                    if (!silent) set("latest", "当前已是最新版本 V1.7.6");
                    return;
                  }
                  // A different code or hash means the files on disk belong to another build, so
                  // both the partial and the complete file are deleted and any open prompt is
                  // closed.
                  boolean replacedRelease =
                      available == null
                          || available.code != checked.code
                          || !available.hash.equals(checked.hash);
                  if (replacedRelease) {
                    part().delete();
                    apk().delete();
                    bytes = 0;
                    closePrompt();
                  }
                  available = checked;
                  total = checked.size;
                  prefs().edit().putString("release", checked.json).apply();
                  // A silent check that found the same release leaves the current state, such as
                  // an earlier error, as it is unless it was idle.
                  if (replacedRelease || !silent || "idle".equals(state)) {
                    set(
                        "available",
                        "发现 V" + checked.version + "，确认后下载并升级");
                  }
                  if (replacedRelease) notifyStatus();
                  if (silent) maybePrompt();
                } finally {
                  // Runs even after an early return, so a begin requested during the check
                  // proceeds only if it asked for this exact version code.
                  checking = false;
                  int requested = pendingBeginVersion;
                  pendingBeginVersion = 0;
                  if (requested > 0 && available != null && available.code == requested) begin();
                }
              });
        });
  }

  static void closePrompt() {
    if (prompt != null) {
      prompt.dismiss();
      prompt = null;
    }
  }

  /**
   * The prompted key holds the highest code already shown, so each release prompts at most once
   * once it has been recorded.
   */
  static void maybePrompt() {
    if (busy || accepted || prompt != null || available == null
        || available.code <= installedCode()
        || prefs().getInt("prompted", 0) >= available.code) {
      return;
    }
    // A resumed update screen already shows the release, so it is marked as prompted without a
    // dialog.
    if (screen != null && screen.resumed) {
      prefs().edit().putInt("prompted", available.code).apply();
      return;
    }
    PowerManager power = app.getSystemService(PowerManager.class);
    // The overlay needs the running service, overlay permission, an interactive screen and an
    // unlocked keyguard.
    if (ColonyService.active == null || !Settings.canDrawOverlays(app)
        || !power.isInteractive()
        || app.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
      return;
    }
    // Captured so the buttons act on the release shown even if available changes later.
    final Release release = available;
    Context themed =
        new ContextThemeWrapper(
            app, android.R.style.Theme_Material_Light_Dialog_Alert);
    AlertDialog dialog =
        new AlertDialog.Builder(themed)
            .setTitle("TinyAnt V" + release.version + " 可更新")
            .setMessage(release.notes + "\n\n当前 V1.7.6 · 保留蚁群存档")
            .setNegativeButton("稍后", (ignored, which) -> {
            })
            .setPositiveButton(
                "确定更新",
                (ignored, which) -> {
                  // Only used when no service is running; otherwise the panel opens on the
                  // service's display and the update starts there.
                  Intent intent =
                      new Intent(app, UpdateActivity.class)
                          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                              | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                          .putExtra("acceptVersion", release.code);
                  ColonyService service = ColonyService.active;
                  if (service != null) {
                    service.openControls(service.panelDisplay, "update");
                    beginInPanel(service);
                  } else {
                    app.startActivity(intent);
                  }
                })
            .create();
    // Clears the field only if it still refers to this dialog, not to a newer one.
    dialog.setOnDismissListener(
        ignored -> {
          if (prompt == dialog) prompt = null;
        });
    dialog.setCanceledOnTouchOutside(false);
    Window window = dialog.getWindow();
    if (window != null) {
      // An application context has no activity window, so the dialog is shown as an overlay; the
      // two flags let keys and touches outside it reach what lies behind.
      window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
      window.addFlags(
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      try {
        dialog.show();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Width is 340 dp capped at screen width minus 32 px; at density 3 on a 1080 px screen
        // that is min(1020, 1048) = 1020.
        window.setLayout(
            Math.min(
                (int) (340 * app.getResources().getDisplayMetrics().density),
                app.getResources().getDisplayMetrics().widthPixels - 32),
            WindowManager.LayoutParams.WRAP_CONTENT);
        prompt = dialog;
        // Recorded only after show succeeded, so a failed show lets a later call try again.
        prefs().edit().putInt("prompted", release.code).apply();
        notifyStatus();
      } catch (RuntimeException ignore) {
        dialog.dismiss();
        notifyStatus();
      }
    }
  }

  /**
   * Timeouts and unknown hosts get fixed messages; otherwise the exception message is used, or the
   * class name when it has none.
   */
  static String error(Exception e) {
    if (e instanceof SocketTimeoutException) return "网络响应超时，已保留下载进度，请重试";
    if (e instanceof UnknownHostException) return "无法连接服务器，请检查网络";
    return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
  }

  static void set(String newState, String text) {
    state = newState;
    detail = text;
    Log.i("TinyAntUpdate", newState + ": " + text);
    render();
  }

  static void render() {
    if (screen != null) screen.render();
    ColonyService service = ColonyService.active;
    if (service != null && service.panel != null) {
      ((ControlPanel) service.panel.view).tick();
    }
  }

  /**
   * Marks the update as panel-driven so permission and confirmation steps are bridged to
   * UpdateActivity when no screen is showing.
   */
  static void beginInPanel(Context context) {
    init(context);
    panelFlow = true;
    prefs()
        .edit()
        .putBoolean("panelFlow", true)
        .putInt(
            "panelDisplay",
            ColonyService.active == null ? 0 : ColonyService.active.panelDisplay)
        .apply();
    begin();
  }

  /**
   * Settings and confirmation intents need a resumed activity, so the panel is closed and
   * UpdateActivity is brought forward; its resume then calls resumeInstaller.
   */
  static void permissionBridge() {
    if (ColonyService.active != null) ColonyService.active.closePanel();
    app.startActivity(
        new Intent(app, UpdateActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }

  /**
   * While a check is running, begin is deferred to the check's completion instead of being lost;
   * with no newer release it starts a check.
   */
  static void begin() {
    if (busy) {
      if (checking && available != null) pendingBeginVersion = available.code;
      return;
    }
    if (available != null && installedCode() < available.code) {
      accepted = true;
      progress = 0;
      prefs().edit().putBoolean("accepted", true).apply();
      // A complete file on disk skips the download; install re-hashes it anyway.
      if (apk().isFile()) install();
      else download();
    } else {
      checkNow();
    }
  }

  /**
   * Clears the acceptance and permission state, both in memory and in prefs, so the next begin
   * starts a fresh attempt.
   */
  static void fail(String message) {
    busy = false;
    accepted = false;
    permissionRequested = false;
    confirmation = null;
    prefs()
        .edit()
        .remove("accepted")
        .remove("permission")
        .remove("confirmation")
        .apply();
    set("error", message);
    notifyStatus();
  }

  static void download() {
    if (busy || available == null) return;
    final Release release = available;
    busy = true;
    // Fresh Control per download, published in control while it runs and cleared when it ends.
    UpdateDownload.Control current = new UpdateDownload.Control();
    control = current;
    speed = 0;
    set("download", "连接下载服务器…");
    worker.execute(
        () -> {
          String error = null;
          try {
            UpdateDownload.fetch(
                new URL(release.url),
                part(),
                apk(),
                release.size,
                release.hash,
                current,
                (status, done, all, bytesPerSecond, retry) -> main.post(
                        () -> {
                          bytes = done;
                          total = all;
                          speed = bytesPerSecond;
                          detail =
                              status + (retry > 1 ? "（第 " + retry + " 次尝试）" : "");
                          state = status.contains("校验") ? "verify" : "download";
                          progress = state.equals("verify") ? 80 : (int) (done * 80 / all);
                          render();
                        }));
            // Checks package name, version and signer on the finished file before install is ever
            // reached.
            verifyPackage(app, apk(), release.code);
          } catch (Exception e) {
            error = error(e);
            // A package rejected by verifyPackage is deleted, so the next attempt downloads again
            // rather than retrying the same file.
            if (e instanceof SecurityException) apk().delete();
          }
          final String result = error;
          main.post(
              () -> {
                // busy is cleared before install is called, because install returns at once while
                // busy.
                busy = false;
                control = null;
                speed = 0;
                if (result != null) {
                  fail(result);
                  return;
                }
                bytes = total;
                progress = 82;
                install();
              });
        });
  }

  /**
   * Requires the archive to be this package at exactly the expected version code, newer than the
   * installed one, and signed by the same set of signers; any mismatch throws SecurityException.
   */
  static void verifyPackage(Context context, File file, int expectedVersion)
      throws Exception {
    PackageManager manager = context.getPackageManager();
    PackageInfo downloaded =
        manager.getPackageArchiveInfo(
            file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
    PackageInfo installed =
        manager.getPackageInfo(
            context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    if (downloaded == null || !context.getPackageName().equals(downloaded.packageName)
        || downloaded.getLongVersionCode() != expectedVersion
        || expectedVersion <= installed.getLongVersionCode()) {
      throw new SecurityException("安装包应用或版本不匹配，请重新下载");
    }
    if (downloaded.signingInfo == null || installed.signingInfo == null
        || !Arrays.equals(
            downloaded.signingInfo.getApkContentsSigners(),
            installed.signingInfo.getApkContentsSigners())) {
      throw new SecurityException("安装包签名不匹配，请重新下载");
    }
  }

  static void install() {
    // Runs only for an accepted release with no other step in progress.
    if (busy || available == null || !accepted) return;
    if (!app.getPackageManager().canRequestPackageInstalls()) {
      set("permission", "首次更新需要允许安装，授权返回后会自动继续");
      // Only a resumed screen can open the settings page; panel flows bridge to it, and otherwise
      // a notification is posted while state stays permission until resumeInstaller continues.
      if (screen != null && screen.resumed) {
        try {
          permissionRequested = true;
          prefs().edit().putBoolean("permission", true).apply();
          screen.startActivity(
              new Intent(
                  Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + app.getPackageName())));
        } catch (ActivityNotFoundException ignore) {
          fail("系统未提供安装权限设置入口");
        }
      } else if (panelFlow) {
        permissionBridge();
      } else {
        notifyStatus();
      }
      return;
    }
    busy = true;
    progress = Math.max(progress, 82);
    set("verify", "正在校验安装包并保存蚁群…");
    final Release release = available;
    final ColonyStore activeStore =
        ColonyService.active == null ? null : ColonyService.active.store;
    if (ColonyService.active != null) {
      try {
        ColonyService service = ColonyService.active;
        // The colony is saved on the main thread before any install work; if saving fails the
        // update stops.
        service.store.save(service.engine, service.activeGeometry, service.onlineLedger.toString());
      } catch (Exception e) {
        fail("蚁群存档未能保存，已停止更新：" + error(e));
        return;
      }
    }
    // Persisted with the session so the colony and the result can be restored after the install
    // restarts the process.
    final boolean resumeColony = ColonyService.active != null;
    final boolean showResult = screen != null && screen.resumed;
    worker.execute(
        () -> {
          int id = -1;
          Exception failure = null;
          try {
            // The file may be left over from an earlier run, so its size and hash are checked
            // again with a fresh Control before use.
            if (apk().length() != release.size
                || !UpdateDownload.digest(apk(), new UpdateDownload.Control())
                    .equals(release.hash)) {
              apk().delete();
              throw new SecurityException("安装文件不完整，请重试下载");
            }
            try {
              verifyPackage(app, apk(), release.code);
            } catch (SecurityException e) {
              apk().delete();
              throw e;
            }
            // Waits for the save started above to finish before the install can stop the process.
            if (activeStore != null) activeStore.awaitSaved();
            // Any session from an earlier attempt is abandoned so only one is ever tracked.
            int previous = prefs().getInt("session", -1);
            if (previous >= 0) {
              try {
                installer().abandonSession(previous);
              } catch (Exception ignore) {
              }
            }
            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(app.getPackageName());
            params.setSize(release.size);
            // On API 31 and later this asks for no user prompt; the system may still send a
            // pending-user-action status, which installResult handles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              params.setRequireUserAction(
                  PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            id = installer().createSession(params);
            // commit, not apply, so the session id and installing marker are on disk before the
            // install can end the process; if writing fails the attempt stops.
            if (!prefs()
                .edit()
                .putInt("session", id)
                .putInt("installing", release.code)
                .putBoolean("resumeColony", resumeColony)
                .putBoolean("showResult", showResult)
                .commit()) {
              throw new IOException("无法保存更新状态");
            }
            final int finalId = id;
            main.post(
                () -> {
                  sessionId = finalId;
                  progress = 85;
                  set("installing", "正在准备安装…");
                });
            try (PackageInstaller.Session session = installer().openSession(id)) {
              try (InputStream in = new FileInputStream(apk());
                  OutputStream out = session.openWrite("base.apk", 0, release.size)) {
                byte[] data = new byte[65536];
                long copied = 0;
                for (int len; (len = in.read(data)) != -1; ) {
                  out.write(data, 0, len);
                  copied += len;
                  // Writing fills 85–90; for example half the bytes copied gives 85 + 2 = 87.
                  int value = 85 + (int) (copied * 5 / release.size);
                  main.post(() -> {
                    progress = Math.max(progress, value);
                    render();
                  });
                }
                session.fsync(out);
              }
              // The data URI and the request code both carry the session id, so each session gets
              // its own PendingIntent.
              Intent intent =
                  new Intent(app, UpdateReceiver.class)
                      .setAction(INSTALL_RESULT)
                      .setData(Uri.parse("tinyant-update://session/" + id));
              // FLAG_MUTABLE on API 31 and later lets the installer add the status and session id
              // extras to the broadcast.
              int flags =
                  PendingIntent.FLAG_UPDATE_CURRENT
                      | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
              PendingIntent result =
                  PendingIntent.getBroadcast(app, id, intent, flags);
              session.commit(result.getIntentSender());
            }
            main.post(
                () -> {
                  // Skipped if a result already moved the flow on, for example to a pending
                  // confirmation or a failure.
                  if (sessionId == finalId && busy && !"permission".equals(state)) {
                    progress = Math.max(progress, 90);
                    set("installing", "正在安装更新，完成后自动恢复蚁群…");
                    watchInstall(finalId);
                  }
                });
            return;
          } catch (Exception e) {
            failure = e;
          }
          // Any session created before the failure is abandoned before the error is shown.
          if (id >= 0) {
            try {
              installer().abandonSession(id);
            } catch (Exception ignore) {
            }
          }
          final Exception done = failure;
          main.post(
              () -> {
                sessionId = -1;
                prefs().edit().remove("session").apply();
                fail("更新失败：" + error(done));
              });
        });
  }

  static void watchInstall(int id) {
    watchInstall(id, 0);
  }

  /**
   * Polls every 30 seconds while this session is current and busy; ticks run at 30, 60, 90 and 120
   * s with seconds 0–90, and the tick at 150 s (seconds 120) fails unless a confirmation is
   * pending.
   */
  static void watchInstall(int id, int seconds) {
    main.postDelayed(
        () -> {
          if (sessionId == id && busy) {
            installed();
            if ("success".equals(state)) {
              notifyStatus();
              return;
            }
            if (installer().getSessionInfo(id) == null) {
              fail("安装未完成，请重试更新");
              return;
            }
            if (seconds >= 120 && !"permission".equals(state)) {
              fail("系统安装长时间未完成，当前仍是 V1.7.6；可重试更新");
              return;
            }
            if (!"permission".equals(state)) {
              set("installing", "系统仍在安装处理中；当前 V1.7.6，尚未完成更新");
            }
            watchInstall(id, seconds + 30);
          }
        },
        30_000L);
  }

  static void installResult(Intent intent) {
    // Results for any other session id are ignored.
    if (intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != sessionId) return;
    int status =
        intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // The confirmation intent is kept in memory and as a URI in prefs, so it can still be
      // launched after a restart.
      confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirmation == null) {
        fail("系统未返回安装授权窗口，请重试");
        return;
      }
      prefs().edit().putString("confirmation", confirmation.toUri(0)).apply();
      set("permission", "此设备要求系统安装确认，确认后自动继续");
      launchConfirmation();
      notifyStatus();
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      installed();
      if ("success".equals(state)) notifyStatus();
    } else {
      // Any other status ends the session; an abort gets its own message and all others show the
      // system status code.
      prefs().edit().remove("session").apply();
      sessionId = -1;
      fail(
          status == PackageInstaller.STATUS_FAILURE_ABORTED
              ? "系统安装已取消，可重试更新"
              : "安装失败（系统代码 " + status + "），请重试");
    }
  }

  static void launchConfirmation() {
    // Needs a resumed screen to start the activity; a panel flow brings the screen up instead, and
    // resumeInstaller calls back here.
    if (screen == null || !screen.resumed) {
      if (panelFlow) permissionBridge();
      return;
    }
    if (confirmation == null) {
      try {
        String stored = prefs().getString("confirmation", "");
        if (!stored.isEmpty()) confirmation = Intent.parseUri(stored, 0);
      } catch (Exception ignore) {
      }
    }
    if (confirmation == null) return;
    try {
      Intent launch = confirmation;
      // Cleared before launching, so each confirmation is started at most once.
      confirmation = null;
      prefs().edit().remove("confirmation").apply();
      screen.startActivityForResult(launch, 21);
    } catch (Exception e) {
      fail("无法打开系统安装授权：" + error(e));
    }
  }

  /**
   * Order matters: a finished install is detected first, then a pending permission grant, then a
   * pending confirmation, and only then is an accepted but idle update continued.
   */
  static void resumeInstaller(Activity activity) {
    init(activity);
    installed();
    render();
    if ("success".equals(state)) return;
    if (permissionRequested) {
      permissionRequested = false;
      prefs().edit().remove("permission").apply();
      if (activity.getPackageManager().canRequestPackageInstalls()) install();
      else fail("尚未允许安装应用，请重试更新并授权");
    } else if (sessionId >= 0) {
      launchConfirmation();
    } else if (accepted && !busy) {
      if (apk().isFile()) install();
      else download();
    }
  }

  /**
   * Only re-checks the installed version and redraws; success is judged from the installed code.
   */
  static void confirmationReturned(int result) {
    installed();
    render();
  }

  static void notifyStatus() {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // The channel is recreated on each call; notification id 2 is fixed, so each status replaces
    // the previous one.
    manager.createNotificationChannel(
        new NotificationChannel("updates", "版本更新", NotificationManager.IMPORTANCE_DEFAULT));
    PendingIntent intent =
        PendingIntent.getActivity(
            app,
            2,
            new Intent(app, UpdateActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try {
      // A SecurityException from posting is swallowed, so the update flow goes on without the
      // notification.
      manager.notify(
          2,
          new Notification.Builder(app, "updates")
              .setSmallIcon(R.drawable.ic_ant)
              .setContentTitle("TinyAnt 更新")
              .setContentText(detail)
              .setContentIntent(intent)
              .setAutoCancel(true)
              .build());
    } catch (SecurityException ignore) {
    }
  }
}
