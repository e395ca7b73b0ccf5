/*
 * Stores per-round trend samples in an SQLite table keyed by round and tick, where tick is the
 * sample time in milliseconds. append copies an engine snapshot's history into the table in one
 * transaction and returns a fresh whole-round view. window reduces a time range to roughly 510
 * bucketed points or fewer for charting, and nearest finds the stored sample closest to a time.
 * round and through remember what the last append wrote, so a snapshot with the same round and
 * final time is skipped.
 */
package cn.bratalin.tinyant;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;

final class TrendHistory implements AutoCloseable {
    /**
     * BEFORE fetches the latest sample at or before a tick; AFTER fetches the earliest sample
     * between a tick and an upper bound. Their column order matches the Sample constructor.
     */
    static final String BEFORE = "SELECT tick,population,rate,low,high,adults,babies,stock,health,status FROM samples WHERE round=? AND tick<=? ORDER BY tick DESC LIMIT 1";
    static final String AFTER = "SELECT tick,population,rate,low,high,adults,babies,stock,health,status FROM samples WHERE round=? AND tick>=? AND tick<=? ORDER BY tick LIMIT 1";
    private final SQLiteDatabase db; private final SQLiteStatement insert; private String round = ""; private double through = -1;

    TrendHistory(File file) {
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // FULL makes SQLite sync to storage on every commit, favouring durability of each batch
        // over speed.
        db.execSQL("PRAGMA synchronous=FULL");
        db.execSQL("CREATE TABLE IF NOT EXISTS samples (round TEXT NOT NULL,tick INTEGER NOT NULL,"
                + "population INTEGER NOT NULL,rate REAL NOT NULL,low INTEGER NOT NULL,high INTEGER NOT NULL,"
                + "rate_low REAL NOT NULL,rate_high REAL NOT NULL,adults INTEGER,babies INTEGER,stock INTEGER,health INTEGER,status INTEGER,"
                + "recorded_at INTEGER NOT NULL,PRIMARY KEY(round,tick)) WITHOUT ROWID");
        // INSERT OR IGNORE skips rows whose round and tick already exist, so re-sending a whole
        // history adds only the new ticks.
        insert = db.compileStatement("INSERT OR IGNORE INTO samples VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    }

    View append(Engine.SaveSnapshot save) {
        // The snapshot history has twelve values per sample: the time in seconds, followed by the
        // eleven columns from population to status in table order.
        String snapshotRound = save.historyKey(); double[] source = save.history();
        if (source.length == 0) return null;
        // last is the time of the final sample; an unchanged round with the same last time means
        // nothing new, so null is returned without touching the database.
        double last = source[source.length - 12]; if (snapshotRound.equals(round) && last == through) return null;
        db.beginTransaction();
        try {
            for (int i = 0; i < source.length; i += 12) {
                insert.clearBindings(); insert.bindString(1, snapshotRound);
                // Times are stored as whole milliseconds; 30.0004 seconds becomes tick 30000.
                insert.bindLong(2, Math.round(source[i] * 1000));
                // Value n binds to column n + 2, after round and tick; values 7 to 11 are adults
                // through status.
                for (int value = 1; value < 12; value++) {
                    // Negative composition values mean unknown and are stored as NULL.
                    if (value >= 7 && source[i + value] < 0) insert.bindNull(value + 2);
                    else insert.bindDouble(value + 2, source[i + value]);
                }
                insert.bindLong(14, System.currentTimeMillis());
                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // Returns the whole round up to the last sample, then records what was written for the
        // next duplicate check.
        View view = window(snapshotRound, 0, last); round = snapshotRound; through = last; return view;
    }

    View window(String wantedRound, double start, double end) {
        long wantedEnd = Math.round(end * 1000); String endText = Long.toString(wantedEnd); ArrayList<Double> data = new ArrayList<>();
        long firstId;
        try (Cursor first = db.rawQuery("SELECT tick,population,rate,low,high,rate_low,rate_high FROM samples WHERE round=? AND tick>=? AND tick<=? ORDER BY tick LIMIT 1",
                new String[]{wantedRound, Long.toString(Math.round(start * 1000)), endText})) {
            // A range with no samples yields an empty view.
            if (!first.moveToFirst()) return new View(wantedRound, end, new double[0]);
            firstId = first.getLong(0); row(first, data);
        }
        // Bucket width in milliseconds: at least 30 seconds, at most about 510 buckets.
        long bucketMs = Math.max(30000L,
                (long)Math.ceil((wantedEnd - firstId) / 510.0));
        String bucketText = Long.toString(bucketMs);
        // The first sample is kept as read. Later ones are grouped by (tick - firstId) / bucketMs,
        // and each bucket contributes its latest sample's population and rate, joined back by
        // tick, along with the bucket's minimum low, maximum high and widest rate range.
        try (Cursor reader = db.rawQuery("SELECT s.tick,s.population,s.rate,b.lo,b.hi,b.rl,b.rh FROM (SELECT MAX(tick) t,MIN(low) lo,MAX(high) hi,"
                        + "MIN(rate_low) rl,MAX(rate_high) rh FROM samples WHERE round=? AND tick>? AND tick<=? "
                        + "GROUP BY CAST((tick-?)/? AS INTEGER)) b CROSS JOIN samples s ON s.tick=b.t WHERE s.round=? ORDER BY s.tick",
                new String[]{wantedRound, Long.toString(firstId), endText,
                        Long.toString(firstId), bucketText, wantedRound})) { while (reader.moveToNext()) row(reader, data); }
        double[] points = new double[data.size()]; for (int i = 0; i < points.length; i++) points[i] = data.get(i);
        return new View(wantedRound, end, points);
    }

    private static void row(Cursor reader, ArrayList<Double> data) {
        // Each row adds seven values: the time in seconds, then columns 1 to 6 as doubles.
        data.add(reader.getLong(0) / 1000.0);
        for (int value = 1; value < 7; value++) data.add(reader.getDouble(value));
    }

    Sample nearest(String wantedRound, double desired, double end) {
        // desired is clamped to [0, end] for the queries, but the distances compared below use the
        // unclamped value.
        double clamped = Math.max(0, Math.min(desired, end)); String desiredText = Long.toString(Math.round(clamped * 1000));
        Sample floor = null, ceiling = null;
        try (Cursor cursor = db.rawQuery(BEFORE, new String[]{wantedRound, desiredText})) {
            if (cursor.moveToFirst()) floor = new Sample(cursor);
        }
        try (Cursor cursor = db.rawQuery(AFTER, new String[]{wantedRound, desiredText, Long.toString(Math.round(end * 1000))})) {
            if (cursor.moveToFirst()) ceiling = new Sample(cursor);
        }
        // If either neighbour is missing the other is returned, or null when both are.
        if (floor == null) return ceiling;
        if (ceiling == null) return floor;
        // Ties prefer the earlier sample.
        return Math.abs(floor.time - desired) <= Math.abs(ceiling.time - desired) ? floor : ceiling;
    }

    @Override public void close() { insert.close(); db.close(); }

    static final class View { final String round; final double through; final double[] points;
        View(String round, double through, double[] points) { this.round = round; this.through = through; this.points = points; } }
    static final class Sample { final double time; final int population, low, high, adults, babies, stock, health, status; final double rate;
        Sample(Cursor row) { time = row.getLong(0) / 1000.0; population = row.getInt(1); rate = row.getDouble(2);
            low = row.getInt(3); high = row.getInt(4); adults = value(row, 5); babies = value(row, 6);
            stock = value(row, 7); health = value(row, 8); status = value(row, 9); }
        /**
         * NULL composition columns read as -1, which the chart prints as a dash.
         */
        private static int value(Cursor row, int column) { return row.isNull(column) ? -1 : row.getInt(column); } }
}
