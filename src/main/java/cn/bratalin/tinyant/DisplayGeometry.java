/*
 * Lays out the displays as rectangles on one canvas in density-independent units and maps
 * positions between layouts. In multi-display mode the displays are placed side by side or stacked
 * in id order. With exactly two displays, a gap taken from hallReservePx separates them and is
 * recorded as a hidden rectangle. Single-display mode uses one rectangle sized to the smallest
 * display. nestPosition() and sources() relate this layout to an earlier one by display id.
 */
package cn.bratalin.tinyant;

/** 多屏拼接后的画布矩形（密度无关像素）及屏间隐藏间隙。 */
final class DisplayGeometry {
    final int[] ids;
    final float[] bounds;   // left,top,right,bottom per display
    /**
     * Either empty, or one left,top,right,bottom rectangle covering the gap between two displays.
     */
    final float[] hidden;

    /**
     * Gap in pixels that profileGap returns for one matched device profile.
     */
    static final float KEMI_GAP_PX = 214.90935f;

    static float profileGap(String brand, String board, float hallReserve) {
        // A finite, non-negative reserve wins and is capped at 2000; NaN, infinity or a negative
        // value falls through to the device match, and otherwise the gap is 0.
        if (Float.isFinite(hallReserve) && hallReserve >= 0f) return Math.min(2_000f, hallReserve);
        return "KEMI Vibe Pads S1".equalsIgnoreCase(brand)
                && "hi3781v730".equalsIgnoreCase(board) ? KEMI_GAP_PX : 0f;
    }

    DisplayGeometry(int[] displayIds, int[] physicalWidth, int[] physicalHeight,
                    float density, boolean horizontal, boolean singleDisplay, float hallReservePx) {
        // Single mode keeps only the first id; an empty id array falls through to multi-display
        // mode with empty bounds.
        ids = singleDisplay && displayIds.length > 0 ? new int[]{displayIds[0]} : displayIds.clone();
        if (singleDisplay && displayIds.length > 0) {
            // 单屏模式取各屏最小尺寸，换算成密度无关像素。
            float width = Float.MAX_VALUE;
            float height = Float.MAX_VALUE;
            for (int index = 0; index < displayIds.length; index++) {
                // Widths of 1920 and 1280 physical pixels at density 2 give a width of 640.
                width = Math.min(width, physicalWidth[index] / density);
                height = Math.min(height, physicalHeight[index] / density);
            }
            bounds = new float[]{0f, 0f, width, height}; hidden = new float[0]; return;
        }
        bounds = new float[displayIds.length * 4];
        // The gap is converted by density, so 300 px at density 2 becomes 150 units; with one or
        // three displays there is no gap.
        float gap = displayIds.length == 2 ? Math.max(0f, hallReservePx) / density : 0f, x = 0, y = 0;
        for (int index = 0; index < displayIds.length; index++) {
            float width = physicalWidth[index] / density;
            float height = physicalHeight[index] / density;
            int offset = index * 4;
            bounds[offset] = x; bounds[offset + 1] = y;
            bounds[offset + 2] = x + width; bounds[offset + 3] = y + height;
            if (horizontal) x += width + gap; else y += height + gap;
        }
        // Horizontally, the gap runs from the first display's right edge to the second's left edge
        // and is as tall as the shorter display, so heights 540 and 480 give 0 to 480; the
        // vertical case mirrors this.
        hidden = gap > 0f ? (horizontal ? new float[]{
                bounds[2], 0f, bounds[4], Math.min(bounds[3], bounds[7])
        } : new float[]{
                0f, bounds[3], Math.min(bounds[2], bounds[6]), bounds[5]
        }) : new float[0];
    }

    DisplayGeometry(int[] saved, float[] rectangles, float[] hiddenRectangles) {
        ids = saved; bounds = rectangles; hidden = hiddenRectangles;
    }

    int index(int display) {
        for (int index = 0; index < ids.length; index++) if (ids[index] == display) return index;
        return -1;
    }

    /**
     * Finds the fractional position of (left, top) inside whichever rectangle here contains it,
     * defaulting to 0.5, 0.65, then scales it onto oldDisplay's rectangle, keeping 88 from the
     * sides, 150 from the top and 95 from the bottom; an 800-wide display with x 0.05 gives 40,
     * clamped to 88, and one narrower than 176 or shorter than 245 gets the centre. Returns null
     * when oldDisplay is absent.
     */
    float[] nestPosition(int oldDisplay, float left, float top) {
        int source = index(oldDisplay);
        if (source < 0) return null;
        float x = 0.5f, y = 0.65f;
        for (int index = 0; index < ids.length; index++) {
            int base = index * 4;
            if (left >= bounds[base] && left < bounds[base + 2]
                    && top >= bounds[base + 1] && top < bounds[base + 3]) {
                x = (left - bounds[base]) / (bounds[base + 2] - bounds[base]);
                y = (top - bounds[base + 1]) / (bounds[base + 3] - bounds[base + 1]);
                break;
            }
        }
        int base = source * 4;
        float width = bounds[base + 2] - bounds[base];
        float height = bounds[base + 3] - bounds[base + 1];
        return new float[]{
                bounds[base] + (width < 176f ? width / 2f : Math.max(88f, Math.min(width - 88f, width * x))),
                bounds[base + 1] + (height < 245f ? height / 2f : Math.max(150f, Math.min(height - 95f, height * y)))
        };
    }

    /**
     * For each display here, gives the index of the same id in previous, or -1 if that id is new.
     */
    int[] sources(DisplayGeometry previous) {
        int[] result = new int[ids.length];
        for (int index = 0; index < ids.length; index++) {
            result[index] = -1;
            for (int old = 0; old < previous.ids.length; old++)
                if (ids[index] == previous.ids[old]) {
                    result[index] = old;
                    break;
                }
        }
        return result;
    }
}
