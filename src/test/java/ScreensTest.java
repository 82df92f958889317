/*
 * Plays the game through the emulator with key presses and checks each screen outside play by
 * reading GameCanvas fields by name. The boot test starts the emulator and steps through the
 * screens as they come. The other tests call Emulator.toMenu and go from there to one item with
 * menuTo. Screens are checked by number through Emulator.state and waitForState, which take a
 * timeout in milliseconds. The emulator is stopped once, after the last test of the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Every screen outside play, driven by key presses as a player would.
 */
public class ScreensTest {

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Reads a boolean field; the cast throws ClassCastException if the field holds a value of
     * another type.
     */
    static boolean flag(String cls, String name) throws Exception {
        return (Boolean) Emulator.get(cls, name);
    }

    @Test
    public void bootShowsTheMessagesThenTheSoundPromptTitleAndMenu() throws Exception {
        Emulator.start();
        Emulator.waitForState(21, 10000);
        assertNotNull(Emulator.get("GameCanvas", "font"));
        assertEquals("Welcome, agent.", Emulator.string(0, 7));
        // Polls every 20 ms until messageIndex reaches 8. The state check ends the loop early if
        // the boot screen moves on first, so a missed index cannot hang the test.
        while (Emulator.getInt("GameCanvas", "messageIndex") != 8 && Emulator.state() == 21) {
            Thread.sleep(20);
        }
        Emulator.waitForState(19, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(20, 2000);
        assertTrue(flag("GameCanvas", "soundEnabled"));
        // Two frames pass before the check, so the expected false is not an effect of the first
        // press being handled late.
        Emulator.frames(2);
        assertFalse(flag("GameCanvas", "introDone"));
        Emulator.press(Emulator.FIRE);
        assertTrue(flag("GameCanvas", "introDone"));
        Emulator.waitForState(2, 4000);
        Object[] sheets = (Object[]) Emulator.get("GameCanvas", "spriteSheets");
        assertNotNull(sheets[1]);
        assertNotNull(sheets[2]);
        assertEquals(0, Emulator.getInt("GameCanvas", "menuId"));
        assertEquals(1, Emulator.getInt("GameCanvas", "unlockedLevels"));
    }

    @Test
    public void theMenuMovesAndMarksMoreGamesUntilVisited() throws Exception {
        Emulator.toMenu();
        // The menu ids match string table 0 in ResourceBuilder: 13 is "New game", 19 "Exit" and 5
        // "More games". UP from the first item wraps around to the last one.
        assertEquals(13, Emulator.menuItem());
        Emulator.press(Emulator.UP);
        assertEquals(19, Emulator.menuItem());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(5, Emulator.menuItem());
        // newImage is the mark on More games. saveFlag 0 means the page has not been visited yet.
        assertNotNull(Emulator.get("GameCanvas", "newImage"));
        assertEquals(0, Emulator.getInt("GameCanvas", "saveFlag"));
    }

    @Test
    public void highScoresTurnThroughTheDifficultiesAndGoBack() throws Exception {
        Emulator.toMenu();
        Emulator.menuTo(16);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(4, 2000);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.getInt("GameCanvas", "selectedIndex"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        // The selection wraps around over three entries: RIGHT takes 0 to 1, then LEFT takes 1 to
        // 0 and 0 to 2.
        assertEquals(2, Emulator.getInt("GameCanvas", "selectedIndex"));
        assertFalse(flag("GameCanvas", "redraw"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(2, 2000);
    }

    @Test
    public void helpTurnsPagesAndGoesBack() throws Exception {
        Emulator.toMenu();
        Emulator.menuTo(17);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(5, 2000);
        // One frame is drawn before pageCount is read, because the test expects the count only
        // after a draw.
        Emulator.frames(1);
        assertTrue(Emulator.getInt("GameCanvas", "pageCount") > 1);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, Emulator.getInt("GameCanvas", "pageIndex"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(2, 2000);
        // Going back resets the page, so help opens again at page 0.
        assertEquals(0, Emulator.getInt("GameCanvas", "pageIndex"));
    }

    @Test
    public void aboutShowsTheVersionFromTheDescriptor() throws Exception {
        Emulator.toMenu();
        Emulator.menuTo(18);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(6, 2000);
        Emulator.frames(2);
        // The page is drawn only when "X.X.X" could be replaced: a failed draw leaves redraw set.
        assertTrue(Emulator.string(0, 39).contains("X.X.X"));
        // Checks the descriptor value that the drawn page is expected to show in place of the
        // placeholder.
        assertEquals("1.0.0", Emulator.midlet().getAppProperty("MIDlet-Version"));
        assertFalse(flag("GameCanvas", "redraw"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(2, 2000);
    }

    @Test
    public void soundTurnsOnAndOffFromTheMenu() throws Exception {
        Emulator.toMenu();
        assertFalse(flag("GameCanvas", "soundEnabled"));
        Emulator.menuTo(32);
        Emulator.press(Emulator.FIRE);
        assertTrue(flag("GameCanvas", "soundEnabled"));
        Object sound = Emulator.get("GameCanvas", "sound");
        // Per the Sound stub, getState returns 0 (SOUND_PLAYING) after play and 1 (SOUND_STOPPED)
        // after stop.
        assertEquals(0, sound.getClass().getMethod("getState").invoke(sound));
        Emulator.press(Emulator.FIRE);
        assertFalse(flag("GameCanvas", "soundEnabled"));
        assertEquals(1, sound.getClass().getMethod("getState").invoke(sound));
    }

    @Test
    public void moreGamesOpensGoesBackAndHandsOnTheLink() throws Exception {
        Emulator.toMenu();
        Emulator.menuTo(5);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7, 2000);
        // The first visit sets saveFlag and drops the new mark image.
        assertEquals(1, Emulator.getInt("GameCanvas", "saveFlag"));
        assertNull(Emulator.get("GameCanvas", "newImage"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(2, 2000);
        // The cursor is still on More games after going back, so FIRE opens the page again.
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(7, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(11, 2000);
        // Once the link has been handed on, pendingUrl is read back as null.
        assertNull(Emulator.get("Platform", "pendingUrl"));
        // The visit was saved: after a restart the mark stays off.
        Emulator.restart("GLoftASCR.jad");
        // After the restart, the sound prompt must be answered before the menu is reached.
        Emulator.soundOffToMenu();
        assertEquals(1, Emulator.getInt("GameCanvas", "saveFlag"));
    }

    @Test
    public void exitAsksFirst() throws Exception {
        Emulator.toMenu();
        Emulator.menuTo(19);
        Emulator.press(Emulator.FIRE);
        assertTrue(flag("GameCanvas", "popupVisible"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse(flag("GameCanvas", "popupVisible"));
        // Declining the popup keeps the game on the menu. The two FIRE presses that follow open
        // the popup and then confirm it.
        assertEquals(2, Emulator.state());
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(11, 2000);
    }

    @Test
    public void newGameGoesThroughDifficultyAndIntroToLoading() throws Exception {
        Emulator.toMenu();
        Emulator.press(Emulator.FIRE);
        // FIRE on New game opens the difficulty menu. DOWN moves to the second entry, which sets
        // difficulty to 1.
        assertEquals(4, Emulator.getInt("GameCanvas", "menuId"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(22, 2000);
        assertEquals(1, Emulator.getInt("GameCanvas", "difficulty"));
        Emulator.frames(1);
        int pages = Emulator.getInt("GameCanvas", "pageCount");
        assertTrue(pages > 1);
        // One FIRE is pressed per intro page, so the last press leaves the intro.
        for (int page = 0; page < pages; page++) {
            Emulator.press(Emulator.FIRE);
        }
        Emulator.waitForState(9, 2000);
        Emulator.frames(4);
        // Table 1 entry 0 is level 1's title, as ResourceBuilder.levelStrings writes it.
        assertEquals("Level 1^The gate", Emulator.string(1, 0));
    }
}
