/*
 * Persists the colony and serves trend-history reads on one background thread, so saves, commits
 * and queries never overlap. save() keeps only the newest pending Job and starts drain() if it is
 * idle, so a burst of saves collapses into one write. commit() writes synchronously and verifies
 * the bytes. Every write goes through AtomicFile, so the previous save stays intact until
 * finishWrite. A successful background save also appends the snapshot to the trend database and
 * refreshes the cached chart view, while a failure posts the failure callback to the main handler.
 */
package cn.bratalin.tinyant;

import android.os.Handler;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/** 单线程持久化：覆盖保存，完整覆盖前不会提前截断。 */
final class ColonyStore implements AutoCloseable {
    /**
     * Single worker thread: writes, queries and the final history close run in submission order,
     * which is what lets awaitSaved wait on an empty task.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "TinyAnt-save"));
    private final AtomicFile file;
    private final Handler main;
    private final Runnable failure;
    /**
     * Latest unwritten save; save() replaces it and closes the displaced Job, so at most one
     * snapshot waits at a time.
     */
    private final AtomicReference<Job> pending = new AtomicReference<>();
    /**
     * True while a drain() task is queued or looping; guarded by this object's lock so save()
     * schedules at most one drain.
     */
    private boolean running;
    /**
     * Set by the worker and read by awaitSaved on another thread, hence volatile; the next
     * successful write clears it.
     */
    private volatile boolean writeFailed;
    /**
     * Most recent trend view produced by appending a save; other threads read it through chart().
     */
    private volatile TrendHistory.View chart;
    private TrendHistory history;
    private Runnable rangeQuery;
    private Runnable sampleQuery;
    /**
     * Plays the same role as running, but for drainQueries; the two query slots hold only the
     * newest pending range and hover request.
     */
    private boolean queriesRunning;

    ColonyStore(File save, Handler main, Runnable failure) {
        file = new AtomicFile(save);
        this.main = main;
        this.failure = failure;
    }
    TrendHistory.View chart() { return chart; }
    private TrendHistory history() {
        // Only query jobs call this, and they run on the writer thread that drain() also uses, so
        // the lazy creation is never raced.
        if (history == null) history = new TrendHistory(
                new File(file.getBaseFile().getParentFile(), "colony-history.db"));
        return history;
    }
    void trendWindow(String dimension, double start, double end,
                     Consumer<TrendHistory.View> result) {
        query(false, () -> {
            TrendHistory.View view;
            try {
                view = history().window(dimension, start, end);
            } catch (Exception error) {
                view = null;
                Log.w("TinyAnt", "Trend read failed", error);
            }
            TrendHistory.View loaded = view;
            // Results are handed back on the main handler's thread; loaded is an effectively final
            // copy that the lambda can capture.
            main.post(() -> result.accept(loaded));
        });
    }

    void trendSample(String dimension, double start, double end,
                     Consumer<TrendHistory.Sample> result) {
        query(true, () -> {
            TrendHistory.Sample sample;
            try {
                sample = history().nearest(dimension, start, end);
            } catch (Exception error) {
                sample = null;
                Log.w("TinyAnt", "Trend sample read failed", error);
            }
            TrendHistory.Sample loaded = sample;
            main.post(() -> result.accept(loaded));
        });
    }

    /**
     * Stores the job in its slot, overwriting any not-yet-run request of the same kind, so
     * dragging a range three times before the worker starts runs only the last one; calls after
     * shutdown are dropped.
     */
    private synchronized void query(boolean hover, Runnable job) {
        if (writer.isShutdown()) return;
        if (hover) sampleQuery = job; else rangeQuery = job;
        if (queriesRunning) return;
        queriesRunning = true;
        writer.execute(this::drainQueries);
    }

    private void drainQueries() {
        while (true) {
            Runnable range;
            Runnable sample;
            synchronized (this) {
                range = rangeQuery;
                sample = sampleQuery;
                // Slots are taken and cleared under the lock, so a request arriving while these
                // run lands in the next pass of the loop instead of being lost.
                rangeQuery = sampleQuery = null;
                if (range == null && sample == null) {
                    // Clearing the flag in the same lock hold as the empty check means the next
                    // query() will schedule a fresh drain.
                    queriesRunning = false;
                    return;
                }
            }
            // Within one pass, the range query runs before the sample query.
            if (range != null) range.run();
            if (sample != null) sample.run();
        }
    }

    synchronized void save(Engine engine, DisplayGeometry geometry, String ledger) throws JSONException {
        if (writer.isShutdown()) return;
        // Geometry and engine capture are taken on the calling thread, so the Job reflects the
        // state at the moment of the call.
        String saved = ScreenMap.savedGeometry(geometry).toString();
        Job job = new Job(engine.capture(), saved, ledger);
        Job old = pending.getAndSet(job);
        // A superseded snapshot is closed because it will never be written.
        if (old != null) old.close();
        if (!running) {
            running = true;
            writer.execute(this::drain);
        }
    }

