/*
 * Walks the main menu and the options in name order on one emulator, each step starting where the
 * last stopped. It covers the splash sequence, toggling music and sound, help paging, the about
 * screen and the operator link, then starts afresh to exit. Step 5 ends the MIDlet, so step 6
 * starts it again with the same RecordStore.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The jobs of the main menu and the options, in the order a player reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

    @Test
    public void step1_startShowsTheSplashesThenTheMainMenu() throws Exception {
        Emulator.start();
        List<Integer> states = new ArrayList<Integer>();
        long splash = 0;
        long end = System.currentTimeMillis() + 20000;
        // Records each change of state, polling every 10 ms; splash measures the time from
        // entering state 2 to entering state 4.
        while (Emulator.state() != 7 && System.currentTimeMillis() < end) {
            int state = Emulator.state();
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
                if (state == 2) {
                    splash = System.currentTimeMillis();
                } else if (state == 4) {
                    splash = System.currentTimeMillis() - splash;
                }
            }
            Thread.sleep(10);
        }
        states.add(Emulator.state());
        // Only the part from the first 2 onward is compared, so the states before it are ignored,
        // while 2, 4, 3 and then menu 7 must follow with nothing in between.
        assertEquals(Arrays.asList(2, 4, 3, 7), states.subList(states.indexOf(2), states.size()));
        assertTrue("both splash screens shown, " + splash + " ms", splash >= 8000);
        // The save already holds 24 ints when the menu appears.
        assertEquals(24, Emulator.savedRecord().length);
        assertTrue((Boolean) Emulator.get("GameCanvas", "musicEnabled"));
    }

    @Test
    public void step2_optionsToggleMusicAndSound() throws Exception {
        Emulator.chooseMain(27);
        Emulator.waitState(9, 3000);
        int[] items = (int[]) Emulator.get("GameCanvas", "optionItems");
        // Item 95 toggles music and 96 toggles sound; the 200 ms waits let each toggle take effect
        // before its check.
        Emulator.choose(items, "optionsIndex", 95);
        Thread.sleep(200);
        assertFalse((Boolean) Emulator.get("GameCanvas", "musicEnabled"));
        Emulator.choose(items, "optionsIndex", 96);
        Thread.sleep(200);
        assertFalse((Boolean) Emulator.get("GameCanvas", "soundEnabled"));
        Emulator.choose(items, "optionsIndex", 95);
        Thread.sleep(200);
        assertTrue((Boolean) Emulator.get("GameCanvas", "musicEnabled"));
    }

    @Test
    public void step3_helpPagesBothWaysAndBack() throws Exception {
        Emulator.choose((int[]) Emulator.get("GameCanvas", "optionItems"), "optionsIndex", 28);
        Emulator.waitState(26, 3000);
        Emulator.press(-4);
        assertEquals(1, Emulator.get("GameCanvas", "helpPage"));
        Emulator.press(-3);
        Emulator.press(-3);
        // From page 1, left goes to 0 and then wraps round to page 5.
        assertEquals(5, Emulator.get("GameCanvas", "helpPage"));
        Emulator.press(-7);
        Emulator.waitState(9, 3000);
    }

    @Test
    public void step4_aboutAndBack() throws Exception {
        Emulator.choose((int[]) Emulator.get("GameCanvas", "optionItems"), "optionsIndex", 29);
        Emulator.waitState(27, 3000);
        assertFalse((Boolean) Emulator.get("GameCanvas", "showingHowToPlay"));
        assertEquals("1.0.0", MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version"));
        // Each -7 backs out one screen: about to options, then options to the main menu.
        Emulator.press(-7);
        Emulator.waitState(9, 3000);
        Emulator.press(-7);
        Emulator.waitState(7, 3000);
    }

    @Test
    public void step5_operatorLinkOpensTheOperatorUrlAndEnds() throws Exception {
        Emulator.chooseMain(35);
        assertTrue(Emulator.ended(5000));
        // Exactly one request, so nothing earlier in this class reached platformRequest.
        assertArrayEquals(new Object[] {"http://localhost/operator"}, Emulator.requests.toArray());
    }

    @Test
    public void step6_exitFromTheMenuEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.waitState(7, 20000);
        Emulator.press(-7);
        Emulator.answer(true);
        assertTrue(Emulator.ended(5000));
    }
}
