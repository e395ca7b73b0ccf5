/*
 * Turns one column of the seven-double sample layout into cubic Bézier segments whose tangents are
 * limited so the curve stays monotone between neighbouring samples.
 */
package cn.bratalin.tinyant;

final class TrendCurve {
    /** 按时间轴为第 column 列生成单调三次曲线各分段的贝塞尔控制点，每段 6 个值。 */
    static double[] controls(double[] points, int column) {
        int n = points.length / 7;
        if (n < 2) return new double[0];
        double[] d = new double[n - 1], m = new double[n], a = new double[(n - 1) * 6];
        // d holds each segment's secant slope over time.
        for (int i = 0; i < n - 1; i++) d[i] = (points[(i + 1) * 7 + column] - points[i * 7 + column])
                / (points[(i + 1) * 7] - points[i * 7]);
        m[0] = d[0];
        m[n - 1] = d[n - 2];
        for (int i = 1; i < n - 1; i++) {
            // Tangents are zero where neighbouring slopes differ in sign or either is zero;
            // otherwise they are a harmonic mean weighted by the two segment widths.
            if (d[i - 1] * d[i] <= 0) m[i] = 0;
            else {
                double h1 = points[i * 7] - points[(i - 1) * 7];
                double h2 = points[(i + 1) * 7] - points[i * 7];
                m[i] = 3 * (h1 + h2) / ((h1 + 2 * h2) / d[i - 1] + (2 * h1 + h2) / d[i]);
            }
        }
        // Running in order, a flat segment also zeroes the next segment's starting tangent.
        for (int i = 0; i < n - 1; i++) if (d[i] == 0) m[i] = m[i + 1] = 0;
        else {
            double alpha = m[i] / d[i], beta = m[i + 1] / d[i], length = Math.hypot(alpha, beta);
            // 限制切线长度以保持单调
            if (length > 3) {
                double tau = 3 / length;
                m[i] = m[i] * tau;
                m[i + 1] *= tau;
            }
        }
        // Hermite to Bézier: inner control points sit one third of the width in from each end
        // along the tangent, e.g. x0 10 and x1 40 give h 10 and control times 20 and 30.
        for (int i = 0; i < n - 1; i++) {
            double x0 = points[i * 7], x1 = points[(i + 1) * 7], h = (x1 - x0) / 3;
            a[i * 6] = x0 + h;
            a[i * 6 + 1] = points[i * 7 + column] + m[i] * h;
            a[i * 6 + 2] = x1 - h;
            a[i * 6 + 3] = points[(i + 1) * 7 + column] - m[i + 1] * h;
            a[i * 6 + 4] = x1;
            a[i * 6 + 5] = points[(i + 1) * 7 + column];
        }
        return a;
    }
}