    private void drain() {
        while (true) {
            Job job;
            synchronized (this) {
                // Taking the job and clearing running in one lock hold pairs with save(): any job
                // set after this point starts a new drain.
                job = pending.getAndSet(null);
                if (job == null) {
                    running = false;
                    return;
                }
            }
            FileOutputStream output = null;
            boolean written = false;
            try {
                String colony = job.snapshot.encode();
                if (colony == null) throw new IOException("Colony encoding failed");
                // The file is a JSON object holding a format tag, the layout and ledger re-parsed
                // as nested objects, and the encoded colony as a string; a malformed geometry or
                // ledger string throws JSONException here and counts as a failed save.
                byte[] data = new JSONObject().put("format", "TinyAntAndroid2")
                        .put("layout", new JSONObject(job.geometry))
                        .put("colony", colony)
                        .put("online", new JSONObject(job.online))
                        .toString().getBytes(StandardCharsets.UTF_8);
                output = file.startWrite();
                output.write(data);
                file.finishWrite(output);
                // Nulling output marks the write as committed, so the catch block never calls
                // failWrite on a finished stream.
                output = null;
                written = true;
                TrendHistory trend = history;
                if (trend == null) {
                    trend = new TrendHistory(new File(file.getBaseFile().getParentFile(),
                            "colony-history.db"));
                    history = trend;
                }
                TrendHistory.View view = trend.append(job.snapshot);
                // A null view keeps the previous chart.
                if (view != null) chart = view;
                writeFailed = false;
            } catch (Exception e) {
                // 主存档写入失败时不追加磁盘趋势，避免历史与实际存档分叉。
                if (output != null) file.failWrite(output);
                // A trend append that fails after the colony file is written leaves the save good.
                writeFailed = !written;
                Log.e("TinyAnt", "Save failed", e);
                // The failure callback is posted once for each job whose colony file fails.
                if (!written) main.post(failure);
            } finally {
                // The snapshot is closed whether or not it was written.
                job.close();
            }
        }
    }

    /**
     * Blocking save: get() waits for the worker, so this runs after any queued drain or query and
     * rethrows a failure as ExecutionException; it leaves pending and the trend history untouched,
     * and after close() the submit is rejected.
     */
    void commit(Engine engine, DisplayGeometry geometry, String ledger) throws Exception {
        String saved = ScreenMap.savedGeometry(geometry).toString();
        Job job = new Job(engine.capture(), saved, ledger);
        writer.submit(() -> {
            FileOutputStream output = null;
            try {
                String colony = job.snapshot.encode();
                if (colony == null) throw new IOException("Colony encoding failed");
                byte[] data = new JSONObject().put("format", "TinyAntAndroid2")
                        .put("layout", new JSONObject(job.geometry))
                        .put("colony", colony)
                        .put("online", new JSONObject(job.online))
                        .toString().getBytes(StandardCharsets.UTF_8);
                output = file.startWrite();
                output.write(data);
                file.finishWrite(output);
                output = null;
                // Reads the file back and compares it byte for byte, so an incomplete write is
                // reported as a failure.
                if (!Arrays.equals(data, file.readFully())) throw new IOException("交易存档未能完整写入");
                writeFailed = false;
            } catch (Exception e) {
                file.failWrite(output);
                // The lambda is a Runnable, so the checked exception is wrapped; get() then
                // surfaces it as an ExecutionException.
                throw new RuntimeException(e);
            } finally {
                job.close();
            }
        }).get();
    }

    void awaitSaved() throws Exception {
        // An empty task finishes only after everything queued before it, so this waits for pending
        // saves, giving up with TimeoutException after 15 seconds.
        writer.submit(() -> { }).get(15, TimeUnit.SECONDS);
        if (writeFailed) throw new IOException("蚁群存档未写入，已停止更新，请重试");
    }

    @Override
    public void close() {
        // Queued before shutdown, so it runs after earlier saves and closes the history on the
        // thread that uses it.
        writer.execute(() -> {
            TrendHistory trend = history;
            if (trend != null) trend.close();
        });
        writer.shutdown();
        try {
            // Waits at most 3 seconds; tasks still running continue on the worker after this
            // returns.
            if (!writer.awaitTermination(3, TimeUnit.SECONDS))
                Log.w("TinyAnt", "Final save still draining");
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * One capture of engine state with its layout and ledger strings; closing it releases the
     * snapshot.
     */
    private static final class Job implements AutoCloseable {
        final Engine.SaveSnapshot snapshot;
        final String geometry;
        final String online;

        Job(Engine.SaveSnapshot snapshot, String geometry, String online) {
            this.snapshot = snapshot; this.geometry = geometry; this.online = online;
        }

        @Override public void close() { snapshot.close(); }
    }
}
