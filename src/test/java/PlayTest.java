/*
 * Plays level 1 under MicroEmulator by sending key events, then checks the results in the game's
 * statics and sprites through Emulator's reflection helpers. Each test calls Emulator.toLevel,
 * which clears the save store, starts a fresh class loader and plays into level 1, so no test sees
 * another's progress. Emulator.place then drops the player a few columns before one feature, and
 * the test walks, holds or presses keys, timing each step in frames or bounded waits. A sprite or
 * screen state not reached in time throws an AssertionError from Emulator.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Play on the generated levels, by key presses. Each test starts a fresh game on level 1 and
 * moves the player next to the part it plays.
 */
public class PlayTest {

    /**
     * Each test leaves its game running, so the last one is ended here by Emulator.stop setting
     * screenState 11.
     */
    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    @Test
    public void walkJumpClimbTheStepAndTheLedge() throws Exception {
        Emulator.toLevel();
        assertEquals(8, Emulator.state());
        Object player = Emulator.player();
        // Kind 6 is the guard that the takedown test grabs, and it must be present on the level
        // toLevel reached.
        assertNotNull(Emulator.sprite(6));
        // This is the first pixel of sheet 4 in the uncensored suite; the censored test expects
        // 0x800000 from the same sheet.
        assertEquals(0xE03030, Emulator.sheetColor(4));
        // Up is held for 15 frames while the smallest y is tracked; y grows downward, so the floor
        // is 135 and the top of the jump is the smallest value seen.
        Emulator.display().keyPressed(Emulator.UP);
        int top = 135;
        for (int i = 0; i < 15; i++) {
            Emulator.frames(1);
            top = Math.min(top, Emulator.of(player, "y"));
        }
        Emulator.display().keyReleased(Emulator.UP);
        // Waiting for sprite state 0 lets the landing finish before y is compared with the floor.
        Emulator.waitFor(player, 0, 20);
        assertTrue("top " + top, top < 120);
        assertEquals(135, Emulator.of(player, "y"));
        // x(8) is 8 * 8 + 4 = 68.
        assertTrue(Emulator.of(player, "x") > Emulator.x(8));
        assertEquals(12, Emulator.health());
        // The step is two tiles high: the player climbs onto it.
        Emulator.place(Emulator.x(29));
        // Right stays pressed until the player reaches state 9 on the step, and only then is
        // released.
        Emulator.display().keyPressed(Emulator.RIGHT);
        Emulator.waitFor(player, 9, 10);
        Emulator.display().keyReleased(Emulator.RIGHT);
        Emulator.waitFor(player, 0, 15);
        // 119 = 135 - 2 * 8, the floor raised by the step's two tiles.
        assertEquals(119, Emulator.of(player, "y"));
        // The ledge tops a wall five tiles high: the player jumps, grabs the edge and climbs up.
        Emulator.place(Emulator.x(41));
        // Sixteen frames of Right cover the jump, the grab and the climb; 95 = 135 - 5 * 8 puts
        // the player on the ledge, and x of at least 44 * 8 = 352 puts them past the wall.
        Emulator.hold(Emulator.RIGHT, 16);
        assertEquals(95, Emulator.of(player, "y"));
        assertTrue(Emulator.of(player, "x") >= 44 * 8);
        // Facing right with mood 0, Left is a back step: the wall of column 1 behind stops it.
        Emulator.set("GameCanvas", "screenState", 11);
        // Three frames give the loop time to see state 11 and stop.
        Emulator.frames(3);
        // x 22 lies in column 2 (pixels 16 to 23), so the column 1 wall is directly behind a
        // player facing right.
        Emulator.put(player, "x", 22);
        Emulator.put(player, "y", 135);
        player.getClass().getField("facingLeft").setBoolean(player, false);
        Emulator.put(player, "mood", 0);
        // With no loop running, the previous frame's held keys are written directly.
        Emulator.set("GameCanvas", "keysHeldPrev", 4112);
        // resolveTiles runs before tryStopMove, so both work from the position and facing set
        // above.
        player.getClass().getMethod("resolveTiles", boolean.class).invoke(player, true);
        Method stopMove = player.getClass().getDeclaredMethod("tryStopMove");
        stopMove.setAccessible(true);
        stopMove.invoke(player);
        // Blocked by the wall, the player ends in state 7 with no horizontal speed.
        assertEquals(7, Emulator.of(player, "state"));
        assertEquals(0, Emulator.of(player, "velX"));
    }

