/*
 * Draws a zoomable history chart of one round: population as a green filled curve on the left axis
 * and net growth rate as a blue curve on the right axis, with a header describing one selected
 * sample. refresh picks up the engine's round key and latest trend time, and load asks the store
 * for a window of bucketed points. The reply rescales both axes and, unless the user has touched
 * the chart, selects the newest point. Touch drags call select, which throttles lookups and runs
 * pickSample to fetch the nearest stored sample. queryId and pickId are bumped to discard replies
 * that arrive after a newer request, a round change or dispose.
 */
package cn.bratalin.tinyant;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/** Detailed population and growth-rate chart; touching it selects individual recorded samples. */
final class TrendDetailView extends View {
    static final int BLUE = 0xFF6587A2, GREEN = 0xFF456648;
    final ControlPanel panel; final Art art; final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path population = new Path(), balance = new Path(), area = new Path();
    /**
     * span is the window length in seconds, 0 meaning the whole round; through is the latest
     * recorded time, -1 until refresh supplies one; popMax and rateMax are the axis tops, reset to
     * 5 before each rescale.
     */
    double span, start, end = 1800, through = -1, popMax = 5, rateMax = 5;
    /**
     * points holds seven values per sample (time, population, rate, low, high, rate low, rate
     * high) as built by TrendHistory.window; the control arrays hold six values per curve segment.
     */
    double[] points = {}, popControls = {}, rateControls = {};
    String round = ""; TrendHistory.View source; TrendHistory.Sample selected;
    /**
     * follow keeps the window's end tied to the newest data; pinned records that the user chose a
     * time, so load stops auto-selecting the latest sample; requested is the clamped time being
     * looked up, NaN when none.
     */
    boolean follow = true, dragging, loading = true; double requested = Double.NaN; long queryId; boolean pinned; boolean disposed;
    /**
     * pickId tags each lookup so stale replies are dropped; pickPending stays true from select
     * until the matching reply lands; pickQueued marks a delayed pick already posted.
     */
    long pickId; boolean pickPending; boolean pickQueued;
    final Runnable pick = this::pickSample;
    TrendDetailView(ControlPanel panel) { super(panel.getContext()); this.panel = panel; art = panel.host.art;
        setContentDescription("种群详细走势，左右触摸查看时间点；绿色为种群，蓝色为净增长率"); }

    /**
     * dispose bumps both request counters so any reply still in flight fails its token check and
     * is ignored.
     */
    float width() { return getWidth() / panel.scale; } float height() { return getHeight() / panel.scale; } void dispose() { disposed = true; queryId++; pickId++; removeCallbacks(pick); }
    float left() { return 40; } float top() { return 116; } float right() { return width() - 38; } float bottom() { return height() - 40; }
    /**
     * Maps a time linearly onto the plot; the divisor is at least 1 so a zero-length window cannot
     * divide by zero. With start 0, end 1800 and a plot from 40 to 362, time 900 lands at 201.
     */
    float x(double time) { return left() + (float)((time - start) / Math.max(1, end - start) * (right() - left())); }
    float countY(double count) { return bottom() - (float)(count / popMax * (bottom() - top())); }
    /**
     * Zero rate sits on the horizontal middle line, +rateMax at the top edge and -rateMax at the
     * bottom edge.
     */
    float rateY(double rate) { return (top() + bottom()) / 2 - (float)(rate / rateMax * (bottom() - top()) / 2); }
    /**
     * Formats seconds as hours:minutes:seconds after rounding, showing negatives as zero; 3725.4
     * becomes 01:02:05.
     */
    static String stamp(double seconds) { long whole = Math.max(0, Math.round(seconds)); return String.format(Locale.ROOT, "%02d:%02d:%02d", whole / 3600, whole / 60 % 60, whole % 60); }
    /**
     * Negative values mark an unknown composition field (the store reads NULL as -1) and print as
     * a dash.
     */
    static String value(int value) { return value < 0 ? "—" : Integer.toString(value); }

