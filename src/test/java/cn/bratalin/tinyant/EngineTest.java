/*
 * Exercises Engine on its own, with no Android parts. open() gives every test a fresh engine with
 * one screens() array and two act calls, live() runs it in one-second ticks, and close() releases
 * it afterwards. The tests read the colony only through numbered get codes, count(), save strings,
 * snapshots and exchange payloads. grow() edits a save string token by token to jump to a chosen
 * colony, so it depends on the save layout its comment gives.
 */
package cn.bratalin.tinyant;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EngineTest {
    Engine engine;

    @Before public void open() {
        engine = new Engine();
        engine.screens(new float[]{0, 0, 400, 800});
        // act(4, x, y) sets the pair read back as get(12) and get(13), as commandsActOnTheColony
        // checks with 60 and 90.
        engine.act(4, 150, 500);
        engine.act(5, 300, 540);
    }

    @After public void close() { engine.close(); }

    /**
     * Each second is its own tick(1) call, so live(600) makes 600 calls.
     */
    void live(int seconds) { for (int i = 0; i < seconds; i++) engine.tick(1); }

    /**
     * Restores the colony with its first ant copied n times, resting for long, and the given sugar
     * and stock. The save holds "TA1", the id, 20 whole numbers and 25 reals (sugar and stock at
     * tokens 31 and 33), then the ant count and 21 fields per ant, the timer being the 14th.
     */
    void grow(int ants, float sugar, float stock) {
        String[] t = engine.save().split(" ");
        // Tokens 0 to 46 are kept: "TA1", the id, 20 whole numbers and 25 reals make 1 + 1 + 20 +
        // 25 = 47 tokens.
        List<String> out = new ArrayList<>(Arrays.asList(t).subList(0, 47));
        // The new ant count is appended as token 47 after sugar and stock are overwritten.
        out.set(31, "" + sugar); out.set(33, "" + stock); out.add("" + ants);
        // The first ant's 21 fields are tokens 48 to 68, and index 13 is its 14th field, the
        // timer.
        String[] ant = Arrays.copyOfRange(t, 48, 69); ant[13] = "1000";
        for (int i = 0; i < ants; i++) out.addAll(Arrays.asList(ant));
        // The old ant block ends at 48 + 21 × the old count, e.g. 48 + 63 = 111 for 3 ants, and
        // everything after it is kept unchanged.
        out.addAll(Arrays.asList(t).subList(48 + 21 * Integer.parseInt(t[47]), t.length));
        assertTrue(engine.restore(String.join(" ", out)));
        // A zero-length tick follows the restore before anything is read, as
        // saveRestoresTheSameColony also does.
        engine.tick(0);
    }

    @Test public void colonyGrowsByGatheringSugar() {
        live(600);
        assertTrue(engine.count() > 3);
        // get(27), which Start prints as the peak, is at least count().
        assertTrue(engine.get(27) >= engine.count());
        assertTrue(engine.foodSummary()[1] < 240);
        assertEquals(600, engine.get(11), 0.5);
        // Ten minutes give 20 rows of 7 trend values, and the captured history keeps 12 values for
        // the same 20 rows.
        assertEquals(20 * 7, engine.trend().length);
        try (Engine.SaveSnapshot copy = engine.capture()) { assertEquals(20 * 12, copy.history().length); }
        assertEquals(600, engine.trendTime(), 0.5);
    }

    @Test public void commandsActOnTheColony() {
        // After act(3), five seconds pass without get(11) rising from 0, while get(16) reads 1.
        engine.act(3, 0, 0);
        live(5);
        assertEquals(1, engine.get(16), 0);
        assertEquals(0, engine.get(11), 0);
        engine.act(3, 0, 0);
        for (int i = 0; i < 4; i++) engine.act(12, 0, 0);
        assertEquals(60, engine.get(16167), 0);
        int loose = 0;
        for (int i = 0; i < 10; i++) {
            int before = engine.looseFood();
            engine.act(11, 0, 0);
            int added = engine.looseFood() - before;
            // Each scatter adds 3 to 20 loose sugar; fewer than 3 passes only when the total lands
            // on the cap of 100, e.g. 98 plus 2.
            assertTrue(added <= 20 && (added >= 3 || engine.looseFood() == 100));
            loose = engine.looseFood();
        }
        assertTrue(loose <= 100);
        engine.act(9, 4, 0);
        assertEquals(4, engine.get(23), 0);
        engine.act(4, 60, 90);
        assertEquals(60, engine.get(12), 0);
        assertEquals(90, engine.get(13), 0);
        // The answer names 500 while the colony is below that size; grow(501, …) in the next test
        // is just above it.
        assertTrue(engine.callFormation().contains("500"));
    }

    @Test public void bigFedColonyFormsOnItsOwnAndYieldsToHunger() {
        // 501 resting ants with 240 sugar and 595 stock.
        grow(501, 240, 595);
        live(36);
        assertTrue(engine.formations(), engine.formations().contains("进行中1组"));
        // Three takes of 100 leave 295 of the 595 stock, and one second later "参与0只" shows no ant
        // left in the formation.
        for (int i = 0; i < 3; i++) assertNotNull(engine.exchangeTake(0, 100));
        live(1);
        assertTrue(engine.formations(), engine.formations().contains("参与0只"));
    }

    @Test public void milestoneHarvestArrivesAsACubeNearTheNest() {
        // get(16170) starts at 12 and drops to 6 / 1.6 = 3.75 after one act(12) on a colony grown
        // to 101 ants, where get(16182) reads 1.
        assertEquals(12, engine.get(16170), 0);
        grow(101, 0, 180);
        assertEquals(1, engine.get(16182), 0);
        engine.act(12, 0, 0);
        assertEquals(6 / 1.6, engine.get(16170), 0.001);
        live(1);
        int pool = engine.foodSummary()[2];
        assertTrue(pool == 2000 || pool == 3000);
        // Restoring the engine's own save in the middle of the harvest must succeed and keep the
        // pool.
        assertTrue(engine.restore(engine.save()));
        live(21);
        // After 21 more seconds, 1000 has left the pool and shows as foodSummary()[1] and as
        // get(16172).
        assertEquals(pool - 1000, engine.foodSummary()[2]);
        assertEquals(1000, engine.foodSummary()[1]);
        assertEquals(1000, engine.get(16172), 0);
        // Stock stays at most 180, and the point (get(14), get(15)) lies within 130 of (get(12),
        // get(13)).
        assertTrue(engine.get(18) <= 180);
        assertTrue(Math.hypot(engine.get(14) - engine.get(12), engine.get(15) - engine.get(13)) < 130);
        assertTrue(engine.restartStrategy(new int[]{50, 50, 50, 50}));
        assertEquals(0, engine.foodSummary()[2]);
    }

    @Test public void saveRestoresTheSameColony() {
        live(200);
        String saved = engine.save();
        try (Engine other = new Engine()) {
            assertTrue(other.restore(saved));
            other.tick(0);
            assertEquals(engine.count(), other.count());
            assertEquals(engine.get(18), other.get(18), 0);
            assertEquals(engine.get(11), other.get(11), 0);
            assertEquals(engine.historyKey(), other.historyKey());
            // The restored engine encodes back to exactly the saved string.
            assertEquals(saved, other.save());
            // A broken save is refused and leaves the restored colony as it was.
            assertFalse(other.restore("TA1 broken"));
            assertEquals(saved, other.save());
        }
        // The snapshot keeps encoding the string saved before, even after 10 more seconds have
        // run.
        try (Engine.SaveSnapshot copy = engine.capture()) {
            live(10);
            assertEquals(saved, copy.encode());
        }
    }

    @Test public void exchangePayloadIsAcceptedOnce() {
        live(120);
        float stock = engine.get(18);
        String payload = engine.exchangeTake(0, 2);
        assertNotNull(payload);
        assertEquals(stock - 2, engine.get(18), 0.001);
        assertNull(engine.exchangeTake(0, 10_000));
        assertNull(engine.exchangeTake(1, 2));
        try (Engine other = new Engine()) {
            other.tick(0);
            // A payload whose amount field is altered from 2 to 9 is refused, as are the wrong
            // kind and, later, a third delivery of the same payload.
            assertEquals(0, other.exchangeReceive(0, 2, payload.replaceFirst(":2:", ":9:")));
            assertEquals(0, other.exchangeReceive(1, 2, payload));
            assertEquals(1, other.exchangeReceive(0, 1, payload));
            assertEquals(1, other.exchangeReceive(0, 2, payload));
            assertEquals(0, other.exchangeReceive(0, 2, payload));
            // After both accepted deliveries the receiving engine holds 12 stock.
            assertEquals(12, other.get(18), 0.001);
        }
    }

    @Test public void strategyRestartArchivesTheRound() {
        live(100);
        String key = engine.historyKey();
        // A first value of 5 is refused, and the accepted set is then returned by strategy().
        assertFalse(engine.restartStrategy(new int[]{5, 50, 50, 50}));
        assertTrue(engine.restartStrategy(new int[]{70, 40, 50, 65}));
        assertArrayEquals(new int[]{70, 40, 50, 65}, engine.strategy());
        // The restart brings the colony back to 3 ants and 10 stock.
        assertEquals(3, engine.count());
        assertEquals(10, engine.get(18), 0);
        String[] record = engine.records().split("\n")[0].split(",");
        // The first record line holds the old round key as fields 1 and 0 joined with a colon, the
        // 100 seconds lived in field 3 and "50" in field 7.
        assertEquals(key, record[1] + ":" + record[0]);
        assertEquals(100, Double.parseDouble(record[3]), 0.5);
        assertEquals("50", record[7]);
        assertNotEquals(key, engine.historyKey());
    }
}
