import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GLoftASCR the way a phone would, inside MicroEmulator's Headless launcher, and reads the
 * game's statics through the class loader MicroEmulator loaded it with. Each start is a fresh
 * class loader, so a fresh game; the save store lives as long as the JVM.
 */
final class Emulator {
    /**
     * Key codes handed to the display. The soft keys and the direction pad are negative, and
     * digits are sent as their characters.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * The loader of the running game, or null when none runs. field, get, set and call all load
     * classes through it.
     */
    static ClassLoader loader;

    static void start() throws Exception {
        start("GLoftASCR.jad");
    }

    // A fresh start also clears the save store; a restart keeps it, as a phone does.
    static void start(String jad) throws Exception {
        // The whole ~/.microemulator tree goes, record stores included.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        restart(jad);
    }

    static void restart(String jad) throws Exception {
        stop();
        // With --rms file, record stores are kept on disk, so they outlive the class loader.
        // --propertiesjad reads attributes such as MIDlet-Info-URL and GL-Censored from the given
        // descriptor.
        Headless.main(new String[]{"--rms", "file", "--propertiesjad", jad, "GLoftASCR"});
        // The game's classes must be read through the MIDlet's own loader. The same class loaded
        // by the test's loader would be a separate class with separate statics.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children go first because File.delete leaves a non-empty directory in place. Failed
        // deletes are ignored.
        file.delete();
    }

    // Ends the running game's loop, as the exit item does.
    static void stop() throws Exception {
        if (loader != null) {
            set("GameCanvas", "screenState", 11);
            // Gives the loop time to see state 11 before the loader is dropped or a new game
            // starts.
            Thread.sleep(300);
            loader = null;
        }
    }