    @Override protected void onDraw(Canvas canvas) {
        // Everything below draws in unscaled units; this outer save is undone by the final
        // restore.
        canvas.save(); canvas.scale(panel.scale, panel.scale); float width = width(), height = height();
        art.round(canvas, 0xFFF0F3EB, 0, 0, width, height, 14);
        // While a lookup is pending the old sample is hidden, so the header does not contradict
        // the moving cursor.
        if (selected != null && !pickPending) {
            art.text(canvas, "本局 " + stamp(selected.time) + " · 真实记录", 14, 11, 12, Art.MUTED, false, false);
            art.text(canvas, selected.population + " 只", 14, 31, 25, GREEN, true, false);
            art.text(canvas, String.format(Locale.ROOT, "净增长 %+.1f%%", selected.rate), width - 92, 38, 13, BLUE, true, true);
            art.text(canvas, "成蚁 " + value(selected.adults) + " · 幼蚁 " + value(selected.babies) + " · 库存 " + value(selected.stock) + " · 活力 " + value(selected.health) + "%",
                    14, 66, width < 360 ? 10 : 12, Art.MUTED, false, false);
            // Samples whose low and high differ show that stored range in place of the colour
            // legend.
            if (selected.low != selected.high) art.text(canvas, "旧历史压缩区间：" + selected.low + "–" + selected.high + "只", 14, 85, 9, Art.MUTED, false, false);
            else art.text(canvas, "绿色：种群（左轴）   蓝色：30秒净增长率（右轴）", 14, 85, width < 360 ? 9 : 11, Art.MUTED, false, false);
        } else {
            art.text(canvas, pickPending ? "读取 " + stamp(requested) + " 附近记录…" : loading ? "正在读取本局历史…" : "暂无这一时段的记录", 14, 15, 13, Art.MUTED, false, false);
            art.text(canvas, "左右滑动，查看每个采样时间的人数", 14, 49, 13, GREEN, true, false);
            art.text(canvas, "绿色：种群    蓝色：30秒净增长率", 14, 83, 10, Art.MUTED, false, false);
        }
        // Five evenly spaced gridlines: left labels fall from popMax to 0, right labels go from
        // +rateMax through 0 at the emphasized middle line (i == 2) to -rateMax; the same loop
        // draws five vertical lines and, at widths of 500 or less, time labels only on every other
        // one.
        for (int i = 0; i < 5; i++) { float y = top() + (bottom() - top()) * i / 4; art.line(canvas, i == 2 ? 0xFFB5C5B0 : 0xFFDDE5D7, i == 2 ? 1 : .6f, left(), y, right(), y);
            art.text(canvas, TrendChart.number(popMax * (4 - i) / 4), left() - 8, y - 5, 9, GREEN, false, true);
            double rate = rateMax * (1 - i / 2.0); art.text(canvas, (rate > 0 ? "+" : "") + TrendChart.number(rate) + "%", right() + 19, y - 5, 9, BLUE, false, true);
            float x = left() + (right() - left()) * i / 4; art.line(canvas, 0xFFDDE5D7, .6f, x, top(), x, bottom());
            if (width > 500 || i % 2 == 0) art.text(canvas, TrendChart.time(start + (end - start) * i / 4), x, bottom() + 10, 9, Art.MUTED, false, true); }
        // Curves, bars and the cursor are clipped to the plot with one unit of slack; the footer
        // is drawn after the restore, so it lies outside the clip.
        canvas.save(); canvas.clipRect(left() - 1, top() - 1, right() + 1, bottom() + 1);
        population.reset(); balance.reset();
        // Segment i/7 reads control entries starting at (i/7 - 1) * 6, the first four being two
        // control points as time/value pairs; the third sample (i = 14) reads popControls[6..9].
        for (int i = 0; i < points.length; i += 7) { float px = x(points[i]), pop = countY(points[i + 1]), rate = rateY(points[i + 2]);
            if (i == 0) { population.moveTo(px, pop); balance.moveTo(px, rate); }
            else { int k = (i / 7 - 1) * 6; population.cubicTo(x(popControls[k]), countY(popControls[k + 1]),
                x(popControls[k + 2]), countY(popControls[k + 3]), px, pop);
                balance.cubicTo(x(rateControls[k]), rateY(rateControls[k + 1]), x(rateControls[k + 2]), rateY(rateControls[k + 3]), px, rate); }
            // A faint vertical bar spans low to high wherever a sample covers a range.
            if (points[i + 4] > points[i + 3]) art.line(canvas, 0x55456648, 1, px, countY(points[i + 3]), px, countY(points[i + 4])); }
        // The fill copies the population path and closes it down to the bottom edge beneath the
        // last and first samples.
        if (points.length > 0) { area.set(population); area.lineTo(x(points[points.length - 7]), bottom());
            area.lineTo(x(points[0]), bottom()); area.close(); pen.setStyle(Paint.Style.FILL); pen.setColor(0x18456648); canvas.drawPath(area, pen); }
        pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(2); pen.setColor(GREEN); canvas.drawPath(population, pen);
        pen.setStrokeWidth(1.4f); pen.setColor(BLUE); canvas.drawPath(balance, pen);
        if (points.length >= 7) art.oval(canvas, GREEN, x(points[points.length - 7]) - 2, countY(points[points.length - 6]) - 2, 4, 4);
        // A pending lookup already shows the cursor at the requested time before its sample
        // arrives; the cursor is drawn only if it falls inside the window.
        double selectedTime = pickPending ? requested : (selected == null ? Double.NaN : selected.time);
        if (!Double.isNaN(selectedTime) && selectedTime >= start && selectedTime <= end) { float at = x(selectedTime);
            art.line(canvas, 0xFF9FAE99, 1, at, top(), at, bottom());
            if (selected != null && !pickPending) { art.oval(canvas, GREEN, at - 4, countY(selected.population) - 4, 8, 8);
                art.oval(canvas, BLUE, at - 3, rateY(selected.rate) - 3, 6, 6); }
        }
        canvas.restore();
        art.text(canvas, (span == 0 ? "本局全程" : "分段浏览") + " · 时间为累计运行时长 · 每30秒一笔", width / 2, height() - 13, 9, Art.MUTED, false, true);
        canvas.restore();
    }