    @Test
    public void aHazardHitsAndTheGuardIsPutDownFromBehind() throws Exception {
        Emulator.toLevel();
        // Column 14 is x 116; walking from there to column 20 (x 164) crosses the hazard, and
        // health is read first so the loss can be measured.
        Emulator.place(Emulator.x(14));
        int health = Emulator.health();
        Emulator.walkTo(Emulator.x(20));
        // Three more frames let a hit that lands at the end of the walk be counted.
        Emulator.frames(3);
        // Each hit takes a point of health and counts in the results' hits row.
        assertTrue(Emulator.health() < health);
        // Stats row 2 equals the points lost: going from 12 to 10, for example, gives 2.
        assertEquals(health - Emulator.health(), Emulator.stat(2));
        // The guard faces away: a grab from close behind takes him down at once.
        Object guard = Emulator.sprite(6);
        // The guard is fetched first because place moves only the player; column 75 is x 604.
        Emulator.place(Emulator.x(75));
        // walkTo stops about 8 pixels short and the walk runs on a step or two, so aiming 26
        // pixels left of the guard ends close behind him.
        Emulator.walkTo(Emulator.of(guard, "x") - 26);
        Emulator.press(Emulator.FIRE);
        // The guard reaching state 0 within 20 frames, with stats row 0 reading 1, shows one
        // takedown.
        Emulator.waitFor(guard, 0, 20);
        assertEquals(1, Emulator.stat(0));
    }

    @Test
    public void aMessageHoldsPlayUntilConfirmedAndTheItemHeals() throws Exception {
        Emulator.toLevel();
        Object player = Emulator.player();
        // Column 12 (x 100) holds the message trigger; two frames let the message open.
        Emulator.walkTo(Emulator.x(12));
        Emulator.frames(2);
        assertTrue(Emulator.getInt("GameCanvas", "pauseTimer") > 0);
        assertTrue(((String) Emulator.get("GameCanvas", "displayMessage")).contains("midnight"));
        int x = Emulator.of(player, "x");
        // Holding Right for five frames leaves x unchanged while the message is up.
        Emulator.hold(Emulator.RIGHT, 5);
        assertEquals(x, Emulator.of(player, "x"));
        Emulator.press(Emulator.FIRE);
        // FIRE confirms the message and clears pauseTimer, which frees play.
        assertEquals(0, Emulator.getInt("GameCanvas", "pauseTimer"));
        ((byte[]) Emulator.get("Sprite", "playerStats"))[3] = 5;
        Emulator.walkTo(Emulator.x(16));
        Emulator.frames(2);
        assertEquals(7, Emulator.health());
    }

    @Test
    public void doorsLeadToTheirPairAndTheTimedDoorClosesTheBars() throws Exception {
        Emulator.toLevel();
        Object player = Emulator.player();
        // The door at column 96 leads to its pair at column 102: x(102) = 820, allowed one pixel
        // off, reached in sprite state 3.
        Emulator.place(Emulator.x(96));
        Emulator.press(Emulator.UP);
        Emulator.waitFor(player, 3, 20);
        assertEquals(Emulator.x(102), Emulator.of(player, "x"), 1);
        // Waiting for state 0 ends the first transit before the player is moved again.
        Emulator.waitFor(player, 0, 15);
        Emulator.place(Emulator.x(108));
        Emulator.press(Emulator.UP);
        // The timed door sets bannerTarget to 80 as soon as Up is pressed, which closes the bars;
        // on arrival at column 114 (x 916) the target is 0 again.
        assertEquals(80, Emulator.getInt("GameCanvas", "bannerTarget"));
        Emulator.waitFor(player, 3, 25);
        assertEquals(Emulator.x(114), Emulator.of(player, "x"), 1);
        assertEquals(0, Emulator.getInt("GameCanvas", "bannerTarget"));
    }

