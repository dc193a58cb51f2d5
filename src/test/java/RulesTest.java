import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the jobs rest on, called in the game's own classes while it stands paused at the
 * main menu: the pack reader, the string tables and the square root.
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
        byte[] sprite = (byte[]) Emulator.call("GameCanvas", "readEntry", 2);
        assertEquals("the UI sprite's frame count", 12, sprite[0]);
        byte[] png = (byte[]) Emulator.call("GameCanvas", "readEntry", 0);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, new byte[] {png[0], png[1], png[2], png[3]});
        Emulator.call("GameCanvas", "closePack");
        Emulator.call("GameCanvas", "openPack", "/2");
        assertEquals(0, ((byte[]) Emulator.call("GameCanvas", "readEntry", 0)).length);
        Emulator.call("GameCanvas", "closePack");
        Emulator.call("GameCanvas", "openPack", "/1");
        int[] table = (int[]) Emulator.call("GameCanvas", "readArrayEntry", 1);
        Emulator.call("GameCanvas", "closePack");
        assertEquals(256, table.length);
        assertEquals(255, table[255]);
    }

    @Test
    public void levelStringsFollowTheCommonTable() throws Exception {
        Emulator.call("GameCanvas", "loadLevelStrings", "/EN", 0, 3);
        assertEquals(132, Emulator.get("GameCanvas", "stringCount"));
        assertEquals("#129", Emulator.call("GameCanvas", "getString", 129));
        assertEquals("#130", Emulator.call("GameCanvas", "getString", 130));
        assertEquals("#131", Emulator.call("GameCanvas", "getString", 131));
    }

    @Test
    public void squareRootHoldsAcrossEveryRange() throws Exception {
        for (int shift = 0; shift < 31; shift++) {
            for (int value : new int[] {1 << shift, 3 << shift >>> 1}) {
                int root = (Integer) Emulator.call("GameCanvas", "sqrt", value);
                double exact = Math.sqrt(value);
                assertTrue("sqrt(" + value + ") = " + root, Math.abs(root - exact) <= exact / 16 + 1);
            }
        }
    }
}
