/*
 * Runs the whole game on one full-screen canvas. A thread loop in run repaints about every 100 ms,
 * and paint then dispatches on screenState to draw the current screen and advance it. setState
 * switches screens and starts or stops the sound tied to each switch. Menus, paged text and
 * dialogs are drawn into a 136x168 back buffer only while redraw is set. In play, updateGame moves
 * sprites, draws the tiles from the wrapping back buffer, then the sprites and HUD, and moves the
 * camera last. Resources come from packed archives read through one shared stream, and progress is
 * kept in the 200-byte saveData record in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static, so the instance only passes platform callbacks (paint, key events,
 * show and hide) on to the static methods.
 */
public final class GameCanvas extends FullCanvas implements Runnable, LayoutConstants, LevelThresholds {
    /**
     * Sprite bank 0 of "/1", loaded by the boot screen on its first ticking frame; every text on
     * screen is drawn through it.
     */
    static SpriteSheet font;
    private static Image newImage;
    private static SpriteSheet frontTileSheet;
    private static SpriteSheet backTileSheet;
    public static SpriteSheet[] spriteSheets;
    private static Image splashImage;
    private static Graphics graphics;
    /**
     * Selects what paint runs each frame, and the value 11 ends the run loop. Change it through
     * setState unless its sound and redraw side effects must be skipped.
     */
    public static int screenState;
    /**
     * Set when sound 0 should start once state 20 or 2 is reached; paint plays it and clears the
     * flag.
     */
    public static boolean pendingInit;
    /**
     * Frames since the last setState. paint increments it before dispatching, so the first frame
     * in a state sees 1, and several screens tie timed steps to exact values.
     */
    public static int stateTicks;
    /**
     * Frame start times taken by run; their difference is added to stats[3] as play time in
     * milliseconds.
     */
    public static long currentTime;
    public static long lastTime;
    /**
     * While true, run skips repaint, so no frame logic or drawing happens at all.
     */
    public static boolean hidden;
    private static Sound sound;
    /**
     * Eleven clips read from entries 0-10 of "/7"; playSound indexes this array.
     */
    private static byte[][] soundData;
    /**
     * Stays false until the sound prompt (state 19) is answered with a confirm key; playSound and
     * stopSound return at once while it is false.
     */
    private static boolean soundEnabled;
    /**
     * Top-left of the 128x160 view in world pixels; updateCamera clamps it to the world and to the
     * optional min and max limits.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Point updateCamera steers toward; each frame the camera covers half the remaining distance,
     * capped per axis.
     */
    public static int targetCameraX;
    public static int targetCameraY;
    public static int cameraDeltaX;
    public static int cameraDeltaY;
    /**
     * One-shot targets: when nonzero, updateCamera uses the value once and then zeroes it, so a
     * target of 0 cannot be requested this way.
     */
    public static int pendingCameraX;
    public static int pendingCameraY;
    /**
     * Extra camera limits that apply only while positive; a reset sets all four back to zero.
     */
    public static int minCameraX;
    public static int maxCameraX;
    public static int minCameraY;
    public static int maxCameraY;
    public static int cameraSettle;
    public static int lastFocusX;
    /**
     * When true, updateCamera skips the target and step logic and only applies the clamps.
     */
    public static boolean cameraLocked;
    /**
     * Visible world rectangle as left, top, right and bottom, rewritten at the end of every
     * updateCamera call.
     */
    public static int[] cameraBounds = new int[4];
    /**
     * Bit flags for updateCamera: flagReset snaps straight onto the target and clears the limits,
     * and flagSnap lets the horizontal step run even while the focus stands still.
     */
    public static int flagUpdate = 1;
    public static int flagReset = 2;
    public static int flagSnap = 4;
    /**
     * Sprite the camera follows; a reset points it back at player.
     */
    public static Sprite cameraFocus;
    /**
     * Sprite whose target field and hit bounds pin the camera relative to the focus; set by
     * setTrigger and cleared by a reset or clearTrigger.
     */
    public static Sprite cameraOverride;
    public static Sprite entryMarker;
    public static Sprite exitMarker;
    /**
     * While set, menu screens draw a confirmation popup and handleMenuInput only answers confirm
     * or back for it.
     */
    private static boolean popupVisible;
    /**
     * Difficulty column shown by the score screen (state 4), cycled through 0-2.
     */
    private static int selectedIndex = 0;
    /**
     * Current page and page count for drawPagedMessage; pageCount is recomputed on every redraw.
     */
    private static int pageIndex;
    private static int pageCount;
    /**
     * String ids in table 0 for the paged message's heading and body; a titleIndex of 0 means the
     * message has no heading.
     */
    private static int titleIndex;
    private static int messageIndex;
    private static boolean multiPage;
    /**
     * Copy of saveData byte 23; while it is 0, the main menus blink newImage beside item 5.
     */
    static byte saveFlag;
    /**
     * Makes saveGame set and write byte 23 only on its first call in a run.
     */
    static boolean saveLoaded = false;
    /**
     * Tells drawOptions to return to the pause screen rather than to the main menu.
     */
    private static boolean fromPause = false;
    /**
     * Level results shown as five rows by drawResults; stats[3] is play time in milliseconds and
     * stats[4] is the score computed from the other rows.
     */
    public static int[] stats = new int[5];
    /**
     * These three tables are indexed by difficulty 0-2 in drawResults.
     */
    public static final int[] scoreBase = new int[]{200, 300, 500};
    public static final int[] scoreMultipliers = new int[]{50, 100, 150};
    public static final int[][] scoreTable = new int[][]{{150, 100, 50}, {200, 150, 100}, {300, 200, 150}};
    /**
     * Ranges 0-2 and is chosen in menu 4; it indexes the score tables, the energy maximum and the
     * thresholds, and is stored at saveData byte 8.
     */
    static byte difficulty;
    /**
     * Records whether menu 4 was entered from item 15 or item 13, which decides where a chosen
     * difficulty leads.
     */
    static int returnMenu;
    /**
     * Row of menuItems on screen: 0 and 3 are main menus (3 once more than one level is unlocked),
     * 1 is the pause menu, 2 the level choice and 4 the difficulty choice.
     */
    private static int menuId = 0;
    static int cursorIndex;
    /**
     * Each entry is a string id in table 0. For menus other than 2 and 4, handleMenuInput switches
     * on these ids rather than on positions, so items can be reordered without changing that
     * switch.
     */
    private static short[][] menuItems = new short[][]{{13, 15, 5, 32, 16, 17, 18, 19}, {22, 23, 32, 17, 12, 19}, {21}, {13, 14, 15, 5, 32, 16, 17, 18, 19}, {36, 37, 38}};
    static int menuOffsetY;
    /**
     * Stack used by pushState and popState, with stackDepth -1 meaning empty; the arrays hold four
     * entries, so nesting must stay within four.
     */
    private static int[] savedStates = new int[4];
    private static int[] savedMenus = new int[4];
    private static int[] savedCursors = new int[4];
    private static int stackDepth = -1;
    private static Image logoImage;
    public static boolean censored;
    /**
     * Set once the title prompt is answered and never cleared, so a later visit to state 20 goes
     * straight to loading.
     */
    private static boolean introDone = false;
    /**
     * Height in pixels of the black bars at top and bottom; updateBanner moves bannerOffset toward
     * bannerTarget by 10 per frame, and a level start goes from 160 to 0 so the scene opens from
     * full black.
     */
    public static int bannerTarget;
    public static int bannerOffset;
    /**
     * Message box state for updateMessage: messageRemaining counts lines still to show in a
     * sequence, and messageCursor is the next string id in the level table, or -1 for none.
     */
    public static String rawMessage;
    public static String displayMessage;
    public static int messageCursor;
    public static int messageRemaining;
    /**
     * While positive, a message holds the game: sprites stop integrating, play time stops counting
     * and the pause key is ignored.
     */
    public static int pauseTimer;
    static int gaugeBase;
    static int gaugeLimit;
    /**
     * Two "/6" bank entries per level, read at levelIndex * 2 and levelIndex * 2 + 1; each value
     * also indexes tileBankVariants.
     */
    static byte[] tileBankTable = new byte[]{0, 1, 0, 1, 0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 0, 1};
    /**
     * Screens that draw into the back buffer rebuild it only while this is true; setState sets it,
     * so each new screen draws at least once.
     */
    public static boolean redraw = true;
    /**
     * Screen Graphics kept by beginOffscreen while drawing goes to the back buffer.
     */
    private static Graphics savedGraphics = null;
    /**
     * Sized 136x168, one 8-pixel tile wider and taller than the screen; in play it is a wrapping
     * tile cache, and other screens use it as a plain screen image.
     */
    private static Image backBuffer;
    private static Graphics backBufferGraphics;
    /**
     * Tile rectangle currently held in the back buffer; tilesDirty forces updateTiles to redraw
     * the whole view.
     */
    private static boolean tilesDirty;
    private static int tileX0;
    private static int tileY0;
    private static int tileX1;
    private static int tileY1;
    /**
     * First type-0 sprite found in the level data; it is never put into sprites.
     */
    public static Sprite player;
    public static int maxSprites = 100;
    /**
     * Slots 0 to spriteCount-1 may hold null after removals; freed indexes are reused before
     * spriteCount grows.
     */
    public static Sprite[] sprites = new Sprite[maxSprites];
    public static int spriteCount;
    /**
     * Rebuilt every frame by drawSprites, ordered by layer.
     */
    public static Sprite[] drawList = new Sprite[maxSprites];
    public static int drawCount;
    public static int[] freeSlots = new int[maxSprites];
    public static int freeSlotCount = 0;
    /**
     * 14 bytes per save slot: state and frame bytes, x and y as shorts, mood and flags as ints. A
     * state byte of -1 makes loadLevel skip that sprite on restore.
     */
    public static byte[] spriteSaveData = new byte[maxSprites * 14];
    public static byte[] spriteSlotMap = new byte[maxSprites];
    /**
     * Ranges 0-7 and picks the level archive, the string table 1 + levelIndex and the two tile
     * banks.
     */
    public static int levelIndex;
    /**
     * Ranges 1-8 and is stored minus one at saveData byte 13.
     */
    public static int unlockedLevels;
    private static byte[] levelData;
    private static String[] levelResourcePaths = new String[]{"/3", "/3", "/3", "/4", "/4", "/4", "/4", "/3"};
    /**
     * True only while banks 1 and 4 of "/2" are being loaded.
     */
    public static boolean altSpriteFlag = false;
    /**
     * Set by every readTileChunk call, so after loadTileLayers it holds the size of the last chunk
     * read.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Width of the back layer, used to index it apart from the front layer and the grid.
     */
    private static int tileStride;
    private static int worldWidth;
    private static int worldHeight;
    /**
     * One byte per tile in both layers: 255 is empty, the low 7 bits pick the tile and bit 7 flips
     * it.
     */
    private static byte[] tileLayerFront;
    /**
     * Grid read by tileAt and written by setTile; -1 entries are turned into 0 when loaded.
     */
    private static byte[] tileGrid;
    private static byte[] tileLayerBack;
    /**
     * Indexed by sheet number and passed to SpriteSheet.loadData as the bank variant.
     */
    static byte[] spriteVariants = new byte[]{1, 1, 2, 1, 2, 1, 1, 2, 1, 1};
    static byte[] tileBankVariants = new byte[]{2, 2, 2, 2};
    /**
     * Table 0 holds global text and tables 1-8 the per-level text; getString returns an empty
     * string for a table that is not loaded.
     */
    private static String[][] stringTables = new String[9][];
    /**
     * State of the single open archive: its name, its stream, the read offset, and the entry
     * offsets of the loaded segment. Only one archive can be open at a time.
     */
    private static String resourceBase;
    private static InputStream resourceStream;
    private static int streamPosition;
    private static short entryCount;
    private static int[] entryOffsets;
    private static short segmentCount;
    private static short[] segmentStarts;
    private static int currentSegment;
    private static byte[] skipBuffer;
    /**
     * Save record: byte 8 difficulty, 13 unlocked levels minus one, 14 a checkpoint word, 16 and
     * 18 player x and y, 20 facing, 23 saveFlag, 27 and 29 stats 0 and 2, 31 play seconds, and
     * from 33 the best scores, 16 bytes per difficulty.
     */
    static byte[] saveData = new byte[200];
    static int keysDown;
    static int keysPressed;
    static int keysHeld;
    static int keysHeldPrev;
    static int holdFrames;
    static int keysReleased;
    static int frameCounter;
    /**
     * Mask that codeEntered expects next.
     */
    static int codeMask = 2;

