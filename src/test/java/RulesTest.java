/*
 * Checks single rules of the game by calling its methods and setting its statics through
 * Emulator's reflection, on a game that startHalted has booted to the startup messages and then
 * stopped. With the loop ended, nothing changes between calls except what the test does: key state
 * advances only when a test calls endFrame, and the camera moves only when it calls updateCamera.
 * Each test starts its own game from a descriptor, either the suite's own or a written one that
 * lacks the link attribute.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The rules the joins carry, called on a game whose loop has been ended after boot.
 */
public class RulesTest {
    /**
     * Parameter types for the game's one-int methods, shared by the calls below.
     */
    static final Class<?>[] INT = {int.class};

    @AfterClass
    public static void stop() throws Exception {
        Emulator.stop();
    }

    /**
     * Calls keyDown or keyHeld with a key mask and unboxes the Boolean it returns.
     */
    static boolean held(String method, int mask) throws Exception {
        return (Boolean) Emulator.call("GameCanvas", method, INT, mask);
    }

    static void endFrame() throws Exception {
        // endFrame is called by hand because no loop runs; the tests show a press counting in
        // keyDown after one call and no longer after the next.
        Emulator.call("GameCanvas", "endFrame", new Class<?>[0]);
    }

    static void key(String method, int keyCode) throws Exception {
        // The key handlers are instance methods, so they are invoked on the canvas held in
        // GLoftASCR.gameCanvas, as the platform would deliver the event.
        Object canvas = Emulator.get("GLoftASCR", "gameCanvas");
        Method m = canvas.getClass().getDeclaredMethod(method, INT);
        m.setAccessible(true);
        m.invoke(canvas, keyCode);
    }

    @Test
    public void platformReadsTheLinkFromTheDescriptorAndTakesKeys() throws Exception {
        Emulator.startHalted("GLoftASCR.jad");
        // The suite's descriptor has the MIDlet-Info-URL attribute, so init enabled the link.
        assertTrue((Boolean) Emulator.get("Platform", "enabled"));
        Class<?>[] open = {String.class, int.class};
        Emulator.call("Platform", "open", open, "text", 0);
        // Action 21 neither leaves the screen nor sets pendingUrl.
        assertFalse((Boolean) Emulator.call("Platform", "handleKey", INT, 21));
        assertNull(Emulator.get("Platform", "pendingUrl"));
        // Action 25 copies the address into pendingUrl but keeps the screen open; only 26 returns
        // true.
        assertFalse((Boolean) Emulator.call("Platform", "handleKey", INT, 25));
        assertEquals("http://localhost/games", Emulator.get("Platform", "pendingUrl"));
        assertTrue((Boolean) Emulator.call("Platform", "handleKey", INT, 26));
    }

