/*
 * Robolectric tests start ColonyService directly with the overlay permission granted and inspect
 * its fields. They check the windows it draws, saving across restarts, the floating panel, screen
 * settings, meters and exit. open sends a further start command carrying controlPage and display
 * 0, and the panel's view is then read from service.panel. Ui.run lets the ticker advance the
 * engine.
 */
package cn.bratalin.tinyant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ColonyServiceTest {
    ServiceController<ColonyService> controller;

    ColonyService start() {
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(ColonyService.class, new Intent()).create().startCommand(0, 1);
        return controller.get();
    }

    ControlPanel open(ColonyService service, String page) {
        controller.withIntent(new Intent().putExtra("controlPage", page).putExtra("display", 0)).startCommand(0, 2);
        return (ControlPanel) service.panel.view;
    }

    @After public void stop() { if (ColonyService.active != null) controller.destroy(); }

    @Test public void antsAreDrawnOverEveryDisplayWhileTheEngineTicks() {
        ColonyService service = start();
        // There is one overlay window for each pane.
        assertEquals(service.map.panes.size(), service.scenes.size());
        double before = service.engine.get(11);
        Ui.run(5);
        // After 5 s of running, the engine clock in slot 11 must have moved by more than 4.
        assertTrue(service.engine.get(11) > before + 4);
        ColonyService.Layer layer = service.scenes.get(0);
        Bitmap bitmap = Bitmap.createBitmap(layer.pane.w, layer.pane.h, Bitmap.Config.ARGB_8888);
        FrameLayout window = (FrameLayout) layer.view;
        // Child 1 is the Scene whether or not a GL surface sits below it, so it can be drawn
        // straight into the bitmap.
        window.getChildAt(1).layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
        window.getChildAt(1).draw(new Canvas(bitmap));
        // The point 60 world units above the nest is turned into pane pixels, and something must
        // be drawn there.
        int x = Math.round((service.engine.get(12) - layer.pane.x) * service.scale), y = Math.round((service.engine.get(13) - layer.pane.y - 60) * service.scale);
        assertNotEquals(0, Color.alpha(bitmap.getPixel(x, y)));
    }

    @Test public void colonyIsKeptAcrossStopAndStart() {
        ColonyService service = start();
        Ui.run(40);
        String key = service.engine.historyKey();
        int count = service.engine.count();
        float seconds = service.engine.get(11);
        controller.destroy();
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "colony.json").exists());
        ColonyService again = start();
        assertEquals(key, again.engine.historyKey());
        assertEquals(count, again.engine.count());
        // The clock may differ by up to 0.5 s across the restart, but the screen bounds must match
        // exactly.
        assertEquals(seconds, again.engine.get(11), 0.5);
        assertArrayEquals(service.activeGeometry.bounds, again.activeGeometry.bounds, 0);
    }

    @Test public void panelOpensDragsClosesAndSteersTheColony() {
        ColonyService service = start();
        ControlPanel panel = open(service, "");
        panel.layout(0, 0, service.panel.lp.width, service.panel.lp.height);
        // The panel and its header are laid out by hand so the touch events below reach them.
        panel.header.layout(0, 0, service.panel.lp.width, service.panel.lp.height);
        assertTrue(Ui.texts(panel).contains("暂停一下"));
        int x = service.panel.lp.x;
        long now = SystemClock.uptimeMillis();
        panel.header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 20, 0));
        panel.header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 20, 0));
        panel.header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 20, 0));
        // A 40 px drag to the left moves the panel by 40, but never past the screen's left edge.
        assertEquals(Math.max(0, x - 40), service.panel.lp.x);
        Ui.click(panel, "暂停一下");
        // Pausing sets engine slot 16 to 1.
        assertEquals(1, service.engine.get(16), 0);
        Ui.click(panel, "继续活动");
        Ui.click(panel, "活跃一下");
        // The boost adds 20 seconds of activity.
        assertEquals(20, service.engine.get(16167), 0.5);
        float right = service.panel.lp.width - panel.px(20);
        // A tap 20 dp in from the header's right edge closes the panel.
        panel.header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right, 20, 0));
        panel.header.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, right, 20, 0));
        assertNull(service.panel);
    }

    @Test public void screenSettingsChangeTheLayout() {
        ColonyService service = start();
        open(service, "settings");
        android.content.SharedPreferences options = service.getSharedPreferences("options", Context.MODE_PRIVATE);
        Ui.click(settings(service), "左右贯通");
        // The left-right layout is stored as 2 and makes the map horizontal.
        assertEquals(2, options.getInt("layout", 0));
        assertTrue(service.map.horizontal);
        Ui.click(settings(service), "交换屏幕空间顺序");
        assertTrue(options.getBoolean("reverse", false));
        Ui.click(settings(service), "没有物理间隔");
        assertEquals(0, options.getFloat("screen_gap_px", -1), 0);
        EditText custom = null;
        for (int i = 0; i < settings(service).getChildCount(); i++) if (settings(service).getChildAt(i) instanceof EditText) custom = (EditText) settings(service).getChildAt(i);
        custom.setText("3000");
        Ui.click(settings(service), "应用自定义间隔");
        // 3000 is outside 0–2000, so it is rejected with an error and nothing is stored.
        assertEquals("请输入0–2000", custom.getError().toString());
        custom.setText("120");
        Ui.click(settings(service), "应用自定义间隔");
        assertEquals(120, options.getFloat("screen_gap_px", -1), 0);
        service.engine.act(4, 5000, 5000);
        // The nest is moved far away first, so the reset must place it back 180 units right of the
        // first pane's left edge.
        Ui.click(settings(service), "重置摆放");
        ScreenMap.Pane pane = service.map.panes.get(0);
        assertEquals(pane.x + 180, service.engine.get(12), 0.01);
        float nest = service.engine.get(12);
        Ui.click(settings(service), "巢穴搬到下一屏");
        // Moving to the next screen is checked against ids[0], which is where the index wraps to
        // when the layout has one screen.
        assertEquals(service.activeGeometry.nestPosition(service.activeGeometry.ids[0], nest, service.engine.get(13))[0], service.engine.get(12), 0.01);
    }

    static android.widget.LinearLayout settings(ColonyService service) { return ((ControlPanel) service.panel.view).body; }

    @Test public void performancePageShowsTheMeters() {
        ColonyService service = start();
        Ui.run(3);
        ControlPanel panel = open(service, "performance");
        String shown = Ui.texts(panel.body);
        // The shown text serves as the failure message, and it must include the simulation meter,
        // a frame rate and at least one screen meter.
        assertTrue(shown, shown.contains("模拟：") && shown.contains("帧/秒") && shown.contains("屏幕 "));
    }

    @Test public void exitSavesAndStops() {
        ColonyService service = start();
        Ui.run(2);
        ControlPanel panel = open(service, "menu");
        Ui.click(panel.body, "收起蚁群并退出");
        Ui.click(panel.body, "确定");
        // Confirming exit makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertNull(ColonyService.active);
        // After destroy, active is cleared and the save file holds data.
        assertTrue(new File(service.getFilesDir(), "colony.json").length() > 0);
    }
}
