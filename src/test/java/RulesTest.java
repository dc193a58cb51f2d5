/*
 * Calls game routines directly by reflection while the MIDlet stands paused at the main menu, and
 * checks their results on fixed inputs: the pack reader, level strings, integer square root, text
 * wrapping and cinematic key stepping. One emulator, started once for the class, serves every
 * test. The tests set no run order, so each one opens and closes the pack it reads or supplies its
 * own data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the jobs rest on, called in the game's own classes while it stands paused at the
 * main menu: the pack reader, the string tables, the square root, text wrapping and the cinematic
 * track reader.
 */
public class RulesTest {

    @BeforeClass
    public static void startAndPauseAtTheMenu() throws Exception {
        Emulator.start();
        Emulator.waitState(7, 20000);
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
    }

    @Test
    public void packEntriesAreReadForwardBackwardAndEmpty() throws Exception {
        Emulator.call("GameCanvas", "openPack", "/6");
        // Entry 2 is read before entry 0, so the reader has to move backward through the pack as
        // well as forward.
        byte[] sprite = (byte[]) Emulator.call("GameCanvas", "readEntry", 2);
        // As TileRenderer.load reads it, a sprite entry's first byte is its frame count.
        assertEquals("the UI sprite's frame count", 12, sprite[0]);
        byte[] png = (byte[]) Emulator.call("GameCanvas", "readEntry", 0);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, new byte[] {png[0], png[1], png[2], png[3]});
        Emulator.call("GameCanvas", "closePack");
        Emulator.call("GameCanvas", "openPack", "/2");
        // An empty entry comes back as a zero-length array.
        assertEquals(0, ((byte[]) Emulator.call("GameCanvas", "readEntry", 0)).length);
        Emulator.call("GameCanvas", "closePack");
        Emulator.call("GameCanvas", "openPack", "/1");
        int[] table = (int[]) Emulator.call("GameCanvas", "readArrayEntry", 1);
        Emulator.call("GameCanvas", "closePack");
        assertEquals(256, table.length);
        // 256 entries, with the last one holding 255.
        assertEquals(255, table[255]);
    }

    @Test
    public void levelStringsFollowTheCommonTable() throws Exception {
        Emulator.call("GameCanvas", "loadLevelStrings", "/EN", 0, 3);
        // Level 0's strings follow the common table, giving 132 strings; ids 129 to 131 come back
        // as # followed by the id.
        assertEquals(132, Emulator.get("GameCanvas", "stringCount"));
        assertEquals("#129", Emulator.call("GameCanvas", "getString", 129));
        assertEquals("#130", Emulator.call("GameCanvas", "getString", 130));
        assertEquals("#131", Emulator.call("GameCanvas", "getString", 131));
    }

    @Test
    public void squareRootHoldsAcrossEveryRange() throws Exception {
        for (int shift = 0; shift < 31; shift++) {
            // The unsigned shift keeps 1.5 * 2^shift positive: 3 << 30 overflows to 0xC0000000,
            // and >>> 1 gives 0x60000000 = 1.5 * 2^30. For shift 0 it gives 1.
            for (int value : new int[] {1 << shift, 3 << shift >>> 1}) {
                int root = (Integer) Emulator.call("GameCanvas", "sqrt", value);
                double exact = Math.sqrt(value);
                // The tolerance is a sixteenth of the exact root plus one: for 2^30, 32768 plus or
                // minus 2049.
                assertTrue("sqrt(" + value + ") = " + root, Math.abs(root - exact) <= exact / 16 + 1);
            }
        }
    }

    @Test
    public void wrappingKeepsToItsTableAndSkipsBreaksAndColourEscapes() throws Exception {
        Emulator.call("BitmapFont", "wrap", "AB~", 100);
        assertEquals("a closing line break", 1, Emulator.get("BitmapFont", "lineCount"));
        // Four glyphs of 7 px fill exactly 28 px, so the escape must add no width for one line to
        // suffice.
        Emulator.call("BitmapFont", "wrap", "AB\\1CD", 28);
        assertEquals("four glyphs of 7 pixels and an escape", 1, Emulator.get("BitmapFont", "lineCount"));
        Emulator.call("BitmapFont", "wrap", "AB\\1~CD", 100);
        assertEquals("a line break after an escape", 2, Emulator.get("BitmapFont", "lineCount"));
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            words.append("A ");
        }
        // 300 words at width 10 would need 300 lines, but the count stops at 199.
        Emulator.call("BitmapFont", "wrap", words.toString(), 10);
        assertEquals("the 200-row table is full", 199, Emulator.get("BitmapFont", "lineCount"));
    }

    @Test
    public void cinematicKeysAreReadPastTheActorIdAndEveryArgument() throws Exception {
        // One cinematic with one type-3 track (actor id 0) of two keys: frame 0 holds commands 12
        // and 13, frame 5 holds command 63.
        byte[] data = {1, 1, 0, 1, 3, 0, 0, 0, 2, 0,
            0, 0, 2, 12, 1, 0, 1, 0, 13, 1, 0, 1, 0, 1,
            5, 0, 1, 63, 1, 0, 1, 0, 1, 0, 1, 0};
        Emulator.call("GameCanvas", "loadCinematics", data);
        Emulator.call("GameCanvas", "startTrack", 0, false);
        // Key data starts at offset 10, right after the cinematic and track header.
        assertEquals("the first key", 10, ((int[]) Emulator.get("GameCanvas", "trackKeyOffset"))[0]);
        Emulator.call("GameCanvas", "updateTrack", 0);
        // The first key spans offsets 10 to 23, 14 bytes, so the second can only be found by
        // skipping the actor id and every argument of both commands.
        assertEquals("the second key", 24, ((int[]) Emulator.get("GameCanvas", "trackKeyOffset"))[0]);
    }
}