    @Test
    public void withoutTheLinkPlatformIsOffAndTheMenuSkipsItem5() throws Exception {
        File jad = File.createTempFile("nolink", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        // The written descriptor carries only the MIDlet and profile attributes, so getAppProperty
        // finds no MIDlet-Info-URL and enabled stays false.
        out.write("MIDlet-1: GLoftASCR, , GLoftASCR\nMIDlet-Name: GLoftASCR\nMIDlet-Vendor: GLoftASCR\nMIDlet-Version: 1.0.0\n"
                + "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        out.close();
        Emulator.startHalted(jad.getPath());
        assertFalse((Boolean) Emulator.get("Platform", "enabled"));
        // Menu 0 is {13, 15, 5, ...}: down from row 1 passes over item 5 at row 2.
        Emulator.set("GameCanvas", "cursorIndex", 1);
        // keysDown is written by hand because no loop records keys.
        Emulator.set("GameCanvas", "keysDown", 33024);
        // From row 1 a single step lands on row 3, skipping item 5; the next step reaches row 4.
        Emulator.call("GameCanvas", "moveCursor", INT, 8);
        assertEquals(3, Emulator.getInt("GameCanvas", "cursorIndex"));
        Emulator.call("GameCanvas", "moveCursor", INT, 8);
        assertEquals(4, Emulator.getInt("GameCanvas", "cursorIndex"));
        // The pause menu {22, 23, 32, ...} keeps every row while menuId still holds menu 0.
        Emulator.set("GameCanvas", "screenState", 14);
        Emulator.set("GameCanvas", "cursorIndex", 1);
        // On the pause screen the same step goes from row 1 to row 2, since row 2 of that menu
        // holds item 32; Emulator.menuItem reads menu 1 in state 14 for the same reason.
        Emulator.call("GameCanvas", "moveCursor", INT, 6);
        assertEquals(2, Emulator.getInt("GameCanvas", "cursorIndex"));
    }

    @Test
    public void aPressCountsForOneFrameAndAHoldUntilRelease() throws Exception {
        Emulator.startHalted("GLoftASCR.jad");
        // -5 is Emulator's FIRE key code.
        key("keyPressed", -5);
        endFrame();
        // -5 shares the confirm mask 196640 with -6 and '5'.
        assertTrue(held("keyDown", 196640));
        // After one frame, keyHeld with 65536 is true, while keyDown with 262144, another mask, is
        // false.
        assertTrue(held("keyHeld", 65536));
        assertFalse(held("keyDown", 262144));
        // A second frame clears the press from keyDown, but the key counts as held until it is
        // released.
        endFrame();
        assertFalse(held("keyDown", 196640));
        assertTrue(held("keyHeld", 65536));
        key("keyReleased", -5);
        endFrame();
        assertFalse(held("keyHeld", 65536));
        // Digits take bits 0-9 in order, '#' bit 10; unknown keys nothing.
        key("keyPressed", 57);
        key("keyPressed", 35);
        key("keyPressed", 65);
        endFrame();
        assertEquals(512 | 1024, Emulator.getInt("GameCanvas", "keysDown"));
        // consumeKeys also drops the held bits, so the '9' still pressed stops counting as held.
        Emulator.call("GameCanvas", "consumeKeys", new Class<?>[0]);
        assertFalse(held("keyHeld", 512));
    }

    @Test
    public void aSheetEntryOver127PixelsWideIsDrawnPlainAndMirrored() throws Exception {
        Emulator.startHalted("GLoftASCR.jad");
        // The resource is opened before the bank is read from it and closed afterwards.
        Emulator.call("GameCanvas", "openResource", new Class<?>[]{String.class}, "/1");
        Class<?>[] bank = {int.class, byte.class};
        Object font = Emulator.call("GameCanvas", "loadSpriteBank", bank, 0, (byte) 2);
        Emulator.call("GameCanvas", "closeResource", new Class<?>[0]);
        Field width = font.getClass().getDeclaredField("width");
        width.setAccessible(true);
        // Entry 15 is the glyph '0'; 130 does not fit a signed byte.
        ((byte[]) width.get(font))[15] = (byte) 130;
        Method draw = font.getClass().getDeclaredMethod("drawImagePart", Graphics.class, int.class, int.class, int.class, int.class);
        draw.setAccessible(true);
        for (int mirror = 0; mirror < 2; mirror++) {
            // Each pass starts from a 140 by 8 image filled in the default colour, black, so any
            // white pixel found in the top 7 rows shows that the glyph was drawn; a width of 140
            // leaves room for the 130-pixel entry.
            Image image = Image.createImage(140, 8);
            Graphics g = image.getGraphics();
            g.fillRect(0, 0, 140, 8);
            draw.invoke(font, g, 15, 0, 0, mirror);
            int[] rgb = new int[140 * 7];
            image.getRGB(rgb, 0, 140, 0, 0, 140, 7);
            boolean drawn = false;
            for (int pixel : rgb) {
                drawn |= (pixel & 0xFFFFFF) == 0xFFFFFF;
            }
            assertTrue("mirror " + mirror, drawn);
        }
    }

    @Test
    public void floorLog2GivesTheHighestBit() throws Exception {
        Emulator.startHalted("GLoftASCR.jad");
        // The highest set bit of 255 is bit 7 and of 1 << 24 is bit 24; 0 and a negative input
        // both give 0.
        int[][] cases = {{1, 0}, {2, 1}, {255, 7}, {512, 9}, {65536, 16}, {1 << 24, 24}, {0, 0}, {-5, 0}};
        for (int[] c : cases) {
            assertEquals("floorLog2(" + c[0] + ")", c[1], Emulator.call("GameCanvas", "floorLog2", INT, c[0]));
        }
    }

    @Test
    public void theCameraStaysInTheWorldAndInsideItsBounds() throws Exception {
        Emulator.startHalted("GLoftASCR.jad");
        // A new Sprite set as player gives updateCamera a position to follow in a 400 by 300
        // world.
        Object player = Emulator.loader.loadClass("Sprite").newInstance();
        Emulator.set("GameCanvas", "player", player);
        Emulator.set("GameCanvas", "worldWidth", 400);
        Emulator.set("GameCanvas", "worldHeight", 300);
        player.getClass().getField("x").set(player, 10);
        player.getClass().getField("y").set(player, 250);
        // A reset jumps to the target, which the world clamps to 0 on the left and 140 at the bottom.
        Emulator.call("GameCanvas", "updateCamera", INT, 2);
        // Player x 10 puts the target left of 0, so it is clamped to 0; y 250 gives 140 = 300 -
        // 160, the screen being 160 high.
        assertEquals(0, Emulator.getInt("GameCanvas", "cameraX"));
        assertEquals(140, Emulator.getInt("GameCanvas", "cameraY"));
        player.getClass().getField("x").set(player, 390);
        Emulator.call("GameCanvas", "updateCamera", INT, 2);
        // x 390 gives 400 - 128 = 272; cameraBounds then holds the left, top, right and bottom
        // edges, since 272 + 128 = 400 and 140 + 160 = 300.
        assertEquals(400 - 128, Emulator.getInt("GameCanvas", "cameraX"));
        assertArrayEquals(new int[]{272, 140, 400, 300}, (int[]) Emulator.get("GameCanvas", "cameraBounds"));
        // Non-zero bounds win over the world clamp; a max bound is a right or bottom edge.
        Emulator.set("GameCanvas", "maxCameraX", 300);
        Emulator.set("GameCanvas", "minCameraY", 150);
        Emulator.call("GameCanvas", "updateCamera", INT, 1);
        // maxCameraX 300 taken as a right edge gives 300 - 128 = 172, and minCameraY 150 moves the
        // top down from 140 to 150.
        assertEquals(300 - 128, Emulator.getInt("GameCanvas", "cameraX"));
        assertEquals(150, Emulator.getInt("GameCanvas", "cameraY"));
    }

    @Test
    public void theSaveRecordRoundTripsThroughRms() throws Exception {
        Emulator.startHalted("GLoftASCR.jad");
        byte[] save = (byte[]) Emulator.get("GameCanvas", "saveData");
        for (int i = 0; i < save.length; i++) {
            // Each byte gets i * 7 cast to a byte, so the record holds varied values rather than a
            // single repeated one.
            save[i] = (byte) (i * 7);
        }
        byte[] written = save.clone();
        Class<?>[] bool = {boolean.class};
        // true writes the record and false reads it back into saveData; zeroing the array between
        // the two calls shows that the data came from the store.
        Emulator.call("GameCanvas", "saveRecordStore", bool, true);
        java.util.Arrays.fill(save, (byte) 0);
        Emulator.call("GameCanvas", "saveRecordStore", bool, false);
        assertArrayEquals(written, save);
        // A second write must replace the record: byte 3 reads back as 99, not the 21 (3 * 7)
        // written first.
        save[3] = 99;
        Emulator.call("GameCanvas", "saveRecordStore", bool, true);
        java.util.Arrays.fill(save, (byte) 0);
        Emulator.call("GameCanvas", "saveRecordStore", bool, false);
        assertEquals(99, save[3]);
    }
}
