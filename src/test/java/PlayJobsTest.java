/*
 * Plays through the first two levels in name order on one emulator started in step01, each step
 * taking over the state the previous one left. The later steps exercise continue, replay, new game
 * over a save and erasing progress from the main menu. Steps drive the game with Emulator's key
 * and play helpers and assert on GameCanvas and hero fields read by reflection, and on the saved
 * record. quitToMenu brings play back to the main menu, so each menu step starts in state 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs of play, of the pause menu and of the main menu once a game is saved, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayJobsTest {

    private static int saved(int index) throws Exception {
        // The game's in-memory save, which can be read before it reaches the RecordStore that
        // savedRecord reads.
        return ((int[]) Emulator.get("GameCanvas", "saveData"))[index];
    }

    private static void quitToMenu() throws Exception {
        Emulator.pause();
        // Item 53 quits to the menu once the confirmation is answered Yes.
        Emulator.choosePause(53);
        Emulator.answer(true);
        Emulator.waitState(7, 10000);
    }

    @Test
    public void step01_newGameLoadsTheFirstLevel() throws Exception {
        Emulator.start();
        Emulator.waitState(7, 20000);
        Emulator.chooseMain(93);
        Emulator.waitState(4, 3000);
        // State 4 is loading, which takes 19 steps for level 0.
        assertEquals(19, Emulator.get("GameCanvas", "loadingStepCount"));
        Emulator.waitState(16, 10000);
        assertEquals(0, Emulator.get("GameCanvas", "level"));
        assertEquals(24, Emulator.pixels(Emulator.hero(), "posX"));
    }

    @Test
    public void step02_heroMovesAndSlashes() throws Exception {
        Emulator.waitFor("playState", 0, 5000);
        Emulator.hold(-4, 200);
        assertTrue(Emulator.pixels(Emulator.hero(), "posX") > 24);
        // Held rather than pressed so the slash state 63 can be checked while the key is still
        // down.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-5);
        Thread.sleep(100);
        assertEquals(63, Emulator.get(Emulator.hero(), "state"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-5);
    }

    @Test
    public void step03_checkpointIsSaved() throws Exception {
        Emulator.play(95, 10000);
        // Strings show here as # followed by their id, so "#105" is string 105; the checkpoint
        // writes 0 to record slot 6.
        Emulator.waitFor("saveMessage", "#105", 3000);
        assertEquals(0, Emulator.savedRecord()[6]);
    }

    @Test
    public void step04_cinematicSpeechPagesAndPlayResumes() throws Exception {
        // Walks right in 100 ms steps until speech begins; there is no timeout here.
        while (Emulator.playState() != 1) {
            Emulator.hold(-4, 100);
        }
        assertEquals("#130", Emulator.get("BitmapFont", "pagedText"));
        assertEquals(130, Emulator.get(Emulator.hero(), "talkTextId"));
        // Key 5 pages the speech; once it is done play resumes and talkTextId returns to -1.
        Emulator.press(53);
        Emulator.waitFor("playState", 0, 5000);
        assertEquals(-1, Emulator.get(Emulator.hero(), "talkTextId"));
    }

    @Test
    public void step05_energyItemsChargeTheSpecialAttack() throws Exception {
        assertEquals(60, Emulator.get(Emulator.hero(), "energy"));
        // The right soft key fires the special attack, state 98, which uses up all 60 energy.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-7);
        Thread.sleep(100);
        assertEquals(98, Emulator.get(Emulator.hero(), "state"));
        assertEquals(0, Emulator.get(Emulator.hero(), "energy"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-7);
    }

    @Test
    public void step06_battleZoneLocksTheCameraUntilItsEnemyDiesAndDrops() throws Exception {
        Emulator.play(new Emulator.Until() {
            public boolean done() throws Exception {
                return (Integer) Emulator.get("GameCanvas", "battleZone") != -1;
            }
        }, 10000);
        assertEquals(20, Emulator.get("GameCanvas", "battleZone"));
        // In 8.8 fixed point, 250 << 8 = 64000 puts the locked right edge at 250 px.
        assertEquals(250 << 8, Emulator.get("GameCanvas", "cameraRight"));
        // Sampled before the fight; a larger value afterwards is what this test takes as the
        // enemy's drops.
        int ids = (Integer) Emulator.get("GameCanvas", "minCoordinate");
        Emulator.play(Emulator.until("battleZone", -1), 30000);
        assertEquals(1, Emulator.get("GameCanvas", "killCount"));
        assertTrue("items dropped", (Integer) Emulator.get("GameCanvas", "minCoordinate") > ids);
        assertTrue((Boolean) Emulator.get("GameCanvas", "showDirectionArrow"));
    }

    @Test
    public void step07_quickTimeEventPickedInTimeRunsTheSuccessCinematic() throws Exception {
        Emulator.play(Emulator.until("qteActive", Boolean.TRUE), 10000);
        assertEquals(7, Emulator.get("GameCanvas", "qteKey"));
        // Key code 55 is '7', the digit that qteKey 7 asks for.
        Emulator.press(55);
        assertTrue((Boolean) Emulator.get("GameCanvas", "qteSucceeded"));
        // the tracks stand in file order: cinematics 1, 2 (the event), 3 (success), 4 (failure), 5, 9
        while ((Integer) Emulator.get("GameCanvas", "currentTrackStart") == 1) {
            Thread.sleep(20);
        }
        // Track indices count from 0 in the list above, so 2 is the success cinematic and 3, in
        // step12, the failure one.
        assertEquals(2, Emulator.get("GameCanvas", "currentTrackStart"));
    }

    @Test
    public void step08_finishingTheLevelScoresSavesAndLoadsTheNext() throws Exception {
        Emulator.play(1000, 20000);
        Emulator.waitState(28, 3000);
        // Finishing level 0 writes 1 to slot 0, the level that then loads.
        assertEquals(1, Emulator.savedRecord()[0]);
        Thread.sleep(1000);
        Emulator.press(-5);
        Emulator.waitState(16, 15000);
        assertEquals(1, Emulator.get("GameCanvas", "level"));
    }

    @Test
    public void step09_skippableSpeechSkipsToItsCinematic() throws Exception {
        Emulator.play(Emulator.until("playState", 1), 10000);
        Emulator.press(-7);
        // the tracks stand in file order: cinematics 1, 2, 3, 4, 5, 9 (where the speech skips to)
        assertEquals(5, Emulator.get("GameCanvas", "currentTrackStart"));
        Emulator.waitFor("playState", 0, 5000);
        assertEquals(-1, Emulator.get(Emulator.hero(), "talkTextId"));
    }

    @Test
    public void step10_pauseByKeyAndByThePlatformThenResume() throws Exception {
        Emulator.pause();
        Emulator.press(-7);
        Emulator.waitState(16, 3000);
        // After a platform pause and restart the game comes back paused in state 12, so -7 is
        // needed to resume.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitState(12, 3000);
        Emulator.press(-7);
        Emulator.waitState(16, 3000);
    }

    @Test
    public void step11_restartLevelReloadsIt() throws Exception {
        Emulator.play(200, 10000);
        Emulator.pause();
        // Item 49 restarts the level; the hero was at x 200, so a smaller x shows the level was
        // reloaded.
        Emulator.choosePause(49);
        Emulator.answer(true);
        Emulator.waitState(4, 3000);
        Emulator.waitState(16, 15000);
        assertEquals(1, Emulator.get("GameCanvas", "level"));
        assertTrue(Emulator.pixels(Emulator.hero(), "posX") < 200);
    }

    @Test
    public void step12_quickTimeEventMissedRunsTheFailureCinematic() throws Exception {
        // play stops as soon as qteActive is true, before its loop would press the digit, so the
        // event runs out unanswered.
        Emulator.play(Emulator.until("qteActive", Boolean.TRUE), 30000);
        // Index 1 is the event cinematic itself; the test waits for it to give way.
        while ((Integer) Emulator.get("GameCanvas", "currentTrackStart") == 1) {
            Thread.sleep(20);
        }
        assertEquals(3, Emulator.get("GameCanvas", "currentTrackStart"));
        assertEquals(false, Emulator.get("GameCanvas", "qteSucceeded"));
    }

    @Test
    public void step13_quitToMenu() throws Exception {
        quitToMenu();
    }

    @Test
    public void step14_continueLoadsTheHighestUnlockedLevel() throws Exception {
        // Item 47 continues from the highest unlocked level, which is 1 here.
        Emulator.chooseMain(47);
        Emulator.waitState(16, 15000);
        assertEquals(1, Emulator.get("GameCanvas", "level"));
        quitToMenu();
    }

    @Test
    public void step15_replaySelectsAnUnlockedLevel() throws Exception {
        Emulator.chooseMain(32);
        Emulator.waitState(8, 3000);
        int[] items = (int[]) Emulator.get("GameCanvas", "menuItems");
        assertEquals(55, items[1]);
        assertNotEquals("level 3 is locked", 56, items[2]);
        // Only levels 0 and 1 are unlocked: down twice goes 0, 1 and wraps to 0, then up wraps
        // back to 1, which is selected.
        Emulator.press(-2);
        Emulator.press(-2);
        assertEquals("past the highest unlocked level the cursor wraps", 0, Emulator.get("GameCanvas", "selectedLevel"));
        Emulator.press(-1);
        Emulator.press(-5);
        Emulator.waitState(16, 15000);
        assertEquals(1, Emulator.get("GameCanvas", "level"));
        assertTrue((Boolean) Emulator.get("GameCanvas", "replayMode"));
        quitToMenu();
    }

    @Test
    public void step16_newGameOverASaveAsksFirst() throws Exception {
        // Item 25 is new game when a save exists; answering No keeps the menu and leaves save slot
        // 0 at 1.
        Emulator.chooseMain(25);
        Emulator.answer(false);
        Emulator.waitFor("dialogVisible", Boolean.FALSE, 3000);
        assertEquals(7, Emulator.state());
        assertEquals(1, saved(0));
        Emulator.chooseMain(25);
        // Yes restarts at level 0 and writes 0 to record slot 0.
        Emulator.answer(true);
        Emulator.waitState(16, 15000);
        assertEquals(0, Emulator.get("GameCanvas", "level"));
        assertEquals(0, Emulator.savedRecord()[0]);
        quitToMenu();
    }

    @Test
    public void step17_eraseProgressResetsTheSave() throws Exception {
        Emulator.chooseMain(27);
        Emulator.waitState(9, 3000);
        // Item 39 erases progress; text 42 acknowledges it, and the in-memory save already holds
        // layout 2 in slot 5.
        Emulator.choose((int[]) Emulator.get("GameCanvas", "optionItems"), "optionsIndex", 39);
        Emulator.answer(true);
        Emulator.waitFor("dialogTextId", 42, 3000);
        Emulator.press(-5);
        assertEquals(2, saved(5));
        Emulator.press(-7);
        Emulator.waitState(7, 3000);
        // The 200 ms wait lets the record be written after leaving the options.
        Thread.sleep(200);
        assertEquals(0, Emulator.savedRecord()[0]);
        assertEquals(2, Emulator.savedRecord()[5]);
        int[][] menus = (int[][]) Emulator.get("GameCanvas", "mainMenus");
        // Layout 2 starts with item 93, the new game used in step01.
        assertEquals(93, menus[saved(5)][0]);
    }
}
