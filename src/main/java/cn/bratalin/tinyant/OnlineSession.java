/*
 * Holds this device's online identity and runs lobby syncing. UI actions go through submit, which
 * runs one network job at a time on a single background thread and reports the result through
 * message and the change listener. OnlineClient calls back into ledger, commit and status, and
 * main runs those on the service's main-thread handler, so the engine and the ledger are touched
 * from that thread. A self-reposting heartbeat refreshes on a timer. connect must first join and
 * store an ID; refresh, give and ask then rebuild the client from the stored identity when needed.
 */
package cn.bratalin.tinyant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Toast;

import cn.bratalin.tinyant.online.OnlineClient;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineSession implements AutoCloseable, OnlineClient.Host {
 static final String DEFAULT_BASE = "https://" + Updater.SERVER + "/tinyant-online";
 final ColonyService service;
 final SharedPreferences prefs;
 /**
  * The single thread serializes jobs. The busy flag additionally rejects a second submit while one
  * is still queued or running.
  */
 final ExecutorService worker = Executors.newSingleThreadExecutor(
   runnable -> new Thread(runnable, "TinyAnt-online"));
 OnlineClient client;
 /**
  * Replaced whole by each successful poll. It starts empty, so the lobby's array lookups return
  * null until the first sync.
  */
 JSONObject view = new JSONObject();
 String message = "尚未加入联网大厅";
 Runnable listener;
 boolean busy;
 boolean closed;
 long lastSynced;

 interface Work { void run() throws Exception; }

 /**
  * Reposts itself every 5 s while the lobby is visible and every 20 s otherwise. It skips the
  * refresh while busy and stops once closed is set.
  */
 final Runnable heartbeat = new Runnable() {
  @Override public void run() {
   if (closed) return;
   if (configured() && !busy) refresh();
   if (service.exchangeNotice != null) service.exchangeNotice.pending();
   service.handler.postDelayed(this, service.lobbyVisible() ? 5000L : 20000L);
  }
 };

 OnlineSession(ColonyService service) {
  this.service = service;
  this.prefs = service.getSharedPreferences("online-identity", Context.MODE_PRIVATE);
 }

 /**
  * The ID is written only after a successful join, so a non-empty stored ID means the device has
  * joined.
  */
 boolean configured() { return !prefs.getString("id", "").isEmpty(); }
 String id() { return prefs.getString("id", ""); }

 <T> T main(Callable<T> work) throws Exception {
  // Runs inline on the main thread, because blocking on a task posted to the same looper would
  // never finish. Worker threads post the task and block in get, which wraps failures in an
  // ExecutionException.
  if (Looper.myLooper() == Looper.getMainLooper()) return work.call();
  FutureTask<T> task = new FutureTask<>(() -> {
   if (service.destroyed) throw new IOException("蚁群已经关闭");
   return work.call();
  });
  service.handler.post(task);
  return task.get();
 }

 @Override public JSONObject ledger() throws Exception {
  // A string round-trip copy lets the client read or change the ledger without touching the live
  // object.
  return main(() -> new JSONObject(service.onlineLedger.toString()));
 }

 @Override public void commit(final OnlineClient.Mutation mutation) throws Exception {
  // Snapshots the engine, applies the mutation to a copy of the ledger, persists engine and ledger
  // together, and only then swaps the copy in. On any failure after the snapshot, the engine is
  // restored and ticked by 0 while the old ledger object stays in place.
  main(() -> {
   if (!service.loaded || service.activeGeometry == null) throw new IOException("请先打开桌面蚁群");
   String live = service.engine.save();
   if (live == null) throw new IOException("无法保存蚁群，已停止交易");
   JSONObject before = service.onlineLedger;
   JSONObject next = new JSONObject(before.toString());
   try {
    mutation.apply(new OnlineClient.Colony() {
     @Override public String take(int code, int amount) {
      return service.engine.exchangeTake(code, amount);
     }

     @Override public int receive(int code, int amount, String payload) {
      return service.engine.exchangeReceive(code, amount, payload);
     }

     @Override public String round() {
      return service.engine.historyKey();
     }
    }, next);
    service.store.commit(service.engine, service.activeGeometry, next.toString());
    service.onlineLedger = next;
    if (service.exchangeNotice != null) service.handler.post(service.exchangeNotice::pending);
    return null;
   } catch (Exception failure) {
    service.engine.restore(live);
    service.engine.tick(0);
    throw failure;
   }
  });
 }

 boolean assisted(String round) {
  // Linear search of the rounds recorded as assisted. A missing array means no round is assisted.
  JSONArray rounds = service.onlineLedger.optJSONArray("assisted");
  if (rounds != null) for (int i = 0; i < rounds.length(); i++)
   if (round.equals(rounds.optString(i))) return true;
  return false;
 }

 @Override public JSONObject status() throws Exception {
  return main(() -> {
   Engine engine = service.engine;
   JSONArray rounds = new JSONArray();
   String current = engine.historyKey();
   // The live round always comes first with ended 0.
   rounds.put(new JSONObject()
     .put("round", current)
     .put("peak", (int) engine.get(27))
     .put("seconds", engine.get(11))
     .put("ended", 0)
     .put("strategy", ColonyStrategy.json(engine.strategy()))
     .put("assisted", assisted(current) ? 1 : 0));
   String records = engine.records();
   if (records != null) for (String line : records.split("\n")) {
    String[] p = line.split(",");
    // Record lines with fewer than seven comma fields are skipped. The key puts field 1 before
    // field 0, so fields "3" and "x" give "x:3". A malformed number throws out of status.
    if (p.length < 7) continue;
    String round = p[1] + ":" + p[0];
    rounds.put(new JSONObject()
      .put("round", round)
      .put("peak", Integer.parseInt(p[4]))
      .put("seconds", Double.parseDouble(p[3]))
      .put("ended", Long.parseLong(p[2]))
      .put("strategy", ColonyStrategy.json(ColonyStrategy.fromRecord(p)))
      .put("assisted", assisted(round) ? 1 : 0));
   }
   return new JSONObject()
     .put("population", engine.count())
     .put("stock", (int) engine.get(18))
     .put("capacity", (int) engine.get(19))
     .put("strategy", ColonyStrategy.json(engine.strategy()))
     .put("scores", rounds);
  });
 }

 void changed() {
  // The listener is copied to a local first so that it is the same reference when checked and when
  // run.
  Runnable changed = listener;
  if (changed != null) changed.run();
  if (service.panel != null) ((ControlPanel) service.panel.view).tick();
  if (service.exchangeNotice != null) service.exchangeNotice.pending();
 }

 void submit(Work work) {
  if (closed) return;
  // A second call while a job is pending only shows a toast; busy is cleared solely in the result
  // posted back to the handler.
  if (busy) { Toast.makeText(service, "正在同步，请稍后再试", Toast.LENGTH_SHORT).show(); return; }
  busy = true;
  message = "正在同步…";
  changed();
  worker.execute(() -> {
   String result;
   try { work.run(); result = "已同步"; }
   catch (Exception error) {
    // The deepest cause is used so that wrapped failures from main and get show the original
    // message.
    Throwable root = error;
    while (root.getCause() != null) root = root.getCause();
    result = "暂未完成：" + (root.getMessage() == null ? "网络不可用，请稍后重试" : root.getMessage());
   }
   final String finalResult = result;
   service.handler.post(() -> {
    // After close, a late result is dropped without touching busy or the UI.
    if (closed) return;
    busy = false;
    message = finalResult;
    changed();
    if (finalResult.startsWith("暂未完成") && service.lobbyVisible())
     Toast.makeText(service, finalResult, Toast.LENGTH_LONG).show();
   });
  });
 }

 void connect(final String base, final String chosen) {
  if (configured()) return;
  String saved = prefs.getString("key", "");
  if (saved.isEmpty()) {
   // The key is two random UUIDs joined together. It is saved synchronously before joining so that
   // a retry reuses the same key.
   saved = UUID.randomUUID() + UUID.randomUUID().toString();
   if (!prefs.edit().putString("key", saved).commit()) {
    message = "身份无法保存，暂不连接";
    changed();
    return;
   }
  }
  final String key = saved;
  submit(() -> {
   OnlineClient probe = new OnlineClient(base, chosen, key, OnlineSession.this);
   probe.join();
   // The ID and base are stored only after the join succeeds. If storing fails, an exception is
   // thrown, leaving configured false and the client unset.
   main(() -> {
    if (!prefs.edit().putString("base", base).putString("id", chosen).commit())
     throw new IOException("身份保存失败，请使用同一个ID重试");
    client = probe;
    return null;
   });
   refreshWorker();
  });
 }

 void refreshWorker() throws Exception {
  // Rebuilds and rejoins from the stored base, ID and key whenever no client exists.
  if (client == null) {
   client = new OnlineClient(prefs.getString("base", ""), id(),
     prefs.getString("key", ""), this);
   client.join();
  }
  JSONObject snapshot = client.poll();
  main(() -> {
   view = snapshot;
   lastSynced = System.currentTimeMillis();
   return null;
  });
 }

 void foreground() {
  // Removing the pending heartbeat first keeps only one self-reposting chain alive.
  service.handler.removeCallbacks(heartbeat);
  service.handler.post(heartbeat);
 }

 void start() { service.handler.post(heartbeat); }

 void refresh() { if (configured()) submit(OnlineSession.this::refreshWorker); }

 void give(String recipient, String kind, int amount, long request) {
  // Answers to a request reuse an ID derived from its seq; plain gifts get a new random ID on
  // every call.
  String operation = request > 0
    ? "request-gift-operation-" + request : UUID.randomUUID().toString();
  submit(() -> {
   if (client == null) refreshWorker();
   client.give(recipient, kind, amount, operation, request);
   refreshWorker();
  });
 }

 void ask(String peer, int amount) {
  String operation = UUID.randomUUID().toString();
  submit(() -> {
   if (client == null) refreshWorker();
   client.ask(peer, amount, operation);
   refreshWorker();
  });
 }

 void dismiss(long request) {
  submit(() -> {
   client.dismiss(request);
   refreshWorker();
  });
 }

 @Override public void close() {
  // closed makes pending heartbeats and posted results return early. shutdownNow interrupts any
  // running job and discards queued ones.
  closed = true;
  service.handler.removeCallbacks(heartbeat);
  listener = null;
  worker.shutdownNow();
 }
}
