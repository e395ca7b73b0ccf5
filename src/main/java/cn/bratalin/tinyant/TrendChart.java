/*
 * Draws a panel charting population and net growth rate over time onto a Canvas, caching sample
 * data and curve geometry between frames. draw first compares the engine's trend time, two engine
 * values and the colony's history view with the cached keys. Only when one differs does it reload
 * the sample array, rebuild both curves' Bézier control points through TrendCurve, and recompute
 * the rounded axis maxima and the time range. The x, countY and rateY helpers read that cached
 * state to map samples into a fixed plot box, so they rely on draw having refreshed it first.
 */
package cn.bratalin.tinyant;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Locale;

final class TrendChart {
    /** 时间轴下限：至少显示 30 分钟。 */
    private static final double MIN_TIME_SPAN = 1800;

    private static final int BLUE = 0xff6587a2;
    private static final int GREEN = 0xff456648;

    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path population = new Path();
    private final Path balance = new Path();
    /** 采样点与各分段的贝塞尔控制点，缓存到样本变化才重算。 */
    private double[] points = new double[0];
    private double[] populationControls = new double[0];
    private double[] balanceControls = new double[0];
    /**
     * Cache keys compared at the start of draw; any mismatch triggers a full rebuild of points,
     * controls and axis ranges.
     */
    private double trendTime = -1;
    private float round = -1;
    private float closed = -1;
    private TrendHistory.View historyView;
    /**
     * Axis maxima, never below 5 and rounded by nice: popMax spans the count axis up from 0, while
     * rateMax spans the rate axis symmetrically around zero.
     */
    private double popMax = 5;
    private double rateMax = 5;
    private double first;
    /**
     * Time range of the x axis; draw keeps last at least MIN_TIME_SPAN past first.
     */
    private double last = MIN_TIME_SPAN;

    /**
     * Rounds up to 1, 2, 5 or 10 times a power of ten, e.g. 37 gives power 10, n 3.7 and so 50;
     * values under 1 use power 1, so 0.3 gives 1.
     */
    static double nice(double value) {
        double power = Math.pow(10, Math.floor(Math.log10(Math.max(1, value))));
        double n = value / power;
        double scale = n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10;
        return scale * power;
    }

    /**
     * For example, 5400 seconds formats as 1.5时, and 86400 or more switches to days.
     */
    static String time(double seconds) {
        if (seconds < 60) return String.format(Locale.ROOT, "%.0f秒", seconds);
        if (seconds >= 86400) return String.format(Locale.ROOT, "%.1f天", seconds / 86400);
        return seconds >= 3600 ? String.format(Locale.ROOT, "%.1f时", seconds / 3600) : String.format(Locale.ROOT, "%.1f分", seconds / 60);
    }

    /**
     * Magnitudes of 1000 or more are abbreviated, so 1500 becomes 1.5k and -2300 becomes -2.3k.
     */
    static String number(double value) {
        if (Math.abs(value) >= 1000) return String.format(Locale.ROOT, "%.1fk", value / 1000);
        return String.format(Locale.ROOT, "%.0f", value);
    }

    /**
     * Maps time onto x 59 to 294; the span is at least MIN_TIME_SPAN, so a short history fills
     * only part of the width. countY puts 0 at 422 and popMax at 328, and rateY centres zero at
     * 375 with plus and minus rateMax at 328 and 422.
     */
    private float x(double time) { return 59f + (float) ((time - first) / Math.max(MIN_TIME_SPAN, last - first) * 235); }
    private float countY(double value) { return 422f - (float) (value / popMax * 94); }
    private float rateY(double value) { return 375f - (float) (value / rateMax * 47); }