    @Test
    public void theLeverOpensItsGateForAWhile() throws Exception {
        Emulator.toLevel();
        Object player = Emulator.player();
        Object lever = Emulator.sprite(14);
        Object gate = Emulator.sprite(15);
        Emulator.place(Emulator.x(120));
        // Two frames of FIRE at column 120 take hold of the lever, which puts the player in state
        // 56.
        Emulator.hold(Emulator.FIRE, 2);
        Emulator.waitFor(player, 56, 20);
        // Quick presses fill the bar over the player.
        for (int i = 0; i < 15 && Emulator.of(lever, "state") == 10; i++) {
            Emulator.display().keyPressed(Emulator.FIRE);
            Emulator.display().keyReleased(Emulator.FIRE);
            Emulator.frames(1);
        }
        // Lever state 13 and gate state 2 show that the gate has opened.
        Emulator.waitFor(lever, 13, 20);
        Emulator.waitFor(gate, 2, 20);
        // Up at column 124 passes through the open gate to x(128) = 1028, as a door does.
        Emulator.place(Emulator.x(124));
        Emulator.press(Emulator.UP);
        Emulator.waitFor(player, 3, 20);
        assertEquals(Emulator.x(128), Emulator.of(player, "x"), 1);
    }

    @Test
    public void thePlateAndTheBlockOpenTheirGate() throws Exception {
        Emulator.toLevel();
        Object plate = Emulator.sprite(17);
        Object gate = Emulator.sprite(18);
        Object block = Emulator.sprite(21);
        Emulator.place(Emulator.x(133));
        // Walking from column 133 to 134 steps onto the plate, giving plate state 10 and gate
        // state 2; walking on to column 136 leaves the plate, which goes to 9 while the gate goes
        // to 1.
        Emulator.walkTo(Emulator.x(134));
        Emulator.waitFor(plate, 10, 10);
        Emulator.waitFor(gate, 2, 20);
        Emulator.walkTo(Emulator.x(136));
        Emulator.waitFor(plate, 9, 10);
        Emulator.waitFor(gate, 1, 20);
        // Take hold of the block from its left and push it right onto the plate.
        Emulator.place(Emulator.x(127));
        Emulator.walkTo(Emulator.x(128));
        // Two frames of FIRE from the block's left take hold of it; twenty frames of Right must
        // then move it more than 16 pixels, two tiles, and onto the plate.
        Emulator.hold(Emulator.FIRE, 2);
        int blockX = Emulator.of(block, "x");
        Emulator.hold(Emulator.RIGHT, 20);
        assertTrue(Emulator.of(block, "x") > blockX + 16);
        Emulator.waitFor(plate, 10, 10);
    }

    @Test
    public void theRopeIsClimbed() throws Exception {
        Emulator.toLevel();
        Object player = Emulator.player();
        Emulator.place(Emulator.x(147));
        // Up at column 147 puts the player in state 25, riding the rope, which is the level's
        // sprite of kind 22.
        Emulator.press(Emulator.UP);
        Emulator.waitFor(player, 25, 25);
        assertSame(Emulator.sprite(22), player.getClass().getField("ridingOn").get(player));
        int y = Emulator.of(player, "y");
        // Six frames of Up raise the player on the rope, so y falls.
        Emulator.hold(Emulator.UP, 6);
        assertTrue(Emulator.of(player, "y") < y);
    }

    @Test
    public void theTrapFallsOnThePlayer() throws Exception {
        Emulator.toLevel();
        Object trap = Emulator.sprite(20);
        int health = Emulator.health();
        Emulator.place(Emulator.x(155));
        // Walking from column 155 to 157 sets the trap off: it passes through states 2 and 3, and
        // twelve frames later findSprite no longer finds kind 20.
        Emulator.walkTo(Emulator.x(157));
        Emulator.waitFor(trap, 2, 15);
        Emulator.waitFor(trap, 3, 20);
        Emulator.frames(12);
        assertNull(Emulator.sprite(20));
        // The falling trap has taken health away.
        assertTrue("health " + Emulator.health(), Emulator.health() < health);
    }

    @Test
    public void theCrumblingFloorGivesWay() throws Exception {
        Emulator.toLevel();
        Object player = Emulator.player();
        Object floor = Emulator.sprite(24);
        Emulator.place(Emulator.x(161));
        // 165 * 8 = 1320 is the left edge of column 165, not its middle; the floor reaches state 6
        // and is gone twelve frames later, and the player is then below the floor line at 135.
        Emulator.walkTo(165 * 8);
        Emulator.waitFor(floor, 6, 15);
        Emulator.frames(12);
        assertNull(Emulator.sprite(24));
        assertTrue("y " + Emulator.of(player, "y") + " x " + Emulator.of(player, "x") + " s " + Emulator.of(player, "state"), Emulator.of(player, "y") > 135);
    }