    /**
     * Starts in boot state 18 and loads saveData from the record store if a record exists; the
     * false argument never creates one.
     */
    GameCanvas() {
        hidden = false;
        screenState = 18;
        stateTicks = 0;
        initSound();
        saveRecordStore(false);
    }

    /**
     * Hiding during play with no message open moves to the pause screen, so play does not carry on
     * when the canvas returns.
     */
    protected final void hideNotify() {
        hidden = true;
        stopSound();
        if (screenState == 8 && pauseTimer <= 0) {
            cursorIndex = 0;
            setState(14);
        }
    }

    /**
     * Clears key state so keys held across the hide do not fire; states 20 and 9 keep their tick
     * count because they step through timed loading.
     */
    protected final void showNotify() {
        hidden = false;
        if (screenState == 14 && !popupVisible) cursorIndex = 0;
        consumeKeys();
        if (screenState != 20 && screenState != 9) stateTicks = 0;
    }

    /**
     * One frame: logic and drawing for the current screen run together here. An exception ends the
     * frame early and skips endFrame, so this frame's presses are still pending on the next one.
     */
    public final void paint(Graphics g) {
        try {
            graphics = g;
            Sprite.graphics = g;
            ++stateTicks;
            if (pendingInit && (screenState == 20 || screenState == 2)) {
                playSound(0);
                pendingInit = false;
            }
            switch (screenState) {
                case 0:
                case 18:
                    drawBoot();
                    break;
                case 2:
                case 23:
                    drawMenu();
                    break;
                case 3:
                    drawLogo();
                    break;
                case 4:
                    drawLevelSelect();
                    break;
                case 5:
                    drawOptions();
                    break;
                case 6:
                    drawInfoPage();
                    break;
                case 7:
                    stopSound();
                    handleInput();
                    break;
                case 8:
                    updateGame();
                    break;
                case 9:
                    updateLoading();
                    break;
                case 12:
                case 13:
                    drawDialog();
                    break;
                case 14:
                    drawPauseScreen();
                    break;
                case 15:
                    drawResults();
                    break;
                case 19:
                    drawIntroSplash();
                    break;
                case 20:
                    drawTitleIntro();
                    break;
                case 21:
                    drawStartupMessages();
                    break;
                case 22:
                    drawMessageStep();
                    break;
                case 100:
                    updateEndSequence();
                    break;
                default:
                    break;
            }
            graphics = null;
            // endFrame runs after the screen logic, so keyDown gives the same answer everywhere
            // within this frame.
            endFrame();
        } catch (Exception ex) {
        }
    }

    /**
     * Besides switching screens it picks sound: entering 9, 14 or 7 stops it, 12 plays clip 4 and
     * 15 plays clip 3. Entering the main menu from any screen but 6, 5, 4 and 20 sets menuId by
     * the unlocked count and queues clip 0. Entering play from loading plays clip 1 for levels 0-2
     * and 7, clip 2 otherwise. The old screenState is read before it is overwritten.
     */
    public static final void setState(int state) {
        redraw = true;
        // State 7 drops the back buffer, so the next off-screen draw makes a new one.
        if (state == 7) {
            backBufferGraphics = null;
            backBuffer = null;
        }
        if (state == 9 || state == 14 || state == 7) {
            stopSound();
        } else if (state == 12) {
            playSound(4);
        } else if (state == 15) {
            playSound(3);
        } else if (state == 2 && screenState != 6 && screenState != 5 && screenState != 4 && screenState != 20) {
            if (unlockedLevels == 1) {
                menuId = 0;
            } else {
                menuId = 3;
            }
            pendingInit = true;
        } else if (state == 8 && screenState == 9) {
            if (levelIndex < 3 || levelIndex == 7) {
                playSound(1);
            } else {
                playSound(2);
            }
        }
        stateTicks = 0;
        screenState = state;
    }

    /**
     * Runs at about 10 frames per second until screenState is 11, then calls destroyApp once.
     */
    public final void run() {
        while (screenState != 11) {
            lastTime = currentTime;
            currentTime = System.currentTimeMillis();
            // stateTicks > 0 leaves out the gap before the first play frame, and messages
            // (pauseTimer) stop the clock.
            if (screenState == 8 && stateTicks > 0 && currentTime > lastTime && pauseTimer <= 0) {
                stats[3] += (currentTime - lastTime);
            }
            if (!hidden) {
                repaint();
            }
            // Yields until 100 ms have passed since the frame start; the second test ends the wait
            // if the clock goes backwards.
            while (System.currentTimeMillis() - currentTime < 100L && System.currentTimeMillis() >= currentTime) {
                Thread.yield();
            }
            // A URL queued in Platform.pendingUrl sets state 11, so the loop ends after the
            // request is made.
            if (Platform.pendingUrl != null) {
                setState(11);
                try {
                    String url = Platform.pendingUrl;
                    Platform.pendingUrl = null;
                    GLoftASCR.instance.platformRequest(url);
                } catch (Exception ex) {
                }
            }
        }
        GLoftASCR.instance.destroyApp(true);
    }

    public static final void setExiting(boolean exiting) {
        if (exiting) {
            screenState = 11;
        }
    }

    public final void resume() {
        if (hidden) {
            hidden = false;
        }
    }

    public final void pause() {
        hidden = true;
    }

    private static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Reads all clips and closes the archive, then creates the player with clip 0; any failure is
     * absorbed, and playSound's own catch then covers the missing player.
     */
    public static final void initSound() {
        try {
            openResource("/7");
            soundData = new byte[11][];
            for (int i = 0; i < 11; ++i) {
                soundData[i] = readEntry(i);
            }
            closeResource();
            sound = new Sound(soundData[0], 1);
            sound.setGain(120);
        } catch (Exception ex) {
        }
    }

    /**
     * init reloads the one player with the chosen clip before each play, so a new clip replaces
     * the one already sounding.
     */
    public static final void playSound(int index) {
        if (!soundEnabled) {
            return;
        }
        try {
            sound.init(soundData[index], 1);
            sound.play(1);
        } catch (Exception ex) {
        }
    }

