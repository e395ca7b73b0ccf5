/*
 * Opens control-panel pages of ColonyService under Robolectric with a controlPage start command
 * and checks each through Ui's clicks and texts: sugar scattering, the trend detail of a saved
 * round, the formation call below 500 ants and a strategy restart listed in the history.
 */
package cn.bratalin.tinyant;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PanelPagesTest {
    ServiceController<ColonyService> controller;
    ColonyService service;

    @Before public void start() {
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(ColonyService.class, new Intent()).create().startCommand(0, 1);
        service = controller.get();
    }

    @After public void stop() { if (ColonyService.active != null) controller.destroy(); }

    ControlPanel open(String page) {
        // startId 2 follows the create start of start(), and the panel shows the page named in the
        // extra.
        controller.withIntent(new Intent().putExtra("controlPage", page)).startCommand(0, 2);
        return (ControlPanel) service.panel.view;
    }

    @Test public void feedScattersSugarAroundTheNest() {
        ControlPanel panel = open("feed");
        int before = service.engine.looseFood();
        Ui.click(panel.body, "撒一把糖粒");
        int added = service.engine.looseFood() - before;
        // The scatter adds 3 to 20 loose sugar, and a second later the page shows the new total
        // against the cap of 100.
        assertTrue(added >= 3 && added <= 20);
        Ui.run(1);
        assertTrue(Ui.texts(panel.body).contains("周边糖粒 " + service.engine.looseFood() + " / 100份"));
    }

    @Test public void trendDetailLoadsTheSavedRound() throws Exception {
        Ui.run(65);
        service.save();
        // The save must be written before the trend page reads the round back.
        service.store.awaitSaved();
        ControlPanel panel = open("trend");
        // Loading can take several rounds, so up to 20 of 0.2 s looper time and 20 ms sleep are
        // allowed.
        for (int i = 0; i < 20 && panel.trendDetail.loading; i++) { Ui.run(0.2); Thread.sleep(20); }
        assertFalse(panel.trendDetail.loading);
        // 65 seconds give 2 rows of 7 values for the current round.
        assertEquals(2 * 7, panel.trendDetail.points.length);
        assertEquals(service.engine.historyKey(), panel.trendDetail.round);
    }

    @Test public void formationNeedsAFullColony() {
        ControlPanel panel = open("formation");
        Ui.click(panel.body, "召集一次造型");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("500"));
        assertTrue(Ui.texts(panel.body).contains(service.engine.formations()));
    }

    @Test public void strategyRestartIsListedInTheRecords() {
        Ui.run(20);
        String round = service.engine.historyKey();
        ControlPanel panel = open("strategy");
        for (int i = 0; i < panel.body.getChildCount(); i++)
            if (panel.body.getChildAt(i) instanceof SeekBar) { ((SeekBar) panel.body.getChildAt(i)).setProgress(90); break; }
        Ui.click(panel.body, "用这套策略重开");
        Ui.click(panel.body, "确定");
        assertEquals(90, service.engine.strategy()[0]);
        assertNotEquals(round, service.engine.historyKey());
        panel.showPage("history");
        String shown = Ui.texts(panel.body);
        // The history lists the archived round with its old first value 50 and the new round with
        // 90.
        assertTrue(shown, shown.contains("#1 · 峰值") && shown.contains("活跃 50"));
        assertTrue(shown.contains("活跃 90"));
    }
}
