/*
 * Read access by index, shared by the engine's live buffer and the pool's copied frames, with
 * count taken from index 0.
 */
package cn.bratalin.tinyant;

/** Read-only view of a native frame. */
interface FrameData {
    float get(int index);
    int count();
}
