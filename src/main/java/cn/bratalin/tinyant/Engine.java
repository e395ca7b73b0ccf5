/*
 * Wraps one native colony handle and exposes its simulation, commands, layout, statistics, saving
 * and exchange calls as instance methods. Each step writes a frame into a direct native-order
 * buffer, and that frame is then copied into the frame pool. Readers therefore get a stable copy
 * while the live buffer is being overwritten. Command, layout, formation, exchange and
 * strategy-restart calls run a zero-length tick afterwards, so the published frame shows their
 * effect at once. The handle is created in a field initializer, checked in the constructor and
 * released by close.
 */
package cn.bratalin.tinyant;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Safe Java ownership around the native colony and a stable-size frame pool. */
final class Engine implements AutoCloseable, FrameData {
    static { System.loadLibrary("tinyant"); }

    /**
     * Owns a separate native copy of the colony, so it can be encoded or read for history apart
     * from the live engine. Close frees the copy, and any later close does nothing.
     */
    static final class SaveSnapshot implements AutoCloseable {
        private long handle;
        SaveSnapshot(long handle) {
            this.handle = handle;
            if (handle == 0) throw new OutOfMemoryError("Colony snapshot");
        }
        String encode() { return save(handle); }
        String historyKey() { return Engine.historyKey(handle); }
        double[] history() { return Engine.history(handle); }
        @Override public void close() {
            if (handle != 0) { destroy(handle); handle = 0; }
        }
    }

    /**
     * The seed is the low 32 bits of System.nanoTime, so each engine starts from a different
     * random state. A zero handle means creation failed, and the constructor turns that into an
     * error.
     */
    private long handle = create((int) System.nanoTime());
    /**
     * Sized for FramePool.FLOATS floats, which is 16184 floats or 64736 bytes, in native byte
     * order so native code can write floats straight into it.
     */
    final ByteBuffer buffer = ByteBuffer.allocateDirect(FramePool.FLOATS * Float.BYTES)
            .order(ByteOrder.nativeOrder());
    /**
     * A float view over the same memory. Step fills the buffer, and publish reads the result
     * through this view.
     */
    final FloatBuffer frame = buffer.asFloatBuffer();
    final FramePool frames = new FramePool();

    Engine() {
        if (handle == 0) throw new OutOfMemoryError("TinyAnt core");
    }
    /**
     * Every tick republishes, so any caller that runs tick(0) after a change makes that change
     * visible in the pool.
     */
    void tick(double dt) { step(handle, dt, buffer); frames.publish(frame); }
    void act(int tool, float x, float y) {
        command(handle, tool, x, y);
        tick(0);
    }
    /**
     * Sets the screen bounds with no hidden areas and no mapping from a previous layout. It does
     * not tick, so the change shows up on the next regular tick.
     */
    void screens(float[] bounds) { layout(handle, bounds, new float[0], null); }
    /**
     * Source indices from the previous geometry are sent only when a previous geometry exists. A
     * first layout passes null instead.
     */
    void layout(DisplayGeometry geometry, DisplayGeometry previous) {
        layout(handle, geometry.bounds, geometry.hidden,
                previous == null ? null : geometry.sources(previous));
        tick(0);
    }
    double trendTime() { return trendTime(handle); }
    double[] trend() { return trend(handle); }
    double[] foodUsage() { return foodUsage(handle); }
    String callFormation() { String result = callFormation(handle); tick(0); return result; }
    String formations() { return formations(handle); }
    int[] foodSummary() { return foodSummary(handle); }
    String historyKey() { return historyKey(handle); }
    /**
     * For example, a slot whose third float is 5.7 and fourth is 0 adds 5, while a slot whose
     * fourth value is -1 is skipped. The sum comes from the live buffer, not from a pooled frame.
     */
    int looseFood() {
        int total = 0;
        // 32 food slots of 4 floats each; a negative fourth value marks an empty slot.
        for (int i = 0; i < 128; i += 4) {
            if (get(FramePool.FOOD_OFFSET + 3 + i) >= 0) total += (int) get(FramePool.FOOD_OFFSET + 2 + i);
        }
        return total;
    }
    String records() { return records(handle); }
    /**
     * If the native copy fails, the SaveSnapshot constructor throws OutOfMemoryError. The caller
     * owns the returned snapshot and must close it.
     */
    SaveSnapshot capture() { return new SaveSnapshot(copy(handle)); }
    String save() { return save(handle); }
    boolean restore(String data) { return restore(handle, data); }
    /**
     * Reads the live buffer, which the next tick overwrites. Use a leased pool frame when the
     * values must stay stable.
     */
    @Override public float get(int index) { return frame.get(index); }
    @Override public int count() { return (int) get(0); }
    /**
     * Zeroing the handle makes repeated close calls harmless.
     */
    @Override public void close() {
        if (handle != 0) { destroy(handle); handle = 0; }
    }
    /**
     * Ticks after the native call, so the published frame reflects the changed stock before the
     * result is returned.
     */
    String exchangeTake(int kind, int amount) { String result = exchangeTake(handle, kind, amount); tick(0); return result; }
    int exchangeReceive(int kind, int amount, String proof) {
        int result = exchangeReceive(handle, kind, amount, proof);
        tick(0);
        return result;
    }
    int[] strategy() { return strategy(handle); }
    boolean restartStrategy(int[] values) {
        boolean changed = restartStrategy(handle, values);
        tick(0);
        return changed;
    }

    static native int[] tints();
    static native float[] speciesInfo();
    static native float[] entrances();
    private static native long create(int seed);
    private static native void destroy(long handle);
    private static native void step(long handle, double dt, ByteBuffer frame);
    private static native void command(long handle, int tool, float x, float y);
    private static native void layout(long handle, float[] bounds, float[] hidden, int[] sources);
    private static native double trendTime(long handle);
    private static native double[] trend(long handle);
    private static native double[] foodUsage(long handle);
    private static native String callFormation(long handle);
    private static native String formations(long handle);
    private static native int[] foodSummary(long handle);
    private static native String historyKey(long handle);
    private static native String records(long handle);
    private static native long copy(long handle);
    private static native String save(long handle);
    private static native double[] history(long handle);
    private static native boolean restore(long handle, String data);
    private static native String exchangeTake(long handle, int kind, int amount);
    private static native int exchangeReceive(long handle, int kind, int amount, String proof);
    private static native int[] strategy(long handle);
    private static native boolean restartStrategy(long handle, int[] values);
}
