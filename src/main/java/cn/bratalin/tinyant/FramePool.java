/*
 * Keeps four preallocated frames and copies each published native frame into one that is not in
 * use, so readers hold a stable copy while the engine writes the next one. Readers lease the
 * newest frame with acquire and must hand it back with release. publish never writes into the
 * current frame or into a frame that has readers. If no frame is free, it drops the update. All
 * three methods synchronize on the pool.
 */
package cn.bratalin.tinyant;

import java.nio.FloatBuffer;

/**
 * Four fixed float frames avoid reallocation: readers acquire/release explicit
 * leases, and publishing is skipped only while no frame other than the current
 * one is free of readers.
 */
final class FramePool {
    /**
     * The layout in floats is a 32-float header, then up to 1000 ants of 16 floats each. The food
     * block starts at 16032 and holds 128 floats, and the haul block starts at 16160 and holds 24.
     * That makes 16184 floats in all.
     */
    static final int STRIDE = 16, MAX_ANTS = 1000, FOOD_OFFSET = STRIDE * MAX_ANTS + 32,
            HAUL_OFFSET = FOOD_OFFSET + 128, HEADER = 32,
            FLOATS = HAUL_OFFSET + 24;
    static final class Frame implements FrameData {
        final float[] values = new float[FLOATS];
        long sequence;
        int readers;
        @Override public float get(int index) { return values[index]; }
        @Override public int count() { return (int) values[0]; }
    }
    private final Frame[] frames = { new Frame(), new Frame(), new Frame(), new Frame() };
    private Frame current;
    private long sequence;

    synchronized void publish(FloatBuffer source) {
        Frame target = null;
        for (Frame candidate : frames) {
            if (candidate != current && candidate.readers == 0) { target = candidate; break; }
        }
        if (target == null) return;
        // Copies only the header and the live ants; for example, 3 ants give 32 + 48 = 80 floats.
        // Floats between that point and the food block keep older data, so readers must stay
        // within count.
        int count = (int) source.get(0);
        int length = HEADER + STRIDE * count;
        source.position(0);
        source.get(target.values, 0, length);
        // The food and haul blocks are copied whole on every publish.
        source.position(FOOD_OFFSET);
        source.get(target.values, FOOD_OFFSET, FLOATS - FOOD_OFFSET);
        // Rewinds the shared view so the next copy starts from zero again.
        source.position(0);
        // The sequence rises by one for each stored frame, so a reader can tell a new frame from
        // one it has already seen.
        target.sequence = ++sequence;
        current = target;
    }

    /**
     * Returns null before the first publish. Any non-null result must later be passed to release.
     */
    synchronized Frame acquire() {
        if (current != null) ++current.readers;
        return current;
    }

    /**
     * A reader count below zero means more releases than acquires, and it is rejected with an
     * exception.
     */
    synchronized void release(Frame frame) {
        if (frame != null && --frame.readers < 0) throw new IllegalStateException("Unbalanced frame lease");
    }
}
