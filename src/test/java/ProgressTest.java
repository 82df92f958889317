import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Finishing levels: the results and the score rule, what is saved, the levels that drain the
 * gauge, and the ending.
 */
public class ProgressTest {

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    static short best(int difficulty, int level) throws Exception {
        byte[] save = (byte[]) Emulator.get("GameCanvas", "saveData");
        // Best scores are little-endian shorts starting at byte 33, 16 bytes per difficulty and 2
        // per level. Difficulty 0, level 7 is bytes 47 and 48.
        return (short) ((save[33 + difficulty * 16 + level * 2] & 255) | save[34 + difficulty * 16 + level * 2] << 8);
    }

    // Through the camera trigger to the exit, then to the results' last rebuild.
    static void finishLevel() throws Exception {
        Emulator.place(Emulator.x(174));
        Emulator.walkTo(Emulator.x(177));
        // Column 177 is the camera trigger, and it points cameraOverride at the kind 26 sprite.
        assertSame(Emulator.sprite(26), Emulator.get("GameCanvas", "cameraOverride"));
        Emulator.walkTo(Emulator.x(187));
        Emulator.waitForState(15, 3000);
        // The results keep rebuilding for a while, so stat(4) is read only after these frames.
        Emulator.frames(24);
    }

    // In the menu, the code 1-0-2-6 unlocks every level; then Select level, Easy, and the level.
    static void selectLevel(int level) throws Exception {
        for (int key : new int[]{'1', '0', '2', '6'}) {
            Emulator.press(key);
        }
        // After the code, unlockedLevels is 8.
        assertEquals(8, Emulator.getInt("GameCanvas", "unlockedLevels"));
        Emulator.menuTo(15);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // The first fire picks Select level and the second picks Easy; menuId 2 is the level list.
        assertEquals(2, Emulator.getInt("GameCanvas", "menuId"));
        // Level n is n presses down from the first.
        for (int i = 0; i < level; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 5000);
        assertEquals(level, Emulator.getInt("GameCanvas", "levelIndex"));
    }

    @Test
    public void theExitScoresSavesAndUnlocksTheNextLevel() throws Exception {
        Emulator.toLevel();
        finishLevel();
        // Easy, no takedowns, retries or hits, under 300 s: 200 + 150.
        assertEquals(350, Emulator.stat(4));
        assertEquals(350, best(0, 0));
        // Finishing level 1 unlocks a second level.
        assertEquals(2, Emulator.getInt("GameCanvas", "unlockedLevels"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 5000);
        assertEquals(1, Emulator.getInt("GameCanvas", "levelIndex"));
        // Back in the menu, Continue starts the unlocked level.
        Emulator.waitForBars();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(14, 2000);
        Emulator.menuTo(12);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(2, 2000);
        // Quitting from pause lands on menu 3, which holds Continue, item 14.
        assertEquals(3, Emulator.getInt("GameCanvas", "menuId"));
        Emulator.menuTo(14);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 5000);
        assertEquals(1, Emulator.getInt("GameCanvas", "levelIndex"));
        // A restart keeps the score and the unlocked level.
        Emulator.restart("GLoftASCR.jad");
        Emulator.soundOffToMenu();
        assertEquals(2, Emulator.getInt("GameCanvas", "unlockedLevels"));
        assertEquals(350, best(0, 0));
        Emulator.menuTo(16);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4, 2000);
    }

    @Test
    public void levelsFourToSevenDrainTheGaugeAndTheRefillFillsIt() throws Exception {
        Emulator.toMenu();
        // Index 3 is the fourth level, the first of those that drain the gauge.
        selectLevel(3);
        Emulator.frames(5);
        int gauge = Emulator.getInt("Sprite", "bonusTimer");
        assertTrue(gauge < 280);
        Emulator.place(Emulator.x(170));
        Emulator.frames(3);
        // The refill at column 170 raises the gauge.
        assertTrue(Emulator.getInt("Sprite", "bonusTimer") > gauge);
    }

    @Test
    public void afterTheLastLevelComeTheEndingAndTheEndDialog() throws Exception {
        Emulator.toMenu();
        selectLevel(7);
        // Two takedowns at 50, a retry at -50, three hits at -10 and 400 s (300 + 100).
        int[] stats = (int[]) Emulator.get("GameCanvas", "stats");
        stats[0] = 2;
        stats[1] = 1;
        stats[2] = 3;
        // stats[3] is in milliseconds, so 400000 is 400 s.
        stats[3] = 400000;
        finishLevel();
        // 200 + 2 * 50 - 50 - 3 * 10 + 100 = 320.
        assertEquals(320, Emulator.stat(4));
        assertEquals(320, best(0, 7));
        Emulator.press(Emulator.FIRE);
        // State 100 is the ending, paged with fire until the end dialog, state 13.
        Emulator.waitForState(100, 2000);
        for (int i = 0; i < 8 && Emulator.state() == 100; i++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForState(13, 2000);
    }
}
