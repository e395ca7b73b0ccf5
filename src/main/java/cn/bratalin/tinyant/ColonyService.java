/*
 * The foreground service that joins the app: it owns the engine, ticks it, lays the screens out
 * through ScreenMap, draws the colony over every display in one overlay window each, opens the
 * floating ControlPanel, keeps the colony in ColonyStore across starts, and runs the online
 * session, its notices and the automatic update check.
 */
package cn.bratalin.tinyant;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * onCreate stores the running instance in the static field active, and onDestroy clears it only
 * while it still points to this instance. Panels, dialogs and tests reach the service through this
 * field.
 */
public final class ColonyService extends Service {
    static ColonyService active;
    /**
     * A 33 ms tick gives about 30 engine steps a second, and the colony is saved every 30 seconds.
     */
    static final long TICK_MS = 33, SAVE_MS = 30_000;

    /** One overlay window: its manager, its parameters, the pane it covers and its view. */
    static final class Layer {
        final WindowManager wm; final WindowManager.LayoutParams lp; final ScreenMap.Pane pane;
        /**
         * renderer is set only when the window got a GL surface, and performance() uses that to
         * label the report. meter collects this window's frame timings.
         */
        View view; ColonyRenderer renderer; final PerformanceMeter meter = new PerformanceMeter();
        Layer(WindowManager wm, WindowManager.LayoutParams lp, ScreenMap.Pane pane) { this.wm = wm; this.lp = lp; this.pane = pane; }
    }

    /** Draws one pane with Art: the sugar cube always, and the cave and ants where no GL surface does. */
    final class Scene extends View {
        /**
         * ants is true only when no GL surface draws this pane, so the Scene must draw the cave
         * and the ants itself.
         */
        final Layer layer; final boolean ants;
        Scene(Context context, Layer layer, boolean ants) { super(context); this.layer = layer; this.ants = ants; }
        @Override protected void onDraw(Canvas c) {
            long start = System.nanoTime();
            // The canvas is scaled by density and shifted by the pane's origin, so Art draws in
            // world units shared by all screens; w and h are this pane's size in those units.
            float w = getWidth() / scale, h = getHeight() / scale;
            c.save(); c.scale(scale, scale); c.translate(-layer.pane.x, -layer.pane.y);
            if (ants) {
                // The cave's box starts 88 units left of and 128 above the nest at engine slots 12
                // and 13. The clipped second pass below uses the same box, 176 by 206.
                c.save(); c.translate(engine.get(12) - 88, engine.get(13) - 128); art.cave(c, engine); c.restore();
                art.colony(c, engine, layer.pane.x, layer.pane.y, w, h, false);
                c.save(); art.clipMainDoor(c, engine.get(12), engine.get(13));
                art.colony(c, engine, engine.get(12) - 88, engine.get(13) - 128, 176, 206, true); c.restore();
            }
            float lift = engine.get(FramePool.HAUL_OFFSET) >= 4 ? 1 : 0, tilt = engine.get(FramePool.HAUL_OFFSET + 4);
            // Engine slots 14 and 15 hold the sugar position, as clampObjects shows; the cube is
            // drawn with its origin 42 and 43 units up and left of that point.
            c.translate(engine.get(14) - 42, engine.get(15) - 43);
            art.sugarCube(c, engine.get(FramePool.HAUL_OFFSET + 21) > 0, engine.get(11), engine.get(31), engine.get(FramePool.HAUL_OFFSET + 3), tilt);
            art.sugarCommander(c, engine, lift);
            c.restore();
            // Only CPU-drawn panes sample here; panes with a GL surface sample in onDrawFrame
            // instead.
            if (ants) layer.meter.sample(System.nanoTime(), System.nanoTime() - start, 0, engine.count());
        }
    }

    Engine engine; Art art; ColonyStore store; OnlineSession online; ExchangeNotice exchangeNotice;
    /**
     * This ledger is written into colony.json next to the colony and read back by restore.
     */
    JSONObject onlineLedger = new JSONObject();
    final Handler handler = new Handler(Looper.getMainLooper());
    final PerformanceMeter simulation = new PerformanceMeter();
    final ArrayList<Layer> scenes = new ArrayList<>();
    /**
     * activeGeometry is the layout the engine is currently placed in. It is passed to
     * engine.layout as the old geometry so positions can be carried into the next layout.
     */
    float scale; Layer panel; int panelDisplay; ScreenMap map; DisplayGeometry activeGeometry;
    /**
     * loaded stays false until restore and the first rebuild finish, which keeps save and the
     * display listener idle meanwhile. A lastTick of 0 marks the first tick.
     */
    boolean loaded, destroyed; long lastTick, lastPanelTick;

