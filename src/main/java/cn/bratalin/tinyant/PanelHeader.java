/*
 * Draws the draggable title strip of the floating control panel and turns its touches into either
 * a window move or a close request. onDraw reads the panel's scale, the host's art helper and
 * engine, and the overview's notice. onTouchEvent keeps downX/downY, originX/originY, moving and
 * close across one gesture, and writes panel.layer.lp back through the window manager. A press on
 * the top-right button that is released there without dragging calls performClick, which asks the
 * host to close the panel.
 */
package cn.bratalin.tinyant;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

final class PanelHeader extends View {
  final ControlPanel panel;
  float downX, downY;
  int originX, originY;
  boolean moving, close;

  PanelHeader(ControlPanel panel) {
    super(panel.getContext());
    this.panel = panel;
    setContentDescription("蚁群观察，拖动标题移动面板，右上角关闭");
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Drawing uses unscaled units: the canvas is scaled by panel.scale and the view size is
    // divided by it, so the coordinates below do not depend on density.
    float scale = panel.scale;
    float width = getWidth() / scale;
    float height = getHeight() / scale;
    Art art = panel.host.art;
    Engine engine = panel.host.engine;
    canvas.save();
    canvas.scale(scale, scale);
    // Eight faint rounded rectangles are drawn largest first (index 8 grows by 16 units), so their
    // low alpha stacks into a soft shadow that darkens toward the card edge.
    for (int index = 8; index >= 1; index--) {
      int color = Color.argb(3, 24, 43, 24);
      float expansion = index * 2f;
      art.round(canvas, color, 9f - index, 10f - index,
          width - 18f + expansion, height - 24f + expansion,
          22f + index);
    }
    art.round(canvas, -328714, 9f, 7f, width - 18f, height - 20f, 22f);
    art.round(canvas, -1511199, 27f, 24f, 27f, 27f, 9f);
    canvas.save();
    canvas.translate(40f, 37f);
    canvas.scale(0.31f, 0.31f);
    art.ant(canvas, 0, 0.0);
    canvas.restore();
    art.text(canvas, "蚁群观察", 65f, 25f, 19f, Art.INK, true, false);
    // The status dot colour and the label below it both switch on whether engine.get(16) is
    // positive.
    art.oval(canvas,
        engine.get(16) > 0f ? -5133688 : -9332636,
        width - 112f, 34f, 6f, 6f);
    art.text(canvas, engine.get(16) > 0f ? "休息中" : "活动中",
        width - 100f, 30f, 10f, Art.MUTED, false, false);
    // The close button background changes colour while a press that began on it is still in
    // progress.
    art.round(canvas, close ? -2300458 : -986133,
        width - 51f, 24f, 24f, 24f, 12f);
    art.line(canvas, Art.MUTED, 1.5f,
        width - 43f, 32f, width - 35f, 40f);
    art.line(canvas, Art.MUTED, 1.5f,
        width - 35f, 32f, width - 43f, 40f);
    art.text(canvas, panel.overview.notice(),
        27f, 60f, 10f, Art.MUTED, false, false);
    canvas.restore();
  }

  @Override
  public boolean performClick() {
    super.performClick();
    panel.host.closePanel();
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Touches below panel.px(80f) are declined, so they cannot start a drag of the panel.
        if (event.getY() > panel.px(80f)) {
          return false;
        }
        downX = event.getRawX();
        downY = event.getRawY();
        // The window position at the press is saved so each move applies as an offset from it,
        // rather than adding up per-event changes.
        originX = panel.layer.lp.x;
        originY = panel.layer.lp.y;
        close = event.getX() > getWidth() - panel.px(59f)
            && event.getY() < panel.px(57f);
        moving = false;
        invalidate();
        return true;
      case MotionEvent.ACTION_MOVE:
        // A drag starts only after the finger travels more than 6 raw pixels, so jitter during a
        // tap does not move the window.
        if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > 6) {
          moving = true;
        }
        if (moving && !close) {
          // The new position is the origin plus the finger offset, passed to ColonyService.clamp
          // with bounds 0 and the pane size minus the panel size. Math.max keeps that upper bound
          // at 0 when the panel is larger than the pane.
          panel.layer.lp.x = (int) ColonyService.clamp(
              originX + event.getRawX() - downX, 0f,
              Math.max(0, panel.layer.pane.w - panel.getWidth()));
          panel.layer.lp.y = (int) ColonyService.clamp(
              originY + event.getRawY() - downY, 0f,
              Math.max(0, panel.layer.pane.h - panel.getHeight()));
          panel.layer.wm.updateViewLayout(panel, panel.layer.lp);
        }
        return true;
      case MotionEvent.ACTION_UP:
        // Close fires only if the press started on the button, no drag happened, and the release
        // is still inside the same area.
        if (close && !moving && event.getX() > getWidth() - panel.px(59f)
            && event.getY() < panel.px(57f)) {
          performClick();
        }
        close = false;
        invalidate();
        return true;
      case MotionEvent.ACTION_CANCEL:
        close = false;
        invalidate();
        return true;
      default:
        return false;
    }
  }
}
