/*
 * Works out which displays to draw on, in what order, and whether they mirror one canvas or tile a
 * larger one. The constructor collects usable displays into panes. It derives mirrored, swapped
 * and horizontal from system properties, the saved "options" preferences and the flags passed in,
 * orders the panes, and copies each pane's origin from the DisplayGeometry bounds. Lookups map
 * display IDs or canvas points to panes, and the static pair saves and reloads a geometry as JSON.
 */
package cn.bratalin.tinyant;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ScreenMap {
  /**
   * One display with its real pixel size; x and y are its origin in the shared canvas and are
   * filled in by the ScreenMap constructor.
   */
  static final class Pane {
    final Display display;
    final int id, w, h;
    float x, y;

    Pane(Display display) {
      this.display = display;
      id = display.getDisplayId();
      Point size = new Point();
      display.getRealSize(size);
      w = size.x;
      h = size.y;
    }
  }

  final ArrayList<Pane> panes = new ArrayList<>();
  final DisplayGeometry geometry;
  final float scale;
  final boolean mirrored, swapped, horizontal;
  final float gapPixels;
  final String signature;

  ScreenMap(Context context, float scale, boolean miuiMirror,
      boolean miuiSwap) {
    this.scale = scale;
    DisplayManager dm = context.getSystemService(DisplayManager.class);
    Display primary = dm.getDisplay(Display.DEFAULT_DISPLAY);
    for (Display display : dm.getDisplays()) {
      if (usablePhysicalDisplay(display) && panes.size() < 32)
        panes.add(new Pane(display));
    }
    boolean kemiDevice = "KEMI Vibe Pads S1".equalsIgnoreCase(Build.MODEL)
        && "hi3781v730".equalsIgnoreCase(Build.DEVICE);
    // Panes sort by ascending display ID. On one specific model and device pair, display 2 counts
    // as -1 and so comes first.
    panes.sort((a, b) -> Integer.compare(kemiDevice && a.id == 2 ? -1 : a.id,
        kemiDevice && b.id == 2 ? -1 : b.id));
    String forcedMode = property("vendor.nl.screen_mode");
    String master = property("persist.vendor.display.master");
    int layout = context.getSharedPreferences("options", Context.MODE_PRIVATE)
        .getInt("layout", 0);
    // Layout 3 forces mirroring, and layouts 1 and 2 never mirror. In layout 0, a screen-mode
    // value of "1" mirrors and "0" or "-1" does not. Anything else, including the empty string
    // from a failed read, defers to miuiMirror.
    mirrored = layout == 3 || (layout == 0 && ("1".equals(forcedMode)
        || (!"0".equals(forcedMode) && !"-1".equals(forcedMode) && miuiMirror)));
    swapped = "1".equals(master) || (!"0".equals(master) && miuiSwap);
    int rotation = primary == null ? 0 : primary.getRotation();
    // This chain of inequalities works as an XOR: pane order flips when an odd number of these
    // hold: swapped, rotation 2 or 3, and the "reverse" option. For example, swapped with rotation
    // 2 cancels out, and adding "reverse" flips the order again.
    boolean rotationSwapped = swapped != (rotation == 2 || rotation == 3);
    rotationSwapped = rotationSwapped != context.getSharedPreferences(
        "options", Context.MODE_PRIVATE).getBoolean("reverse", false);
    // Tiling is horizontal in layout 2, or in layout 0 when the rotation is odd (1 or 3).
    horizontal = layout == 2 || (layout == 0 && (rotation & 1) != 0);
    if (rotationSwapped) Collections.reverse(panes);
    gapPixels = DisplayGeometry.profileGap(Build.MODEL, Build.DEVICE,
        context.getSharedPreferences("options", Context.MODE_PRIVATE)
            .getFloat("screen_gap_px", -1f));
    geometry = createGeometry(gapPixels);
    for (int index = 0; index < panes.size(); index++) {
      Pane pane = panes.get(index);
      // Bounds hold four floats per pane with left and top first; mirrored panes all take the
      // first rectangle's origin.
      int base = mirrored ? 0 : index * 4;
      pane.x = geometry.bounds[base];
      pane.y = geometry.bounds[base + 1];
    }
    // The signature joins every input that shapes the layout, so maps built under identical
    // conditions give equal strings.
    StringBuilder key = new StringBuilder(
        mirrored + ":" + swapped + ":" + rotation + ":" + layout + ":" + rotationSwapped);
    for (Pane pane : panes)
      key.append(':').append(pane.id).append('/').append(pane.w).append('x')
          .append(pane.h);
    signature = key.append(":gap=").append(gapPixels).toString();
  }

  static boolean usablePhysicalDisplay(Display display) {
    if (!display.isValid() || display.getState() == Display.STATE_OFF
        || (display.getFlags() & Display.FLAG_PRIVATE) != 0) return false;
    // The default display is accepted even if its type cannot be read. Other displays must report
    // type 1 or 2 through a reflective getType call.
    if (display.getDisplayId() == Display.DEFAULT_DISPLAY) return true;
    try {
      int type = (int) Display.class.getMethod("getType").invoke(display);
      return type == 1 || type == 2;
    } catch (ReflectiveOperationException | RuntimeException ignored) {
      // Display.getType 不可用时，只接受带产品信息的显示或固定的内置副屏。
      return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          && display.getDeviceProductInfo() != null)
          || (display.getDisplayId() == 2
          && "KEMI Vibe Pads S1".equalsIgnoreCase(Build.MODEL)
          && "hi3781v730".equalsIgnoreCase(Build.DEVICE));
    }
  }

  Pane exact(int id) {
    for (Pane pane : panes) if (pane.id == id) return pane;
    return null;
  }

  /**
   * Unlike exact, this falls back to the first pane for an unknown ID, and returns null only when
   * there are no panes.
   */
  Pane find(int id) {
    for (Pane pane : panes) if (pane.id == id) return pane;
    return panes.isEmpty() ? null : panes.get(0);
  }

  Pane at(float x, float y) {
    for (Pane pane : panes) {
      // Pane extents are divided by scale to match canvas units. With scale 2, a pane at x 0 that
      // is 2000 pixels wide covers canvas x from 0 up to 1000.
      if (x >= pane.x && y >= pane.y && x < pane.x + pane.w / scale
          && y < pane.y + pane.h / scale) return pane;
    }
    return panes.isEmpty() ? null : panes.get(0);
  }

  DisplayGeometry createGeometry(float gap) {
    // The parallel arrays follow the current pane order, so the sort and any reversal decide the
    // geometry order.
    int[] ids = new int[panes.size()];
    int[] widths = new int[ids.length];
    int[] heights = new int[ids.length];
    for (int index = 0; index < panes.size(); index++) {
      Pane pane = panes.get(index);
      ids[index] = pane.id;
      widths[index] = pane.w;
      heights[index] = pane.h;
    }
    return new DisplayGeometry(ids, widths, heights, scale, horizontal,
        mirrored, gap);
  }

  float[] bounds() { return geometry.bounds; }

  static JSONObject savedGeometry(DisplayGeometry geometry) throws JSONException {
    JSONObject result = new JSONObject();
    JSONArray ids = new JSONArray();
    JSONArray bounds = new JSONArray();
    JSONArray hidden = new JSONArray();
    for (int id : geometry.ids) ids.put(id);
    for (float value : geometry.bounds) bounds.put(value);
    for (float value : geometry.hidden) hidden.put(value);
    return result.put("ids", ids).put("bounds", bounds)
        .put("hidden", hidden);
  }

  static DisplayGeometry readGeometry(JSONObject json) throws JSONException {
    JSONArray savedIds = json.getJSONArray("ids");
    JSONArray savedBounds = json.getJSONArray("bounds");
    JSONArray savedHidden = json.getJSONArray("hidden");
    // Saved data must hold 1 to 32 IDs, exactly four bounds values per ID, and hidden rectangles
    // in groups of four, at most 32 of them.
    if (savedIds.length() < 1 || savedIds.length() > 32
        || savedBounds.length() != savedIds.length() * 4
        || savedHidden.length() % 4 != 0 || savedHidden.length() > 128)
      throw new JSONException("Invalid saved layout");
    int[] ids = new int[savedIds.length()];
    float[] bounds = new float[savedBounds.length()];
    float[] hidden = new float[savedHidden.length()];
    for (int index = 0; index < ids.length; index++) {
      ids[index] = savedIds.getInt(index);
      // IDs must be non-negative and distinct.
      if (ids[index] < 0) throw new JSONException("Invalid display ID");
      for (int previous = 0; previous < index; previous++)
        if (ids[previous] == ids[index]) throw new JSONException("Duplicate display ID");
    }
    for (int index = 0; index < bounds.length; index++)
      bounds[index] = (float) savedBounds.getDouble(index);
    for (int index = 0; index < hidden.length; index++)
      hidden[index] = (float) savedHidden.getDouble(index);
    // Every rectangle in both arrays needs finite coordinates within ±10,000,000, a right edge
    // past its left and a bottom past its top. Anything else throws JSONException.
    for (float[] group : new float[][]{bounds, hidden}) {
      for (int index = 0; index < group.length; index += 4) {
        for (int offset = 0; offset < 4; offset++) {
          if (!Float.isFinite(group[index + offset])
              || Math.abs(group[index + offset]) > 10_000_000f)
            throw new JSONException("Invalid saved geometry");
        }
        if (group[index + 2] <= group[index]
            || group[index + 3] <= group[index + 1])
          throw new JSONException("Empty saved screen");
      }
    }
    return new DisplayGeometry(ids, bounds, hidden);
  }

  private static String property(String key) {
    try {
      // Reads a system property through reflection. An unset property and any reflection failure
      // both give the empty string.
      return (String) Class.forName("android.os.SystemProperties")
          .getMethod("get", String.class, String.class)
          .invoke(null, key, "");
    } catch (Exception ignored) {
      return "";
    }
  }
}
