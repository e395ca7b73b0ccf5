/*
 * Robolectric tests drive the launcher activity by clicking its buttons by label. They take the
 * service intent the launcher started and bring ColonyService up through a ServiceController. This
 * lets the tests check the first start, the strategy dialog's restart and pages of the floating
 * panel. The After hook destroys the service only while one is still active.
 */
package cn.bratalin.tinyant;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class ColonyJournalTest {
    ServiceController<ColonyService> controller;

    ColonyJournal launcher() { return Robolectric.buildActivity(ColonyJournal.class).setup().get(); }

    ColonyService started(ColonyJournal launcher) {
        // The service must have been started by the launcher; the test takes that intent instead
        // of building its own.
        Intent intent = shadowOf(launcher.getApplication()).getNextStartedService();
        assertEquals(ColonyService.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildService(ColonyService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Tests that never start the service leave active null, so there is nothing to destroy.
     */
    @After public void stop() { if (ColonyService.active != null) controller.destroy(); }

    @Test public void launcherAsksForTheOverlayThenStartsTheColony() {
        ShadowSettings.setCanDrawOverlays(false);
        ColonyJournal launcher = launcher();
        Ui.click(launcher.getWindow().getDecorView(), "打开桌面蚁群");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(launcher).getNextStartedActivity().getAction());
        // While the overlay permission is refused, the click opens the permission page and starts
        // no service.
        assertNull(shadowOf(launcher.getApplication()).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        Ui.click(launcher.getWindow().getDecorView(), "打开桌面蚁群");
        ColonyService service = started(launcher);
        assertSame(service, ColonyService.active);
        assertTrue(service.loaded);
        // A new colony begins with 3 ants.
        assertEquals(3, service.engine.count());
    }

    @Test public void strategyDialogRestartArchivesTheRound() {
        ShadowSettings.setCanDrawOverlays(true);
        ColonyJournal launcher = launcher();
        Ui.click(launcher.getWindow().getDecorView(), "养成策略");
        // Before the service exists, the strategy button opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        Ui.click(launcher.getWindow().getDecorView(), "打开桌面蚁群");
        ColonyService service = started(launcher);
        Ui.run(30);
        // The key of the current round is taken after 30 s of play so it can be matched in the
        // records after the restart.
        String round = service.engine.historyKey();
        Ui.click(launcher.getWindow().getDecorView(), "养成策略");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar first = null;
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        first = findSeek(root);
        first.setProgress(80);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.run(0.1);
        // Applying the strategy opens a second dialog, which is confirmed in turn.
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.run(0.1);
        // The latest toast text is the failure message. The first strategy value must now be 80,
        // and the count of 3 shows the colony restarted.
        assertEquals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 80, service.engine.strategy()[0]);
        assertEquals(3, service.engine.count());
        String[] record = service.engine.records().split("\n")[0].split(",");
        // The newest record line holds the old round: its second field, a colon and its first
        // field make up the earlier history key.
        assertEquals(round, record[1] + ":" + record[0]);
    }

    /** The launcher starts the colony with the overlay allowed, and the panel opens on a page. */
    ColonyService startedOn(String page) {
        ShadowSettings.setCanDrawOverlays(true);
        ColonyJournal launcher = launcher();
        Ui.click(launcher.getWindow().getDecorView(), "打开桌面蚁群");
        ColonyService service = started(launcher);
        // A second start command carrying controlPage opens the panel, as the notification tap
        // does.
        controller.withIntent(new Intent().putExtra("controlPage", page)).startCommand(0, 2);
        return service;
    }

    /**
     * This is a depth-first search that returns the first SeekBar in the view tree, or null if
     * there is none.
     */
    static SeekBar findSeek(android.view.View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        if (view instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            SeekBar found = findSeek(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void speciesChoiceChangesTheAnts() {
        ColonyService service = startedOn("appearance");
        ControlPanel panel = (ControlPanel) service.panel.view;
        Ui.click(panel.body, "选择 " + AntVisual.NAMES[3]);
        // Engine slot 23 holds the chosen species.
        assertEquals(3, service.engine.get(23), 0);
        assertTrue(Ui.texts(panel.body).contains(AntVisual.NAMES[3] + " ✓"));
        // For variant 0 without wings, the model index equals the species index.
        assertEquals(3, AntVisual.model((int) service.engine.get(23), 0, false));
        assertNotEquals(AntVisual.size(0, 0), AntVisual.size(3, 0));
    }

    @Test public void guidePageShowsHowToPlay() {
        ColonyService service = startedOn("menu");
        ControlPanel panel = (ControlPanel) service.panel.view;
        Ui.click(panel.body, "怎么玩");
        assertEquals("怎么玩", panel.title.getText().toString());
        assertTrue(Ui.texts(panel.body).contains("蚁群怎么活"));
    }
}