    @Test
    public void theCheckpointSavesAndADeathRetriesFromItOrQuits() throws Exception {
        Emulator.toLevel();
        // A pause and resume early in play; the options check at the end of this test depends on
        // it.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(14, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 2000);
        // Walking from column 72 to 74 passes the checkpoint, after which save byte 14 holds 5.
        Emulator.place(Emulator.x(72));
        Emulator.walkTo(Emulator.x(74));
        Emulator.frames(2);
        byte[] save = (byte[]) Emulator.get("GameCanvas", "saveData");
        assertEquals(5, save[14]);
        // Back into the pit.
        Emulator.walkTo(Emulator.x(66));
        Emulator.waitForState(12, 5000);
        // FIRE on the death screen retries from the checkpoint at x(74) = 596, and stats row 1
        // counts the one retry.
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 2000);
        assertEquals(Emulator.x(74), Emulator.of(Emulator.player(), "x"));
        assertEquals(1, Emulator.stat(1));
        Emulator.walkTo(Emulator.x(66));
        Emulator.waitForState(12, 5000);
        // The second death is quit with the right soft key, which leads back to the main menu,
        // state 2.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(2, 2000);
        // Options opened from the menu, after a pause earlier in play, go back to the menu.
        Emulator.menuTo(17);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(5, 2000);
        // Item 17 opens options, state 5, and the right soft key returns to the menu rather than
        // to the pause screen, state 14.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(2, 2000);
    }

    @Test
    public void thePauseMenuResumesHelpsRestartsAndQuits() throws Exception {
        Emulator.toLevel();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(14, 2000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 2000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(14, 2000);
        // Options opened from the pause menu lead back to it, state 14, unlike options opened from
        // the main menu in the checkpoint test.
        Emulator.menuTo(17);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(5, 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForState(14, 2000);
        // The player is moved to column 30 while paused, so the restart's effect can be seen.
        Emulator.place(Emulator.x(30));
        // Item 23 followed by two FIRE presses, the second a confirm, restarts the level: the
        // player is back at x(4) = 36.
        Emulator.menuTo(23);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(8, 2000);
        assertEquals(Emulator.x(4), Emulator.of(Emulator.player(), "x"));
        // The bars open again after the restart, and pausing waits for them.
        Emulator.waitForBars();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForState(14, 2000);
        // Item 19 with a confirm quits, and state 11 ends the game loop.
        Emulator.menuTo(19);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForState(11, 2000);
    }

    @Test
    public void aCensoredSuiteTakesTheSecondPaletteOfTheGuards() throws Exception {
        // A copy of the suite's descriptor with GL-Censored set to true; the copy is removed when
        // the JVM exits.
        File jad = File.createTempFile("censored", ".jad");
        jad.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("GLoftASCR.jad")), "UTF-8");
        Files.write(jad.toPath(), text.replace("GL-Censored: false", "GL-Censored: true").getBytes("UTF-8"));
        Emulator.toLevel(jad.getPath());
        assertTrue((Boolean) Emulator.get("GameCanvas", "censored"));
        // Sheet 4 then starts with 0x800000 instead of the 0xE03030 that the first test reads.
        assertEquals(0x800000, Emulator.sheetColor(4));
    }

    @Test
    public void theCodeThenStarGiveTheFreeMoveMode() throws Exception {
        Emulator.toLevel();
        // The key codes are the characters' values, '1' being 49, and the code turns on
        // invincible.
        for (int key : new int[]{'1', '0', '2', '6'}) {
            Emulator.press(key);
        }
        assertTrue((Boolean) Emulator.get("Sprite", "invincible"));
        // '*' then turns on cameraFast, and three frames of Up lift the player at least 40 pixels.
        Emulator.press('*');
        assertTrue((Boolean) Emulator.get("Sprite", "cameraFast"));
        Object player = Emulator.player();
        int y = Emulator.of(player, "y");
        Emulator.hold(Emulator.UP, 3);
        assertTrue(Emulator.of(player, "y") <= y - 40);
    }
}