    /**
     * Stops the player only when getState reports 0.
     */
    private static void stopSound() {
        if (!soundEnabled) {
            return;
        }
        try {
            if (sound.getState() == 0) {
                sound.stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Info screen (state 6): text 39 is shown page by page with the version filled in. Back (mask
     * 262144, key code -7) returns to the menu, and the confirm keys page through inside
     * drawPagedMessage.
     */
    private static void drawInfoPage() {
        titleIndex = 0;
        messageIndex = 39;
        multiPage = true;
        drawVersionedMessage();
        drawSoftKeys(getString(0, 28), getString(0, 27));
        if (keyDown(262144)) {
            pageIndex = 0;
            setState(2);
        }
    }

    /**
     * State 22 shows message 0 one page per confirm press; when the pages wrap back to 0 it starts
     * loading (state 9). drawBackground draws on top of the copied buffer.
     */
    private static void drawMessageStep() {
        titleIndex = 0;
        messageIndex = 0;
        multiPage = false;
        if (drawVersionedMessage()) {
            pageIndex = 0;
            setState(9);
        }
        drawBackground();
    }

    /**
     * Zeroes the camera and its motion, then calls updateCamera with flagReset, which snaps onto
     * player.
     */
    private static void resetGame() {
        cameraY = 0;
        cameraX = 0;
        targetCameraY = 0;
        targetCameraX = 0;
        cameraDeltaY = 0;
        cameraDeltaX = 0;
        cameraLocked = false;
        cameraSettle = 0;
        updateCamera(flagReset);
    }

    /**
     * Builds a target from the focus, the override and any nearby enemy, then steps toward it:
     * horizontally by half the gap capped at cameraSettle, vertically capped at 28. The world and
     * limit clamps run even when cameraLocked is set.
     */
    public static final void updateCamera(int flags) {
        if ((flags & flagReset) != 0) {
            player.updateBounds();
            cameraFocus = player;
            Sprite.attackingEnemy = null;
            cameraOverride = null;
        }
        if (!cameraLocked) {
            boolean lockedX = false;
            boolean lockedY = false;
            // focusLocked keeps horizontal steps running while the player is in state 29 or 30,
            // even with zero velocity.
            boolean focusLocked = cameraFocus == player && (cameraFocus.state == 29 || cameraFocus.state == 30);
            if (cameraOverride != null) {
                // Override target 0 pins both axes so the focus stays at the offset of
                // hitBounds[2] and [3] from the override's position. Target 2 handles each axis
                // alone: an offset of 1 freezes that axis's target, a larger offset pins it, and 0
                // or less leaves it free.
                switch (cameraOverride.target) {
                    case 0:
                        targetCameraX = cameraFocus.x - (cameraOverride.hitBounds[2] - cameraOverride.x);
                        targetCameraY = cameraFocus.y - (cameraOverride.hitBounds[3] - cameraOverride.y);
                        focusLocked = true;
                        lockedY = true;
                        lockedX = true;
                        break;
                    case 2: {
                        int offsetX = cameraOverride.hitBounds[2] - cameraOverride.x;
                        int offsetY = cameraOverride.hitBounds[3] - cameraOverride.y;
                        if (offsetX == 1) {
                            lockedX = true;
                        } else if (offsetX > 1) {
                            targetCameraX = cameraFocus.x - offsetX;
                            lockedX = true;
                        }
                        if (offsetY == 1) {
                            lockedY = true;
                            break;
                        }
                        if (offsetY > 1) {
                            targetCameraY = cameraFocus.y - offsetY;
                            lockedY = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }

            if (pendingCameraX != 0) {
                targetCameraX = pendingCameraX;
                pendingCameraX = 0;
            } else if (!lockedX) {
                // An attacking enemy within 64 px, or the tracked one, centres the view between it
                // and the focus: enemy x 300 and focus x 200 give a target of 250 - 64 = 186.
                // Otherwise the focus sits at screen x 64, at 96 when facing left, or at 32 when
                // facing right.
                if (Sprite.attackingEnemy != null && (Math.abs(Sprite.attackingEnemy.x - cameraFocus.x) < 64 || Sprite.attackingEnemy == Sprite.trackedEnemy)) {
                    targetCameraX = (Sprite.attackingEnemy.x + cameraFocus.x) / 2 - 64;
                } else if (cameraFocus == player && (cameraFocus.state == 29 || cameraFocus.state == 30 || cameraFocus.state == 16)) {
                    targetCameraX = cameraFocus.x - 64;
                } else if (cameraFocus.facingLeft) {
                    targetCameraX = cameraFocus.x - 96;
                } else {
                    targetCameraX = cameraFocus.x - 32;
                }
            }

            if (pendingCameraY != 0) {
                targetCameraY = pendingCameraY;
                pendingCameraY = 0;
            } else if (!lockedY) {
                // Without onGround and outside a reset, the vertical target changes only in
                // states 13 and 14. Otherwise the focus is placed 108 px below the top.
                if (!Sprite.onGround && (flags & flagReset) == 0) {
                    if (cameraFocus.state == 13 || cameraFocus.state == 14) {
                        targetCameraY = cameraFocus.y - 80;
                    }
                } else {
                    targetCameraY = cameraFocus.y - 108;
                }

                // Keeps the focus's expanded bounds at least 16 px inside the top and bottom
                // edges: a top of 100 with target 90 moves the target to 84.
                if (cameraFocus.expandedBounds[1] < targetCameraY + 16) {
                    targetCameraY = cameraFocus.expandedBounds[1] - 16;
                } else if (cameraFocus.expandedBounds[3] > targetCameraY + 160 - 16) {
                    targetCameraY = cameraFocus.expandedBounds[3] + 16 - 160;
                }
            }

            // cameraSettle is the horizontal step limit. It is 28 in fast mode; otherwise it rises
            // by one per frame up to 28 while fixedX keeps changing, and drops back to 14 once fixedX
            // repeats.
            if (Sprite.cameraFast) {
                cameraSettle = 28;
            } else if (lastFocusX != cameraFocus.fixedX) {
                if (cameraSettle < 28) {
                    ++cameraSettle;
                }
            } else {
                cameraSettle = 14;
            }

            lastFocusX = cameraFocus.fixedX;
            // A reset jumps straight to the target with no easing, and it drops every min and max
            // limit.
            if ((flags & flagReset) != 0) {
                cameraX = targetCameraX;
                cameraY = targetCameraY;
                cameraDeltaX = 0;
                cameraDeltaY = 0;
                maxCameraY = 0;
                maxCameraX = 0;
                minCameraY = 0;
                minCameraX = 0;
            } else {
                // Horizontal motion waits while the focus stands still, unless flagSnap, an
                // attacking enemy, a locked focus or fast mode asks for it; vertical motion always
                // runs.
                if (cameraFocus.velX == 0 && (flags & flagSnap) == 0 && Sprite.attackingEnemy == null && !focusLocked && !Sprite.cameraFast) {
                    cameraDeltaX = 0;
                } else {
                    cameraDeltaX = clampStep(targetCameraX - cameraX, cameraSettle);
                }
                cameraDeltaY = clampStep(targetCameraY - cameraY, 28);
                cameraX += cameraDeltaX;
                cameraY += cameraDeltaY;
            }
        }

        // World clamps: the view's right edge stays at or inside worldWidth and its bottom edge at
        // or inside worldHeight.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > worldWidth - 128) {
            cameraX = worldWidth - 128;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > worldHeight - 160) {
            cameraY = worldHeight - 160;
        }

        // Limit clamps apply after the world clamps and only for limits above zero; the max values
        // are right and bottom edges, so 128 and 160 are subtracted.
        if (minCameraX > 0 && cameraX < minCameraX) {
            cameraX = minCameraX;
        } else if (maxCameraX > 0 && cameraX > maxCameraX - 128) {
            cameraX = maxCameraX - 128;
        }

        if (minCameraY > 0 && cameraY < minCameraY) {
            cameraY = minCameraY;
        } else if (maxCameraY > 0 && cameraY > maxCameraY - 160) {
            cameraY = maxCameraY - 160;
        }

        cameraBounds[0] = cameraX;
        cameraBounds[1] = cameraY;
        cameraBounds[2] = cameraX + 128;
        cameraBounds[3] = cameraY + 160;
    }

    /**
     * Half the distance, truncated toward zero by integer division, within plus or minus limit. A
     * distance of 100 with limit 14 gives 14, a distance of 9 gives 4, and a distance of 1 gives
     * 0, so the camera can rest one pixel short of its target.
     */
    private static int clampStep(int distance, int limit) {
        int step = distance / 2;
        if (step > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }

        return step;
    }

    public static final void setTrigger(Sprite target) {
        cameraOverride = target;
    }

    public static final void clearTrigger() {
        cameraOverride = null;
    }

    /**
     * Draws leftLabel at x 1 and rightLabel at x 127 in the bottom 12-pixel strip; the pause
     * screen first blacks out that strip because it draws straight over the game scene.
     */
    static final void drawSoftKeys(String rightLabel, String leftLabel) {
        graphics.setClip(0, 148, 128, 12);
        if (screenState == 14) {
            graphics.setColor(0);
            graphics.fillRect(0, 145, 128, 15);
        }

        if (leftLabel != null) {
            font.drawText(graphics, leftLabel, 1, 159, 36);
        }
        if (rightLabel != null) {
            font.drawText(graphics, rightLabel, 127, 159, 40);
        }
    }

    /**
     * Draws a fixed part of sheet 1 once that sheet is loaded; before then, as on the early text
     * screens, nothing is drawn.
     */
    private static void drawBackground() {
        if (spriteSheets[1] != null) {
            graphics.setClip(0, 0, 128, 160);
            spriteSheets[1].drawPart(graphics, 2, 0, 4, 156, 0, 0, 0);
        }
    }

    /**
     * Confirmation over a menu: for item 13 on the main menu it fills the screen with the gradient
     * and text 9; otherwise it shows text 24 in a white-framed black box at screen centre.
     */
    private static void drawPopup() {
        int textId;
        if (menuItems[menuId][cursorIndex] == 13 && screenState == 2) {
            textId = 9;
            drawBackgroundGradient();
        } else {
            textId = 24;
            graphics.setClip(9, 50, 111, 61);
            graphics.setColor(0);
            graphics.fillRect(9, 50, 110, 60);
            graphics.setColor(16777215);
            graphics.drawRect(9, 50, 110, 60);
        }

        font.layoutText(graphics, getString(0, textId), 64, 80, 3);
        drawSoftKeys(getString(0, 26), getString(0, 25));
    }

    /**
     * States 12 and 13. State 12 offers a restart: back frees the level and returns to the menu,
     * and confirm restarts from the checkpoint through startLevel(true). State 13 shows text 6,
     * and confirm goes to the menu or, with Platform enabled, to state 7 and saveGame.
     */
    private static void drawDialog() {
        if (screenState == 12) {
            if (redraw) {
                beginOffscreen();
                drawBackgroundGradient();
                font.drawText(graphics, getString(0, 46), 64, 8, 3);
                font.layoutText(graphics, getString(0, 35), 64, 80, 3);
                drawSoftKeys(getString(0, 26), getString(0, 25));
                redraw = false;
                endOffscreen();
            }

            if (keyDown(262144)) {
                cursorIndex = 0;
                clearAllResources();
                setState(2);
            } else if (keyDown(196640)) {
                startLevel(true);
            }
        } else {
            if (redraw) {
                beginOffscreen();
                drawBackgroundGradient();
                font.layoutText(graphics, getString(0, 6), 64, 80, 3);
                drawSoftKeys(null, getString(0, 27));
                redraw = false;
                endOffscreen();
            }

            if (keyDown(196640)) {
                if (!Platform.enabled) {
                    setState(2);
                } else {
                    setState(7);
                    saveGame();
                }
            }
        }

        // Entering state 7 just dropped the back buffer in setState, so it is not drawn.
        if (screenState != 7) {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    /**
     * Score table for one difficulty: eight best scores read as shorts at saveData 33 +
     * selectedIndex * 16 + level * 2, followed by their sum. For difficulty 1 and level 2 that is
     * offset 33 + 16 + 4 = 53.
     */
    private static void drawLevelSelect() {
        if (redraw) {
            beginOffscreen();
            drawBackgroundGradient();
            font.drawText(graphics, getString(0, 16), 64, 5, 17);
            font.drawText(graphics, "< " + getString(0, 36 + selectedIndex) + " >", 64, 21, 3);
            int total = 0;
            for (int level = 0; level < 8; ++level) {
                font.drawText(graphics, getMenuLabel(2, 0) + " " + (level + 1), 15, 29 + level * 12, 20);
                font.drawText(graphics, "" + readShort(saveData, 33 + selectedIndex * 16 + level * 2), 113,
                        29 + level * 12, 24);
                total += readShort(saveData, 33 + selectedIndex * 16 + level * 2);
            }

            font.drawText(graphics, getString(0, 33), 15, 125, 20);
            font.drawText(graphics, "" + total, 113, 125, 24);
            drawSoftKeys(getString(0, 28), null);
            redraw = false;
            endOffscreen();
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backBuffer, 0, 0, 0);
        if (keyDown(262144)) {
            setState(2);
        } else if (keyDown(8256)) {
            selectedIndex = (selectedIndex + 1) % 3;
            redraw = true;
        } else if (keyDown(4112)) {
            --selectedIndex;
            if (selectedIndex < 0) {
                selectedIndex = 2;
            }

            redraw = true;
        }
    }

    /**
     * Options text (state 5): message 45 under heading 17, paged like the info screen; back
     * returns to wherever fromPause points.
     */
    private static void drawOptions() {
        titleIndex = 17;
        messageIndex = 45;
        multiPage = true;
        drawVersionedMessage();
        drawSoftKeys(getString(0, 28), getString(0, 27));
        if (keyDown(262144)) {
            pageIndex = 0;
            if (fromPause) {
                setState(14);
                return;
            }
            setState(2);
        }
    }

    /**
     * On the info screen the text must contain the marker "X.X.X", which is replaced by the
     * MIDlet-Version application property.
     */
    private static boolean drawVersionedMessage() {
        String text = getString(0, messageIndex);
        if (screenState == 6) {
            int markerIndex = text.indexOf("X.X.X");
            text = text.substring(0, markerIndex) + GLoftASCR.instance.getAppProperty("MIDlet-Version")
                    + text.substring(markerIndex + 5);
        }

        return drawPagedMessage(text);
    }

    /**
     * Lays out the text into the back buffer one page at a time through SpriteSheet.firstLine and
     * maxLines, then resets both to 0 so that later text is unpaged. Returns true on the frame the
     * page index wraps back to 0.
     */
    private static boolean drawPagedMessage(String text) {
        if (redraw) {
            beginOffscreen();
            drawBackgroundGradient();
            int top;
            if (titleIndex > 0) {
                font.drawText(graphics, getString(0, titleIndex), 64, 5, 17);
                SpriteSheet.maxLines = 12;
                top = 19;
            } else {
                SpriteSheet.maxLines = 13;
                top = 5;
            }

            // A multi-page text gives up one line to the page counter at the bottom.
            if (multiPage) {
                --SpriteSheet.maxLines;
            }

            SpriteSheet.firstLine = pageIndex * SpriteSheet.maxLines;
            if (screenState == 100) {
                font.layoutText(graphics, text, 64, 80, 3);
            } else {
                font.layoutText(graphics, text, 64, top, 17);
            }
            // Ceiling of lineCount over maxLines: 25 lines at 12 per page give (24 / 12) + 1 = 3
            // pages.
            pageCount = (SpriteSheet.lineCount - 1) / SpriteSheet.maxLines + 1;
            SpriteSheet.maxLines = 0;
            SpriteSheet.firstLine = 0;
            if (multiPage && screenState != 100) {
                font.layoutText(graphics, pageIndex + 1 + " / " + pageCount, 64, 159, 33);
            }
            redraw = false;
            endOffscreen();
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backBuffer, 0, 0, 0);
        // State 21 turns a page itself every 12 frames. Other states wait for mask 196640, the
        // union of the masks for codes -6, -5 and 53.
        if (screenState == 21 && stateTicks % 12 == 0 || screenState != 21 && keyDown(196640)) {
            pageIndex = (pageIndex + 1) % pageCount;
            stateTicks = 0;
            redraw = true;
            if (pageIndex == 0) {
                return true;
            }
            // Clears the rest of this frame's keys, so the caller does not also act on the press
            // that turned the page.
            consumeKeys();
        }
        return false;
    }

    /**
     * State 7: turns this frame's keys into one action code for Platform.handleKey, and the first
     * matching mask wins. A digit not caught earlier gives 1 plus its bit index, so code 57 (mask
     * 512) gives 10; if several bits are down, the highest one counts. A true return goes back to
     * the main menu.
     */
    private static void handleInput() {
        Platform.draw(graphics);
        int keyAction = 0;
        if (keyDown(16388)) {
            keyAction = 21;
        } else if (keyDown(33024)) {
            keyAction = 32;
        } else if (keyDown(4112)) {
            keyAction = 23;
        } else if (keyDown(8256)) {
            keyAction = 24;
        } else if (keyDown(262144)) {
            keyAction = 26;
        } else if (keyDown(196640)) {
            keyAction = 25;
        } else if (keyDown(1024)) {
            keyAction = 11;
        } else if (keyDown(1023)) {
            keyAction = 1 + floorLog2(keysDown) - floorLog2(1);
        }
        if (Platform.handleKey(keyAction)) {
            setState(2);
        }
    }

    /**
     * Index of the highest set bit, found by binary search in steps of 16, 8, 4, 2 and 1 bits. For
     * 512: it is below 65536, so bound starts at 256; 512 >= 256 adds 8 and moves the bound to
     * 4096; then the bound drops to 1024 and 512, and the last test adds 1, giving 9. Zero and
     * negative values give 0.
     */
    public static final int floorLog2(int value) {
        int result;
        int bound;
        if (value >= 65536) {
            result = 16;
            bound = 16777216;
        } else {
            result = 0;
            bound = 256;
        }

        int bound4;
        if (value >= bound) {
            result += 8;
            bound4 = bound << 4;
        } else {
            bound4 = bound >> 4;
        }

        int bound2;
        if (value >= bound4) {
            result += 4;
            bound2 = bound4 << 2;
        } else {
            bound2 = bound4 >> 2;
        }

        int bound1;
        if (value >= bound2) {
            result += 2;
            bound1 = bound2 << 1;
        } else {
            bound1 = bound2 >> 1;
        }

        if (value >= bound1) {
            ++result;
        }

        return result;
    }

    /**
     * The first call in a run sets saveData byte 23 to 1 and writes the record, which stops the
     * menu's blinking marker; every call then opens Platform with text 34.
     */
    public static final void saveGame() {
        if (!saveLoaded) {
            saveFlag = 1;
            saveLoaded = true;
            writeByte(saveData, 23, saveFlag);
            saveRecordStore(true);
            newImage = null;
        }

        Platform.open(getString(0, 34), 0);
    }

    /**
     * On its first frame it draws the game once with pauseTimer briefly at 1, so renderGame skips
     * drawBackground and shows any open message behind the menu box. Later frames redraw only the
     * box and the menu.
     */
    private static void drawPauseScreen() {
        fromPause = true;
        if (stateTicks == 1) {
            setClip(0, 0, 128, 160);
            pauseTimer = 1;
            renderGame();
            pauseTimer = 0;
        }

        graphics.setClip(17, 22, 95, 116);
        graphics.setColor(0);
        graphics.fillRect(17, 22, 94, 115);
        graphics.setColor(-1);
        graphics.drawRect(17, 22, 94, 115);
        font.imageIndex = 0;
        drawMenuItems(1, 64, 47);
        if (popupVisible) {
            drawPopup();
        } else {
            moveCursor(menuItems[1].length);
        }

        handleMenuInput(1);
    }

    /**
     * Collects sprites that are on screen or carry flag 16 or 256, plus player unless it has flag
     * 128, into the layer-ordered draw list. It then calls update on each, and on any on-screen
     * spawned sprite, and draws the status bars in a last pass so they sit on top.
     */
    private static void drawSprites() {
        setClip(0, 0, 128, 160);
        drawCount = 0;
        Sprite sprite;
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i] != null) {
                sprite = sprites[i];
                if (sprite.isOnScreen() || (sprite.flags & 16) != 0 || (sprite.flags & 256) != 0) {
                    addToDrawList(sprite);
                }
            }
        }

        if ((player.flags & 128) == 0) {
            addToDrawList(player);
        }

        for (int i = 0; i < drawCount; ++i) {
            sprite = drawList[i];
            sprite.update();
            if (sprite.spawned != null && sprite.spawned.isOnScreen() && (sprite.spawned.flags & 128) == 0) {
                sprite.spawned.update();
            }
        }

        for (int i = 0; i < drawCount; ++i) {
            drawSpriteStatus(drawList[i]);
        }
    }

    // Inserts the sprite into the draw list, keeping it ordered by layer.
    private static void addToDrawList(Sprite sprite) {
        // A sprite goes after all entries of equal layer, so equal layers keep collection order
        // and player, added last, comes last within its layer.
        int index;
        for (index = 0; index < drawCount && drawList[index].layer < sprite.layer; ++index) {
        }
        for (int i = drawCount; i > index; --i) {
            drawList[i] = drawList[i - 1];
        }
        drawList[index] = sprite;
        ++drawCount;
    }

    /**
     * Integrates player, what it rides and what it spawned first, then every sprite not flagged
     * 256 that is either near (distance below 2 and not flagged 32) or flagged 16. sprites[i] is
     * re-read after each call because the slot may have been cleared in between.
     */
    private static void updateSprites() {
        player.integrate();
        if (player.ridingOn != null) {
            player.ridingOn.integrate();
        }

        if (player.spawned != null) {
            player.spawned.integrate();
        }

        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i] != null && (sprites[i].flags & 256) == 0 && (sprites[i].distance < 2 && (sprites[i].flags & 32) == 0 || (sprites[i].flags & 16) != 0)) {
                sprites[i].integrate();
                if (sprites[i] != null && sprites[i].ridingOn != null) {
                    sprites[i].ridingOn.integrate();
                }

                if (sprites[i] != null && sprites[i].spawned != null) {
                    sprites[i].spawned.integrate();
                }
            }
        }
    }

    /**
     * One play frame: the key-sequence check, key 2048 (code 42) toggling the fast camera, sprite
     * motion unless a message holds the game, drawing, the pause key (131072, code -6) only once
     * the banners have settled, and the camera move last, so each frame is drawn with the previous
     * frame's camera.
     */
    private static void updateGame() {
        if (codeEntered()) {
            Sprite.invincible = true;
        }

        if (keyDown(2048)) {
            Sprite.cameraFast = !Sprite.cameraFast;
        }

        if (pauseTimer <= 0) {
            updateSprites();
        }

        renderGame();
        if (pauseTimer <= 0 && keyDown(131072) && bannerTarget == bannerOffset) {
            cursorIndex = 0;
            setState(14);
        }

        updateCamera(flagUpdate);
    }

    /**
     * Draw order is tiles, sprites, HUD, the drawBackground overlay (left out during messages),
     * the banner bars, and last the message box.
     */
    private static void renderGame() {
        updateTiles(cameraX * (mapWidth - 17) / (mapWidth - 17), cameraY * (mapHeight - 21) / (mapHeight - 21));
        drawSprites();
        drawHud();
        if (pauseTimer <= 0) {
            drawBackground();
        }

        updateBanner();
        if (pauseTimer > 0) {
            updateMessage();
        }
    }

    public static final void addStat(int index) {
        ++stats[index];
    }

    public static final void resetStats() {
        for (int i = 0; i < 5; ++i) {
            stats[i] = 0;
        }
    }

    /**
     * Rows appear one every 4 frames up to frame 20. stats[4] is rebuilt on every redraw because
     * row 0 assigns it. Example at difficulty 1 with rows 10, 2, 3 and 250000 ms: 10 * 100 = 1000,
     * minus 100, minus 30, and 250 s at most 300 adds 300 + 200, giving 1370. Times of 600 s or
     * more add nothing.
     */
    private static void drawResults() {
        if ((redraw || stateTicks % 4 == 0) && stateTicks <= 20) {
            beginOffscreen();
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            font.drawText(graphics, getString(0, 47), 64, 15, 17);
            for (int row = 0; row < 5; ++row) {
                if (stateTicks > 4 * row) {
                    font.drawText(graphics, getString(0, 40 + row), 1, 45 + 15 * row, 20);
                    int value = stats[row];
                    switch (row) {
                        case 0:
                            stats[4] = value * scoreMultipliers[difficulty];
                            break;
                        case 1:
                            stats[4] -= value * 50;
                            break;
                        case 2:
                            stats[4] -= value * 10;
                            break;
                        case 3:
                            value /= 1000;
                            if (value <= 300) {
                                stats[4] += scoreBase[difficulty] + scoreTable[difficulty][0];
                            } else if (value < 480) {
                                stats[4] += scoreBase[difficulty] + scoreTable[difficulty][1];
                            } else if (value < 600) {
                                stats[4] += scoreBase[difficulty] + scoreTable[difficulty][2];
                            }
                            break;
                        default:
                            break;
                    }

                    String text;
                    if (row == 3) {
                        // 250 seconds show as 4'10", and a seconds value below 10 gets a leading
                        // 0.
                        String minutes = "" + value / 60 + "'";
                        int seconds = value % 60;
                        if (seconds < 10) {
                            minutes = minutes + "0";
                        }

                        text = minutes + seconds + "\"";
                    } else {
                        text = "" + value;
                    }

                    font.drawText(graphics, text, 127, 45 + 15 * row, 24);
                }
            }
            redraw = false;
            endOffscreen();
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backBuffer, 0, 0, 0);
        // Exactly at frame 20 it frees the level, keeps the best score per difficulty and level,
        // advances levelIndex, unlocks the next level up to 8, and writes the record.
        if (stateTicks == 20) {
            clearAllResources();
            short best = readShort(saveData, 33 + difficulty * 16 + levelIndex * 2);
            if (stats[4] > best) {
                writeShort(saveData, 33 + difficulty * 16 + levelIndex * 2, (short) stats[4]);
            }

            ++levelIndex;
            if (unlockedLevels <= levelIndex) {
                unlockedLevels = levelIndex + 1;
            }

            if (unlockedLevels > 8) {
                unlockedLevels = 8;
            }

            writeByte(saveData, 13, unlockedLevels - 1);
            saveRecordStore(true);
        }

        if (stateTicks > 20) {
            drawSoftKeys(null, getString(0, 27));
            // Any key moves on to loading the next level, or after the eighth level to the ending
            // text (state 100) starting at message 1.
            if (anyKeyDown()) {
                if (levelIndex < 8) {
                    setState(9);
                    return;
                }
                levelIndex = 0;
                cursorIndex = 0;
                messageIndex = 1;
                setState(100);
            }
        }
    }

    /**
     * Shows messages 1 to 4 in turn, each until its pages wrap, then opens the final dialog in
     * state 13; drawPagedMessage centres the text on this screen.
     */
    private static void updateEndSequence() {
        titleIndex = 0;
        multiPage = false;
        if (messageIndex == 1) {
            if (drawVersionedMessage()) {
                messageIndex = 2;
            }
        } else if (messageIndex == 2) {
            if (drawVersionedMessage()) {
                messageIndex = 3;
            }
        } else if (messageIndex == 3) {
            if (drawVersionedMessage()) {
                messageIndex = 4;
            }
        } else if (messageIndex == 4 && drawVersionedMessage()) {
            setState(13);
        }

        drawSoftKeys(null, getString(0, 27));
    }

    /**
     * A value within 1 of max counts as full, so 19 of 20 shows 100%. The bar is 64 px wide: 10 of
     * 20 fills 32 px and prints 50%.
     */
    static final void drawProgressBar(int value, int max) {
        if (value >= max - 1) {
            value = max;
        }

        graphics.setClip(32, 120, 64, 22);
        graphics.setColor(4737096);
        graphics.fillRect(32, 120, 64, 2);
        if (value > 0) {
            graphics.setColor(16711680);
            graphics.fillRect(32, 120, value * 64 / max, 2);
        }
        font.drawText(graphics, "" + value * 100 / max + "%", 64, 128, 17);
    }

    /**
     * Both banner values are set to 80, so the two bars cover the whole 160-px screen. The level
     * name (table 1 + levelIndex, entry 0) is empty until the strings load at tick 3.
     */
    private static void drawStageTitle() {
        bannerTarget = 80;
        bannerOffset = 80;
        updateBanner();
        font.layoutText(graphics, getString(1 + levelIndex, 0), 64, 10, 17);
        drawProgressBar(stateTicks, 20);
    }

    /**
     * When stepLoading finishes, the checkpoint word is cleared, the camera, messages and stats
     * reset, and play starts with the banners opening from 160.
     */
    private static void updateLoading() {
        boolean done = stepLoading();
        drawStageTitle();
        drawSoftKeys(null, null);
        if (done) {
            writeShort(saveData, 14, (short) 0);
            resetGame();
            resetMessages();
            resetStats();
            bannerOffset = 160;
            bannerTarget = 0;
            setState(8);
        }

        System.gc();
    }

    /**
     * Main, level and difficulty menus (states 2 and 23); each menu gets its own top margin before
     * its items are drawn.
     */
    private static void drawMenu() {
        if (redraw) {
            beginOffscreen();
            drawBackgroundGradient();
            if (menuId == 2) {
                menuOffsetY = 32;
            } else if (menuId == 4) {
                menuOffsetY = 56;
            } else {
                menuOffsetY = 25;
            }

            drawMenuItems(menuId, 64, menuOffsetY);
            if (popupVisible) {
                drawPopup();
            }

            redraw = false;
            endOffscreen();
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backBuffer, 0, 0, 0);
        // Blinks newImage beside item 5, four frames on and four off, until a save has been made;
        // its y assumes the 25-px top and 12-px spacing of menus 0 and 3.
        if (menuId != 1 && menuId != 2 && Platform.enabled && saveFlag == 0 && !popupVisible && stateTicks % 8 < 4) {
            for (int item = 0; item < menuItems[menuId].length; ++item) {
                if (menuItems[menuId][item] == 5) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.drawImage(newImage, 104, item * 12 + 25, 0);
                }
            }
        }

        if (!popupVisible) {
            // Menu 2 lists only the unlocked levels, so its cursor range is unlockedLevels.
            moveCursor(menuId == 2 ? unlockedLevels : menuItems[menuId].length);
        }

        handleMenuInput(menuId);
    }

