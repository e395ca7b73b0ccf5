/*
 * Keeps a rolling window of the last 180 frame timings and formats them as a short rate and
 * latency summary. sample and report share the buffers under one lock.
 */
package cn.bratalin.tinyant;

import java.util.Arrays;
import java.util.Locale;

final class PerformanceMeter {
  private static final int SAMPLES = 180;
  private final double[] costs = new double[SAMPLES];
  private final double[] intervals = new double[SAMPLES];
  private final double[] extra = new double[SAMPLES];
  private int cursor, count, visible;
  private long last;

  synchronized void sample(long now, long drawCost, long extraCost, int shown) {
    // An interval is stored only when a previous frame exists and the gap is positive and under
    // two seconds. A longer or backwards gap discards the whole history instead of recording the
    // stall.
    if (last > 0L && now > last && now - last < 2_000_000_000L) {
      costs[cursor] = drawCost / 1_000_000.0;
      extra[cursor] = extraCost / 1_000_000.0;
      intervals[cursor] = (now - last) / 1_000_000.0;
      cursor = (cursor + 1) % SAMPLES;
      if (count < SAMPLES) count++;
    } else if (last > 0L) {
      count = 0;
      cursor = 0;
    }
    last = now;
    visible = shown;
  }

  synchronized String report(String target, boolean includeBackend) {
    return report(target, includeBackend, true);
  }

  synchronized String report(String target, boolean includeBackend,
      boolean wholeBuffer) {
    // With fewer than two samples, or no frame in the last two seconds, the method returns the
    // waiting message instead of stale numbers.
    if (count < 2 || System.nanoTime() - last > 2_000_000_000L) {
      return target + "：等待活动帧";
    }
    double average = 0, costTotal = 0, extraTotal = 0;
    int slow = 0;
    double[] sorted = new double[count];
    for (int i = 0; i < count; i++) {
      average += intervals[i];
      costTotal += costs[i];
      extraTotal += extra[i];
      sorted[i] = intervals[i];
      if (intervals[i] > 50.0) slow++;
    }
    Arrays.sort(sorted);
    // The P95 index is ceil(count × 0.95) − 1. For example, 180 samples give index 170, and 2
    // samples give index 1.
    int index = (int) Math.ceil(count * 0.95) - 1;
    // 60 intervals totalling 1000 ms give 60 frames per second.
    double fps = count * 1000.0 / average;
    String work = includeBackend ? "绘制提交" : "模拟与传帧";
    String report = String.format(Locale.CHINA,
        "%s：%.1f 帧/秒 · 可见%d只\n帧间隔 P95 %.1f ms · 超50 ms %.1f%%\n"
            + "%s均值 %.2f ms%s",
        target, fps, visible, sorted[index], slow * 100.0 / count,
        work, costTotal / count,
        includeBackend
            ? String.format(Locale.CHINA, " · 几何 %.2f ms", extraTotal / count)
            : "");
    // Without the whole buffer, the final line with the cost averages is cut off.
    return wholeBuffer ? report
        : report.substring(0, report.lastIndexOf('\n'));
  }
}