    void draw(Canvas c, Art art, Engine engine, ColonyStore store) {
        double current = engine.trendTime();
        TrendHistory.View history = store.chart();
        if (current != trendTime || round != engine.get(30) || closed != engine.get(29) || history != historyView) {
            trendTime = current;
            round = engine.get(30);
            closed = engine.get(29);
            points = engine.trend();
            if (points == null) points = new double[0];
            historyView = history;
            // Recorded history replaces the engine's trend only when it belongs to the same key
            // and reaches the current trend time within 0.001.
            if (history != null && history.round.equals(engine.historyKey()) && Math.abs(history.through - current) < .001)
                points = history.points;
            populationControls = TrendCurve.controls(points, 1);
            balanceControls = TrendCurve.controls(points, 2);
            // Each sample is seven doubles: time, population, growth rate, population low and
            // high, then rate low and high. The maxima add 12% headroom over the population highs
            // and the largest rate magnitude.
            popMax = rateMax = 5;
            for (int i = 0; i < points.length; i += 7) {
                popMax = Math.max(popMax, points[i + 4] * 1.12);
                rateMax = Math.max(rateMax, Math.max(Math.abs(points[i + 5]), Math.abs(points[i + 6])) * 1.12);
            }
            popMax = nice(popMax);
            rateMax = nice(rateMax);
            first = points.length > 0 ? points[0] : 0;
            // points[length - 7] is the last sample's time.
            last = points.length > 0 ? Math.max(first + MIN_TIME_SPAN, points[points.length - 7]) : first + MIN_TIME_SPAN;
        }
        art.round(c, 0xfff0f3eb, 27, 274, 306, 187, 14);
        art.text(c, "种群走势", 40, 285, 12, Art.INK, true, false);
        // Offset length - 5 is column 2 of the last sample, the same value the blue curve ends on.
        double growth = points.length > 0 ? points[points.length - 5] : 0;
        art.text(c, String.format(Locale.ROOT, "净增长 %+.1f%%", growth), 264, 287, 10, BLUE, true, true);
        art.line(c, GREEN, 2, 40, 313, 52, 313);
        art.text(c, "种群 / 只", 57, 306, 9, GREEN, false, false);
        art.line(c, BLUE, 1.5f, 169, 313, 181, 313);
        art.text(c, "净增长率 / 30秒", 186, 306, 9, BLUE, false, false);
        // Three gridlines per axis at top, middle and bottom. The left labels read popMax, half
        // and 0, and the right labels read +rateMax, 0 and the negative, whose minus comes from
        // number itself.
        for (int i = 0; i < 3; i++) {
            float x = 59 + i * 117.5f;
            art.line(c, 0xffdde5d7, .6f, x, 328, x, 422);
            float y = 328 + i * 47;
            art.line(c, i == 1 ? 0xffadbcaf : 0xffdde5d7, i == 1 ? 1 : .6f, 59, y, 294, y);
            art.text(c, number(popMax * (2 - i) / 2), 43, y - 6, 8, GREEN, false, true);
            double rate = rateMax * (1 - i);
            art.text(c, (rate > 0 ? "+" : "") + number(rate) + "%", 313, y - 6, 8, BLUE, false, true);
        }
        c.save();
        // The clip sits one pixel outside the plot box, so curve parts beyond the axis range are
        // cut off.
        c.clipRect(58, 327, 295, 423);
        population.reset();
        balance.reset();
        for (int i = 0; i < points.length; i += 7) {
            float px = x(points[i]);
            float py = countY(points[i + 1]);
            float ry = rateY(points[i + 2]);
            if (i == 0) {
                population.moveTo(px, py);
                balance.moveTo(px, ry);
            } else {
                // Segment o ends at the current sample; only its two inner control points are
                // read, because the endpoint is px with py or ry.
                int o = (i / 7 - 1) * 6;
                population.cubicTo(x(populationControls[o]), countY(populationControls[o + 1]),
                        x(populationControls[o + 2]), countY(populationControls[o + 3]), px, py);
                balance.cubicTo(x(balanceControls[o]), rateY(balanceControls[o + 1]),
                        x(balanceControls[o + 2]), rateY(balanceControls[o + 3]), px, ry);
            }
            // A range bar is drawn only when the sample's high exceeds its low.
            if (points[i + 4] > points[i + 3])
                art.line(c, 0x55456648, 1, px, countY(points[i + 3]), px, countY(points[i + 4]));
            if (points[i + 6] > points[i + 5])
                art.line(c, 0x446587a2, 1, px, rateY(points[i + 5]), px, rateY(points[i + 6]));
        }
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(1.8f);
        pen.setColor(GREEN);
        c.drawPath(population, pen);
        pen.setStrokeWidth(1.3f);
        pen.setColor(BLUE);
        c.drawPath(balance, pen);
        // Dots mark the latest sample on both curves.
        if (points.length >= 7) {
            int i = points.length - 7;
            art.oval(c, GREEN, x(points[i]) - 2, countY(points[i + 1]) - 2, 4, 4);
            art.oval(c, BLUE, x(points[i]) - 1.5f, rateY(points[i + 2]) - 1.5f, 3, 3);
        }
        c.restore();
        art.text(c, time(first), 59, 429, 8, Art.MUTED, false, true);
        art.text(c, time((first + last) / 2), 176, 429, 8, Art.MUTED, false, true);
        art.text(c, time(last), 294, 429, 8, Art.MUTED, false, true);
        art.text(c, "点击展开详情 · 每30秒真实记录", 180, 446, 8, Art.MUTED, false, true);
    }
}
