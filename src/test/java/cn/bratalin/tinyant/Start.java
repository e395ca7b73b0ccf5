package cn.bratalin.tinyant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

import stubs.StubServer;

/**
 * The start command's host: it does what the phone does around TinyAnt. It opens the launcher
 * named in the manifest, grants the overlay permission when the launcher asks for it, runs the
 * service the launcher starts, opens the control panel as the notification does, lets the colony
 * live, prints what the screens show and exits through the panel's menu. The lobby and update
 * stand-ins of stubs/ run meanwhile on the port that the tinyant.server setting names.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        StubServer stub = new StubServer(18443, new File("target/stubs/stub.p12"), "tinyant-stub");
        stub.release(new File("target/stubs/TinyAnt-1.7.7.apk"));
        Application app = RuntimeEnvironment.getApplication();
        ColonyJournal launcher = Robolectric.buildActivity(ColonyJournal.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Ui.click(launcher.getWindow().getDecorView(), "打开桌面蚁群");
        Intent asked = shadowOf(launcher).getNextStartedActivity();
        if (asked != null && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(asked.getAction())) {
            System.out.println("系统：授予“显示在其他应用上层”");
            ShadowSettings.setCanDrawOverlays(true);
            Ui.click(launcher.getWindow().getDecorView(), "打开桌面蚁群");
        }
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<ColonyService> service = Robolectric.buildService(ColonyService.class, started).create().startCommand(0, 1);
        System.out.println("启动器：" + Ui.find(launcher.getWindow().getDecorView(), "蚁群已").getText());
        ColonyService colony = service.get();
        service.withIntent(new Intent(app, ColonyService.class).putExtra("controlPage", "")).startCommand(0, 2);
        for (int minute = 1; minute <= 5; minute++) {
            Ui.run(60);
            Engine e = colony.engine;
            System.out.printf("第%d分钟：%d只（成蚁%d · 幼蚁%d）· 仓库%d/%d · 搬糖%d · 峰值%d%n", minute, e.count(),
                    (int) e.get(2), (int) e.get(3), (int) e.get(18), (int) e.get(19), (int) e.get(8), (int) e.get(27));
        }
        for (ColonyService.Layer layer : colony.scenes)
            System.out.printf("屏幕 %d：%dx%d 像素，世界坐标 (%.0f, %.0f)%n", layer.pane.id, layer.pane.w, layer.pane.h, layer.pane.x, layer.pane.y);
        ControlPanel panel = (ControlPanel) colony.panel.view;
        System.out.println("—— 控制面板 ——\n" + Ui.texts(panel));
        for (String page : new String[]{"feed", "performance", "history", "lobby", "update"}) {
            panel.showPage(page);
            for (int i = 0; i < 100 && (Updater.busy || Updater.checking); i++) { Ui.run(0.1); Thread.sleep(20); }
            System.out.println("—— " + panel.title.getText() + " ——\n" + Ui.texts(panel.body));
        }
        panel.collapse();
        Ui.click(panel, "控制菜单");
        Ui.click(panel, "收起蚁群并退出");
        Ui.click(panel.body, "确定");
        if (shadowOf(colony).isStoppedBySelf()) service.destroy();
        System.out.println(ColonyService.active == null ? "已保存并退出。" : "蚁群仍在运行。");
        stub.close();
    }
}
