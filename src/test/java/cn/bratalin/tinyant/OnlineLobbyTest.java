/*
 * Runs ColonyService under Robolectric against StubServer on port 18443 and drives the lobby
 * through the control panel as a player would. Each test starts the service with the overlay
 * permission granted, opens the lobby page with a controlPage start command and joins by typing an
 * id and pressing the join button. settle() then waits for service.online.busy to clear. Peer acts
 * as a second player: an OnlineClient over its own Engine on the same stub, so gifts and requests
 * pass between the two colonies through the stub's memory.
 */
package cn.bratalin.tinyant;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import cn.bratalin.tinyant.online.OnlineClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineLobbyTest {
    StubServer stub;
    ServiceController<ColonyService> controller;
    ColonyService service;

    @Before public void start() throws Exception {
        stub = new StubServer(18443, new File("target/stubs/stub.p12"), "tinyant-stub");
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(ColonyService.class, new Intent()).create().startCommand(0, 1);
        service = controller.get();
    }

    @After public void stop() {
        // Destroy is skipped when no service is active any more.
        if (ColonyService.active != null) controller.destroy();
        stub.close();
    }

    ControlPanel panel() { return (ControlPanel) service.panel.view; }

    void settle() throws InterruptedException {
        // Each of at most 100 rounds runs 0.1 s of looper time and sleeps 30 ms, and the test
        // fails with the last online message if busy never clears.
        for (int i = 0; i < 100; i++) { Ui.run(0.1); Thread.sleep(30); if (!service.online.busy) return; }
        fail("online request never finished: " + service.online.message);
    }

    void join(String id) throws Exception {
        EditText field = null;
        // Only direct children of the panel body are searched, and the last EditText found
        // receives the id.
        for (int i = 0; i < panel().body.getChildCount(); i++) if (panel().body.getChildAt(i) instanceof EditText) field = (EditText) panel().body.getChildAt(i);
        field.setText(id);
        Ui.click(panel().body, "加入公网大厅");
        settle();
    }

    /** Another player in the lobby, with its own colony. */
    static class Peer implements OnlineClient.Host {
        final Engine engine = new Engine();
        JSONObject ledger = new JSONObject();
        final OnlineClient client;
        /**
         * Constructing a Peer joins at once, with key "peer-key-" plus its id.
         */
        Peer(String id) throws Exception { client = new OnlineClient(OnlineSession.DEFAULT_BASE, id, "peer-key-" + id, this); client.join(); }
        @Override public void commit(OnlineClient.Mutation m) throws Exception {
            // The mutation works on a copy made through toString, and the ledger is replaced only
            // after apply returns, so a throwing mutation leaves the old ledger in place.
            JSONObject next = new JSONObject(ledger.toString());
            m.apply(new OnlineClient.Colony() {
                public String round() { return engine.historyKey(); }
                public int receive(int kind, int amount, String payload) { return engine.exchangeReceive(kind, amount, payload); }
                public String take(int kind, int amount) { return engine.exchangeTake(kind, amount); }
            }, next);
            ledger = next;
        }
        @Override public JSONObject status() throws Exception {
            // count() goes out as population, get(18) as stock and get(19) as capacity, with an
            // empty score list.
            return new JSONObject().put("population", engine.count()).put("stock", (int) engine.get(18)).put("capacity", (int) engine.get(19)).put("scores", new JSONArray());
        }
        @Override public JSONObject ledger() { return ledger; }
    }

    @Test public void joinIsRefusedForABadIdAndKeptForAGoodOne() throws Exception {
        // startId 2 follows the startId 1 of start(), and the extra opens the lobby page.
        controller.withIntent(new Intent().putExtra("controlPage", "lobby")).startCommand(0, 2);
        join("Bad ID!");
        assertFalse(service.online.configured());
        // "ID需3–24位" states the 3 to 24 character rule that "Bad ID!" breaks.
        assertTrue(service.online.message, service.online.message.contains("ID需3–24位"));
        join("ant_one");
        assertTrue(service.online.message, service.online.configured());
        // The peer joins and polls once, so the service lists it as a member after the refresh.
        new Peer("peer").client.poll();
        Ui.click(panel().body, "立即刷新");
        settle();
        assertTrue(Ui.texts(panel().body).contains("与 peer 互动"));
    }

    @Test public void giftsRequestsEventsAndRanksGoThroughTheLobby() throws Exception {
        controller.withIntent(new Intent().putExtra("controlPage", "lobby")).startCommand(0, 2);
        join("ant_one");
        Peer peer = new Peer("peer");
        peer.engine.tick(0);
        service.engine.tick(900);
        // Ticks in 5-second steps, at most 200, until adults minus 3 reach max(3, 2 × get(3));
        // e.g. 2 from get(3) need 7 adults.
        for (int i = 0; i < 200 && service.engine.get(2) - 3 < Math.max(3, 2 * service.engine.get(3)); i++) service.engine.tick(5);
        int adults = (int) service.engine.get(2), count = service.engine.count();
        float stock = service.engine.get(18); service.engine.act(3, 0, 0); // paused, the store moves only by the gift
        service.online.give("peer", "food", 2, 0);
        settle();
        service.online.give("peer", "ants", 1, 0);
        settle();
        // The sender has lost one ant and 2 stock.
        assertEquals(service.online.message, count - 1, service.engine.count());
        assertEquals(stock - 2, service.engine.get(18), 0.5);
        peer.client.poll();
        // The peer's poll delivers both gifts, giving it 4 ants and 12 stock.
        assertEquals(4, peer.engine.count());
        assertEquals(12, peer.engine.get(18), 0.01);
        // The two requests use distinct op keys, so the stub stores both instead of returning one
        // seq twice.
        peer.client.ask("ant_one", 3, "ask-1");
        peer.client.ask("ant_one", 4, "ask-2");
        service.online.refresh();
        settle();
        JSONArray requests = service.online.view.getJSONArray("requests");
        assertEquals(2, requests.length());
        // Answering the first request with its seq removes it on the stub, and dismissing the
        // second removes that one, so none are left.
        service.online.give("peer", "food", 3, requests.getJSONObject(0).getLong("seq"));
        settle();
        service.online.dismiss(requests.getJSONObject(1).getLong("seq"));
        settle();
        assertEquals(0, service.online.view.getJSONArray("requests").length());
        service.online.refresh();
        settle();
        String events = service.onlineLedger.getJSONArray("events").toString();
        // The ledger events must include delivered, request and sent entries.
        assertTrue(events, events.contains("\"delivered\"") && events.contains("\"request\"") && events.contains("\"sent\""));
        panel().showPage("events");
        assertTrue(Ui.texts(panel().body).contains("peer"));
        panel().showPage("ranks");
        assertTrue(Ui.texts(panel().body).contains("#1 · ant_one"));
        service.exchangeNotice.pending();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(adults > 3);

        // One of two ants arrived before the colony filled; the other fits once it has room.
        Peer full = new Peer("full") { @Override public JSONObject status() throws Exception { return super.status().put("population", 999); } };
        service.online.give("full", "ants", 2, 0);
        settle();
        long seq = 0;
        JSONArray sent = service.onlineLedger.getJSONArray("events");
        // The key of the event sent to "full" carries its seq after its first 5 characters.
        for (int i = 0; i < sent.length(); i++) if ("full".equals(sent.getJSONObject(i).getString("to"))) seq = Long.parseLong(sent.getJSONObject(i).getString("key").substring(5));
        // The ledger marks that gift as partly received, 1 of 2 ants, before the peer polls, and
        // the poll must move its cursor exactly to that seq.
        full.ledger.put("partialSeq", seq).put("partialAmount", 1);
        full.client.poll();
        assertEquals(service.online.message, seq, full.ledger.optLong("cursor", -1));
    }
}