    @Override public boolean performClick() { super.performClick(); return true; }
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are converted into the same unscaled units as the drawing.
        float x = event.getX() / panel.scale, y = event.getY() / panel.scale;
        switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN:
            if (y < top() - 10 || y > bottom() + 10 || x < left() - 10 || x > right() + 10) return false;
            // Pinning stops later reloads from jumping to the newest sample, and the parent is
            // told not to intercept the drag.
            dragging = true; pinned = true; getParent().requestDisallowInterceptTouchEvent(true); break;
        case MotionEvent.ACTION_MOVE: if (!dragging) return false; break;
        case MotionEvent.ACTION_UP: if (!dragging) return false; dragging = false;
            // Release clamps x into the plot, converts it to a time and looks that time up at once
            // instead of waiting for the throttle.
            getParent().requestDisallowInterceptTouchEvent(false); select(start + (Math.max(left(), Math.min(right(), x)) - left()) / (right() - left()) * (end - start), true); performClick(); return true;
        case MotionEvent.ACTION_CANCEL: dragging = false; getParent().requestDisallowInterceptTouchEvent(false); return true;
        default: return false; }
        // DOWN and MOVE fall through to here and request a throttled lookup at the touched time.
        select(start + (Math.max(left(), Math.min(right(), x)) - left()) / (right() - left()) * (end - start), false);
        return true;
    }

    /**
     * choice selects the window: 0 is the whole round, 1 thirty minutes, 2 two hours, 3 one span
     * back and any larger value one span forward; stepping from whole-round mode first switches to
     * thirty minutes. The end is clamped to [span, max(span, through)]: with span 1800 and end
     * 1800, stepping back gives 0, which clamps to 1800. Following resumes only when a forward
     * step reaches through.
     */
    void range(int choice) { if (disposed) return; follow = true;
        if (choice < 3) span = choice == 0 ? 0 : choice == 1 ? 30 * 60 : 120 * 60; else { if (span == 0) span = 30 * 60;
            end = choice == 3 ? end - span : end + span; end = Math.max(span, Math.min(Math.max(span, through), end)); follow = choice == 4 && end >= through; }
        // Changing the window clears the selection and cancels any pick in flight before
        // reloading.
        selected = null; requested = Double.NaN; pinned = false;
        pickId++; removeCallbacks(pick); pickPending = false; pickQueued = false;
        load();
    }
    /**
     * Returns early when the round key, latest time and stored chart view are all unchanged; a new
     * round key also drops the selection and any pick in flight, and unpins.
     */
    void refresh() { if (disposed) return; Engine engine = panel.host.engine; String key = engine.historyKey(); double time = engine.trendTime();
        TrendHistory.View stored = panel.host.store.chart(); if (key.equals(round) && time == through && source == stored) return;
        if (!key.equals(round)) { round = key; selected = null; requested = Double.NaN; follow = true; pinned = false; pickId++; pickPending = false; }
        through = time; source = stored; load();
    }
    /**
     * Nothing loads until refresh has supplied a round and a time. Whole-round mode spans 0 to at
     * least 1800 seconds; otherwise a following window ends at through, and start is end minus
     * span, floored at 0.
     */
    void load() { if (round.isEmpty() || through < 0) return; if (span == 0) { start = 0; end = Math.max(1800, through); }
        else { if (follow) end = Math.max(span, through); start = Math.max(0, end - span); } final long query = ++queryId; final String want = round;
        // The reply is applied only if no newer load, round change or dispose has happened since;
        // the query end is capped at through, so the request stays within recorded data.
        loading = true; invalidate(); panel.host.store.trendWindow(round, start, Math.min(end, through), view -> { if (disposed || query != queryId || !round.equals(want)) return; loading = false;
            points = view == null ? new double[0] : view.points; popControls = TrendCurve.controls(points, 1); rateControls = TrendCurve.controls(points, 2); popMax = rateMax = 5;
            // Axis tops get 12% headroom over the largest high and the largest absolute rate
            // bound; a highest high of 50 gives 56 before TrendChart.nice adjusts it.
            for (int i = 0; i < points.length; i += 7) { popMax = Math.max(popMax, points[i + 4] * 1.12);
                rateMax = Math.max(rateMax, Math.max(Math.abs(points[i + 5]), Math.abs(points[i + 6])) * 1.12); }
            popMax = TrendChart.nice(popMax); rateMax = TrendChart.nice(rateMax); if (!pinned && points.length > 0) select(points[points.length - 7], true); invalidate(); });
    }
    /**
     * The time is clamped into the visible, recorded range. Bumping pickId voids any reply already
     * on its way; exact requests run immediately, while drag requests post at most one delayed run
     * per 40 ms, and that run reads whatever requested holds by then.
     */
    private void select(double time, boolean exact) { requested = Math.max(start, Math.min(Math.min(end, through), time));
        pickId++; pickPending = true; if (exact) { removeCallbacks(pick); pickQueued = false; pick.run(); }
        else if (!pickQueued) { pickQueued = true; postDelayed(pick, 40); } invalidate(); }
    /**
     * Captures the token, round and time so the reply is applied only if it is still current.
     */
    private void pickSample() { pickQueued = false; if (disposed || Double.isNaN(requested)) return; long token = pickId;
        String want = round; double time = requested;
        panel.host.store.trendSample(want, time, Math.min(end, through), sample -> { if (disposed || token != pickId || !round.equals(want)) return;
            selected = sample; pickPending = false; invalidate(); });
    }
}