    final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            long now = SystemClock.elapsedRealtimeNanos(), start = System.nanoTime();
            // The first tick advances by 0 seconds; later ticks use real elapsed time capped at
            // 0.1 s. For example, after a 2-second stall the engine advances only 0.1 s.
            engine.tick(lastTick == 0 ? 0 : Math.min(0.1, (now - lastTick) / 1e9));
            lastTick = now;
            simulation.sample(System.nanoTime(), System.nanoTime() - start, 0, engine.count());
            refreshSprites();
            
            // The ticker re-posts itself and stops once destroyed is set or onDestroy removes it.
            handler.postDelayed(this, TICK_MS);
        }
    };
    final Runnable autosave = new Runnable() {
        @Override public void run() { if (destroyed) return; save(); handler.postDelayed(this, SAVE_MS); }
    };
    final DisplayManager.DisplayListener displays = new DisplayManager.DisplayListener() {
        @Override public void onDisplayAdded(int id) { changed(); }
        @Override public void onDisplayRemoved(int id) { changed(); }
        @Override public void onDisplayChanged(int id) { changed(); }
        // The service rebuilds only when a fresh ScreenMap's signature differs from the current
        // one, so display events that leave the layout unchanged keep the windows in place.
        void changed() { if (loaded && !new ScreenMap(ColonyService.this, scale, false, false).signature.equals(map.signature)) rebuild(false); }
    };

    static float clamp(float value, float low, float high) { return Math.max(low, Math.min(high, value)); }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        active = this;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("colony", "桌面蚁群", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification sends controlPage "" to onStartCommand, which opens the panel
        // on its home page.
        PendingIntent open = PendingIntent.getService(this, 0, new Intent(this, ColonyService.class).putExtra("controlPage", ""),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        startForeground(1, new Notification.Builder(this, "colony").setSmallIcon(R.drawable.ic_ant)
                .setContentTitle("蚁群正在桌面上活动").setContentText("点按打开观察面板").setContentIntent(open).setOngoing(true).build());
        scale = getResources().getDisplayMetrics().density;
        engine = new Engine();
        art = new Art();
        store = new ColonyStore(new File(getFilesDir(), "colony.json"), handler,
                () -> Toast.makeText(this, "蚁群存档未写入", Toast.LENGTH_SHORT).show());
        // The saved layout becomes the previous geometry for the first layout. When nothing usable
        // was saved, rebuild(true) places the nest and the sugar afresh.
        DisplayGeometry saved = restore();
        activeGeometry = saved;
        rebuild(saved == null);
        loaded = true;
        online = new OnlineSession(this);
        online.start();
        exchangeNotice = new ExchangeNotice(this);
        getSystemService(DisplayManager.class).registerDisplayListener(displays, handler);
        handler.post(ticker);
        handler.postDelayed(autosave, SAVE_MS);
        Updater.check(this, false);
    }

    /** Loads the saved colony and ledger; returns the layout it was saved under, or null. */
    DisplayGeometry restore() {
        try {
            File file = new File(getFilesDir(), "colony.json");
            if (!file.exists()) return null;
            JSONObject saved = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
            // A wrong format tag or a failed engine.restore returns null, and the saved layout is
            // then ignored.
            if (!"TinyAntAndroid2".equals(saved.optString("format")) || !engine.restore(saved.getString("colony"))) return null;
            onlineLedger = saved.optJSONObject("online") == null ? new JSONObject() : saved.getJSONObject("online");
            // This tick advances the colony by zero seconds before the layout is read.
            engine.tick(0);
            // If the layout object is missing, getJSONObject throws and null is returned, but the
            // colony the engine already restored stays loaded.
            return ScreenMap.readGeometry(saved.getJSONObject("layout"));
        } catch (Exception e) {
            Log.w("TinyAnt", "Saved colony unreadable", e);
            return null;
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && intent.hasExtra("controlPage"))
            openControls(intent.getIntExtra("display", panelDisplay), intent.getStringExtra("controlPage"));
        // START_STICKY lets the system restart the service with a null intent, which is why the
        // intent is checked before use.
        return START_STICKY;
    }

    /** Lays the screens out again and puts one overlay window on each; a first layout places the nest and sugar. */
    void rebuild(boolean first) {
        for (Layer layer : scenes) remove(layer);
        scenes.clear();
        map = new ScreenMap(this, scale, false, false);
        // The engine gets both the new geometry and the previous one, and activeGeometry then
        // moves to the new geometry.
        engine.layout(map.geometry, activeGeometry);
        activeGeometry = map.geometry;
        if (first && !map.panes.isEmpty()) {
            ScreenMap.Pane pane = map.panes.get(0);
            // pane.h is in pixels, so it is divided by scale. For example, a 2400 px pane at scale
            // 3 is 800 units tall: the nest lands 180 units right and 570 units down from the
            // pane's origin, and the sugar 400 right and 600 down.
            engine.act(4, pane.x + 180, pane.y + pane.h / scale - 230);
            engine.act(5, pane.x + 400, pane.y + pane.h / scale - 200);
        }
        clampObjects();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means OpenGL ES
        // 2.0 or newer.
        boolean gl = getSystemService(ActivityManager.class).getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
        for (ScreenMap.Pane pane : map.panes) {
            Context context = createDisplayContext(pane.display);
            // Each full-screen window is not touchable, so touches pass through to the apps below
            // it.
            WindowManager.LayoutParams lp = overlay(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            Layer layer = new Layer(context.getSystemService(WindowManager.class), lp, pane);
            FrameLayout view = new FrameLayout(context);
            // The empty placeholder keeps the Scene at child 1 in both cases, and refreshSprites
            // and remove depend on that order.
            if (gl) view.addView(surface(context, layer)); else view.addView(new View(context));
            view.addView(new Scene(context, layer, !gl));
            layer.view = view;
            layer.wm.addView(view, lp);
            scenes.add(layer);
        }
        // An open panel is rebuilt on the new map because its pane may no longer exist; it keeps
        // the page it was showing.
        if (panel != null) openControls(panelDisplay, ((ControlPanel) panel.view).page);
    }

    GLSurfaceView surface(Context context, Layer layer) {
        GLSurfaceView view = new GLSurfaceView(context);
        view.setEGLContextClientVersion(2);
        // The surface uses 8-bit RGBA with no depth or stencil buffer, and a translucent holder
        // with ZOrderOnTop lets the ants show over other apps.
        view.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        view.setZOrderOnTop(true);
        layer.renderer = new ColonyRenderer(engine, layer.pane, scale);
        view.setRenderer(new GLSurfaceView.Renderer() {
            @Override public void onSurfaceCreated(GL10 gl, EGLConfig config) { layer.renderer.create(); }
            @Override public void onSurfaceChanged(GL10 gl, int w, int h) { layer.renderer.resize(w, h); }
            @Override public void onDrawFrame(GL10 gl) {
                long start = System.nanoTime(); layer.renderer.draw();
                // Besides the draw time, the sample records the renderer's build time and the
                // number of ants it found visible.
                layer.meter.sample(System.nanoTime(), System.nanoTime() - start, layer.renderer.buildNanos, layer.renderer.visibleAnts);
            }
        });
        return view;
    }

    static WindowManager.LayoutParams overlay(int width, int height, int flags) {
        // TYPE_APPLICATION_OVERLAY needs the overlay permission the launcher asks for.
        // FLAG_NOT_FOCUSABLE is always added, so these windows never take key focus.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        return lp;
    }

    void remove(Layer layer) {
        // removeView can throw for a view that is already detached; the exception is swallowed so
        // teardown goes on.
        try { layer.wm.removeView(layer.view); } catch (RuntimeException ignored) { }
        // The renderer is closed on its GL thread through queueEvent. A non-null renderer implies
        // that child 0 is the GLSurfaceView.
        if (layer.renderer != null) ((GLSurfaceView) ((FrameLayout) layer.view).getChildAt(0)).queueEvent(layer.renderer::close);
    }

    /** Opens the panel on a display, on the given page ("" is the home page). */
    void openControls(int display, String page) {
        // Without panes there is nowhere to place the panel, so the call does nothing.
        if (destroyed || map == null || map.panes.isEmpty()) return;
        closePanel();
        ScreenMap.Pane pane = map.find(display);
        panelDisplay = pane.id;
        Context context = createDisplayContext(pane.display);
        // The panel is at most 360 by 560 dp and leaves a 24 dp margin. For example, a 1080×2400
        // px pane at scale 3 gives 1008×1680 px, centred at lp.x 36 and lp.y 360.
        int width = Math.min(pane.w - Math.round(24 * scale), Math.round(360 * scale));
        int height = Math.min(pane.h - Math.round(24 * scale), Math.round(560 * scale));
        WindowManager.LayoutParams lp = overlay(width, height, 0);
        lp.x = (pane.w - width) / 2; lp.y = (pane.h - height) / 2;
        panel = new Layer(context.getSystemService(WindowManager.class), lp, pane);
        ControlPanel controls = new ControlPanel(context, this, panel);
        panel.view = controls;
        panel.wm.addView(controls, lp);
        if (page != null && !page.isEmpty()) controls.showPage(page); else controls.tick();
    }

    void closePanel() {
        if (panel == null) return;
        ((ControlPanel) panel.view).resetBody();
        remove(panel);
        panel = null;
    }

    boolean lobbyVisible() { return panel != null && ((ControlPanel) panel.view).lobbyVisible(); }

    void act(int tool) { engine.act(tool, 0, 0); save(); }

    /** Moves the nest to the same spot of the next screen in layout order. */
    void cycleNest() {
        int[] ids = activeGeometry.ids;
        int here = 0;
        ScreenMap.Pane pane = map.at(engine.get(12), engine.get(13));
        // If no pane is under the nest, or its id is not in the geometry (index -1), counting
        // starts at index 0.
        if (pane != null) here = Math.max(0, activeGeometry.index(pane.id));
        // The index wraps, so with 3 screens the nest moves from index 2 back to ids[0]. A null
        // place leaves the nest where it is.
        float[] place = activeGeometry.nestPosition(ids[(here + 1) % ids.length], engine.get(12), engine.get(13));
        if (place != null) engine.act(4, place[0], place[1]);
        clampObjects();
        save();
    }

    /** Puts the nest and the sugar back on a screen when a layout change left them off every screen. */
    void clampObjects() {
        for (int object = 0; object < 2; object++) {
            float x = engine.get(12 + object * 2), y = engine.get(13 + object * 2);
            // bounds holds four floats per screen: left, top, right, bottom. The right and bottom
            // edges are exclusive.
            float[] b = activeGeometry.bounds;
            boolean inside = false;
            for (int i = 0; i < b.length && !inside; i += 4) inside = x >= b[i] && x < b[i + 2] && y >= b[i + 1] && y < b[i + 3];
            if (inside) continue;
            // An object found off every screen is moved to the spot nestPosition computes for the
            // first screen; tool 4 moves the nest and tool 5 the sugar.
            float[] place = activeGeometry.nestPosition(activeGeometry.ids[0], x, y);
            if (place != null) engine.act(object == 0 ? 4 : 5, place[0], place[1]);
        }
    }

    /** Shows a changed species or placement at once on every screen and in the panel. */
    void refreshSprites() {
        for (Layer layer : scenes) { layer.view.invalidate(); ((FrameLayout) layer.view).getChildAt(1).invalidate(); }
        // Ticks come every 33 ms, but the panel refreshes at most once every half second.
        if (panel != null && System.nanoTime() - lastPanelTick > 500_000_000L) { lastPanelTick = System.nanoTime(); ((ControlPanel) panel.view).tick(); }
    }

    String performance() {
        StringBuilder out = new StringBuilder(simulation.report("模拟", false));
        for (Layer layer : scenes) out.append("\n\n").append(layer.meter.report("屏幕 " + layer.pane.id, layer.renderer != null));
        return out.toString();
    }

    void save() {
        if (!loaded || activeGeometry == null) return;
        // A failed save is logged, not thrown, so the autosave chain keeps running.
        try { store.save(engine, activeGeometry, onlineLedger.toString()); }
        catch (Exception e) { Log.e("TinyAnt", "Save failed", e); }
    }

    @Override public void onDestroy() {
        // save runs before loaded is cleared, because save does nothing once loaded is false.
        save();
        loaded = false;
        destroyed = true;
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(autosave);
        getSystemService(DisplayManager.class).unregisterDisplayListener(displays);
        closePanel();
        for (Layer layer : scenes) remove(layer);
        scenes.clear();
        online.close();
        exchangeNotice.close();
        store.close();
        engine.close();
        if (active == this) active = null;
        super.onDestroy();
    }
}