    // Boots to the startup messages (font, strings and Platform loaded), then ends the game loop so
    // that a test alone calls the game's statics.
    static void startHalted(String jad) throws Exception {
        start(jad);
        waitForState(21, 10000);
        set("GameCanvas", "screenState", 11);
        Thread.sleep(300);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        // Going through Number lets byte, short and int fields be read alike.
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static String string(int table, int index) throws Exception {
        return (String) call("GameCanvas", "getString", new Class<?>[]{int.class, int.class}, table, index);
    }

    static int state() throws Exception {
        return getInt("GameCanvas", "screenState");
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Presses and releases a key, letting the game run two frames in between.
    static void press(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        frames(2);
        // A key that exits the game may leave no display to release it on.
        if (display() != null) {
            display().keyReleased(keyCode);
        }
        frames(1);
    }

    static void hold(int keyCode, int frameCount) throws Exception {
        display().keyPressed(keyCode);
        frames(frameCount);
        display().keyReleased(keyCode);
        frames(1);
    }

    // Waits until the game has painted n more frames.
    static void frames(int n) throws Exception {
        // 110 ms a frame plus 20 ms of slack, so two frames wait 240 ms.
        Thread.sleep(110L * n + 20);
    }

    static void waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screenState stayed " + state() + ", wanted " + state);
            }
            Thread.sleep(20);
        }
    }

    // From a fresh start through the boot screens, sound off, to the main menu.
    static void toMenu() throws Exception {
        start();
        soundOffToMenu();
    }

    static void soundOffToMenu() throws Exception {
        // At state 19, Right soft turns sound off. Fire at state 20 then leads to the main menu,
        // state 2.
        waitForState(19, 15000);
        press(RIGHT_SOFT);
        waitForState(20, 2000);
        frames(2);
        press(FIRE);
        waitForState(2, 5000);
        frames(2);
    }

    // From a fresh start through New game, Easy and the intro into play on level 1.
    static void toLevel() throws Exception {
        toLevel("GLoftASCR.jad");
    }

    static void toLevel(String jad) throws Exception {
        start(jad);
        soundOffToMenu();
        // The first fire picks New game and the second picks Easy. The intro, state 22, is paged
        // through with up to five more presses.
        press(FIRE);
        press(FIRE);
        waitForState(22, 2000);
        for (int i = 0; i < 5 && state() == 22; i++) {
            press(FIRE);
        }
        // State 8 is play.
        waitForState(8, 5000);
        waitForBars();
    }

    // Play starts with the bars sliding open; pausing waits for them.
    static void waitForBars() throws Exception {
        while (getInt("GameCanvas", "bannerOffset") != 0) {
            frames(1);
        }
    }

    // The world x of the middle of a tile column.
    static int x(int col) {
        // Tiles are 8 pixels wide, so column 20 gives x 164.
        return col * 8 + 4;
    }

    static Object player() throws Exception {
        return get("GameCanvas", "player");
    }

    static int of(Object sprite, String name) throws Exception {
        // getField finds only public fields, so every sprite field used here must be public.
        return sprite.getClass().getField(name).getInt(sprite);
    }

    static void put(Object sprite, String name, int value) throws Exception {
        sprite.getClass().getField(name).setInt(sprite, value);
    }

    // Holds left or right until the player is about to reach x (the walk goes on a step or two
    // after the key is let go), or the time runs out.
    static void walkTo(int x) throws Exception {
        int key = of(player(), "x") < x ? RIGHT : LEFT;
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 8000;
        // A margin of one tile leaves room for the run-on after release. The loop also ends if
        // play leaves state 8, as on a death.
        while (state() == 8 && (key == RIGHT ? of(player(), "x") < x - 8 : of(player(), "x") > x + 8) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        display().keyReleased(key);
        frames(1);
    }

    // Waits up to the given frames for a sprite to reach a state.
    static void waitFor(Object sprite, int state, int frameCount) throws Exception {
        for (int i = 0; i < frameCount && of(sprite, "state") != state; i++) {
            frames(1);
        }
        if (of(sprite, "state") != state) {
            throw new AssertionError("sprite state stayed " + of(sprite, "state") + ", wanted " + state);
        }
    }

    static int health() throws Exception {
        // Byte 3 of playerStats is health.
        return ((byte[]) get("Sprite", "playerStats"))[3];
    }

    static int stat(int row) throws Exception {
        return ((int[]) get("GameCanvas", "stats"))[row];
    }

    // Moves the player to x on the floor and the camera with it.
    static void place(int x) throws Exception {
        Object player = player();
        put(player, "x", x);
        // 135 is the floor line the tests expect the player to stand on.
        put(player, "y", 135);
        set("GameCanvas", "cameraX", Math.max(0, x - 64));
        frames(2);
    }

    // The first sprite of the level with this kind.
    static Object sprite(int kind) throws Exception {
        return call("GameCanvas", "findSprite", new Class<?>[]{int.class}, kind);
    }

    // The colour of the top left pixel of a loaded sheet's first image.
    static int sheetColor(int sheet) throws Exception {
        Object bank = ((Object[]) get("GameCanvas", "spriteSheets"))[sheet];
        Field images = bank.getClass().getDeclaredField("images");
        images.setAccessible(true);
        javax.microedition.lcdui.Image image = ((javax.microedition.lcdui.Image[][]) images.get(bank))[0][0];
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // The mask drops alpha so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    // Moves the menu cursor down to the item with this string index.
    static void menuTo(int item) throws Exception {
        // At most ten presses; if the item was not reached by then, the test fails.
        for (int i = 0; i < 10 && menuItem() != item; i++) {
            press(DOWN);
        }
        if (menuItem() != item) {
            throw new AssertionError("no menu item " + item);
        }
    }

    static int menuItem() throws Exception {
        short[][] items = (short[][]) get("GameCanvas", "menuItems");
        // The pause screen shows menu 1 whatever menuId holds.
        int menu = state() == 14 ? 1 : getInt("GameCanvas", "menuId");
        // menuItems holds string indices, so the cursor is steered by what a row shows, not by its
        // position.
        return items[menu][getInt("GameCanvas", "cursorIndex")];
    }
}
