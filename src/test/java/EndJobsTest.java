/*
 * Runs three ways of ending a game in name order on one emulator, each step taking over what the
 * step before left. A new game is played into the first battle zone until the hero dies, retried
 * from the checkpoint, then abandoned; a saved game is then left through the pause menu; finally a
 * crafted save starts play on a late level whose finish leads through the closing screens. Steps 3
 * and 4 restart the MIDlet because the step before ended it, while the in-memory RecordStore
 * persists between them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs that end a game: dying, leaving from the pause menu, and finishing the last level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndJobsTest {

    private static void dieInTheBattleZone() throws Exception {
        Emulator.play(new Emulator.Until() {
            public boolean done() throws Exception {
                return (Integer) Emulator.get("GameCanvas", "battleZone") != -1;
            }
        }, 15000);
        long end = System.currentTimeMillis() + 60000;
        // Keeps within 10 px of the enemy but never presses fire, so the hero takes damage until
        // play ends; after 60 s waitState fails unless the death state 22 has been reached.
        while (Emulator.state() == 16 && System.currentTimeMillis() < end) {
            Object enemy = Emulator.call("GameObject", "findById", 21);
            int dx = Emulator.pixels(enemy, "posX") - Emulator.pixels(Emulator.hero(), "posX");
            if (Math.abs(dx) > 10) {
                Emulator.hold(dx < 0 ? -3 : -4, 60);
            } else {
                Thread.sleep(100);
            }
        }
        Emulator.waitState(22, 5000);
    }

    @Test
    public void step1_dieAndRetryFromTheCheckpointThenGiveUp() throws Exception {
        Emulator.start();
        Emulator.waitState(7, 20000);
        Emulator.chooseMain(93);
        Emulator.waitState(16, 15000);
        dieInTheBattleZone();
        // Text 33 is the retry question, answered Yes here and No after the second death.
        Emulator.waitFor("dialogTextId", 33, 3000);
        Emulator.answer(true);
        Emulator.waitState(16, 15000);
        assertEquals(60, Emulator.get(Emulator.hero(), "health"));
        // PlayJobsTest reaches this checkpoint by x 95, so a retry places the hero beyond it.
        assertTrue("back at the checkpoint", Emulator.pixels(Emulator.hero(), "posX") > 95);
        dieInTheBattleZone();
        Emulator.answer(false);
        Emulator.waitState(7, 15000);
        // PlayJobsTest shows the checkpoint writing 0 to slot 6; giving up leaves 6 there.
        assertEquals(6, Emulator.savedRecord()[6]);
    }

    @Test
    public void step2_exitFromTheGameSavesAndEnds() throws Exception {
        // Continues the game saved in step 1, from the menu step 1 ended on.
        Emulator.chooseMain(47);
        Emulator.pause();
        Emulator.choosePause(31);
        Emulator.answer(true);
        assertTrue(Emulator.ended(5000));
        // Slot 5 is the main-menu layout index that chooseMain reads through saveData.
        assertEquals(3, Emulator.savedRecord()[5]);
    }

    @Test
    public void step3_supportLinkOpensTheSupportUrlAndEnds() throws Exception {
        Emulator.start();
        Emulator.waitState(7, 20000);
        Emulator.chooseMain(47);
        Emulator.pause();
        Emulator.choosePause(97);
        Emulator.answer(true);
        assertTrue(Emulator.ended(5000));
        // requests is not cleared before this step, so the check is for containment.
        assertTrue(Emulator.requests.contains("http://localhost/support"));
    }

    @Test
    public void step4_finishingTheGameShowsTheEndingAboutAndOperatorScreen() throws Exception {
        // a save with every level unlocked, as the game writes it
        int[] save = new int[24];
        // Slots not set stay 0; 24 ints make the 96 bytes written below.
        save[0] = 4;
        save[5] = 3;
        save[6] = 6;
        save[13] = 1;
        save[15] = 6;
        save[22] = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : save) {
            out.writeInt(value);
        }
        RecordStore store = RecordStore.openRecordStore("SM4", true);
        // setRecord replaces record 1, which the earlier steps have already created; RMS throws
        // InvalidRecordIDException when the id does not exist.
        store.setRecord(1, bytes.toByteArray(), 0, 96);
        store.closeRecordStore();
        // Cleared so the final check sees only what this step requests.
        Emulator.requests.clear();
        Emulator.start();
        Emulator.waitState(7, 20000);
        Emulator.chooseMain(47);
        Emulator.waitState(16, 15000);
        assertEquals(4, Emulator.get("GameCanvas", "level"));
        // The level ends near x 1000; states 28 and 29 are then confirmed with -5, 27 (the about
        // screen) is left with -7, and state 31 is confirmed before the MIDlet ends.
        Emulator.play(1000, 60000);
        Emulator.waitState(28, 3000);
        Thread.sleep(1000);
        Emulator.press(-5);
        Emulator.waitState(29, 5000);
        Emulator.press(-5);
        Emulator.waitState(27, 15000);
        Emulator.press(-7);
        Emulator.waitState(31, 3000);
        Emulator.press(-5);
        assertTrue(Emulator.ended(5000));
        assertTrue(Emulator.requests.contains("http://localhost/operator"));
    }
}