    /**
     * Saves screen, menu and cursor and starts the new menu at item 0. popState restores them
     * without setState, so it has no sound or redraw side effects.
     */
    public static final void pushState() {
        ++stackDepth;
        savedStates[stackDepth] = screenState;
        savedMenus[stackDepth] = menuId;
        savedCursors[stackDepth] = cursorIndex;
        cursorIndex = 0;
    }

    public static final void popState() {
        screenState = savedStates[stackDepth];
        menuId = savedMenus[stackDepth];
        cursorIndex = savedCursors[stackDepth];
        --stackDepth;
    }

    /**
     * With a popup open, back closes it and confirm carries out the item under the cursor: 19
     * exits, 23 restarts through startLevel(false), 12 leaves to the menu, and 13 wipes progress
     * and opens the difficulty choice. Without a popup, menus 2 and 4 handle their own choices and
     * the others dispatch on the item's string id.
     */
    private static void handleMenuInput(int menu) {
        if (popupVisible) {
            if (keyDown(262144)) {
                redraw = true;
                popupVisible = false;
                stateTicks = 0;
                return;
            }
            if (keyDown(196640)) {
                redraw = true;
                popupVisible = false;
                if (menuItems[menu][cursorIndex] == 19) {
                    screenState = 11;
                    return;
                }
                if (menuItems[menu][cursorIndex] == 23) {
                    startLevel(false);
                    return;
                }
                if (menuItems[menu][cursorIndex] == 12) {
                    cursorIndex = 0;
                    clearAllResources();
                    fromPause = false;
                    setState(2);
                    return;
                }
                // Item 13 resets the unlocked count and the eight best scores at offsets 33-48,
                // the difficulty-0 row, then opens menu 4 with returnMenu 13.
                if (menuItems[menu][cursorIndex] == 13) {
                    pushState();
                    splashImage = null;
                    unlockedLevels = 1;
                    writeByte(saveData, 13, 0);
                    for (int level = 0; level < 8; ++level) {
                        writeShort(saveData, 33 + level * 2, (short) 0);
                    }
                    stateTicks = 0;
                    pageIndex = 0;
                    levelIndex = 0;
                    returnMenu = 13;
                    menuId = 4;
                    return;
                }
            }
        } else {
            // The completed key sequence unlocks all eight levels.
            if (codeEntered()) {
                redraw = true;
                unlockedLevels = 8;
            }

            if (keyDown(262144)) {
                redraw = true;
                // Back only works in menus 2 and 4, the ones entered through pushState.
                if (menu == 2 || menu == 4) {
                    popState();
                    return;
                }
            } else if (keyDown(196640)) {
                redraw = true;
                if (menu == 2) {
                    splashImage = null;
                    System.gc();
                    levelIndex = cursorIndex;
                    writeShort(saveData, 14, (short) 0);
                    popState();
                    setState(9);
                    return;
                }
                if (menu == 4) {
                    // A chosen difficulty leads on to the level choice (menu 2) when it came from
                    // item 15, otherwise to the intro text in state 22 and then to loading.
                    difficulty = (byte) cursorIndex;
                    popState();
                    if (returnMenu == 15) {
                        pushState();
                        menuId = 2;
                        return;
                    }
                    setState(22);
                    return;
                }
                switch (menuItems[menu][cursorIndex]) {
                    case 5:
                        if (Platform.enabled) {
                            setState(7);
                            saveGame();
                        }
                        break;
                    case 12:
                        popupVisible = true;
                        return;
                    // With one level unlocked, it calls itself again with popupVisible set; the
                    // confirm key is still in keysDown this frame, so the popup's item 13 branch
                    // runs at once.
                    case 13:
                        popupVisible = true;
                        if (unlockedLevels == 1) {
                            handleMenuInput(menu);
                            return;
                        }
                        break;
                    case 14:
                        splashImage = null;
                        // Item 14 continues with the highest unlocked level.
                        levelIndex = unlockedLevels - 1;
                        setState(9);
                        return;
                    case 15:
                        pushState();
                        cursorIndex = 0;
                        returnMenu = 15;
                        menuId = 4;
                        return;
                    case 16:
                        setState(4);
                        return;
                    case 17:
                        fromPause = menu == 1;
                        setState(5);
                        return;
                    case 18:
                        setState(6);
                        return;
                    case 19:
                        popupVisible = true;
                        return;
                    case 22:
                        setState(8);
                        return;
                    case 23:
                        popupVisible = true;
                        return;
                    // Item 32 toggles sound, and turning it on plays clip 5.
                    case 32:
                        stateTicks = 0;
                        if (soundEnabled) {
                            stopSound();
                        }

                        soundEnabled = !soundEnabled;
                        if (soundEnabled) {
                            playSound(5);
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static void drawLogo() {
        setState(2);
    }

    /**
     * State 18 loads the images and the censored flag and then moves to 0. State 0 shows the logo,
     * loads the font, string table 0 and Platform on its first frame, and moves to 21 at frame 20.
     */
    private static void drawBoot() throws Exception {
        if (redraw) {
            beginOffscreen();
            if (screenState == 18) {
                logoImage = Image.createImage("/logo.png");
                newImage = Image.createImage("/new.png");
                String censoredProperty = GLoftASCR.instance.getAppProperty("GL-Censored");
                censored = censoredProperty != null && censoredProperty.equals("true");

                setState(0);
                stateTicks = 0;
            }

            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            graphics.drawImage(logoImage, 64, 80, 3);
            redraw = false;
            endOffscreen();
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backBuffer, 0, 0, 0);
        if (screenState == 0) {
            if (stateTicks == 1) {
                spriteSheets = new SpriteSheet[10];
                loadFonts();
                loadStringTables(0);
                Platform.init(GLoftASCR.instance);
                return;
            }
            if (stateTicks == 20) {
                stateTicks = 0;
                logoImage = null;
                setState(21);
            }
        }
    }

    /**
     * Sound prompt: back turns sound off, and confirm turns it on and queues clip 0. stateTicks is
     * held at 0, so the screen waits until a key is pressed.
     */
    private static void drawIntroSplash() throws Exception {
        if (redraw) {
            beginOffscreen();
            if (splashImage == null) {
                logoImage = null;
                splashImage = Image.createImage("/splash.png");
            }

            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            font.layoutText(graphics, getString(0, 11), 64, 80, 3);
            redraw = false;
            endOffscreen();
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backBuffer, 0, 0, 0);
        if (keyDown(262144)) {
            soundEnabled = false;
            setState(20);
        } else if (keyDown(196640)) {
            soundEnabled = true;
            setState(20);
            pendingInit = true;
        }

        drawSoftKeys(getString(0, 26), getString(0, 25));
        stateTicks = 0;
    }

    /**
     * Shows the splash once, then frees it, with blinking prompt text until mask 65568 (codes -5
     * and 53). After that it loads sheets 2 and 1 from "/1" at ticks 10 and 15, reads the save at
     * 19 and enters the main menu at 20.
     */
    private static void drawTitleIntro() throws Exception {
        if (redraw) {
            beginOffscreen();
            drawBackgroundGradient();
            graphics.drawImage(splashImage, 64, 80, 3);
            redraw = false;
            splashImage = null;
            endOffscreen();
        }

        graphics.setClip(0, 0, 128, 160);
        graphics.drawImage(backBuffer, 0, 0, 0);
        if (!introDone) {
            if (stateTicks % 5 < 3) {
                font.drawText(graphics, getString(0, 20), 64, 120, 17);
            }

            if (keyDown(65568)) {
                introDone = true;
                stateTicks = 0;
            }
        } else {
            if (stateTicks > 0) {
                drawProgressBar(stateTicks, 20);
            }

            if (stateTicks == 10) {
                openResource("/1");
                spriteSheets[2] = loadSpriteBank(2, spriteVariants[2]);
            } else if (stateTicks == 15) {
                spriteSheets[1] = loadSpriteBank(1, spriteVariants[1]);
                closeResource();
            } else if (stateTicks == 19) {
                saveRecordStore(false);
                unlockedLevels = readByte(saveData, 13) + 1;
                saveFlag = readByte(saveData, 23);
            } else if (stateTicks > 19) {
                setState(2);
            }

            System.gc();
        }

        drawSoftKeys(null, null);
    }

    /**
     * State 21 first shows an image with text 10 while stateTicks climbs from -12 to 0, then pages
     * through messages 7 and 8, one page every 12 frames, and goes on to the sound prompt.
     */
    private static void drawStartupMessages() {
        if (redraw) {
            beginOffscreen();

            try {
                if (logoImage == null) {
                    // The negative start gives the picture 12 frames before paging begins.
                    stateTicks = -12;
                    logoImage = Image.createImage("/u.png");
                }

                if (splashImage == null) {
                    splashImage = Image.createImage("/splash.png");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            endOffscreen();
        }

        if (stateTicks <= 0) {
            if (redraw) {
                beginOffscreen();
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.drawImage(logoImage, 64, 50, 3);
                font.layoutText(graphics, getString(0, 10), 64, 80, 17);
                messageIndex = 7;
                redraw = true;
                endOffscreen();
            }

            if (stateTicks == 0) {
                redraw = true;
            }

            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(backBuffer, 0, 0, 0);
            return;
        }

        titleIndex = 0;
        multiPage = false;
        if (drawVersionedMessage()) {
            pageIndex = 0;
            if (messageIndex == 7) {
                messageIndex = 8;
                return;
            }

            setState(19);
            logoImage = null;
        }
    }

    public static final void drawBackgroundGradient() {
        graphics.setClip(0, 0, 128, 160);
        if (screenState == 21) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            return;
        }

        // Color channels in 8.8 fixed point, stepped per row from the bottom up.
        int red = 5120;
        int green = 16384;
        int blue = 22528;
        // The bottom row comes out as 20, 64 and 88, and the top row as about 156, 203 and 232.
        int row = 160;
        while (row-- > 0) {
            graphics.setColor((red >> 8 << 16) + (green >> 8 << 8) + (blue >> 8));
            graphics.fillRect(0, row, 128, 1);
            red += 220;
            green += 225;
            blue += 232;
        }
    }

    /**
     * Moves bannerOffset 10 px per frame toward bannerTarget and lands exactly once within 10, so
     * going from 160 to 0 takes 16 frames.
     */
    private static void updateBanner() {
        if (bannerTarget != bannerOffset) {
            int difference = bannerTarget - bannerOffset;
            if (difference > -10 && difference < 10) {
                bannerOffset = bannerTarget;
            } else {
                bannerOffset += difference > 0 ? 10 : -10;
            }
        }

        graphics.setClip(0, 0, 128, 160);
        if (bannerOffset > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, bannerOffset);
            graphics.fillRect(0, 160 - bannerOffset, 128, bannerOffset);
        }
    }

    /**
     * Clears any message, and sets the gauge to 47 px for a bonusTimer range of 280.
     */
    private static void resetMessages() {
        messageCursor = -1;
        messageRemaining = -1;
        rawMessage = null;
        displayMessage = null;
        gaugeBase = 47;
        gaugeLimit = 280;
    }

    /**
     * A sequence (messageRemaining >= 0) fetches one string per step from the level table; its
     * first character picks the heading ('3' selects text 49, anything else text 50) and is
     * dropped from the shown text. A single message (only messageCursor set) shows its string as
     * it stands. pauseTimer counts frames while a sequence is open.
     */
    private static void updateMessage() {
        if (messageRemaining >= 0) {
            ++pauseTimer;
            if (rawMessage == null) {
                rawMessage = getString(1 + levelIndex, messageCursor);
                displayMessage = null;
                if (rawMessage.charAt(0) == '3') {
                    displayMessage = "{" + getString(0, 49) + "}" + rawMessage.substring(1);
                } else {
                    displayMessage = "{" + getString(0, 50) + "}" + rawMessage.substring(1);
                }

                ++messageCursor;
                --messageRemaining;
            }
        } else if (messageCursor >= 0) {
            displayMessage = getString(1 + levelIndex, messageCursor);
        }

        if (displayMessage != null) {
            // A layout pass with null graphics only measures the text height for the box.
            int height = font.layoutText(null, displayMessage, 64, 4, 17);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, height + 2);
            graphics.setColor(16777215);
            graphics.drawRect(0, 0, 127, height + 1);
            font.layoutText(graphics, displayMessage, 64, 4, 17);
            if (stateTicks % 6 < 3) {
                spriteSheets[1].drawPart(graphics, 2, 0, 4, 156, 0, 0, 0);
            }
        }

        if (messageRemaining >= 0) {
            // Confirm needs pauseTimer above 2, so a press within two frames of a line appearing
            // is ignored. After the last line the sequence ends, the game resumes and the banners
            // open.
            if (pauseTimer > 2 && keyDown(196640)) {
                pauseTimer = 1;
                rawMessage = null;
                if (messageRemaining == 0) {
                    pauseTimer = 0;
                    messageCursor = -1;
                    bannerTarget = 0;
                    messageRemaining = -1;
                    displayMessage = null;
                    consumeKeys();
                }
            }
        } else if (messageCursor >= 0 && keyDown(196640)) {
            pauseTimer = 0;
            messageCursor = -1;
            displayMessage = null;
            consumeKeys();
        }
    }

    private static void drawHud() {
        // Energy fills three 9 px segments at x 18, 29 and 40, each worth a third of
        // maxEnergy[difficulty]. With 30 (a third is 10) and energy 25, two segments are full and
        // the third gets 4 px.
        int third = LayoutConstants.maxEnergy[difficulty] / 3;
        graphics.setClip(0, 0, 128, 20);
        graphics.setColor(10938111);
        int energy = Sprite.playerStats[3];
        if (energy > third * 2) {
            graphics.fillRect(40, 5, (energy - third - third) * 9 / third, 3);
            energy = third * 2;
        }

        if (energy > third) {
            graphics.fillRect(29, 5, (energy - third) * 9 / third, 3);
            energy = third;
        }

        if (energy > 0) {
            graphics.fillRect(18, 5, energy * 9 / third, 3);
        }

        spriteSheets[1].drawPart(graphics, 0, 0, 0, 0, 0, 0, 0);
        if (isSpecialLevel()) {
            drawGauge();
        }
    }

    /**
     * Levels 3 to 6 also show the gauge in the HUD.
     */
    public static final boolean isSpecialLevel() {
        return levelIndex == 3 || levelIndex == 4 || levelIndex == 5 || levelIndex == 6;
    }

    /**
     * Draws up to one status bar per sprite. Type-2 sprites in mood 1 get a cooldown bar that is
     * green above half the difficulty threshold and flashes red and white below it. A type-1
     * sprite in state 13 fills a fixed bar at 40,40 by timer over linkId. A type-0 sprite in state
     * 56 fills a bar by spawnTimer out of 40.
     */
    private static void drawSpriteStatus(Sprite sprite) {
        graphics.setClip(0, 0, 128, 160);
        if (sprite.type == 2 && sprite.mood == 1 && sprite.cooldown > 0) {
            int[] box = sprite.bounds;
            graphics.setColor(16777215);
            graphics.drawRect(box[0] - cameraX, box[1] - cameraY - 10, 21, 2);
            if (sprite.cooldown > LevelThresholds.thresholds[difficulty] >> 1) {
                graphics.setColor(65280);
            } else {
                int color = stateTicks % 2 == 0 ? 16711680 : 16777215;
                graphics.setColor(color);
            }

            // The width is the cooldown scaled to 20 px: with threshold 100 and cooldown 45 it is
            // 9 px.
            graphics.fillRect(box[0] - cameraX + 1, box[1] - cameraY - 9, sprite.cooldown * 20 / LevelThresholds.thresholds[difficulty], 1);
            return;
        }

        if (sprite.type == 1 && sprite.state == 13) {
            graphics.setColor(8355711);
            graphics.fillRect(40, 40, 40, 2);
            graphics.setColor(16777215);
            graphics.drawRect(39, 39, 41, 3);
            graphics.setColor(55296);
            graphics.fillRect(40, 40, sprite.timer * 40 / sprite.linkId, 2);
            return;
        }

        if (sprite.type == 0 && sprite.state == 56) {
            int[] box = sprite.bounds;
            graphics.setColor(16777215);
            graphics.drawRect(box[0] - cameraX, box[1] - cameraY - 20, 22, 2);
            graphics.setColor(16711680);
            graphics.fillRect(box[0] - cameraX + 1, box[1] - cameraY - 19, Sprite.spawnTimer * 20 / 40, 1);
        }
    }

    private static void drawGauge() {
        graphics.setClip(0, 0, 128, 160);
        spriteSheets[1].drawPart(graphics, 1, 0, 115, 80, 0, 0, 0);
        graphics.setClip(0, 0, 128, 160);
        // bonusTimer 0..280 maps to 0..47 px: green above 31, yellow above 15, red below. The bar
        // grows upward from y 76.
        int level = Sprite.bonusTimer * gaugeBase / gaugeLimit;
        if (level > gaugeBase * 2 / 3) {
            graphics.setColor(65280);
        } else if (level > gaugeBase / 3) {
            graphics.setColor(16776960);
        } else {
            graphics.setColor(16711680);
        }

        graphics.fillRect(116, 76 - level, 2, level);
    }

    /**
     * System.gc runs after every step, including steps 2 and 3, which load nothing.
     */
    private static void loadTileSheets(int step) throws Exception {
        if (step == 0) {
            openResource("/6");
            // Each level uses two tileBankTable entries, at levelIndex * 2 and * 2 + 1, so level 3
            // gets banks 2 and 3. Step 0 opens "/6" and step 1 closes it, so they must run in that
            // order.
            frontTileSheet = loadSpriteBank(tileBankTable[levelIndex * 2], tileBankVariants[tileBankTable[levelIndex * 2]]);
        } else if (step == 1) {
            backTileSheet = loadSpriteBank(tileBankTable[levelIndex * 2 + 1], tileBankVariants[tileBankTable[levelIndex * 2 + 1]]);
            closeResource();
        }

        System.gc();
    }

    /**
     * The buffer is created only once, but tilesDirty is set on every call: any off-screen drawing
     * overwrites the tile cache, so play must rebuild it.
     */
    private static void initBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(136, 168);
        }

        if (backBufferGraphics == null) {
            backBufferGraphics = backBuffer.getGraphics();
        }

        tilesDirty = true;
    }

    /**
     * Redirects graphics to the back buffer until endOffscreen. Calls must not nest, since a
     * second call would save the buffer's own Graphics as the screen.
     */
    private static void beginOffscreen() {
        initBackBuffer();
        savedGraphics = graphics;
        graphics = backBufferGraphics;
    }

    private static void endOffscreen() {
        graphics = savedGraphics;
    }

    // Redraws only the tile columns and rows that scrolled into view since the last frame.
    private static void updateTiles(int x, int y) {
        // For negative y the tile row is floored: y -5 becomes -13, and -13 / 8 gives -1 instead
        // of 0; y is restored afterwards.
        if (y < 0) {
            y -= 8;
        }

        int left;
        int drawLeft = left = x / 8;
        int right;
        int drawRight = right = (x + 128 - 1) / 8;
        int top = y / 8;
        int bottom = (y + 160 - 1) / 8;
        if (y < 0) {
            y += 8;
        }

        if (left < 0) {
            left = 0;
            drawLeft = 0;
        } else if (left > mapWidth - 1) {
            left = mapWidth - 1;
        }

        if (top < 0) {
            top = 0;
        } else if (top > mapHeight - 1) {
            top = mapHeight - 1;
        }

        // A partial horizontal shift draws only the newly exposed columns at full height, and
        // drawLeft or drawRight then narrows the row pass to the columns already valid. Scrolling
        // from columns 10-25 to 9-24 draws column 9 alone.
        if (!tilesDirty && (left != tileX0 || right != tileX1)) {
            if (right >= tileX0 && left <= tileX1) {
                if (left < tileX0) {
                    drawLeft = tileX0;
                    drawTileRange(left, top, tileX0 - 1, bottom);
                } else if (right > tileX1) {
                    drawRight = tileX1;
                    drawTileRange(tileX1 + 1, top, right, bottom);
                }
            } else {
                // With no overlap, as after a jump, the whole view is redrawn.
                tilesDirty = true;
            }
        }

        if (!tilesDirty && (top != tileY0 || bottom != tileY1)) {
            if (bottom >= tileY0 && top <= tileY1) {
                if (top < tileY0) {
                    drawTileRange(drawLeft, top, drawRight, tileY0 - 1);
                } else if (bottom > tileY1) {
                    drawTileRange(drawLeft, tileY1 + 1, drawRight, bottom);
                }
            } else {
                tilesDirty = true;
            }
        }

        if (tilesDirty) {
            tilesDirty = false;
            drawTileRange(left, top, right, bottom);
        }

        tileX0 = left;
        tileY0 = top;
        tileX1 = right;
        tileY1 = bottom;
        drawWrappedTiles(x, y);
    }

    /**
     * Tile (column, row) always lands in buffer cell (column % 17, row % 21), so the 17x21 cell
     * buffer works as a ring: column 20 goes to cell 3 at x 24.
     */
    private static void drawTileRange(int fromX, int fromY, int toX, int toY) {
        for (int column = fromX; column <= toX; ++column) {
            int bufferColumn = column % 17;
            for (int row = fromY; row <= toY; ++row) {
                int bufferRow = row % 21;
                drawTile(backBufferGraphics, bufferColumn * 8, bufferRow * 8, column, row);
            }
        }
    }

    // Copies the visible part of the wrapping tile buffer to the screen.
    private static void drawWrappedTiles(int x, int y) {
        // Negative y is wrapped into 0-167 first: y -5 gives 163.
        if (y < 0) {
            y = y % 168 + 168;
        }

        int startX = x % 136;
        int startY = y % 168;
        int endX = (x + 128) % 136;
        int endY = (y + 160) % 168;
        // When the view crosses the buffer's right edge (endX <= startX) the copy splits into two
        // columns, and likewise for rows, giving up to four pieces. x 100 gives startX 100 and
        // endX 92, so 36 px come from buffer x 100-135 and the other 92 from 0-91.
        if (endX > startX) {
            if (endY > startY) {
                drawImageClipped(startX, startY, 128, 160, 0, 0);
                return;
            }
            drawImageClipped(startX, startY, 128, 160 - endY, 0, 0);
            drawImageClipped(startX, 0, 128, endY, 0, 160 - endY);
            return;
        }
        if (endY > startY) {
            drawImageClipped(startX, startY, 128 - endX, 160, 0, 0);
            drawImageClipped(0, startY, endX, 160, 128 - endX, 0);
            return;
        }
        drawImageClipped(startX, startY, 128 - endX, 160 - endY, 0, 0);
        drawImageClipped(startX, 0, 128 - endX, endY, 0, 160 - endY);
        drawImageClipped(0, startY, endX, 160 - endY, 128 - endX, 0);
        drawImageClipped(0, 0, endX, endY, 128 - endX, 160 - endY);
    }

    private static void drawImageClipped(int sourceX, int sourceY, int width, int height, int destX, int destY) {
        setClip(destX, destY, width, height);
        graphics.drawImage(backBuffer, destX - sourceX, destY - sourceY, 0);
    }

    /**
     * Draws the back layer, then the front layer, into one cell. The back layer is indexed by
     * tileStride because its width can differ from that of the front layer. A byte of 133 draws
     * tile 5 flipped.
     */
    private static void drawTile(Graphics g, int x, int y, int column, int row) {
        int index = column + row * tileStride;
        if ((tileLayerBack[index] & 255) != 255) {
            int flip = 0;
            int tile = tileLayerBack[index] & 127;
            if ((tileLayerBack[index] & 128) != 0) {
                flip = 1;
            }
            backTileSheet.drawImagePart(g, tile, x, y, flip);
        }

        int frontIndex = column + row * mapWidth;
        if ((tileLayerFront[frontIndex] & 255) != 255) {
            int flip = 0;
            int tile = tileLayerFront[frontIndex] & 127;
            if ((tileLayerFront[frontIndex] & 128) != 0) {
                flip = 1;
            }
            frontTileSheet.drawImagePart(g, tile, x, y, flip);
        }
    }

    /**
     * Reuses the most recently freed slot first; when the array is full and no slot is free the
     * sprite is not stored. slotIndex -1 marks it as not tied to a save slot.
     */
    public static final void addSprite(Sprite sprite) {
        sprite.slotIndex = -1;
        if (freeSlotCount > 0) {
            sprites[freeSlots[--freeSlotCount]] = sprite;
            return;
        }

        if (spriteCount >= maxSprites) {
            return;
        }

        sprites[spriteCount++] = sprite;
    }

    /**
     * Frees the slot for reuse and marks its save slot -1 in spriteSlotMap; null or unknown
     * sprites are ignored.
     */
    public static final void removeObject(Sprite sprite) {
        if (sprite == null) {
            return;
        }

        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i] == sprite) {
                if (sprite.slotIndex != -1) {
                    spriteSlotMap[sprite.slotIndex] = -1;
                }

                sprites[i].resetAll();
                sprites[i] = null;
                freeSlots[freeSlotCount++] = i;
                return;
            }
        }
    }

    /**
     * Checks player first, then the slots in index order, and returns the first match or null.
     */
    public static final Sprite findSprite(int kind) {
        if (player != null && player.kind == kind) {
            return player;
        }

        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i] != null && sprites[i].kind == kind) {
                return sprites[i];
            }
        }

        return null;
    }

    /**
     * State and frame are cut to bytes and x and y to shorts, so coordinates outside -32768 to
     * 32767 do not survive a save.
     */
    public static final void saveSprite(Sprite sprite, int slot) {
        spriteSaveData[slot * 14] = (byte) sprite.state;
        spriteSaveData[slot * 14 + 1] = (byte) sprite.frameIndex;
        writeShort(spriteSaveData, slot * 14 + 2, (short) sprite.x);
        writeShort(spriteSaveData, slot * 14 + 4, (short) sprite.y);
        writeInt(spriteSaveData, slot * 14 + 6, sprite.mood);
        writeInt(spriteSaveData, slot * 14 + 10, sprite.flags);
    }

    public static final void loadSprite(Sprite sprite, int slot) {
        sprite.state = spriteSaveData[slot * 14];
        sprite.frameIndex = spriteSaveData[slot * 14 + 1];
        sprite.x = readShort(spriteSaveData, slot * 14 + 2);
        sprite.y = readShort(spriteSaveData, slot * 14 + 4);
        sprite.mood = readInt(spriteSaveData, slot * 14 + 6);
        sprite.flags = readInt(spriteSaveData, slot * 14 + 10);
    }

    /**
     * levelData is a list of records, each a count byte followed by that many little-endian shorts
     * that become Sprite params. params is reused, so entries past count keep values from earlier
     * records. Each non-player record takes the next save slot in file order. A fresh load stores
     * the params, and a restore overwrites them with the saved values and skips slots marked -1.
     * The first type-0 record becomes player.
     */
    private static void loadLevel(boolean restore) {
        short[] params = new short[20];
        int position = 0;
        int slot = 0;
        while (position < levelData.length) {
            byte count = levelData[position++];
            for (int i = 0; i < count; ++i) {
                // The low byte is unsigned and the high byte signed, so bytes 0x34 and 0xFF give
                // -204.
                params[i] = (short) ((levelData[position++] & 255) + (levelData[position++] << 8));
            }

            Sprite sprite = new Sprite(params);
            if (sprite.type != 0) {
                sprite.slotIndex = slot++;
                if (!restore) {
                    saveSprite(sprite, slot - 1);
                    for (int i = 0; i < maxSprites; ++i) {
                        spriteSlotMap[i] = 0;
                    }
                } else {
                    if (spriteSaveData[(slot - 1) * 14] == -1) {
                        continue;
                    }
                    loadSprite(sprite, slot - 1);
                }
            }

            if (sprite.type == 0) {
                if (player == null) {
                    player = sprite;
                }
                continue;
            }
            addSprite(sprite);
            sprites[spriteCount - 1].slotIndex = slot - 1;
        }

        // The bonus timer starts full, matching gaugeLimit 280.
        Sprite.bonusTimer = 280;
    }

    /**
     * Empties every slot, the free list and player, and drops the camera override, so loadLevel
     * starts from an empty array.
     */
    public static final void clearSprites() {
        Sprite.reset();
        for (int i = 0; i < spriteCount; ++i) {
            if (sprites[i] != null) {
                sprites[i].resetAll();
                sprites[i] = null;
            }
        }

        spriteCount = 0;
        freeSlotCount = 0;
        player = null;
        cameraOverride = null;
    }

    private static void loadFonts() throws Exception {
        openResource("/1");
        font = loadSpriteBank(0, (byte) 1);
        closeResource();
    }

    /**
     * Levels 6 and 7 use set 3, the others set level % 3; a set's level data is entry 1 + set * 3,
     * so level 4 reads entry 4 of "/4".
     */
    private static void loadLevelData(int level) throws Exception {
        openResource(levelResourcePaths[level]);
        int set = level == 6 || level == 7 ? 3 : level % 3;
        levelData = readEntry(1 + set * 3);
        closeResource();
    }

    // Loads one part of the level per frame; returns true once everything is loaded.
    private static boolean stepLoading() {
        try {
            // Steps follow stateTicks, one per frame. 1 lets the title draw; 2 stores difficulty
            // and makes the buffer; 3 loads strings; 4 loads tile layers. 5-8 are loadTileSheets
            // steps 0-3, of which only 0 and 1 load. 9 loads level data, 10-18 load the seven "/2"
            // banks into sheets 3-9, and 19 builds the sprites.
            if (stateTicks == 1) {
                return false;
            }
            if (stateTicks == 2) {
                writeByte(saveData, 8, difficulty);
                stopSound();
                initBackBuffer();
                return false;
            }
            if (stateTicks == 3) {
                loadStringTables(1 + levelIndex);
                return false;
            }
            if (stateTicks == 4) {
                loadTileLayers(levelIndex);
                return false;
            }
            if (stateTicks < 9) {
                loadTileSheets(stateTicks - 5);
                return false;
            }
            if (stateTicks == 9) {
                loadLevelData(levelIndex);
                return false;
            }
            if (stateTicks == 10) {
                openResource("/2");
                return false;
            }
            if (stateTicks < 18) {
                // Tick 11 loads bank 0 into sheet 3, and tick 17 loads bank 6 into sheet 9.
                int bank = stateTicks - 11;
                int sheet = bank + 3;
                altSpriteFlag = bank == 1 || bank == 4;
                spriteSheets[sheet] = loadSpriteBank(bank, spriteVariants[sheet]);
                return false;
            }
            if (stateTicks == 18) {
                closeResource();
                return false;
            }
            if (stateTicks != 19) {
                return false;
            }

            Sprite.reset();
            loadLevel(false);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private static void clearAllResources() {
        clearSprites();
        // Sheets 0-2 stay loaded; sheets 3-9 and the two tile sheets belong to the level.
        // frontTileSheet and backTileSheet are used without null checks, so this must follow a
        // completed level load. Strings are unloaded for the current levelIndex.
        for (int i = 9; i >= 3; --i) {
            if (spriteSheets[i] != null) {
                spriteSheets[i].release();
                spriteSheets[i] = null;
            }
        }

        levelData = null;
        backTileSheet.release();
        backTileSheet = null;
        frontTileSheet.release();
        frontTileSheet = null;
        clearTileLayers();
        unloadBundle(1 + levelIndex);
        System.gc();
    }

    /**
     * resume true restarts from the checkpoint: sprites come from spriteSaveData, and when word 14
     * is nonzero the player's position, facing and stats come from saveData 16-32; stat 1 counts
     * the restart. resume false rebuilds from the level data and clears the checkpoint.
     */
    private static void startLevel(boolean resume) {
        stopSound();
        clearSprites();
        System.gc();
        loadLevel(resume);
        if (resume) {
            addStat(1);
            short checkpoint = readShort(saveData, 14);
            if (checkpoint != 0) {
                player.x = readShort(saveData, 16);
                player.y = readShort(saveData, 18);
                player.facingLeft = readShort(saveData, 20) == 1;
                stats[0] = readShort(saveData, 27);
                stats[2] = readShort(saveData, 29);
                stats[3] = readShort(saveData, 31) * 1000;
            } else {
                resetStats();
            }
        } else {
            resetStats();
            writeShort(saveData, 14, (short) 0);
        }

        resetGame();
        resetMessages();
        bannerOffset = 160;
        bannerTarget = 0;
        setState(8);
    }

    /**
     * A chunk holds a width byte, a height byte and then size - 2 tile bytes; reading one sets
     * mapWidth and mapHeight.
     */
    private static byte[] readTileChunk(int entry) throws Exception {
        int size = seekResource(entry);
        mapWidth = readStreamByte() & 255;
        mapHeight = readStreamByte() & 255;
        byte[] data = new byte[size - 2];
        readStreamFully(data, 0, data.length);
        return data;
    }

    /**
     * Entry 0 is the back layer shared by every set, and each set has its grid at 2 + set * 3 and
     * its front layer at 3 + set * 3. Layers already loaded are kept, so clearTileLayers must run
     * between levels.
     */
    private static void loadTileLayers(int level) throws Exception {
        openResource(levelResourcePaths[level]);
        int set = level == 6 || level == 7 ? 3 : level % 3;
        if (tileLayerBack == null) {
            tileLayerBack = readTileChunk(0);
            tileStride = mapWidth;
        }

        if (tileGrid == null) {
            tileGrid = readTileChunk(2 + set * 3);
        }

        if (tileLayerFront == null) {
            tileLayerFront = readTileChunk(3 + set * 3);
        }

        worldWidth = mapWidth * 8;
        worldHeight = mapHeight * 8;
        closeResource();
        for (int i = 0; i < tileGrid.length; ++i) {
            if (tileGrid[i] == -1) {
                tileGrid[i] = 0;
            }
        }
    }

    private static void clearTileLayers() {
        tileLayerBack = null;
        tileGrid = null;
        tileLayerFront = null;
        System.gc();
    }

    /**
     * Cells outside the map read as 20.
     */
    public static final int tileAt(int column, int row) {
        if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
            return tileGrid[column + row * mapWidth];
        }

        return 20;
    }

    /**
     * Writes outside the map are ignored.
     */
    public static final void setTile(int column, int row, int value) {
        if (column >= 0 && row >= 0 && column < mapWidth && row < mapHeight) {
            tileGrid[column + row * mapWidth] = (byte) value;
        }
    }

    /**
     * Reads from whichever archive is open, so openResource must come first.
     */
    private static SpriteSheet loadSpriteBank(int entry, byte variant) throws Exception {
        SpriteSheet bank = new SpriteSheet();
        bank.loadData(readEntry(entry), 0, variant);
        System.gc();
        return bank;
    }

    public static final SpriteSheet getSheet(int index) {
        return spriteSheets[index];
    }

    private static void loadStringTables(int table) throws Exception {
        openResource("/5");
        byte[] data = readEntry(table);
        closeResource();
        parseStrings(table, data);
    }

    private static void unloadBundle(int table) {
        unloadStrings(table);
    }

    /**
     * The format is 6 skipped bytes, a big-endian count short, then that many strings in the form
     * DataInputStream.readUTF reads. On an error the table is left unset or only partly filled.
     */
    static final void parseStrings(int table, byte[] data) {
        if (data == null) {
            return;
        }

        try {
            InputStream input = new ByteArrayInputStream(data);
            DataInputStream dataInput = new DataInputStream(input);
            dataInput.skip(6L);
            short count = dataInput.readShort();
            stringTables[table] = new String[count];
            for (int i = 0; i < count; ++i) {
                stringTables[table][i] = dataInput.readUTF();
            }

            dataInput.close();
            input.close();
        } catch (Exception ex) {
        }
    }

    static final void unloadStrings(int table) {
        for (int i = stringTables[table].length - 1; i >= 0; --i) {
            stringTables[table][i] = null;
        }

        stringTables[table] = null;
    }

    /**
     * A missing table or entry gives an empty string; an index past the table's end is not
     * checked.
     */
    static final String getString(int table, int index) {
        if (stringTables[table] == null) {
            return "";
        }

        if (stringTables[table][index] == null) {
            return "";
        }

        return stringTables[table][index];
    }

    /**
     * Writes store values little-endian and return the offset after the last byte written, so
     * writes can be chained; writeShort of 0x1234 stores 0x34 and then 0x12.
     */
    static final int writeByte(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        return offset;
    }

    static final int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) (value & 255);
        buffer[offset++] = (byte) (value >>> 8 & 255);
        return offset;
    }

    static final int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 255);
        buffer[offset++] = (byte) (value >>> 8 & 255);
        buffer[offset++] = (byte) (value >>> 16 & 255);
        buffer[offset++] = (byte) (value >>> 24 & 255);
        return offset;
    }

    static final byte readByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    /**
     * The result is signed: bytes FF 7F give 32767 and 00 80 give -32768.
     */
    static final short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset++] & 255) + ((buffer[offset] & 255) << 8));
    }

    static final int readInt(byte[] buffer, int offset) {
        return (buffer[offset++] & 255) + ((buffer[offset++] & 255) << 8) + ((buffer[offset++] & 255) << 16) + ((buffer[offset] & 255) << 24);
    }

    // Opens a packed resource archive and reads its segment index.
    static final void openResource(String name) throws Exception {
        // Opening the archive already open does nothing, so several loads from one archive share
        // its stream and position.
        if (resourceBase != null && name.compareTo(resourceBase) == 0) {
            return;
        }

        if (resourceStream != null) {
            closeResource();
        }

        resourceBase = name;
        // Names start with '/', so Class.getResourceAsStream reads them as absolute resource
        // paths.
        resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase);
        // The header is the entry count, the segment count, and the first entry index of each
        // segment, all 16-bit little-endian.
        entryCount = (short) readStreamShort();
        segmentCount = (short) readStreamShort();
        segmentStarts = new short[segmentCount];
        for (int i = 0; i < segmentCount; ++i) {
            segmentStarts[i] = (short) readStreamShort();
        }

        currentSegment = 0;
        readSegmentTable();
    }

    /**
     * Reads count + 1 offsets for the current segment, entry i spanning offsets i to i + 1.
     * Segment starts 0, 40 and 70 with 100 entries give counts 40, 30 and 30.
     */
    private static void readSegmentTable() throws Exception {
        int count;
        if (currentSegment == segmentCount - 1) {
            count = entryCount - segmentStarts[currentSegment];
        } else {
            count = segmentStarts[currentSegment + 1] - segmentStarts[currentSegment];
        }
        entryOffsets = new int[count + 1];
        for (int i = 0; i < count + 1; ++i) {
            entryOffsets[i] = readStreamInt();
        }
    }

    static final void closeResource() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }

        streamPosition = 0;
        System.gc();
    }

    /**
     * Picks the last segment whose first entry is not above entry; segments after 0 live in files
     * named base.1, base.2 and so on. Changing segment reopens the stream, and for segment 0 skips
     * the header again. One byte before each entry is read and dropped, so offsets 10 and 25 give
     * 14 bytes starting at 11.
     */
    static final int seekResource(int entry) throws Exception {
        int segment;
        for (segment = segmentCount - 1; segment >= 0 && segmentStarts[segment] > entry; --segment) {
        }

        if (currentSegment != segment) {
            currentSegment = segment;
            closeResource();
            if (currentSegment == 0) {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase);
                readStreamShort();
                readStreamShort();
                for (int i = 0; i < segmentCount; ++i) {
                    readStreamShort();
                }
            } else {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase + "." + currentSegment);
            }

            readSegmentTable();
        } else if (resourceStream == null) {
            if (currentSegment == 0) {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase);
            } else {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase + "." + currentSegment);
            }
        }

        int local = entry - segmentStarts[currentSegment];
        int offset = entryOffsets[local];
        int size = entryOffsets[local + 1] - entryOffsets[local] - 1;
        skipTo(offset);
        readStreamByte();
        return size;
    }

    static final byte[] readEntry(int entry) throws Exception {
        byte[] data = new byte[seekResource(entry)];
        readStreamFully(data, 0, data.length);
        return data;
    }

    /**
     * Streams cannot seek back, so moving backward reopens the file and skips from 0, while moving
     * forward skips only the difference; positions are file offsets counted by streamPosition.
     */
    static final void skipTo(int position) throws Exception {
        if (streamPosition == position) {
            return;
        }

        if (streamPosition > position) {
            closeResource();
            if (currentSegment == 0) {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase);
            } else {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase + "." + currentSegment);
            }
        } else {
            position -= streamPosition;
        }

        skipBytes(position);
    }

    /**
     * Skips by reading into a shared 256-byte buffer, in full chunks and then a remainder.
     */
    static final void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }

        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }

        while (count > 256) {
            readStreamFully(skipBuffer, 0, 256);
            count -= 256;
        }

        if (count > 0) {
            readStreamFully(skipBuffer, 0, count);
        }
    }

    /**
     * End of stream returns -1 without advancing streamPosition.
     */
    static final int readStreamByte() throws Exception {
        int value;
        if ((value = resourceStream.read()) >= 0) {
            ++streamPosition;
        }

        return value;
    }

    /**
     * Unsigned little-endian, from 0 to 65535.
     */
    static final int readStreamShort() throws Exception {
        return (readStreamByte() & 255) | ((readStreamByte() & 255) << 8);
    }

    static final int readStreamInt() throws Exception {
        return (readStreamByte() & 255) + ((readStreamByte() & 255) << 8) + (((readStreamByte() & 255) << 16)
                | ((readStreamByte() & 255) << 24));
    }

    /**
     * Loops until length bytes have arrived, then advances streamPosition by the full length.
     */
    static final int readStreamFully(byte[] buffer, int offset, int length) throws Exception {
        int position = offset;
        int remaining = length;
        while (remaining > 0) {
            int read = resourceStream.read(buffer, position, remaining);
            remaining -= read;
            position += read;
        }

        streamPosition += length;
        return length;
    }

    private static String getMenuLabel(int menu, int item) {
        return getString(0, menuItems[menu][item]);
    }

    /**
     * Menu 2 draws one numbered entry per unlocked level from its single label. Other menus leave
     * out item 5 in menus 0 and 3 when Platform is disabled and draw it with font image 1 when
     * enabled, add the sound state to item 32, and frame the cursor item with > and <.
     */
    private static void drawMenuItems(int menu, int x, int y) {
        if (menu == 2) {
            font.drawText(graphics, getString(0, 21), x, y - 15, 17);
            for (int level = 0; level < unlockedLevels; ++level) {
                String label = getMenuLabel(menu, 0) + (level + 1);
                if (cursorIndex == level) {
                    label = ">" + label + "<";
                }

                font.drawText(graphics, label, x, y, 17);
                y += 12;
            }

            drawSoftKeys(getString(0, 28), getString(0, 25));
            return;
        }

        for (int item = 0; item < menuItems[menu].length; ++item) {
            if (menu != 0 && menu != 3 || Platform.enabled || menuItems[menu][item] != 5) {
                String label = getMenuLabel(menu, item);
                if (menu != 0 && menu != 3 || !Platform.enabled || menuItems[menu][item] != 5) {
                    font.imageIndex = 0;
                } else {
                    font.imageIndex = 1;
                }

                if (cursorIndex == item) {
                    label = ">" + label;
                }

                if (menuItems[menu][item] == 32) {
                    label += ":" + (soundEnabled ? getString(0, 30) : getString(0, 31));
                }

                if (cursorIndex == item) {
                    label += "<";
                }

                font.drawText(graphics, label, x, y, 17);
                y += 12;
            }
        }

        if (!popupVisible) {
            if (menu == 4) {
                drawSoftKeys(getString(0, 28), getString(0, 25));
                return;
            }

            drawBackground();
        }
    }

    /**
     * Moves cursorIndex by one with wraparound. Going back adds count - 1, which equals -1 modulo
     * count and keeps the value non-negative: with count 5 at item 0 it gives 4. 16388 joins the
     * masks for codes -1 and 50, and 33024 those for codes -2 and 56.
     */
    private static void moveCursor(int count) {
        if (count <= 0) {
            return;
        }

        if (keyDown(16388)) {
            cursorIndex += count - 1;
            redraw = true;
            // In menus 0 and 3 with Platform disabled, item 5 is skipped by one more step the same
            // way; drawMenuItems also leaves it out there. The pause screen (14) moves over menu 1.
            if ((menuId == 0 || menuId == 3) && screenState != 14 && !Platform.enabled && menuItems[menuId][cursorIndex %= count] == 5) {
                cursorIndex += count - 1;
            }
        } else if (keyDown(33024)) {
            ++cursorIndex;
            redraw = true;
            if ((menuId == 0 || menuId == 3) && screenState != 14 && !Platform.enabled && menuItems[menuId][cursorIndex %= count] == 5) {
                ++cursorIndex;
            }
        }
        cursorIndex %= count;
    }

    /**
     * write true stores all 200 bytes of saveData as record 1, adding the record if the store is
     * empty. write false loads record 1 into saveData when it exists and otherwise leaves saveData
     * unchanged.
     */
    public static final void saveRecordStore(boolean write) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("/assassin.sav", true);
            if (store.getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return;
                }

                store.addRecord(saveData, 0, 200);
            } else if (write) {
                store.setRecord(1, saveData, 0, 200);
            } else {
                store.getRecord(1, saveData, 0);
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception closeEx) {
            }
        }
    }

    // Maps a key code to its bit in the key masks.
    private static int keyCodeToMask(int keyCode) {
        // Codes 48-57 take bits 0-9 in order, which lets handleInput turn a mask back into a
        // number; any other code maps to 0 and is ignored.
        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    // Advances through a fixed key sequence; returns true once it is completed.
    private static boolean codeEntered() {
        // Expects the masks 2, 1, 4 and 64, from codes 49, 48, 50 and 54. Any other key resets to
        // the first mask, and that wrong press does not count as the first step. updateGame and
        // handleMenuInput share codeMask.
        if (keyDown(codeMask)) {
            if (codeMask == 2) {
                codeMask = 1;
            } else if (codeMask == 1) {
                codeMask = 4;
            } else if (codeMask == 4) {
                codeMask = 64;
            } else if (codeMask == 64) {
                codeMask = 2;
                return true;
            }
        } else if (anyKeyDown()) {
            codeMask = 2;
        }

        return false;
    }

    /**
     * Must run once at the end of every paint. It moves this frame's presses into keysDown and
     * clears them, which is what makes keyDown a one-frame edge test. frameCounter restarts
     * at 1 on a frame with a press. holdFrames restarts at 0 when the held set changes, then
     * counts frames while anything stays held.
     */
    public static final void endFrame() {
        if (keysDown != 0) {
            frameCounter = 0;
        }
        ++frameCounter;

        if (keysHeldPrev != keysHeld) {
            holdFrames = -1;
        }

        if (keysHeldPrev != 0) {
            ++holdFrames;
        }

        keysHeldPrev = keysHeld;
        keysDown = keysPressed;
        keysPressed = 0;
        keysReleased = 0;
    }

    protected final void keyPressed(int keyCode) {
        keysPressed |= keyCodeToMask(keyCode);
        // A press is also ORed into keysHeldPrev, so a key pressed and released between two frames
        // still reads as held by keyHeld for one frame.
        keysHeldPrev |= keysPressed;
        keysHeld |= keysPressed;
    }

    /**
     * Removes released bits from keysHeld only; keysHeldPrev follows at the next endFrame, so
     * keyHeld still reports the key for the rest of this frame.
     */
    protected final void keyReleased(int keyCode) {
        keysReleased |= keyCodeToMask(keyCode);
        keysHeld &= ~keysReleased;
    }

    /**
     * Reads keysHeldPrev, the held set copied at the last endFrame plus presses since then, so the
     * answer stays stable for the whole frame.
     */
    public static final boolean keyHeld(int mask) {
        return (keysHeldPrev & mask) != 0;
    }

    /**
     * Tests keysDown, which holds only the keys pressed since the previous endFrame. It is
     * therefore true for exactly one frame per press; keyHeld is the test for a key kept down.
     */
    public static final boolean keyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    public static final boolean anyKeyDown() {
        return keysDown != 0;
    }

    /**
     * Forgets all key state, including keys still physically held, which count as held again only
     * after their next press.
     */
    public static final void consumeKeys() {
        keysHeld = 0;
        keysHeldPrev = 0;
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
    }
}
