package cn.bratalin.tinyant;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ColonyServiceTest {
    ServiceController<ColonyService> controller;

    ColonyService start() {
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(ColonyService.class, new Intent()).create().startCommand(0, 1);
        return controller.get();
    }

    static void run(long seconds) {
        for (long i = 0; i < seconds * 10; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @After public void stop() { if (ColonyService.active != null) controller.destroy(); }

    @Test public void antsAreDrawnOverEveryDisplayWhileTheEngineTicks() {
        ColonyService service = start();
        assertFalse(service.scenes.isEmpty());
        double before = service.engine.get(11);
        run(5);
        assertTrue(service.engine.get(11) > before + 4);
        FrameLayout window = (FrameLayout) service.scenes.get(0).view;
        Bitmap bitmap = Bitmap.createBitmap(service.scenes.get(0).pane.w, service.scenes.get(0).pane.h, Bitmap.Config.ARGB_8888);
        window.getChildAt(1).layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
        window.getChildAt(1).draw(new Canvas(bitmap));
        float scale = service.scale;
        int x = Math.round((service.engine.get(12) - service.scenes.get(0).pane.x) * scale), y = Math.round((service.engine.get(13) - service.scenes.get(0).pane.y - 60) * scale);
        assertNotEquals(0, Color.alpha(bitmap.getPixel(x, y)));
    }
}
