/*
 * Runs one game object per tick. integrate moves it in 8.8 fixed point and then hands off by type
 * to one of ten per-type state machines. Type 0 reads input and owns playerStats. update draws the
 * current cell and advances the animation. Tile collision goes through computeFloorOffset and
 * resolveTiles, which store their results in static fields that later checks in the same tick
 * read, so resolveTiles has to run before anything looks at footTile, onGround or the wall fields.
 * Static fields such as supportSprite, alertTimer, spotted and playerStats are shared by all
 * sprites, and other sprites act on GameCanvas.player through setState, interact and freeze.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Implements the two constant interfaces to reach their tables. Each use in this class indexes
 * maxEnergy or thresholds by GameCanvas.difficulty, so one difficulty value selects both the
 * player's energy cap and a guard's starting cooldown.
 */
public final class Sprite implements LayoutConstants, LevelThresholds {
    // position in 8.8 fixed point
    public int fixedX;
    public int fixedY;
    /**
     * Bit meanings used in this class: 1 mirrors the sprite and is rewritten from facingLeft at
     * the end of integrate, 16 draws only while isOnScreen passes, 64 pauses advanceAnim, and 128
     * hides the sprite in update. 256 marks a sprite that another sprite's ridingOn points to, and
     * 32 is set together with 128 for type 5 and cleared again when a linked sprite is revealed.
     */
    public int flags;
    /**
     * Written by setState only when the state really changes. The player checks it to return to
     * crouch (40) after a roll, and to tell whether a ledge hang was entered from state 31.
     */
    public int prevState = -1;
    /**
     * A follow-up state queued during player states 33 and 34 and applied when the current
     * animation ends. -1 means nothing is queued.
     */
    public int nextState = -1;
    public int state = -1;
    public int frameIndex;
    /**
     * The sign of frameTick selects how the sprite is drawn and measured. Zero or more means an
     * animated cell from sequence state at frameIndex. A negative value falls back to a whole
     * image indexed by state, or to a single frame indexed by frameIndex when state is also
     * negative.
     */
    public int frameTick;
    /**
     * World-space boxes as {left, top, right, bottom} with inclusive edges, rebuilt by
     * updateBounds from the sheet's box 0 and box 1 plus the sprite position. Several callers
     * treat a hitBounds with left equal to right as no live hitbox.
     */
    public int[] bounds;
    public int[] hitBounds;
    /**
     * bounds widened by 15 px on each side and 10 px above and below. isOnScreen tests it against
     * the camera box so that sprites just off the edge still count as visible.
     */
    public int[] expandedBounds;
    /**
     * Set by setState and by updateItem each tick. integrate and interact refresh the boxes only
     * when it is set, and updateBounds clears it.
     */
    public boolean dirty;
    public SpriteSheet sheet;
    /**
     * Child sprite, usually a type 6 prompt or effect created by spawnAt. detachChild clears its
     * boxes as well as the reference, while the plain assignments to null used in many states drop
     * only the reference.
     */
    public Sprite spawned;
    /**
     * Sprite this one is attached to. setRiding keeps bit 256 on the far side in step. Doors and
     * blocks also assign it directly from findSprite, and then no bit is set.
     */
    public Sprite ridingOn;
    /**
     * Velocity in 8.8 units per tick, so 256 is one pixel a tick and the 2048 cap in integrate is
     * eight. The accel fields are added to velocity once in integrate and then cleared, so a state
     * has to set them again every tick it wants them.
     */
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    /**
     * Whole-pixel position. For the player and guards y is the foot line, because land, startFall
     * and the floor probes all work from it. y grows downward.
     */
    public int x;
    public int y;
    public boolean hit = false;
    /**
     * Coarse distance from the camera centre in steps of 64 px across and 80 px down, written by
     * isOnScreen. A value of 2 or more counts as off screen. It starts at 10 so a sprite reads as
     * far until isOnScreen runs, and createSpawn sets 0 for new children.
     */
    public int distance = 10;
    public boolean facingLeft;
    /**
     * Copied from data[1] and written to the save record by updateCheckpoint.
     */
    public int kind;
    public int type;
    /**
     * Save slot used by updateCheckpoint. Sprites whose value is -1 are skipped when saving.
     */
    public int slotIndex;
    public int layer;
    /**
     * For the player: 2 is the resting value, 1 is held while alertTimer runs, 0 comes from
     * interact 32 when a guard is within 75 px, and bit 4 is a one-tick flag that suppresses the
     * attack input. For guards: 0 is the calm patrol value and 1 means engaged.
     */
    public int mood;
    /**
     * Category from pickThreat, 0 to 7, recomputed at the start of every updateGuard tick.
     */
    public int threat;
    /**
     * For guards a durability count that starts at the difficulty threshold and drops by 20, 40 or
     * 200 per hit, down to a knockout at zero or below. For the player it is set to 3 by several
     * contacts.
     */
    public int cooldown;
    /**
     * Set while a guard walks its patrol in state 3 or 25. chasePlayer reads it when giving up, to
     * pick which patrol state to go back to.
     */
    private boolean returning = false;
    public int timer;
    /**
     * Counts up while a guard holds threat 5 and is reset to -1 when the player blocks an attack.
     * It is passed along as interact's state argument from checkAttackHit.
     */
    private int strafeTicks;
    /**
     * linkId, target, link2 and attachedId hold ids looked up with GameCanvas.findSprite, or small
     * mode values. Their meaning depends on type, as the constructor's per-type copying from data
     * shows.
     */
    public int linkId;
    public int target;
    public int link2;
    private int attachedId;
    /**
     * Skips all damage in tryHurtPlayer and the fall damage in land. Together with cameraFast it
     * turns updatePlayer into free 20-pixel steps.
     */
    public static boolean invincible;
    /**
     * Scratch box shared by every call to inRange. The result is read straight away by
     * containsPoint, so the box is only valid during that call.
     */
    private static int[] rangeRect = new int[4];
    /**
     * Player stats created by the type 0 constructor. Index 3 is energy: tryHurtPlayer takes 1, a
     * pickup in updateItem adds 2, and fall damage in interact 21 subtracts rows fallen beyond 8.
     */
    public static byte[] playerStats;
    /**
     * A block the player stands on, or is climbing onto. Where the player would start falling, it
     * counts as ground whenever onGround is false.
     */
    public static Sprite supportSprite;
    /**
     * Hand-off slot: createSpawn stores the new sprite here and spawnAt moves it into spawned,
     * then clears it.
     */
    public static Sprite lastSpawned;
    /**
     * Guard currently in engage state 5 or 26. Patrol, falling and recovery code clear it.
     */
    public static Sprite attackingEnemy;
    /**
     * Centre of the box left by the most recent resolveTiles call, of whatever sprite made it.
     * setStateAligned's centring flags move this sprite onto that point.
     */
    private static int centerX;
    private static int centerY;
    // tiles sampled around the sprite by computeFloorOffset and resolveTiles
    private static int headTile;
    private static int headTileBelow;
    private static int footTileAbove;
    private static int footTile;
    private static int footTileBelow;
    private static int leftWallTile;
    private static int rightWallTile;
    private static int footTileLeft;
    private static int footTileRight;
    /**
     * Rows of wall counted from the row where the side scan first met a wall tile of 18 or more,
     * down to the lowest scanned row, inclusive.
     */
    private static int leftWallHeight;
    private static int rightWallHeight;
    /**
     * Set by computeFloorOffset when the foot tile is 10 or more and is not 18.
     */
    public static boolean onGround;
    private static boolean blockedLeft;
    private static boolean blockedRight;
    /**
     * Cleared by computeFloorOffset when a slope, a ramp or a one-row step explains the floor.
     * resolveTiles then skips pushing the sprite out of a side wall.
     */
    private static boolean needsAdjust;
    /**
     * True when the sprite moves vertically or stands on a slope tile. resolveTiles only snaps y
     * to the floor or ceiling when it is set.
     */
    private static boolean onSlope;
    /**
     * Maps type to the sheet id passed to GameCanvas.getSheet. Types 7 and 8 share an entry.
     */
    public static final int[] sheetIds = new int[]{2, 3, 4, 5, 6, 7, 8, 9, 9, 1};
    /**
     * Target for every draw call made by draw. It has to be set before any sprite's update runs.
     */
    public static Graphics graphics;
    /**
     * A positive value is a hit-stop count during which update does not advance the animation.
     * When it reaches 0 it is pushed to -1, and freeze ignores requests until clearFreeze brings
     * it back to 0.
     */
    private int freezeTimer = 0;
    /**
     * Set when a guard starts to notice the player, and cleared when a guard is taken down or
     * recovers. The player cannot use a door while it is set.
     */
    public static boolean spotted = false;
    /**
     * Ticks of protection after a hit. tryHurtPlayer sets 20 and updatePlayer counts it down one a
     * tick.
     */
    public static int damageCooldown;
    /**
     * Foot y when the player entered fall state 20. land and interact 21 measure the drop in
     * 8-pixel rows from it.
     */
    private static int fallStartY;
    private static int fallTicks;
    /**
     * Ticks spent in walk state 8, reset by tryWalk on entry. A tall wall is only climbed after
     * more than 2 ticks of walking into it.
     */
    private static int walkTicks;
    /**
     * Per-tick permissions, all cleared at the top of each player update and re-enabled by the
     * state cases and by tryStopMove. The input section at the end of updatePlayer reads them.
     */
    private static boolean allowLedgeGrab;
    private static boolean allowJump;
    private static boolean allowAttack;
    private static boolean allowLedgeReach;
    private static boolean allowWallJump;
    /**
     * Set when attack is pressed during state 32. After frame 8 it turns into a leap.
     */
    private static boolean attackQueued;
    /**
     * Reserve on the special level: while positive it counts down one a tick, and at zero
     * tryHurtPlayer is called every tick. Trap state 7 refills it by 6 per tick of contact, capped
     * at GameCanvas.gaugeLimit.
     */
    public static int bonusTimer;
    public static boolean cameraFast = false;
    /**
     * Guards set it to 30 on each chase or pin tick. While it runs the player is held at mood 1
     * and doors and some blocks refuse the player.
     */
    public static int alertTimer;
    public static Sprite trackedEnemy = null;
    /**
     * Button-mash meter for a type 1 sprite in state 10, filled by countPresses.
     */
    public static int spawnTimer;

    /**
     * Drops the boxes and the child. updateBounds allocates new arrays the next time it runs on
     * this sprite.
     */
    final void resetAll() {
        this.bounds = null;
        this.hitBounds = null;
        this.expandedBounds = null;
        this.spawned = null;
    }

    /**
     * Clears bit 256 on the old mount first (-257 is every bit except 256), so no sprite keeps the
     * mark after being left. A null argument just dismounts.
     */
    final void setRiding(Sprite sprite) {
        if (this.ridingOn != null) {
            this.ridingOn.flags &= -257;
            this.ridingOn = null;
        }
        if (sprite != null) {
            this.ridingOn = sprite;
            sprite.flags |= 256;
        }
    }

    final void setState(int newState) {
        // Records fallStartY only on the player's first entry into state 20, so repeated calls
        // while already falling keep the original take-off height.
        if (this.type == 0 && newState == 20 && this.state != 20) {
            fallStartY = this.y;
        }
        // Asking for the current state again changes nothing, so the running animation is not
        // restarted. A real change rewinds to frame 0, clears pause bit 64 and marks the boxes
        // dirty.
        if (newState != this.state) {
            this.prevState = this.state;
            this.state = newState;
            this.frameIndex = 0;
            this.frameTick = 0;
            this.flags &= -65;
            this.dirty = true;
        }
    }

    /**
     * True only on the last frame of the sequence and, for a timed frame, on its last tick.
     * Example: a 4-frame sequence with duration 3 is done at frameIndex 3, frameTick 2. A
     * zero-duration last frame counts as done as soon as it is reached.
     */
    final boolean isAnimDone() {
        if (this.frameIndex != this.sheet.getSequenceLength(this.state) - 1) {
            return false;
        }
        int duration;
        if ((duration = this.sheet.getCellDuration(this.state, this.frameIndex)) != 0 && this.frameTick != duration - 1) {
            return false;
        }
        return true;
    }

    final void draw(int cameraX, int cameraY) {
        if (this.sheet == null) {
            return;
        }
        // Sprite types other than 0, 2 and 5 lose the mirror bit before drawing, so only those
        // three ever draw flipped.
        if (this.type != 0 && this.type != 2 && this.type != 5) {
            this.flags &= -2;
        }
        if (this.frameTick >= 0) {
            this.sheet.drawCell(graphics, this.state, this.frameIndex, this.x, this.y, this.flags, cameraX, cameraY);
            return;
        }
        if (this.state >= 0) {
            this.sheet.drawImagePart(graphics, this.state, this.x, this.y, this.flags);
            return;
        }
        if (this.frameIndex >= 0) {
            this.sheet.drawFrame(graphics, this.frameIndex, this.x, this.y, this.flags, cameraX, cameraY);
        }
    }

    final void advanceAnim() {
        // Bit 64 and a negative frameTick both keep the frame still. A cell with duration 0 is
        // held forever.
        if ((this.flags & 64) == 0 && this.sheet != null && this.frameTick >= 0) {
            int duration;
            if ((duration = this.sheet.getCellDuration(this.state, this.frameIndex)) == 0) {
                return;
            }
            // Each frame shows for exactly its duration in ticks. With duration 3 the tick goes 1,
            // 2, then reaches 3, which resets it to 0 and moves to the next frame.
            this.frameTick++;
            if (duration > this.frameTick) {
                return;
            }
            this.frameTick = 0;
            this.frameIndex++;
            // Wrapping back to frame 0 also clears any freeze, so a looping animation ends a
            // hit-stop.
            if (this.frameIndex >= this.sheet.getSequenceLength(this.state)) {
                this.frameIndex = 0;
                clearFreeze();
            }
        }
    }

    public final int[] updateBounds() {
        // Types 38, 6 and 7 keep the fixed boxes the constructor built from level data, and this
        // method returns them unchanged.
        if (this.type != 38 && this.type != 6 && this.type != 7) {
            this.dirty = false;
            if (this.bounds == null) {
                this.bounds = new int[4];
                this.hitBounds = new int[4];
                this.expandedBounds = new int[4];
            }
            if (this.sheet != null) {
                // The frameTick and state signs choose the same source as draw, so the box matches
                // what is drawn. hitBounds always comes from box index 1.
                if (this.frameTick >= 0) {
                    this.sheet.getCellBounds(this.bounds, this.state, this.frameIndex, 0, this.flags, 0, 0);
                } else if (this.state >= 0) {
                    this.sheet.getImageBounds(this.bounds, this.state, this.flags);
                } else if (this.frameIndex >= 0) {
                    this.sheet.getFrameBounds(this.bounds, this.frameIndex, 0, this.flags, 0, 0);
                }
                if (this.frameTick >= 0) {
                    this.sheet.getCellBounds(this.hitBounds, this.state, this.frameIndex, 1, this.flags, 0, 0);
                } else {
                    this.sheet.getFrameBounds(this.hitBounds, this.state, 1, this.flags, 0, 0);
                }
            }
            // The sheet gives offsets relative to the sprite origin. Adding x and y turns them
            // into world coordinates, for example offsets {-8,-30,8,0} at (100,200) become
            // {92,170,108,200}.
            this.bounds[0] += this.x;
            this.bounds[1] += this.y;
            this.bounds[2] += this.x;
            this.bounds[3] += this.y;
            this.hitBounds[0] += this.x;
            this.hitBounds[1] += this.y;
            this.hitBounds[2] += this.x;
            this.hitBounds[3] += this.y;
            this.expandedBounds[0] = this.bounds[0] - 15;
            this.expandedBounds[1] = this.bounds[1] - 10;
            this.expandedBounds[2] = this.bounds[2] + 15;
            this.expandedBounds[3] = this.bounds[3] + 10;
        }
        return this.bounds;
    }

    /**
     * Edges are inclusive, so boxes that only share a border line still intersect. A box whose
     * left equals right and whose top equals bottom is a single point and never intersects
     * anything, which is why empty hit boxes from the sheet never register contact.
     */
    static final boolean intersects(int[] first, int[] second) {
        if (first[0] > second[2]) {
            return false;
        }
        if (first[2] < second[0]) {
            return false;
        }
        if (first[1] > second[3]) {
            return false;
        }
        if (first[3] < second[1]) {
            return false;
        }
        if (first[0] == first[2] && first[1] == first[3]) {
            return false;
        }
        if (second[0] == second[2] && second[1] == second[3]) {
            return false;
        }
        return true;
    }

    /**
     * Inclusive on all four edges.
     */
    static final boolean containsPoint(int px, int py, int[] rect) {
        if (px < rect[0]) {
            return false;
        }
        if (px > rect[2]) {
            return false;
        }
        if (py < rect[1]) {
            return false;
        }
        if (py > rect[3]) {
            return false;
        }
        return true;
    }

    public final boolean isOnScreen() {
        // The camera is offset by 64 and 80 to reach its centre, which implies a view of about 128
        // by 160 px. Example: dx 100 and dy 30 give 1 + 0 = 1, so the box test still runs; dx 130
        // gives 2 and returns false early.
        int dx = this.x - (GameCanvas.cameraX + 64);
        int dy = this.y - (GameCanvas.cameraY + 80);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        this.distance = dx / 64 + dy / 80;
        if (this.distance >= 2) {
            return false;
        }
        // Bounds are refreshed here, so a true result also leaves current boxes behind. Type 6 is
        // visible when it touches the player rather than the camera.
        updateBounds();
        if (this.type == 6) {
            if (this.bounds == null) {
                return true;
            }
            return intersects(GameCanvas.player.bounds, this.bounds);
        }
        return intersects(GameCanvas.cameraBounds, this.expandedBounds);
    }

    public Sprite() {
    }

    /**
     * Bit 1 keeps the old state while aligning, using the old box, and switches state afterwards.
     * Bits 4 and 8 set x: 4 centres on centerX and 8 snaps to a column centre (x 21 becomes 21 -
     * (5 - 4) = 20). Bits 8192, 16384, 256, 32 and 1024 set y, checked in that order. Example 36
     * is 32|4, centring both axes.
     */
    private void setStateAligned(int newState, int alignFlags) {
        if ((alignFlags & 1) == 0) {
            setState(newState);
            updateBounds();
        }
        if ((alignFlags & 4) != 0) {
            int midX = this.bounds[0] + this.bounds[2] >> 1;
            this.x += centerX - midX;
        } else if ((alignFlags & 8) != 0) {
            this.x -= this.x % 8 - 4;
        }
        if ((alignFlags & 8192) != 0) {
            // Puts the foot line on the last pixel of the row above the one holding the box
            // bottom. Bottom 45 gives 45/8*8 - 1 = 39. Bit 16384 first adds 4, so it rounds to the
            // nearer row edge: 45 gives 49/8*8 - 1 = 47.
            this.y = this.bounds[3] / 8 * 8 - 1;
        } else if ((alignFlags & 16384) != 0) {
            this.y = (this.bounds[3] + 4) / 8 * 8 - 1;
        } else if ((alignFlags & 256) != 0) {
            this.y = this.bounds[1] / 8 * 8 - 1;
        } else if ((alignFlags & 32) != 0) {
            int midY = this.bounds[1] + this.bounds[3] >> 1;
            this.y += centerY - midY;
        } else if ((alignFlags & 1024) != 0) {
            // Bit 1024 moves y down by its own distance to the box top, which doubles the gap
            // between foot line and top.
            this.y += this.y - this.bounds[1];
        }
        if ((alignFlags & 1) != 0) {
            setState(newState);
        }
    }

    /**
     * Centres the box (flags 36), drops 4 px so the next floor probe starts below the ledge, and
     * sets gravity 768, which is three pixels a tick squared.
     */
    private void startFall(int fallVelY) {
        setStateAligned(20, 36);
        this.y += 4;
        this.velY = fallVelY;
        this.accelY = 768;
    }

    public static final boolean tryHurtPlayer() {
        // A hit inside the 20-tick window or while invincible does nothing. Otherwise it starts a
        // new window and still returns true when energy is already 0, so callers play their hit
        // reaction either way.
        if (damageCooldown != 0 || invincible) {
            return false;
        }
        damageCooldown = 20;
        if (playerStats[3] > 0) {
            playerStats[3]--;
            GameCanvas.addStat(2);
        }
        return true;
    }

    private void blockPlayer() {
        int[] own = this.bounds;
        // Only acts when the player is in state 20 or lower and is moving into this sprite. The
        // player is placed with their box centres one half-width apart, which puts the edges
        // touching, and all horizontal motion is zeroed.
        if (intersects(GameCanvas.player.bounds, own) && GameCanvas.player.state <= 20) {
            if (GameCanvas.player.x <= this.x && GameCanvas.player.velX > 0) {
                GameCanvas.player.x = this.x - (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0]) / 2 - (own[2] - own[0]) / 2;
                GameCanvas.player.accelX = 0;
                GameCanvas.player.velX = 0;
                return;
            }
            if (GameCanvas.player.x > this.x && GameCanvas.player.velX < 0) {
                GameCanvas.player.x = this.x + (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0]) / 2 + (own[2] - own[0]) / 2;
                GameCanvas.player.accelX = 0;
                GameCanvas.player.velX = 0;
            }
        }
    }

    private boolean tryGrabLedge() {
        // Probes the row 4 px below the box top, one cell 2 px past the leading edge. Example:
        // facing right with top 36 and right edge 30 gives row 5, col 4 and inner col 3.
        int row = (this.bounds[1] + 4) / 8;
        int col;
        int innerCol;
        if (this.facingLeft) {
            innerCol = (col = (this.bounds[0] - 2) / 8) + 1;
        } else {
            innerCol = (col = (this.bounds[2] + 2) / 8) - 1;
        }
        int tile;
        // A ledge needs a solid tile (19 or above) in that cell, a free cell above it and a free
        // cell on the near side. The sprite then hangs with its foot line at the bottom of the row
        // above and x on the tile's near edge.
        if ((tile = GameCanvas.tileAt(col, row)) >= 19 && GameCanvas.tileAt(col, row - 1) <= 0 && GameCanvas.tileAt(innerCol, row) <= 0) {
            this.x = this.facingLeft ? col * 8 + 8 : col * 8;
            this.y = row * 8 - 1;
            // Tile 21 leads to state 43 rather than the hang in state 29.
            setState(tile == 21 ? 43 : 29);
            return true;
        }
        return false;
    }

    /**
     * Same as tryGrabLedge, but it probes 10 px ahead instead of 2. When not facing left it
     * looks one more column out. The ordinary ledge case clears keys and goes directly to state
     * 30.
     */
    private boolean tryReachLedge() {
        int row = (this.bounds[1] + 4) / 8;
        int col;
        int innerCol;
        if (this.facingLeft) {
            innerCol = (col = (this.bounds[0] - 10) / 8) + 1;
        } else {
            innerCol = (col = (this.bounds[2] + 10) / 8 + 1) - 1;
        }
        int tile;
        if ((tile = GameCanvas.tileAt(col, row)) >= 19 && GameCanvas.tileAt(col, row - 1) <= 0 && GameCanvas.tileAt(innerCol, row) <= 0) {
            this.x = this.facingLeft ? col * 8 + 8 : col * 8;
            this.y = row * 8 - 1;
            if (tile == 21) {
                setState(43);
            } else {
                GameCanvas.consumeKeys();
                setState(30);
            }
            return true;
        }
        return false;
    }

    private boolean tryLedgeHang() {
        // Only acts when standing still on tile 19. Facing points at the empty neighbour. With
        // both neighbours empty the right check runs second, so the sprite ends up facing left.
        if (this.velX == 0 && footTile == 19) {
            if (footTileLeft == 0) {
                this.facingLeft = false;
            }
            if (footTileRight == 0) {
                this.facingLeft = true;
            }
            // Snaps x to the tile's left edge, or its right edge when facing left, then enters
            // state 31 with the box aligned first (bit 1) and the feet rounded to the nearest row
            // (bit 16384).
            this.x = this.x / 8 * 8 + (this.facingLeft ? 8 : 0);
            this.accelY = 0;
            this.velY = 0;
            this.velX = 0;
            setStateAligned(31, 16385);
            return true;
        }
        return false;
    }

    private int computeFloorOffset() {
        // Every probe uses the column under x, so only the foot point matters and not the full
        // width. bottom is one pixel under the box, so a box ending at 39 probes row 5.
        updateBounds();
        int offset = 0;
        int top = this.bounds[1];
        int bottom = this.bounds[3] + 1;
        onGround = false;
        onSlope = this.velY != 0;
        int col;
        headTile = GameCanvas.tileAt(col = this.x / 8, top / 8);
        headTileBelow = GameCanvas.tileAt(col, top / 8 + 1);
        footTile = GameCanvas.tileAt(col, bottom / 8);
        footTileAbove = GameCanvas.tileAt(col, bottom / 8 - 1);
        footTileBelow = GameCanvas.tileAt(col, bottom / 8 + 1);
        footTileLeft = GameCanvas.tileAt(col - 1, bottom / 8);
        footTileRight = GameCanvas.tileAt(col + 1, bottom / 8);
        // A foot tile of 10 or more is floor. offset starts as how far the probe point sits into
        // that row: bottom 45 gives 45 % 8 = 5, which the caller later subtracts from y to lift
        // the sprite 5 px.
        if (footTile >= 10) {
            offset = bottom % 8;
            // A solid head row and the row below it mark the sprite as boxed in, so it is not
            // treated as on a slope.
            if (headTile >= 12 && headTileBelow >= 12) {
                onSlope = false;
            } else if (footTileAbove >= 10 && (onSlope || footTileAbove < 18)) {
                offset += 8;
                footTileBelow = footTile;
                footTile = footTileAbove;
                needsAdjust = false;
            }
            // Tile 18 gives a floor offset but does not count as ground, so sprites can pass down
            // through it.
            if (footTile != 18) {
                onGround = true;
            }
            if (footTile >= 14 && footTile <= 17 || footTile >= 24 && footTile <= 27) {
                // slope tiles: height depends on the position inside the tile
                int half = this.x % 8 >> 1;
                if (footTile == 14 || footTile == 24) {
                    offset -= half;
                } else if (footTile == 15 || footTile == 25) {
                    offset -= half + 4;
                } else if (footTile == 16 || footTile == 26) {
                    offset -= 4 - half + 4;
                } else if (footTile == 17 || footTile == 27) {
                    offset -= 4 - half;
                }
                // Tiles 24 to 27 always take 5 pixels more. Tiles 14 to 17 only take them while
                // the player is in state 59, the sliding state that startSlide sets.
                if (footTile >= 24 && footTile <= 27 || footTile >= 14 && footTile <= 17 && GameCanvas.player.state == 59) {
                    offset -= 5;
                }
                needsAdjust = false;
                onSlope = true;
            } else if (footTile == 12) {
                // Tiles 12 and 13 are full 45-degree ramps that rise one pixel per pixel. At x 13
                // tile 12 lowers the offset by 5 and tile 13 by 3.
                offset -= this.x % 8;
                needsAdjust = false;
            } else if (footTile == 13) {
                offset -= 8 - this.x % 8;
                needsAdjust = false;
            }
        }
        return offset;
    }

    private boolean isBlockedAhead() {
        // Horizontal motion decides the side. Only a stationary sprite falls back to its facing.
        if (this.velX < 0) {
            return blockedLeft;
        }
        if (this.velX > 0) {
            return blockedRight;
        }
        if (this.facingLeft) {
            return blockedLeft;
        }
        return blockedRight;
    }

    /**
     * Finds the floor offset, then scans the column just outside each side of the box for wall
     * tiles, from the top row down to 4 px above the feet. With snap set, the sprite is first
     * moved onto the floor or out of a ceiling, and is then pushed out of a single-sided wall. At
     * the end it refreshes bounds and caches the box centre, which setStateAligned uses for its
     * centring modes.
     */
    public final void resolveTiles(boolean snap) {
        // Set before computeFloorOffset, which clears it when a slope or step accounts for the
        // floor. The wall push below runs only while it is still true.
        needsAdjust = true;
        int floorOffset = computeFloorOffset();
        int left = this.bounds[0] - 1;
        int right = this.bounds[2] + 1;
        int top = this.bounds[1];
        int bottom = this.bounds[3] - 4;
        // States 8 and 15 stop the side scan 8 px above the feet instead of 4, so low bumps are
        // not taken as walls.
        if (this.state == 8 || this.state == 15) {
            bottom -= 4;
        }
        blockedLeft = false;
        blockedRight = false;
        leftWallTile = 0;
        rightWallTile = 0;
        if (snap) {
            if (onSlope) {
                if (footTile >= 10) {
                    // Moving up by the floor offset rests the feet on the surface. Without floor,
                    // a solid head tile pushes the sprite down to the next row edge: top 35 moves
                    // y by 8 - 3 = 5.
                    this.y -= floorOffset;
                } else if (headTile >= 12) {
                    this.y += 8 - top % 8;
                }
            }
            // The edges are recomputed after the snap so the wall scan uses the moved box.
            updateBounds();
            left = this.bounds[0] - 1;
            right = this.bounds[2] + 1;
            top = this.bounds[1];
            bottom = this.bounds[3] - 4;
        }
        for (int row = top / 8; row <= bottom / 8; row++) {
            int leftTile;
            // leftWallTile and rightWallTile keep the highest tile value seen so far. The first
            // side that reaches 18 or more sets its height and ends the whole loop, so the other
            // side is not scanned on lower rows.
            if ((leftTile = GameCanvas.tileAt(left / 8, row)) > leftWallTile) {
                leftWallTile = leftTile;
                if (leftWallTile >= 18) {
                    // Example: scan rows 3 to 6 with a wall found at row 4 gives a height of 6 - 4
                    // + 1 = 3.
                    leftWallHeight = bottom / 8 - row + 1;
                    blockedLeft = true;
                    break;
                }
            }
            int rightTile;
            if ((rightTile = GameCanvas.tileAt(right / 8, row)) > rightWallTile) {
                rightWallTile = rightTile;
                if (rightWallTile >= 18) {
                    rightWallHeight = bottom / 8 - row + 1;
                    blockedRight = true;
                    break;
                }
            }
        }
        if (snap && needsAdjust) {
            // A wall on both sides or on neither is not resolved by pushing, and both flags are
            // cleared.
            if (blockedLeft == blockedRight) {
                blockedRight = false;
                blockedLeft = false;
            } else if (blockedLeft) {
                // Moves the box so its left edge is the first pixel right of the wall column. With
                // the probe at 20, (20 + 8) % 8 = 4 gives a shift of 3, taking the left edge from
                // 21 to 24. The floor probes are then redone at the new x.
                this.x += 8 - (left + 8) % 8 - 1;
                computeFloorOffset();
            } else {
                // Moves the box so its right edge is the last pixel before the wall column. A
                // probe at 35 gives a shift of 3, leaving the right edge at 31.
                this.x -= right % 8;
                computeFloorOffset();
            }
        }
        updateBounds();
        // The centre is taken from the final box. setStateAligned reads these statics later, so the
        // latest resolveTiles call decides which sprite they describe.
        centerX = this.bounds[0] + this.bounds[2] >> 1;
        centerY = this.bounds[1] + this.bounds[3] >> 1;
    }

    private boolean tryVault() {
        // Needs both the air-state permission and the wall-jump intent that updatePlayer stores in
        // target while a key is held.
        if (!allowWallJump || this.target == 0) {
            return false;
        }
        if (this.facingLeft) {
            // The wall ahead has to be tile 20, at least 3 rows tall, and also present beside the
            // lowest row of the box.
            if (leftWallTile != 20 || leftWallHeight < 3 || GameCanvas.tileAt(this.bounds[0] / 8 - 1, this.bounds[3] / 8) != 20) {
                return false;
            }
        } else if (rightWallTile != 20 || rightWallHeight < 3 || GameCanvas.tileAt(this.bounds[2] / 8 + 1, this.bounds[3] / 8) != 20) {
            return false;
        }
        // Clears the intent and all motion, then pins x against the wall face: one pixel into the
        // left column's cell, or the last pixel of the right column's cell. State 58 is then
        // handled like 49, which turns around and kicks off.
        this.target = 0;
        this.accelY = 0;
        this.accelX = 0;
        this.velY = 0;
        this.velX = 0;
        if (this.facingLeft) {
            this.x = this.bounds[0] / 8 * 8 + 1;
        } else {
            this.x = this.bounds[2] / 8 * 8 + 8 - 1;
        }
        setState(58);
        return true;
    }

    private boolean facesTallWall() {
        int col;
        // The column just outside the leading edge. A stationary sprite checks its right side.
        if (this.velX < 0) {
            col = this.bounds[0] / 8 - 1;
        } else {
            col = this.bounds[2] / 8 + 1;
        }
        int row = this.bounds[1] / 8;
        int lastRow = this.bounds[3] / 8;
        while (row <= lastRow) {
            // Every row from the box top to the box bottom has to hold a tile of 19 or more.
            if (GameCanvas.tileAt(col, row) < 19) {
                return false;
            }
            row++;
        }
        return true;
    }

    private boolean inShaft() {
        if (onGround) {
            return false;
        }
        // Only while airborne. Both side columns have to be walls (20 or more) over the full
        // height, and the body has to span exactly three columns.
        int leftCol = this.bounds[0] / 8;
        int rightCol = this.bounds[2] / 8;
        int row = this.bounds[1] / 8;
        int lastRow = this.bounds[3] / 8;
        while (row <= lastRow) {
            if (GameCanvas.tileAt(leftCol - 1, row) < 20 || GameCanvas.tileAt(rightCol + 1, row) < 20) {
                return false;
            }
            row++;
        }
        return rightCol - leftCol == 2;
    }

    private int pickThreat() {
        // dy is negative when the player is higher, because y grows downward.
        int dx = GameCanvas.player.x - this.x;
        int dy = GameCanvas.player.y - this.y;
        // Checked in priority order: overlap gives 6, then a player 15 to 30 px above and up to 10
        // px to the facing side gives 7, then the frontal bands below.
        if (intersects(GameCanvas.player.bounds, this.bounds)) {
            return 6;
        }
        if (dy <= -15 && dy >= -30) {
            int minX = this.facingLeft ? -10 : 0;
            int maxX = this.facingLeft ? 0 : 10;
            if (dx >= minX && dx <= maxX) {
                return 7;
            }
        }
        // Requires the player to be within 18 px vertically and on the facing side, with dx 0
        // counting only as left. Example: facing left, dx -45 and dy 3 skips 3 and 5, skips 4
        // unless mood is 3, and returns 2 because 45 is within 60.
        if (dy >= -18 && dy <= 18 && this.facingLeft == dx <= 0) {
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            if (dx <= 50) {
                if (dy > 7) {
                    return 3;
                }
                if (dx <= 40) {
                    return 5;
                }
                if (this.mood == 3) {
                    return 4;
                }
            }
            if (dx <= 60) {
                return 2;
            }
            if (dx <= 90) {
                return 1;
            }
        }
        return 0;
    }

    private boolean canEngage(Sprite sprite) {
        // Needs a clear tile line and an on-screen guard. Within reach it turns toward the player
        // and enters the engage state: 26 for states 25 and up, 5 otherwise.
        if (hasTileBetween(sprite) || !isOnScreen()) {
            return false;
        }
        int distanceX = Math.abs(this.x - sprite.x);
        if ((inAttackRange(sprite) && distanceX < 90) || intersects(sprite.bounds, this.bounds)) {
            if (!isFacing(GameCanvas.player)) {
                this.facingLeft = !this.facingLeft;
            }
            if (this.state >= 25) {
                setState(26);
            } else {
                setState(5);
            }
            return true;
        }
        return false;
    }

    /**
     * Always returns false, so checkAlert never ends updateGuard early. It only switches to state
     * 13 when the player's hitbox is live.
     */
    private boolean tryAlert() {
        // Requires a hitbox wider than a point. Guard states 25 and up do not react.
        if (GameCanvas.player.hitBounds[0] != GameCanvas.player.hitBounds[2] && intersects(this.bounds, GameCanvas.player.hitBounds) && this.state < 25) {
            setState(13);
        }
        return false;
    }

    private boolean tryBump() {
        if (GameCanvas.player.hitBounds[0] != GameCanvas.player.hitBounds[2] && intersects(this.bounds, GameCanvas.player.hitBounds)) {
            // A hit costs 40, or 20 while ridingOn is set. In states 25 and up only player state
            // 51 keeps the loss: state 50 and the other player states get it refunded, and those
            // others also send the guard to state 31.
            if (this.ridingOn == null) {
                this.cooldown -= 40;
            } else {
                this.cooldown -= 20;
            }
            if (this.cooldown > 0) {
                if (this.type == 2) {
                    if (this.state >= 25) {
                        if (GameCanvas.player.state == 51) {
                            return false;
                        }
                        if (GameCanvas.player.state == 50) {
                            this.cooldown += this.ridingOn == null ? 40 : 20;
                            return false;
                        }
                        if (this.ridingOn == null) {
                            this.cooldown += 40;
                        } else {
                            this.cooldown += 20;
                        }
                        setState(31);
                    } else if (this.cooldown <= LevelThresholds.thresholds[GameCanvas.difficulty] >> 1) {
                        this.hit = true;
                        if (System.currentTimeMillis() % 100 < 20) {
                            setState(14);
                        } else {
                            setState(7);
                            GameCanvas.playSound(9);
                        }
                    } else {
                        setState(7);
                        GameCanvas.playSound(9);
                    }
                }
                // clearFreeze first lifts any -1 lockout, so these player hit-stop requests always
                // take effect.
                GameCanvas.player.clearFreeze();
                if (GameCanvas.player.state == 35) {
                    GameCanvas.player.freeze(3);
                } else if (GameCanvas.player.state == 34) {
                    GameCanvas.player.freeze(3);
                } else if (GameCanvas.player.state == 33) {
                    GameCanvas.player.freeze(2);
                }
            } else {
                // Cooldown used up: the guard goes to state 18 and the player to state 33, placed
                // 10 px from the guard on the side away from the player's facing.
                setState(18);
                GameCanvas.playSound(9);
                GameCanvas.player.interact(6, 33, GameCanvas.player.facingLeft ? this.x + 10 : this.x - 10, this);
            }
            return true;
        }
        return false;
    }

    private boolean tryGrab() {
        int newState = -1;
        // Every branch needs key mask 65568 pressed on this tick.
        if (GameCanvas.keyDown(65568)) {
            int dx = GameCanvas.player.x - this.x;
            int dy = GameCanvas.player.y - this.y;
            // Close contact is within 30 px across and 10 px up or down, with the player outside
            // states 50 to 52. It only takes effect when the player stands behind a guard facing
            // the same way and the guard is below state 25, and it sets cooldown to 0 and the
            // player to state 21.
            if ((dx < 0 ? -dx : dx) < 30 && (dy < 0 ? -dy : dy) < 10 && (GameCanvas.player.state < 50 || GameCanvas.player.state > 52)) {
                if (GameCanvas.player.isFacingSame(this) && this.state < 25) {
                    this.cooldown = 0;
                    newState = 18;
                    GameCanvas.player.interact(6, 21, dx < 0 ? this.x - 10 : this.x + 10, this);
                }
            } else if (this.threat >= 2 && GameCanvas.player.state == 50) {
                detachChild();
                this.cooldown -= 200;
                GameCanvas.player.clearFreeze();
                if (this.cooldown > 0) {
                    newState = 36;
                    GameCanvas.player.interact(6, 51, GameCanvas.player.x, this);
                } else {
                    this.cooldown = 0;
                    newState = 35;
                    GameCanvas.player.interact(6, 51, this.bounds[0] + this.bounds[2] >> 1, this);
                }
            } else if (this.threat == 6 && GameCanvas.player.state == 46) {
                this.mood = 2;
                this.cooldown = 0;
                GameCanvas.player.detachChild();
                newState = 16;
                GameCanvas.player.interact(6, 47, this.x, this);
            }
        }
        // The chosen state is applied only to type 2, but any match still returns true, so
        // updateGuard ends the tick for the player's sake.
        if (newState == -1) {
            return false;
        }
        this.velX = 0;
        if (this.type == 2) {
            setState(newState);
            GameCanvas.playSound(9);
        }
        return true;
    }

    private boolean canSee() {
        return inAttackRange(GameCanvas.player) && !hasTileBetween(GameCanvas.player);
    }

    private boolean inAttackRange(Sprite sprite) {
        int top = 0;
        int reach = 0;
        int bottom = 0;
        // Only type 2 gets a reach box of 0 to 90 px ahead and 18 px up or down. Other types get
        // an empty box that holds only the exact centre point.
        switch (this.type) {
            case 2:
                reach = 90;
                top = -18;
                bottom = 18;
                break;
            default:
                break;
        }
        return inRange(sprite, 0, top, reach, bottom);
    }

    // walks the tile line between both centres and reports any solid tile
    private boolean hasTileBetween(Sprite sprite) {
        // Works in tile coordinates between the two box centres, stepping along the longer axis
        // and carrying the error term like Bresenham's line algorithm. The start cell is tested
        // but the end cell is not, and any tile of 12 or more counts as solid.
        int fromX = this.bounds[0] + this.bounds[2] >> 1;
        int fromY = this.bounds[1] + this.bounds[3] >> 1;
        int toX = sprite.bounds[0] + sprite.bounds[2] >> 1;
        int toY = sprite.bounds[1] + sprite.bounds[3] >> 1;
        int col = fromX / 8;
        int endCol = toX / 8;
        int row = fromY / 8;
        int endRow = toY / 8;
        int dx = endCol - col;
        int dy = endRow - row;
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        } else {
            stepY = 1;
        }
        if (dx > dy) {
            int error = dx >> 1;
            while (col != endCol) {
                if (GameCanvas.tileAt(col, row) >= 12) {
                    return true;
                }
                col += stepX;
                if ((error += dy) > dx) {
                    row += stepY;
                    error -= dx;
                }
            }
        } else {
            int error = dy >> 1;
            while (row != endRow) {
                if (GameCanvas.tileAt(col, row) >= 12) {
                    return true;
                }
                row += stepY;
                if ((error += dx) > dy) {
                    col += stepX;
                    error -= dy;
                }
            }
        }
        return false;
    }

    /**
     * near and far are horizontal offsets from this box's centre toward the facing side, and the
     * box is mirrored when facing left. With near 0 and far 90, facing left tests -90 to 0.
     */
    private boolean inRange(Sprite sprite, int near, int top, int far, int bottom) {
        int targetX = sprite.bounds[0] + sprite.bounds[2] >> 1;
        int targetY = sprite.bounds[1] + sprite.bounds[3] >> 1;
        int ownX = this.bounds[0] + this.bounds[2] >> 1;
        int ownY = this.bounds[1] + this.bounds[3] >> 1;
        int minX;
        int maxX;
        if (!this.facingLeft) {
            minX = near;
            maxX = far;
        } else {
            minX = -far;
            maxX = -near;
        }
        rangeRect[0] = ownX + minX;
        rangeRect[1] = ownY + top;
        rangeRect[2] = ownX + maxX;
        rangeRect[3] = ownY + bottom;
        return containsPoint(targetX, targetY, rangeRect);
    }

    /**
     * Clears the static state shared by all sprites, including GameCanvas.player. Instance fields
     * are left as they are.
     */
    public static final void reset() {
        invincible = false;
        supportSprite = null;
        lastSpawned = null;
        playerStats = null;
        attackingEnemy = null;
        trackedEnemy = null;
        spawnTimer = 0;
        spotted = false;
        damageCooldown = 0;
        alertTimer = 0;
        GameCanvas.player = null;
    }

    /**
     * Record layout: 0 type, 1 kind, 2 and 3 position, 5 initial state, 6 flag bits with bit 1 as
     * facing. Later fields vary by type: link ids for types 1, 2, 3, 4, 6 and 7, and box offsets
     * and sizes for types 6, 7 and 38.
     */
    public Sprite(short[] data) {
        this.kind = data[1];
        this.x = data[2];
        this.y = data[3];
        this.fixedX = this.x << 8;
        this.fixedY = this.y << 8;
        this.type = data[0];
        this.facingLeft = (data[6] & 1) != 0;
        this.flags = data[6];
        if (this.type >= 0 && this.type < 12) {
            this.sheet = GameCanvas.getSheet(sheetIds[this.type]);
        }
        switch (this.type) {
            case 0:
                this.layer = 101;
                playerStats = new byte[7];
                // Type 0 allocates a new stats array, so building a player sprite also resets
                // energy to the difficulty's maximum.
                playerStats[3] = LayoutConstants.maxEnergy[GameCanvas.difficulty];
                this.mood = 2;
                this.cooldown = 3;
                break;
            case 1:
                this.layer = 0;
                this.target = data[7];
                this.link2 = data[8];
                this.linkId = data[9];
                break;
            case 2:
                this.layer = 100;
                this.cooldown = LevelThresholds.thresholds[GameCanvas.difficulty];
                this.attachedId = data[7];
                break;
            case 3:
                this.layer = 1;
                if (data[5] == 0) {
                    this.layer = 2;
                }
                this.target = data[9];
                this.attachedId = data[10];
                break;
            case 4:
                this.linkId = data[8];
                this.target = data[9];
                this.layer = 1;
                break;
            case 5:
                if ((data[6] & 32) != 0) {
                    this.flags |= 160;
                }
                this.layer = 200;
                break;
            case 6:
                this.layer = 302;
                if ((data[6] & 16) != 0) {
                    this.flags |= 128;
                }
                this.target = data[11];
                this.attachedId = data[12];
                break;
            case 7:
                this.layer = 300;
                this.target = data[7];
                this.link2 = data[8];
                this.linkId = data[11];
                this.flags |= 128;
                break;
            case 8:
                this.layer = 300;
                this.flags |= 128;
                break;
            case 38:
                this.target = data[13];
                this.link2 = data[14];
                this.flags |= 16;
                break;
            default:
                break;
        }
        // Type 38 never gets a state and keeps -1.
        if (this.type != 38) {
            setState(data[5]);
        }
        if (this.type != 0 && this.type != 2) {
            if (this.type != 6 && this.type != 38) {
                if (this.type == 7) {
                    // Type 7 keeps a box at its position, sized by data 12 and 13. updateBounds
                    // leaves that box alone.
                    this.bounds = new int[4];
                    this.hitBounds = new int[4];
                    this.expandedBounds = new int[4];
                    this.bounds[0] = this.x;
                    this.bounds[1] = this.y;
                    this.bounds[2] = this.bounds[0] + data[12];
                    this.bounds[3] = this.bounds[1] + data[13];
                    return;
                }
                updateBounds();
                if (this.type == 1 && this.state == 4) {
                    // A type 1 sprite in state 4 writes tile 20 along its bottom row so it can be
                    // stood on. updateDoor clears that row again before removing it.
                    paintRow(this.bounds, false);
                }
            } else {
                this.bounds = new int[4];
                this.hitBounds = new int[4];
                this.expandedBounds = new int[4];
                // Types 6 and 38 use data 7 and 8 as the box offset and data 9 and 10 as its size.
                // Type 38 also keeps its own position as the hitBounds origin, with data 11 and 12
                // as a size that updateFollow uses as camera offsets.
                this.bounds[0] = data[7] + this.x;
                this.bounds[1] = data[8] + this.y;
                this.bounds[2] = this.bounds[0] + data[9];
                this.bounds[3] = this.bounds[1] + data[10];
                if (this.type == 38) {
                    this.hitBounds[0] = this.x;
                    this.hitBounds[1] = this.y;
                    this.hitBounds[2] = this.hitBounds[0] + data[11];
                    this.hitBounds[3] = this.hitBounds[1] + data[12];
                    return;
                }
                // Type 6 records with an initial state of 13 or more start hidden.
                if (this.state >= 13) {
                    this.flags |= 128;
                    return;
                }
            }
            return;
        }
        // Only types 0 and 2 reach this point, so they start standing on the ground.
        dropToGround();
    }

    private void dropToGround() {
        while (true) {
            // A velY of 1 makes computeFloorOffset see vertical motion, so resolveTiles snaps onto
            // any floor. The loop moves down 8 px each pass until onGround is set.
            this.velY = 1;
            resolveTiles(true);
            this.velY = 0;
            if (onGround) {
                return;
            }
            this.y += 8;
        }
    }

    /**
     * A negative freezeTimer means the freeze just ended, and new requests are ignored until
     * clearFreeze resets it.
     */
    public final void freeze(int ticks) {
        if (this.freezeTimer >= 0) {
            this.freezeTimer = ticks;
        }
    }

    public final void clearFreeze() {
        // Also ends the -1 lockout, so the next freeze call is accepted.
        this.freezeTimer = 0;
    }

    public final boolean update() {
        // Bit 128 hides the sprite. Bit 16 additionally requires isOnScreen, which is also how
        // distance stays current for type 38.
        if (((this.flags & 16) == 0 || isOnScreen()) && (this.flags & 128) == 0) {
            draw(GameCanvas.cameraX, GameCanvas.cameraY);
        }
        // While GameCanvas.pauseTimer is positive the sprite is drawn but its animation and freeze
        // count stand still.
        if (GameCanvas.pauseTimer <= 0) {
            if (this.freezeTimer > 0) {
                this.freezeTimer--;
                // The drop to -1 blocks new freezes until clearFreeze. Animation resumes on the
                // next tick, because only positive values skip it.
                if (this.freezeTimer == 0) {
                    this.freezeTimer--;
                }
            } else {
                advanceAnim();
            }
        }
        return true;
    }

    public final void interact(int action, int newState, int posX, Sprite other) {
        // Actions this switch lists: 4 knockback hit, 6 placed into a state, 18 and 20 hurt and
        // fall, 21 fall damage, 32 noticed, 34 blocked, 36 placed into state 50. Other codes only
        // refresh the boxes.
        switch (action) {
            case 4:
                // Knockback of 6 px a tick away from the other sprite. It only happens when
                // tryHurtPlayer accepts the hit and the sprite is not already in state 6.
                if (this.state != 6 && tryHurtPlayer()) {
                    GameCanvas.player.cooldown = 3;
                    setState(6);
                    GameCanvas.playSound(7);
                    this.facingLeft = other.x < this.x;
                    this.velX = this.facingLeft ? 1536 : -1536;
                }
                break;
            case 6:
                setState(newState);
                this.x = posX;
                // Used for state changes forced by another sprite. State 47 puts the foot line at
                // the other sprite's top, and every other state puts it level with the other's
                // foot line.
                if (newState == 47) {
                    this.y = other.bounds[1];
                } else {
                    this.y = other.y;
                }
                this.accelY = 0;
                this.velY = 0;
                this.velX = 0;
                break;
            case 18:
                tryHurtPlayer();
                setState(20);
                break;
            case 20:
                setState(20);
                tryHurtPlayer();
                GameCanvas.player.cooldown = 3;
                break;
            case 21:
                // One point per 8-pixel row beyond 8, clamped at 0. Example: a drop of 80 px costs
                // 10 - 8 = 2. playerStats is a byte array, so the subtraction narrows back to a
                // byte.
                playerStats[3] -= (this.y - fallStartY) / 8 - 8;
                if (playerStats[3] < 0) {
                    playerStats[3] = 0;
                }
                break;
            case 32:
                // A mood of 1 or less drops to 0 only when the other sprite is within 75 px
                // across. A higher mood just gets the one-tick bit 4.
                if (this.mood <= 1) {
                    int dx;
                    if ((dx = this.x - other.x) > -75 && dx < 75) {
                        this.mood = 0;
                    }
                } else {
                    this.mood |= 4;
                }
                break;
            case 34:
                this.accelY = 0;
                this.velY = 0;
                this.velX = 0;
                setState(4);
                GameCanvas.playSound(8);
                break;
            case 36:
                this.x = posX;
                setState(50);
                break;
            default:
                break;
        }
        if (this.dirty) {
            updateBounds();
        }
    }

    public final void spawnAt(int spawnType, int spawnState, int spawnLayer) {
        // Any previous child is dropped without resetAll. Only detachChild clears the old child's
        // boxes.
        if (this.spawned != null) {
            this.spawned = null;
        }
        createSpawn(spawnType, spawnState, spawnLayer);
        this.spawned = lastSpawned;
        lastSpawned = null;
    }

    public final void createSpawn(int spawnType, int spawnState, int spawnLayer) {
        // The child copies position and facing, and is marked as near with distance 0, so it is
        // not taken as off screen before isOnScreen runs.
        lastSpawned = new Sprite();
        lastSpawned.distance = 0;
        lastSpawned.type = spawnType;
        if (spawnType >= 0 && spawnType < 12) {
            lastSpawned.sheet = GameCanvas.getSheet(sheetIds[spawnType]);
        }
        lastSpawned.setState(spawnState);
        lastSpawned.layer = spawnLayer;
        lastSpawned.x = this.x;
        lastSpawned.y = this.y;
        lastSpawned.facingLeft = this.facingLeft;
        lastSpawned.updateBounds();
    }

    public final void detachChild() {
        if (this.spawned != null) {
            this.spawned.resetAll();
            this.spawned = null;
        }
    }

    public final void integrate() {
        // Example: if code moved x from 10 to 14, fixedX >> 8 is 10, so 4 << 8 is added and the
        // fractional bits stay.
        this.fixedX += this.x - (this.fixedX >> 8) << 8;
        this.fixedY += this.y - (this.fixedY >> 8) << 8;
        // Position moves by the old velocity before acceleration is added, so an acceleration set
        // this tick first shows up in position on the next tick.
        this.fixedX += this.velX;
        this.fixedY += this.velY;
        this.velX += this.accelX;
        this.velY += this.accelY;
        this.accelX = 0;
        this.accelY = 0;
        this.x = this.fixedX >> 8;
        this.y = this.fixedY >> 8;
        switch (this.type) {
            case 0:
                updatePlayer();
                break;
            case 1:
                updateDoor();
                break;
            case 2:
                updateGuard();
                break;
            case 3:
                updateBlock();
                break;
            case 4:
                updateTrap();
                break;
            case 5:
                updateItem();
                break;
            case 6:
                updateTrigger();
                break;
            case 7:
                updateExit();
                break;
            case 8:
                updateCheckpoint();
                break;
            case 38:
                updateFollow();
                break;
            default:
                break;
        }
        // Caps falls at 8 px a tick. updatePlayer has already counted ticks at the cap for the
        // player.
        if (this.velY > 2048) {
            this.velY = 2048;
        }
        if (this.dirty) {
            updateBounds();
        }
        if (this.facingLeft) {
            this.flags |= 1;
        } else {
            this.flags &= -2;
        }
    }

    /**
     * Jump states 10 and 12 and fall states 19 and 20.
     */
    private static boolean isAirState(int stateId) {
        switch (stateId) {
            case 10:
            case 12:
            case 19:
            case 20:
                return true;
            default:
                return false;
        }
    }

    /**
     * Standing 0, the 1 state, walking 8 and crouch 40.
     */
    private static boolean isGroundState(int stateId) {
        switch (stateId) {
            case 0:
            case 1:
            case 8:
            case 40:
                return true;
            default:
                return false;
        }
    }

    private void updatePlayer() {
        // fallTicks only counts while velY is above the cap, and any slower tick resets it to 0.
        if (this.velY > 2048) {
            this.velY = 2048;
            fallTicks++;
        } else {
            fallTicks = 0;
        }
        // On the special level energy drains through tryHurtPlayer whenever bonusTimer is empty.
        // Damage is still limited to one point per 20-tick window.
        if (GameCanvas.isSpecialLevel()) {
            if (bonusTimer == 0) {
                tryHurtPlayer();
            } else {
                bonusTimer--;
                if (bonusTimer < 0) {
                    bonusTimer = 0;
                }
            }
        }
        if (playerStats[3] == 0) {
            setState(22);
        }
        if (damageCooldown > 0) {
            damageCooldown--;
        }
        // The shared alert window forces mood 1 and marks the player spotted. Once it ends, a mood
        // of 0 or 1 goes back to 2.
        if (alertTimer > 0) {
            alertTimer--;
            if (this.mood > 1) {
                this.mood = 1;
                spotted = true;
            }
        } else if (this.mood <= 1) {
            this.mood = 2;
        }
        // Snapping to floor and walls only applies in states 20 and below. Higher states (ledges,
        // climbs, riding) place the player themselves.
        resolveTiles(this.state <= 20);
        // Free movement in 20-pixel steps while invincible and cameraFast are both set. Left
        // (4112), right (8256), up (16388) and down (33024) are checked in that order, so only one
        // moves per tick.
        if (invincible && cameraFast) {
            this.velY = 0;
            this.velX = 0;
            if (GameCanvas.keyDown(4112) || GameCanvas.keyHeld(4112)) {
                this.x -= 20;
            } else if (GameCanvas.keyDown(8256) || GameCanvas.keyHeld(8256)) {
                this.x += 20;
            } else if (GameCanvas.keyDown(16388) || GameCanvas.keyHeld(16388)) {
                this.y -= 20;
            } else if (GameCanvas.keyDown(33024) || GameCanvas.keyHeld(33024)) {
                this.y += 20;
            }
            return;
        }
        allowLedgeGrab = false;
        allowJump = false;
        allowAttack = false;
        allowLedgeReach = false;
        allowWallJump = false;
        // break standing skips the ceiling check and goes to the movement fallback. A plain break
        // from the switch runs the ceiling check first. break stateHandled skips both and goes to
        // the hazard and input section, and case 22 returns directly.
        stateHandled: {
            standing: {
                switch (this.state) {
                    case 0:
                        break;
                    case 1:
                    case 40:
                        break standing;
                    case 2:
                    case 3:
                        // Passing through a linked sprite: on the last frame the player moves to
                        // the bottom centre of the sprite it rides, sets state 3 and dismounts.
                        // When the mount's linkId is 1, this waits until GameCanvas.bannerTarget
                        // equals bannerOffset.
                        GameCanvas.removeObject(GameCanvas.entryMarker);
                        if (isAnimDone()) {
                            if (this.state == 2 && this.ridingOn != null) {
                                if (this.ridingOn.linkId != 1 || GameCanvas.bannerTarget == GameCanvas.bannerOffset) {
                                    this.facingLeft = this.ridingOn.facingLeft;
                                    this.x = this.ridingOn.bounds[0] + this.ridingOn.bounds[2] >> 1;
                                    this.y = this.ridingOn.bounds[3];
                                    updateBounds();
                                    if (this.ridingOn.linkId == 1) {
                                        GameCanvas.removeObject(GameCanvas.exitMarker);
                                        GameCanvas.bannerTarget = 0;
                                    }
                                    setState(3);
                                    setRiding(null);
                                }
                            } else {
                                setState(0);
                            }
                        }
                        this.velX = 0;
                        break stateHandled;
                    case 4:
                        this.accelY = 0;
                        this.velY = 0;
                        this.velX = 0;
                        // Releasing the up mask leaves this state through normal movement, and
                        // holding it keeps the last frame by setting pause bit 64.
                        if (!GameCanvas.keyHeld(16388)) {
                            tryStopMove();
                            this.flags &= -65;
                        }
                        if (isAnimDone()) {
                            this.flags |= 64;
                        }
                        break stateHandled;
                    case 5:
                        // Sound 8 plays once, on the first tick of frame 1. The player slides 2 px
                        // a tick backward.
                        if (this.frameIndex == 1 && this.frameTick == 0) {
                            GameCanvas.playSound(8);
                        }
                        this.accelY = 0;
                        this.velY = 0;
                        this.velX = 0;
                        this.x += this.facingLeft ? 2 : -2;
                        if (isAnimDone()) {
                            this.flags |= 64;
                            if (!tryStopMove()) {
                                setState(20);
                            }
                        }
                        break stateHandled;
                    case 6:
                    case 7: {
                        // Halving each tick makes knockback decay: 1536, 768, 384 and so on. A
                        // child sprite, if any, follows the player.
                        this.velX /= 2;
                        this.velY = 0;
                        this.accelY = 0;
                        if (this.spawned != null) {
                            this.spawned.facingLeft = this.facingLeft;
                            this.spawned.x = this.x;
                            this.spawned.y = this.y;
                        }
                        if (!onGround && supportSprite == null) {
                            startFall(0);
                        }
                        int wallTile = this.facingLeft ? leftWallTile : rightWallTile;
                        if (wallTile >= 19) {
                            this.velX = 0;
                        }
                        if (isAnimDone()) {
                            this.spawned = null;
                            tryStopMove();
                        }
                        break stateHandled;
                    }
                    case 8: {
                        // A 2-row wall is climbed directly in state 9. A taller wall that has been
                        // walked into for more than 2 ticks is grabbed as a ledge if possible, and
                        // otherwise climbed in state 17 at 6 px a tick upward.
                        walkTicks++;
                        if (this.velX != 0) {
                            int wallHeight = this.facingLeft ? leftWallHeight : rightWallHeight;
                            int wallTile;
                            if ((wallTile = this.facingLeft ? leftWallTile : rightWallTile) >= 19) {
                                if (wallHeight == 2 && supportSprite == null) {
                                    this.velX = 0;
                                    this.velY = 0;
                                    setState(9);
                                    break stateHandled;
                                }
                                if (walkTicks > 2 && facesTallWall()) {
                                    if (tryGrabLedge()) {
                                        this.accelY = 0;
                                        this.velY = 0;
                                        this.velX = 0;
                                        break stateHandled;
                                    }
                                    setState(17);
                                    this.velX = 0;
                                    this.velY = -1536;
                                    break stateHandled;
                                }
                            }
                        }
                        break;
                    }
                    case 9:
                        if (isAnimDone()) {
                            // The climb ends 16 px higher, or on the top of the support block, and
                            // half a body width forward. The new state is aligned on the old box
                            // and snapped to the column centre.
                            if (supportSprite == null) {
                                this.y -= 16;
                            } else {
                                this.y = supportSprite.bounds[1] + 1;
                            }
                            this.x += !this.facingLeft ? (this.bounds[2] - this.bounds[0]) / 2 : -(this.bounds[2] - this.bounds[0]) / 2;
                            setStateAligned(0, 9);
                        }
                        break stateHandled;
                    case 10:
                    case 12:
                        allowWallJump = true;
                        allowLedgeGrab = true;
                        allowLedgeReach = true;
                        this.accelY = 768;
                        // The kick happens on the first tick of frame 1, and only in state 12.
                        // State 10 keeps whatever velocity set it up.
                        if (this.frameIndex == 1 && this.frameTick == 0 && this.state != 10) {
                            this.velX = this.facingLeft ? -1280 : 1280;
                            this.velY = -2048;
                        }
                        if (isBlockedAhead()) {
                            if (tryVault()) {
                                break stateHandled;
                            }
                            if (this.state == 10) {
                                // Against a wall that cannot be vaulted, state 10 keeps only 1 px
                                // a tick of horizontal speed in its direction.
                                this.velX = this.velX > 0 ? 256 : -256;
                            }
                        }
                        // Lands only while moving down, when any of the three foot probes is
                        // solid.
                        if (this.velY > 0 && (footTileAbove >= 12 || footTile >= 12 || footTileBelow >= 12)) {
                            land();
                        }
                        if (isAnimDone()) {
                            setStateAligned(20, 36);
                            resolveTiles(true);
                        }
                        break stateHandled;
                    case 11:
                        this.velY = 0;
                        this.velX = 0;
                        if (isAnimDone()) {
                            setState(12);
                            this.velX = this.facingLeft ? -1280 : 1280;
                            this.velY = -2048;
                        }
                        break stateHandled;
                    case 13:
                        // Holding down drops out of this state and keeps the current vertical
                        // speed.
                        if (GameCanvas.keyHeld(33024)) {
                            startFall(this.velY);
                        }
                        break stateHandled;
                    case 14:
                        if (!inShaft()) {
                            setState(13);
                            this.velY = 0;
                        }
                        if (isAnimDone()) {
                            this.flags |= 64;
                        }
                        break stateHandled;
                    case 15:
                        if (!onGround && supportSprite == null) {
                            allowJump = false;
                            startFall(0);
                            break stateHandled;
                        }
                        // Against a wall the roll stops and the box is centred on the last
                        // resolveTiles centre, without changing state.
                        if (isBlockedAhead() && this.velX != 0) {
                            this.velX = 0;
                            setStateAligned(this.state, 4);
                        }
                        if (isAnimDone()) {
                            this.velX = 0;
                            setState(this.prevState == 40 ? 40 : 0);
                        }
                        break stateHandled;
                    case 16:
                    case 37:
                    case 38:
                        // These three fall through to state 39's jump permission. Without a mount
                        // they first try normal movement.
                        if (this.ridingOn == null) {
                            tryStopMove();
                        }
                    case 39:
                        allowJump = true;
                        break stateHandled;
                    case 17:
                        allowLedgeGrab = true;
                        // Gravity is reduced to 256 while climbing. A solid head tile stops upward
                        // motion.
                        this.accelY = 256;
                        if (headTile >= 12) {
                            this.velY = 0;
                        }
                        // Holding toward the wall while still rising keeps the climb going and
                        // tries a ledge grab at each animation end. Otherwise the player slides
                        // down in state 18 at 3 px a tick.
                        if ((this.facingLeft ? GameCanvas.keyHeld(4112) : GameCanvas.keyHeld(8256)) && this.velY < 0) {
                            allowLedgeReach = true;
                            if (isAnimDone() && tryGrabLedge()) {
                                this.accelY = 0;
                                this.velY = 0;
                                this.velX = 0;
                            }
                            break stateHandled;
                        }
                        allowLedgeReach = false;
                        this.velX = 0;
                        this.velY = 768;
                        setStateAligned(18, 36);
                        break stateHandled;
                    case 18:
                        // Up, or the mask on the side away from the wall, starts wall kick 49. A
                        // solid tile of 19 or more under the feet ends the slide.
                        if (GameCanvas.keyHeld(16388) || this.facingLeft && GameCanvas.keyHeld(8264) || !this.facingLeft && GameCanvas.keyHeld(4114)) {
                            setState(49);
                        }
                        if (footTile >= 19) {
                            tryIdleMove();
                        }
                        break stateHandled;
                    case 19:
                    case 20:
                        allowWallJump = true;
                        allowLedgeGrab = true;
                        allowLedgeReach = true;
                        // Gravity applies only while both lower foot probes are open, and
                        // otherwise the player lands.
                        if (footTile < 12 && footTileBelow < 12) {
                            this.accelY = 768;
                            if (inShaft()) {
                                // In a 3-column shaft the player switches to state 14 centred on
                                // the box, is nudged 2 px, and has its walls resolved with a
                                // temporary velX of 1. It then sinks at a constant 3 px a tick
                                // with no gravity.
                                setStateAligned(14, 32);
                                this.x += this.facingLeft ? 2 : -2;
                                this.velX = 1;
                                resolveTiles(true);
                                this.velX = 0;
                                this.velY = 768;
                                this.accelY = 0;
                            } else if (isBlockedAhead()) {
                                if (tryVault()) {
                                    break stateHandled;
                                }
                                if (this.velX != 0) {
                                    this.velX = this.velX > 0 ? 256 : -256;
                                }
                            }
                            if (this.state != 19 && isAnimDone()) {
                                setState(19);
                            }
                            break stateHandled;
                        }
                        land();
                        break stateHandled;
                    case 22:
                        // Sound 7 plays once, speed decays by a factor of four each tick, and the
                        // canvas moves to state 12 when the animation ends. The early return skips
                        // the hazard checks.
                        if (this.frameIndex == 1 && this.frameTick == 0) {
                            GameCanvas.playSound(7);
                        }
                        this.velX >>= 2;
                        this.velY = 0;
                        this.accelY = 0;
                        if (isAnimDone()) {
                            GameCanvas.setState(12);
                        }
                        return;
                    case 24:
                    case 25:
                    case 26:
                    // These states move only under another sprite's control, for example block
                    // riding.
                    case 56:
                        break stateHandled;
                    case 28:
                        this.velY = 0;
                        this.velX = 0;
                        if (isAnimDone()) {
                            attackQueued = false;
                            setState(32);
                        }
                        break stateHandled;
                    case 29:
                        // A hang reached directly goes straight to climb state 30. A hang entered
                        // from state 31 waits for up or for the mask on the facing side. Down
                        // drops with 5 px a tick downward.
                        if (this.prevState != 31 || GameCanvas.keyHeld(16388) || this.facingLeft && GameCanvas.keyHeld(4114) || !this.facingLeft && GameCanvas.keyHeld(8264)) {
                            setState(30);
                        }
                        if (GameCanvas.keyDown(33024)) {
                            startFall(1280);
                        }
                        break stateHandled;
                    case 30:
                        if (isAnimDone()) {
                            this.x += this.facingLeft ? -4 : 4;
                            // Climbing ends 4 px further in, crouching on tile 21 and standing
                            // otherwise, snapped to the column centre.
                            setStateAligned(footTile == 21 ? 40 : 0, 9);
                        }
                        break stateHandled;
                    case 31:
                        if (isAnimDone()) {
                            setState(29);
                        }
                        break stateHandled;
                    case 32:
                        if (GameCanvas.keyDown(1023) || GameCanvas.keyDown(65568)) {
                            attackQueued = true;
                        }
                        // An attack pressed at any time during this state is held until frame 9 or
                        // later. It then becomes a leap of 15 px plus 6 px a tick forward and 7 px
                        // a tick up.
                        if (attackQueued && this.frameIndex > 8) {
                            attackQueued = false;
                            this.x += this.facingLeft ? -15 : 15;
                            this.velX = this.facingLeft ? -1536 : 1536;
                            this.velY = -1792;
                            setState(10);
                        }
                        break stateHandled;
                    case 33:
                    case 34:
                        // Attack during 33 queues 34 and during 34 queues 35, making a three-hit
                        // chain. Case 35 takes the queued state at the animation end, or returns
                        // to normal movement.
                        if (this.nextState == -1 && GameCanvas.keyDown(65568)) {
                            this.nextState = this.state + 1;
                        }
                    case 35:
                        allowAttack = false;
                        if (isAnimDone()) {
                            if (this.nextState != -1) {
                                setState(this.nextState);
                                this.nextState = -1;
                            } else {
                                tryStopMove();
                            }
                        }
                        break stateHandled;
                    case 43:
                        if (isAnimDone()) {
                            this.x += this.facingLeft ? -12 : 12;
                            setState(20);
                        }
                        break stateHandled;
                    case 44:
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        if (isAnimDone()) {
                            setState(45);
                        }
                        break stateHandled;
                    case 45:
                        // Moves 2 px a tick. At the end the player lands 27 px forward and 36 px
                        // lower, then falls.
                        this.velX = this.facingLeft ? -512 : 512;
                        this.velY = 0;
                        this.accelY = 0;
                        this.accelX = 0;
                        if (isAnimDone()) {
                            this.x += this.facingLeft ? -27 : 27;
                            this.y += 36;
                            setState(20);
                        }
                        break stateHandled;
                    case 46:
                        // spawnChild does nothing while a child exists, so the effect is made
                        // once, 20 px above the head.
                        spawnChild(10, this.x, this.bounds[1] - 20);
                        this.velY = 0;
                        this.velX = 0;
                        if (isAnimDone()) {
                            this.flags |= 64;
                        }
                        break stateHandled;
                    case 47:
                        this.velY = 0;
                        if (isAnimDone()) {
                            GameCanvas.consumeKeys();
                            startFall(0);
                        }
                        break stateHandled;
                    case 49:
                    case 58:
                        this.accelY = 0;
                        this.accelX = 0;
                        this.velY = 0;
                        this.velX = 0;
                        if (isAnimDone()) {
                            this.facingLeft = !this.facingLeft;
                            this.velX = this.facingLeft ? -1536 : 1536;
                            // A kick from under a tile-20 head keeps no vertical speed. Otherwise
                            // the player leaves at 8 px a tick upward and 6 px a tick away from
                            // the wall.
                            this.velY = headTile == 20 ? 0 : -2048;
                            setStateAligned(12, 36);
                        }
                        break stateHandled;
                    case 50:
                        this.velX = 0;
                        if (isAnimDone()) {
                            setState(52);
                        }
                        break stateHandled;
                    case 51:
                        if (isAnimDone()) {
                            setState(1);
                        }
                        break stateHandled;
                    case 52:
                        this.velX = this.facingLeft ? 1024 : -1024;
                        if (isAnimDone()) {
                            setState(1);
                        }
                        break stateHandled;
                    case 54:
                        // The held effect appears from frame 4 on, once.
                        if (this.spawned == null && this.frameIndex >= 4) {
                            spawnHeld(9);
                        }
                        this.velY = 0;
                        this.velX = 0;
                        if (isAnimDone()) {
                            this.flags |= 64;
                        }
                        break stateHandled;
                    case 55:
                        if (isAnimDone()) {
                            this.flags |= 64;
                        }
                        break stateHandled;
                    case 59:
                        allowJump = true;
                        // The slide continues only on ramp tiles 12 and 13 and slope tiles 14 to
                        // 17 and 24 to 27. Any other tile turns it into a fall.
                        if (footTile != 13 && footTile != 12 && footTile != 24 && footTile != 25 && footTile != 26 && footTile != 27 && footTile != 14 && footTile != 15
                                && footTile != 16 && footTile != 17) {
                            setState(20);
                        }
                        break stateHandled;
                    default:
                        if (isAnimDone() && !tryStopMove()) {
                            setState(0);
                        }
                        break stateHandled;
                }
                // Reached from standing and walking. A solid head tile forces crouch state 40.
                if (headTile >= 12) {
                    setState(40);
                }
            }
            // Holding down over an edge tries a ledge hang first. If tryStopMove reports no
            // ground, the player falls and loses the jump permission.
            if (GameCanvas.keyHeld(33024) && tryLedgeHang()) {
                this.spawned = null;
            } else if (!tryStopMove()) {
                this.spawned = null;
                allowJump = false;
                startFall(0);
            }
        }
        // Tile 2 at the head probe, the foot probe or just below the foot line kills the player,
        // and control reaches state 22 at the end. Tile 6 hurts without killing.
        if (footTile != 2 && headTile != 2 && !onDeadlyTile()) {
            if (headTile == 6 || footTile == 6) {
                interact(18, 0, 0, this);
            }
            if (this.mood == 0) {
                this.mood = 1;
                spotted = true;
            }
            // Bit 4 is used up here, and on that tick the attack key is ignored.
            if ((this.mood & 4) != 0) {
                this.mood &= -5;
            } else if (allowAttack && GameCanvas.keyDown(65568)) {
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
                setState(this.state == 40 ? 41 : 33);
            }
            // With jump permission, key mask 16398 stops the player. Up, or the facing-side key,
            // then chooses a standing jump (11) or, without ground or a support block, the air
            // jump state 12.
            if (allowJump && GameCanvas.keyDown(16398)) {
                if (GameCanvas.keyDown(16388) || this.facingLeft && GameCanvas.keyDown(2) || !this.facingLeft && GameCanvas.keyDown(8)) {
                    if (!onGround && supportSprite == null) {
                        setState(12);
                    } else {
                        setState(11);
                    }
                }
                this.velX = 0;
                this.velY = 0;
            }
            // In the air both permissions are set, so the short probe runs first and the 10-pixel
            // reach second.
            if (allowLedgeGrab && allowLedgeReach && (tryGrabLedge() || tryReachLedge())) {
                this.velX = 0;
                this.velY = 0;
                this.accelY = 0;
            }
            // Holding up, or the mask on the side away from the facing, while a wall jump is
            // allowed stores the intent that tryVault needs.
            if (allowWallJump && (GameCanvas.keyHeld(16388) || this.facingLeft && GameCanvas.keyHeld(8264) || !this.facingLeft && GameCanvas.keyHeld(4114))) {
                this.target = 1;
                GameCanvas.consumeKeys();
            }
            // Ramps and steep slopes start a slide on contact, and slope tiles 14 to 17 only with
            // down pressed. The slide is never restarted from inside itself or from the jump
            // wind-up.
            if ((footTile == 13 || footTile == 12 || footTile == 24 || footTile == 25 || footTile == 26 || footTile == 27
                    || footTile >= 14 && footTile <= 17 && GameCanvas.keyDown(33024)) && this.state != 59 && this.state != 11) {
                startSlide();
            }
            return;
        }
        this.velY = 0;
        this.accelY = 0;
        setState(22);
    }

    private void startSlide() {
        // Faces downhill: tiles 13, 16, 17, 26 and 27 slope down to the left. Ramps 12 and 13 sink
        // at 4.5 px a tick, slopes at 2.25.
        this.facingLeft = footTile == 26 || footTile == 27 || footTile == 13 || footTile == 16 || footTile == 17;
        setState(59);
        this.spawned = null;
        this.velX = this.facingLeft ? -1280 : 1280;
        if (footTile <= 13) {
            this.velY = 1152;
        } else {
            this.velY = 576;
        }
        this.accelY = 0;
    }

    private void land() {
        // Puts the foot line on the last pixel above the row edge at or above the probe. Box
        // bottom 45 gives 46/8*8 - 1 = 39. When that row is open but the one below is solid, the
        // feet go 8 px lower.
        this.y = (this.bounds[3] + 1) / 8 * 8;
        this.y--;
        if (footTile < 12 && footTileBelow >= 12) {
            this.y += 8;
        }
        // velY is left at 1 so the next floor probe still sees vertical motion and snaps.
        this.velY = 1;
        // A drop of 8 rows or more ends in a roll in the facing direction. Damage starts above 8
        // rows, because interact 21 subtracts 8: a 9-row drop costs 1.
        if ((this.y - fallStartY) / 8 >= 8) {
            setState(15);
            this.velX = this.facingLeft ? -1536 : 1536;
        } else {
            setState(0);
            this.velX = 0;
        }
        if (!invincible && (this.y - fallStartY) / 8 >= 8) {
            interact(21, 0, 0, this);
        }
    }

    private boolean tryStopMove() {
        // Called whenever normal movement should resume. It clears the wall-jump intent and turns
        // on grab, jump and attack permissions before reading the direction masks.
        this.target = 0;
        allowLedgeGrab = true;
        allowJump = true;
        allowAttack = true;
        // While crouching, a direction key in the facing direction starts roll 15 at 6 px a tick,
        // or 0 against a wall. The opposite key only turns around.
        if (this.state == 40) {
            if (GameCanvas.keyHeld(4112)) {
                if (this.facingLeft) {
                    setState(15);
                    this.velX = isBlockedAhead() ? 0 : -1536;
                } else {
                    this.facingLeft = true;
                }
                return true;
            }
            if (GameCanvas.keyHeld(8256)) {
                if (!this.facingLeft) {
                    setState(15);
                    this.velX = isBlockedAhead() ? 0 : 1536;
                } else {
                    this.facingLeft = false;
                }
                return true;
            }
        } else if (GameCanvas.keyHeld(4112)) {
            if (this.facingLeft) {
                return tryWalk();
            }
            // Pressing against the facing at mood 0 gives state 7 with 8 px a tick toward the key,
            // or 0 when blocked. At other moods the player only turns.
            if (this.mood == 0) {
                setState(7);
                this.velX = -2048;
                this.velX = isBlockedAhead() ? 0 : this.velX;
                return true;
            }
            this.facingLeft = true;
        } else if (GameCanvas.keyHeld(8256)) {
            if (!this.facingLeft) {
                return tryWalk();
            }
            if (this.mood == 0) {
                setState(7);
                this.velX = 2048;
                this.velX = isBlockedAhead() ? 0 : this.velX;
                return true;
            }
            this.facingLeft = false;
        }
        return tryIdleMove();
    }

    private boolean tryIdleMove() {
        this.velX = 0;
        this.velY = 0;
        // Without ground or a support block this starts a fall and returns false, which tells
        // callers the player left the ground.
        if (!onGround && supportSprite == null) {
            startFall(0);
            allowJump = false;
            allowAttack = false;
            return false;
        }
        if (this.state == 40) {
            // Standing up from a crouch needs a tile of 12 or less above the head, checked over
            // the box centre, and up held.
            if (GameCanvas.tileAt((this.bounds[0] + this.bounds[2]) / 2 / 8, this.bounds[1] / 8 - 1) <= 12 && GameCanvas.keyHeld(16388)) {
                setState(0);
                GameCanvas.consumeKeys();
            }
        } else if (alertTimer > 0) {
            if (this.state == 1 && GameCanvas.keyHeld(49412)) {
                setState(4);
                allowJump = false;
            } else {
                setState(1);
            }
        } else if (this.state != 1 && GameCanvas.keyHeld(33024)) {
            setState(40);
        } else {
            setState(this.state == 41 ? 40 : 0);
        }
        if (this.state == 1) {
            allowJump = false;
        }
        return true;
    }

    /**
     * Starts walking (state 8). It moves slower near a drop-off and gets a small downhill speed on
     * slope tiles 14 to 17. Upward speed is never allowed.
     */
    private boolean tryWalk() {
        this.velY = 0;
        if (!onGround && supportSprite == null) {
            allowJump = false;
            allowAttack = false;
            return false;
        }
        // On a tile above 18 next to an open drop with no wall, walking slows to 2 px a tick.
        if (footTile > 18 && (this.facingLeft && footTileLeft < 12 && !blockedLeft || !this.facingLeft && footTileRight < 12 && !blockedRight)) {
            setState(8);
            this.velX = this.facingLeft ? -512 : 512;
        } else {
            if (this.state != 8) {
                walkTicks = 0;
            }
            setState(8);
            this.velX = this.facingLeft ? -1280 : 1280;
        }
        // Tiles 14 and 15 give half the horizontal speed downward and tiles 16 and 17 the negated
        // half. Any upward result is set to 0, so facing right on 14 sinks at 640 while facing
        // left stays at 0.
        if (footTile != 14 && footTile != 15) {
            if (footTile == 17 || footTile == 16) {
                this.velY = -this.velX >> 1;
            }
        } else {
            this.velY = this.velX >> 1;
        }
        if (this.velY < 0) {
            this.velY = 0;
        }
        return true;
    }

    private void updateDoor() {
        switch (this.state) {
            case 0:
            case 2:
                if (intersects(GameCanvas.player.bounds, this.bounds)) {
                    // Entry needs the player overlapping, up held, not spotted, player mood other
                    // than 1, and player state 0, 8 or 11, with a target set. The player starts
                    // state 2 at this sprite's x, and linkId 0 mounts the player on the target
                    // while other values raise the banner.
                    if (GameCanvas.keyHeld(16388) && !spotted && GameCanvas.player.mood != 1
                            && (GameCanvas.player.state == 0 || GameCanvas.player.state == 8 || GameCanvas.player.state == 11) && this.target != -1) {
                        GameCanvas.player.setState(2);
                        GameCanvas.player.x = this.x;
                        if (this.linkId == 0) {
                            Sprite linked;
                            if ((linked = GameCanvas.findSprite(this.target)) != null) {
                                GameCanvas.player.setRiding(linked);
                            }
                        } else {
                            GameCanvas.bannerTarget = 80;
                        }
                        GameCanvas.consumeKeys();
                    }
                    // With linkId 1 the player holds state 2 on its last frame and keeps being
                    // mounted on the target while the banner runs.
                    if (this.target != -1 && this.linkId == 1 && GameCanvas.player.state == 2) {
                        if (GameCanvas.player.isAnimDone()) {
                            GameCanvas.player.flags |= 64;
                        }
                        Sprite linked;
                        if ((linked = GameCanvas.findSprite(this.target)) != null) {
                            GameCanvas.player.setRiding(linked);
                            return;
                        }
                    }
                }
                break;
            case 1:
                if (this.target != -1 && GameCanvas.keyDown(16388) && intersects(GameCanvas.player.bounds, this.bounds)) {
                    GameCanvas.consumeKeys();
                }
                // Looks up link2 once into ridingOn, and keeps it once found.
                if (this.ridingOn == null && this.link2 != -1) {
                    this.ridingOn = GameCanvas.findSprite(this.link2);
                    return;
                }
                break;
            case 3:
                if (isAnimDone()) {
                    setState(2);
                    return;
                }
                break;
            case 4:
                // Touching it starts a countdown of linkId ticks. The sprite then plays state 6,
                // clears the tile row the constructor painted and removes itself.
                if (intersects(GameCanvas.player.bounds, this.bounds)) {
                    setState(5);
                    this.timer = this.linkId;
                    return;
                }
                break;
            case 5:
                this.timer--;
                if (this.timer < 0) {
                    setState(6);
                    return;
                }
                break;
            case 6:
                if (isAnimDone()) {
                    paintRow(this.bounds, true);
                    GameCanvas.removeObject(this);
                }
                break;
            case 7:
                if (isAnimDone()) {
                    setState(1);
                    return;
                }
                break;
            case 8:
                updateBounds();
                // Only a player in a ground state at mood 2 or more counts. The key mask 65568
                // starts the sequence with the player in state 55. Otherwise a prompt child hangs
                // 40 px above this sprite, and it is hidden with bit 128 once the player leaves.
                if (GameCanvas.player.mood >= 2 && isGroundState(GameCanvas.player.state) && intersects(GameCanvas.player.bounds, this.bounds)) {
                    if (GameCanvas.keyHeld(65568)) {
                        GameCanvas.player.x = this.x;
                        if (this.spawned != null) {
                            detachChild();
                        }
                        setState(9);
                        GameCanvas.player.setState(55);
                        GameCanvas.player.accelY = 0;
                        GameCanvas.player.velY = 0;
                        GameCanvas.player.accelX = 0;
                        GameCanvas.player.velX = 0;
                        return;
                    }
                    if (this.spawned == null) {
                        spawnAt(6, 2, 302);
                    }
                    this.spawned.flags &= -129;
                    this.spawned.y = this.bounds[1] - 40;
                    this.spawned.x = this.x;
                    this.spawned.facingLeft = false;
                    return;
                }
                if (this.spawned != null) {
                    this.spawned.flags |= 128;
                    return;
                }
                break;
            case 9:
                if (isAnimDone()) {
                    // The mash meter starts at 8 when the player enters state 56.
                    spawnTimer = 8;
                    setState(10);
                    GameCanvas.player.setState(56);
                    return;
                }
                break;
            case 10:
                // Filling the meter advances to state 11 with the player in 57. Letting it run
                // empty hands the player back to normal movement and plays state 12.
                if (countPresses(65568)) {
                    GameCanvas.player.detachChild();
                    GameCanvas.player.setState(57);
                    setState(11);
                    return;
                }
                if (spawnTimer <= 0) {
                    GameCanvas.player.detachChild();
                    GameCanvas.player.tryStopMove();
                    setState(12);
                    return;
                }
                break;
            case 11:
                if (isAnimDone()) {
                    Sprite linked;
                    // Sets the target sprite to state 3 and marks it bit 16, then holds for linkId
                    // ticks before state 14 sets the target to 7 and returns to state 8.
                    if (this.target != -1 && (linked = GameCanvas.findSprite(this.target)) != null) {
                        linked.setState(3);
                        linked.flags |= 16;
                    }
                    this.timer = this.linkId;
                    GameCanvas.consumeKeys();
                    setState(13);
                    this.flags |= 16;
                    return;
                }
                break;
            case 12:
                if (isAnimDone()) {
                    setState(8);
                    return;
                }
                break;
            case 13:
                this.timer--;
                if (this.timer <= 0) {
                    setState(14);
                    return;
                }
                break;
            case 14:
                if (isAnimDone()) {
                    Sprite linked;
                    if (this.target != -1 && (linked = GameCanvas.findSprite(this.target)) != null) {
                        linked.setState(7);
                    }
                    setState(8);
                    this.timer = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private boolean countPresses(int key) {
        // Leaving state 56 empties the meter, so the caller's timeout fires on the same tick.
        if (GameCanvas.player.state != 56) {
            spawnTimer = 0;
            return false;
        }
        // +8 per press and -1 per idle tick, never below 0. Success is at 40, so from the starting
        // 8 four presses in a row are enough, and each tick without a press needs one more press.
        if (GameCanvas.keyDown(key)) {
            spawnTimer += 8;
        } else {
            spawnTimer--;
        }
        if (spawnTimer < 0) {
            spawnTimer = 0;
        }
        return spawnTimer >= 40;
    }

    /**
     * Type 38 triggers. Targets 10 to 13 set camera limits while visible and clear them otherwise.
     * Target 3 sets the pending camera position, and 0 and 2 track the camera override.
     */
    private void updateFollow() {
        // A camera-limit trigger two or more units away returns before the resets below, so the
        // limit it last set stays in place.
        if (this.target >= 10 && this.distance >= 2) {
            return;
        }
        if (this.target == 10) {
            GameCanvas.minCameraX = 0;
        }
        if (this.target == 11) {
            GameCanvas.maxCameraX = 0;
        }
        if (this.target == 12) {
            GameCanvas.minCameraY = 0;
        }
        if (this.target == 13) {
            GameCanvas.maxCameraY = 0;
        }
        // Trigger boxes that do not touch the camera box do nothing more this tick.
        if (!intersects(this.bounds, GameCanvas.cameraBounds)) {
            return;
        }
        Sprite player = GameCanvas.player;
        switch (this.target) {
            case 0:
            case 2:
                // Touching a target 0 or 2 trigger sets it as the camera trigger. Leaving the
                // current override's box clears it. If the override's link2 sprite exists and is a
                // type 2 in state 0, the trigger is spent and removed.
                if (intersects(player.bounds, this.bounds)) {
                    GameCanvas.setTrigger(this);
                } else if (GameCanvas.cameraOverride != null && !intersects(player.bounds, GameCanvas.cameraOverride.bounds)) {
                    GameCanvas.clearTrigger();
                }
                if (intersects(player.bounds, this.bounds) && GameCanvas.cameraOverride != null && GameCanvas.findSprite(GameCanvas.cameraOverride.link2) != null
                        && isFreeTarget(GameCanvas.findSprite(GameCanvas.cameraOverride.link2))) {
                    GameCanvas.clearTrigger();
                    GameCanvas.removeObject(this);
                    return;
                }
                break;
            case 3:
                if (intersects(player.bounds, this.bounds)) {
                    // The hitBounds size from level data acts as a camera offset from
                    // GameCanvas.cameraFocus. A width of 24 sets pendingCameraX 24 px left of the
                    // focus, and a size of 0 leaves that axis alone. The trigger fires once and
                    // removes itself.
                    if (this.hitBounds[2] - this.x != 0) {
                        GameCanvas.pendingCameraX = GameCanvas.cameraFocus.x - (this.hitBounds[2] - this.x);
                    }
                    if (this.hitBounds[3] - this.y != 0) {
                        GameCanvas.pendingCameraY = GameCanvas.cameraFocus.y - (this.hitBounds[3] - this.y);
                    }
                    GameCanvas.removeObject(this);
                    return;
                }
                break;
            case 10:
                // Each limit takes the matching edge of this box.
                if (intersects(this.bounds, GameCanvas.cameraBounds)) {
                    GameCanvas.minCameraX = this.bounds[0];
                    return;
                }
                break;
            case 11:
                if (intersects(this.bounds, GameCanvas.cameraBounds)) {
                    GameCanvas.maxCameraX = this.bounds[2];
                    return;
                }
                break;
            case 12:
                if (intersects(this.bounds, GameCanvas.cameraBounds)) {
                    GameCanvas.minCameraY = this.bounds[1];
                    return;
                }
                break;
            case 13:
                if (intersects(this.bounds, GameCanvas.cameraBounds)) {
                    GameCanvas.maxCameraY = this.bounds[3];
                }
                break;
            default:
                break;
        }
    }

    private boolean isFreeTarget(Sprite sprite) {
        // A missing sprite counts as free, and otherwise only a type 2 in state 0 does.
        if (sprite == null) {
            return true;
        }
        return sprite.type == 2 && sprite.state == 0;
    }

    private boolean hasWallAhead() {
        // Looks at the column next to x on the facing side, in the three rows above the foot row,
        // for any tile of 12 or more.
        int col = (this.x / 8) + (this.facingLeft ? -1 : 1);
        for (int rowsUp = 1; rowsUp <= 3; rowsUp++) {
            if (GameCanvas.tileAt(col, (this.y / 8) - rowsUp) >= 12) {
                return true;
            }
        }
        return false;
    }

    private boolean hasWallBehind() {
        int col = (this.x / 8) + (this.facingLeft ? 1 : -1);
        for (int rowsUp = 1; rowsUp <= 3; rowsUp++) {
            if (GameCanvas.tileAt(col, (this.y / 8) - rowsUp) >= 12) {
                return true;
            }
        }
        return false;
    }

    private boolean onDeadlyTile() {
        // Probes the pixel just below the foot line for tile 2.
        return GameCanvas.tileAt(this.x / 8, (this.y + 1) / 8) == 2;
    }

    private boolean floorAhead() {
        int col = (this.x / 8) + (this.facingLeft ? -1 : 1);
        // The floor ahead needs a tile of 20 or more, while floorBehind accepts 12 or more.
        return GameCanvas.tileAt(col, (this.y + 1) / 8) >= 20;
    }

    private boolean floorBehind() {
        int col = (this.x / 8) + (this.facingLeft ? 1 : -1);
        return GameCanvas.tileAt(col, (this.y + 1) / 8) >= 12;
    }

    private void updateExit() {
        switch (this.state) {
            case 4:
                // Touching state 4 moves the canvas to state 15 unless the player is dead. State
                // 10 moves the canvas to state 12 at once.
                if (intersects(GameCanvas.player.bounds, this.bounds) && GameCanvas.player.state != 22) {
                    GameCanvas.setState(15);
                }
                break;
            case 10:
                GameCanvas.setState(12);
                return;
            default:
                break;
        }
    }

    private boolean isFacing(Sprite sprite) {
        // True when sprite is on the side this one faces. Equal x counts as in front only when
        // facing right.
        return sprite.x < this.x == this.facingLeft;
    }

    private boolean isFacingSame(Sprite sprite) {
        // True when sprite is in front and faces the same way, which means this one stands behind
        // it.
        return sprite.x < this.x == this.facingLeft && sprite.facingLeft == this.facingLeft;
    }

    private void facePlayer() {
        this.facingLeft = GameCanvas.player.x < this.x;
    }

    private void checkAttackHit() {
        // Only the attack states 32 and 10 deal damage, and only when not frozen and with a hitbox
        // wider than a point. A falling player gets action 20 and any other player state gets the
        // knockback action 4.
        if ((this.state == 32 || this.state == 10) && this.freezeTimer == 0 && this.hitBounds[0] != this.hitBounds[2] && intersects(GameCanvas.player.bounds, this.hitBounds)) {
            if (this.state == 8 && this.freezeTimer == 0) {
                freeze(3);
            }
            if (GameCanvas.player.state == 20) {
                GameCanvas.player.interact(20, this.strafeTicks, 0, this);
                return;
            }
            GameCanvas.player.interact(4, this.strafeTicks, 0, this);
        }
    }

    private void chasePlayer() {
        // Every call keeps the shared alert open for another 30 ticks and turns toward the player.
        alertTimer = 30;
        facePlayer();
        int distanceX = Math.abs(GameCanvas.player.x - this.x);
        int distanceY = Math.abs(GameCanvas.player.y - this.y);
        // With no threat and the player more than 180 px across or 18 px vertically away, a
        // 60-tick give-up count starts. The guard waits in 20 or 29 and, when the count reaches 0,
        // ends the alert and returns to a patrol state: 3 or 25 if it was returning, 2 or 27
        // otherwise.
        if (this.threat == 0 && (distanceX > 180 || distanceY > 18)) {
            if (this.timer <= 0) {
                this.timer = 60;
                if (this.state >= 25) {
                    setState(29);
                    return;
                }
                setState(20);
                return;
            }
            this.timer--;
            if (this.timer <= 0) {
                alertTimer = 0;
                this.mood = 0;
                if (this.returning) {
                    setState(this.state >= 25 ? 25 : 3);
                } else {
                    setState(this.state >= 25 ? 27 : 2);
                }
                this.returning = false;
                return;
            }
        } else {
            // Threat 3 or a player with no energy keeps the guard waiting in 20 or 29.
            if (this.threat == 3 || playerStats[3] <= 0) {
                if (this.state >= 25) {
                    setState(29);
                    return;
                }
                setState(20);
                return;
            }
            // In contact the guard waits while timer counts down and attacks when it runs out: 32
            // in states 25 and up, otherwise chooseAttack.
            if (this.threat == 6) {
                if (this.state >= 25) {
                    setState(29);
                    if (this.timer-- < 0) {
                        setState(32);
                        return;
                    }
                } else {
                    setState(20);
                    if (this.timer-- <= 0) {
                        chooseAttack();
                        return;
                    }
                }
            } else {
                if (this.threat == 5) {
                    // strafeTicks is raised to at least 1 and counts up during threat 5. The guard
                    // attacks once timer drops below 0.
                    if (this.strafeTicks++ <= 0) {
                        this.strafeTicks = 1;
                    }
                    if (this.state >= 25) {
                        if (this.timer-- < 0) {
                            setState(32);
                            return;
                        }
                        setState(29);
                        return;
                    }
                    if (this.timer-- < 0) {
                        chooseAttack();
                        return;
                    }
                    setState(20);
                    return;
                }
                // Threat 2 approaches slowly (19 or 28) once timer runs out. Threat 1 uses state 4
                // at a run, or 28 in states 25 and up.
                if (this.threat == 2) {
                    if (this.state >= 25) {
                        if (this.timer-- <= 0) {
                            setState(28);
                            return;
                        }
                    } else if (this.timer-- <= 0) {
                        setState(19);
                        return;
                    }
                } else if (this.threat == 1) {
                    if (this.state >= 25) {
                        setState(28);
                        return;
                    }
                    setState(4);
                }
            }
        }
    }

    private void chooseAttack() {
        // Once marked hit at half durability the guard uses attack 9, which grabs, instead of
        // attack 10.
        if (this.hit) {
            setState(9);
            return;
        }
        setState(10);
    }

    private void spawnHeld(int spawnState) {
        spawnAt(6, spawnState, 302);
        this.spawned.facingLeft = false;
        // The held child is placed 64 px from the camera's left edge and 40 px below its top, near
        // the centre of the view, with no mirroring.
        this.spawned.x = GameCanvas.cameraX + 64;
        this.spawned.y = GameCanvas.cameraY + 40;
    }

    private void updateGuard() {
        boolean checkFloor = false;
        boolean recovered = false;
        boolean checkHit = true;
        boolean checkAlert = false;
        boolean checkBump = false;
        boolean checkGrab = false;
        // Each tick starts with fresh boxes and velX 0, and each state sets only the motion it
        // wants. The check flags decide which shared reactions run after the switch.
        updateBounds();
        this.velX = 0;
        // A guard not facing the player can be grabbed or bumped from behind.
        if (!isFacing(GameCanvas.player)) {
            checkGrab = true;
            checkBump = true;
        }
        // An attached sprite is carried 50 px above the guard. It is removed from the level once
        // the guard reaches state 0, and attachedId -1 stops further lookups.
        if (this.attachedId > 0) {
            if (this.ridingOn == null) {
                setRiding(GameCanvas.findSprite(this.attachedId));
            }
            if (this.ridingOn != null) {
                this.ridingOn.x = this.x;
                this.ridingOn.y = this.y - 50;
            }
            if (this.state == 0) {
                GameCanvas.removeObject(this.ridingOn);
                this.ridingOn = null;
                this.attachedId = -1;
            }
        }
        this.threat = pickThreat();
        switch (this.state) {
            case 0:
                if (this.spawned != null) {
                    detachChild();
                }
                this.velX = 0;
                this.velY = 0;
                this.mood = 2;
                // A knocked-out guard on a deadly tile bounces an overlapping player upward into
                // jump state 12. The return skips every shared check.
                if (intersects(GameCanvas.player.bounds, this.bounds) && onDeadlyTile()) {
                    GameCanvas.player.velY = -2048;
                    GameCanvas.player.y = this.bounds[1];
                    GameCanvas.player.setState(12);
                }
                return;
            case 1:
            case 23:
            case 37:
                if (this.mood == 0) {
                    // A calm guard turns away from the player. Motion is 4 px a tick in the facing
                    // direction until the animation ends in 38 or 22.
                    this.facingLeft = GameCanvas.player.x - this.x > 0;
                }
                this.velX = this.facingLeft ? 1024 : -1024;
                if (isAnimDone()) {
                    if (this.state >= 25) {
                        setState(38);
                        return;
                    }
                    setState(22);
                }
                return;
            case 3:
            case 25:
                checkFloor = true;
            case 2:
            case 27:
                this.mood = 0;
                // Patrol states 3 and 25 walk at 1 px a tick and keep timer at 20. At a wall or a
                // missing floor the guard drops to the standing patrol state, waits the 20 ticks,
                // then turns round and resumes walking.
                if (this.state == 3 || this.state == 25) {
                    this.flags |= 16;
                    this.returning = true;
                    this.velX = this.facingLeft ? -256 : 256;
                    this.timer = 20;
                }
                if (this.returning && (hasWallAhead() || !floorAhead())) {
                    if (this.state >= 25) {
                        setState(27);
                    } else {
                        setState(2);
                    }
                    this.velX = 0;
                    if (this.timer > 0) {
                        this.timer--;
                    } else {
                        this.timer = 20;
                        if (this.state >= 25) {
                            setState(25);
                        } else {
                            setState(3);
                        }
                        this.facingLeft = !this.facingLeft;
                    }
                }
                if (this != trackedEnemy) {
                    attackingEnemy = null;
                }
                checkGrab = true;
                // A player falling onto the guard, with the player's feet above the guard's
                // vertical middle, lands on its head. The player is pinned in state 46, the guard
                // goes to 21 and this tick deals no attack damage.
                if (this.threat == 6 && (GameCanvas.player.state == 20 || GameCanvas.player.state == 19) && GameCanvas.player.bounds[3] < this.bounds[1] + this.bounds[3] >> 1) {
                    GameCanvas.player.setState(46);
                    GameCanvas.player.y = this.bounds[1];
                    GameCanvas.player.x = this.bounds[0] + this.bounds[2] >> 1;
                    GameCanvas.player.fixedY = GameCanvas.player.y << 8;
                    GameCanvas.player.fixedX = GameCanvas.player.x << 8;
                    this.velY = 0;
                    this.velX = 0;
                    checkHit = false;
                    setState(21);
                }
                if (this.state == 21 || canEngage(GameCanvas.player)) {
                    this.mood = 1;
                }
                break;
            case 4:
            case 19:
            case 28:
                checkFloor = true;
                // Chase states resolve tiles themselves. State 4 runs at 4 px a tick and the
                // others move at 1. Contact gives a 3-tick wait in 20 or 29, otherwise chasePlayer
                // picks the next move, and a missing floor ahead stops horizontal motion.
                resolveTiles(true);
                checkBump = true;
                checkGrab = false;
                checkAlert = true;
                if (this.state == 4) {
                    this.velX = this.facingLeft ? -1024 : 1024;
                } else {
                    this.velX = this.facingLeft ? -256 : 256;
                }
                if (intersects(GameCanvas.player.bounds, this.bounds)) {
                    this.timer = 3;
                    if (this.state >= 25) {
                        setState(29);
                    } else {
                        setState(20);
                    }
                } else {
                    chasePlayer();
                }
                if (!floorAhead()) {
                    this.velX = 0;
                }
                break;
            case 5:
            case 26:
                // Marks this guard as the one engaging. When the animation ends timer is zeroed,
                // so chasePlayer acts at once.
                attackingEnemy = this;
                checkBump = true;
                checkAlert = true;
                if (isAnimDone()) {
                    this.timer = 0;
                    chasePlayer();
                }
                break;
            case 7:
                checkFloor = true;
                this.mood = 1;
                checkGrab = false;
                // Pushed back at 1 px a tick only while both lower corners have open space above
                // the foot row.
                if (GameCanvas.tileAt(this.bounds[0] / 8, this.bounds[3] / 8 - 1) < 12 && GameCanvas.tileAt(this.bounds[2] / 8, this.bounds[3] / 8 - 1) < 12) {
                    this.velX = this.facingLeft ? 256 : -256;
                }
                if (isAnimDone()) {
                    this.spawned = null;
                    setState(20);
                }
                break;
            case 8:
            case 10:
            case 32:
                checkHit = true;
                checkBump = true;
                checkGrab = false;
                checkAlert = true;
                this.velX = 0;
                // A player in state 4 facing the guard, inside its hitbox and holding mask 49412,
                // blocks. The player is stopped with action 34 and the guard recoils into 39 or
                // 15.
                if (intersects(GameCanvas.player.bounds, this.hitBounds) && GameCanvas.player.state == 4 && GameCanvas.player.isFacing(this) && GameCanvas.keyHeld(49412)) {
                    GameCanvas.player.interact(34, 0, 0, this);
                    this.strafeTicks = -1;
                    if (this.state == 32) {
                        setState(39);
                    } else {
                        setState(15);
                    }
                }
                if (isAnimDone()) {
                    detachChild();
                    if (this.state >= 25) {
                        setState(29);
                    } else {
                        setState(20);
                    }
                    this.timer = 10;
                }
                break;
            case 9:
                checkBump = true;
                // Within 40 px, from frame 4, a prompt appears. Pressing down in range pushes the
                // player away at 5 px a tick, shows prompt 7, sets the player to 54 and the guard
                // to 12.
                if (this.spawned == null && Math.abs(this.x - GameCanvas.player.x) < 40 && this.frameIndex >= 4) {
                    spawnHeld(6);
                }
                if (this.spawned != null && Math.abs(this.x - GameCanvas.player.x) < 40 && GameCanvas.keyDown(33024)) {
                    GameCanvas.player.velX = GameCanvas.player.facingLeft ? -1280 : 1280;
                    detachChild();
                    spawnHeld(7);
                    GameCanvas.player.setState(54);
                    setState(12);
                    return;
                }
                if (isAnimDone()) {
                    spawnHeld(8);
                    setState(10);
                }
                break;
            case 12:
                // From frame 4 on the player is held at the guard's position. Earlier frames drive
                // the player at 6 px a tick.
                if (this.frameIndex >= 4) {
                    detachChild();
                    GameCanvas.player.x = this.x;
                    GameCanvas.player.y = this.y;
                } else {
                    GameCanvas.player.velX = GameCanvas.player.facingLeft ? -1536 : 1536;
                }
                // The key mask 65568 turns this into the guard's takedown: cooldown 0, state 16
                // and the player in 53 at the guard's x.
                if (GameCanvas.keyDown(65568)) {
                    GameCanvas.playSound(9);
                    detachChild();
                    spawnHeld(11);
                    this.cooldown = 0;
                    setState(16);
                    GameCanvas.player.interact(6, 53, this.x, this);
                    GameCanvas.player.detachChild();
                    return;
                }
                if (isAnimDone()) {
                    detachChild();
                    spawnHeld(12);
                    chooseAttack();
                    GameCanvas.player.setState(5);
                    GameCanvas.player.detachChild();
                    return;
                }
                break;
            case 31:
                this.mood = 1;
                // Forces the player into state 5 and falls through to 13, which chases when the
                // animation ends.
                if (GameCanvas.player.state != 5) {
                    GameCanvas.player.setState(5);
                }
            case 13:
                if (isAnimDone()) {
                    chasePlayer();
                }
                break;
            case 14:
                GameCanvas.player.setState(5);
                if (isAnimDone()) {
                    setState(20);
                }
                break;
            case 15:
            case 39:
                this.timer = 10;
                // Recoil moves back at 1 px a tick unless a wall is behind, then returns to
                // waiting in 29 or 20.
                if (!hasWallBehind()) {
                    this.velX = this.facingLeft ? 256 : -256;
                }
                if (isAnimDone()) {
                    if (this.state == 39) {
                        setState(29);
                        break;
                    }
                    setState(20);
                }
                break;
            case 16:
            case 35:
                checkGrab = true;
                // Until the animation ends the method returns before any shared check. Afterwards
                // the guard either drops into state 1 over tile 19 or stays down in state 0 and is
                // scored with addStat(0).
                if (isAnimDone()) {
                    detachChild();
                    recovered = true;
                    if (GameCanvas.tileAt(this.x / 8, this.y / 8) == 19) {
                        setState(1);
                        break;
                    }
                    setState(0);
                    spotted = false;
                    GameCanvas.addStat(0);
                    break;
                }
                return;
            case 18:
                if (isAnimDone()) {
                    recovered = true;
                    if (GameCanvas.tileAt(this.x / 8, (this.y + 1) / 8) == 19) {
                        setState(1);
                        break;
                    }
                    this.facingLeft = !this.facingLeft;
                    setState(0);
                    spotted = false;
                    GameCanvas.addStat(0);
                    break;
                }
                return;
            case 20:
            case 29:
                checkFloor = true;
                detachChild();
                // Waiting states back off at 1 px a tick when both lower corners have room, but
                // not onto a missing floor behind, and then let chasePlayer decide.
                if (GameCanvas.tileAt(this.bounds[0] / 8, this.bounds[3] / 8 - 1) < 12 && GameCanvas.tileAt(this.bounds[2] / 8, this.bounds[3] / 8 - 1) < 12) {
                    this.velX = this.facingLeft ? 256 : -256;
                }
                if (!floorBehind()) {
                    this.velX = 0;
                }
                checkBump = true;
                checkGrab = false;
                chasePlayer();
                break;
            case 21: {
                checkGrab = true;
                // Keeps the player pinned on top at the box centre each tick, with both
                // fixed-point positions resynced so integrate does not pull them back.
                alertTimer = 30;
                GameCanvas.player.velY = 0;
                GameCanvas.player.velX = 0;
                GameCanvas.player.y = this.bounds[1];
                GameCanvas.player.x = this.bounds[0] + this.bounds[2] >> 1;
                GameCanvas.player.fixedY = GameCanvas.player.y << 8;
                GameCanvas.player.fixedX = GameCanvas.player.x << 8;
                break;
            }
            case 22:
            case 38:
                this.spawned = null;
                this.velX = 0;
                // Falls with fresh speed and gravity each tick until floorAhead finds a tile of 20
                // or more. The guard then rests in state 0 and is scored.
                this.accelY = 768;
                this.velY = 1280;
                attackingEnemy = null;
                if (GameCanvas.player.mood <= 1) {
                    alertTimer = 0;
                }
                if (floorAhead()) {
                    this.velY = 0;
                    this.accelY = 0;
                    setState(0);
                    spotted = false;
                    GameCanvas.addStat(0);
                    this.timer = 10;
                }
                return;
            case 33:
                // Retreats 3 px a tick while there is floor and no wall behind.
                if (!hasWallBehind() && floorBehind()) {
                    this.velX = this.facingLeft ? 768 : -768;
                }
                if (isAnimDone()) {
                    setState(28);
                }
                break;
            case 34:
                checkGrab = true;
                if (isAnimDone()) {
                    setState(33);
                    detachChild();
                }
                break;
            case 36:
                checkFloor = true;
                // A live player hitbox on the guard gives the player a 2-tick hit-stop, and the
                // guard slides back 6 px a tick while its corners have room.
                if (GameCanvas.player.hitBounds[0] != GameCanvas.player.hitBounds[2] && intersects(this.bounds, GameCanvas.player.hitBounds)) {
                    GameCanvas.player.freeze(2);
                }
                if (GameCanvas.tileAt(this.bounds[0] / 8, this.bounds[3] / 8 - 1) < 12 && GameCanvas.tileAt(this.bounds[2] / 8, this.bounds[3] / 8 - 1) < 12) {
                    this.velX = this.facingLeft ? 1536 : -1536;
                }
                if (isAnimDone()) {
                    setState(29);
                }
                break;
            default:
                break;
        }
        // With no tile of 12 or more 2 px below the foot line the guard falls in state 1, unless
        // it is already in a falling state.
        if (checkFloor && GameCanvas.tileAt(this.x / 8, (this.y + 2) / 8) < 12 && this.state != 1 && this.state != 22 && this.state != 38) {
            setState(1);
        }
        if (recovered) {
            attackingEnemy = null;
            if (GameCanvas.player.mood <= 1) {
                alertTimer = 0;
            }
            return;
        }
        // tryAlert always returns false, so this only lets it change the state.
        if (checkAlert && tryAlert()) {
            return;
        }
        // A grab is tried before a bump, and a successful one skips the bump. Either success ends
        // the tick with the player's cooldown at 3 and spotted cleared.
        if (checkGrab && tryGrab() || checkBump && tryBump()) {
            GameCanvas.player.cooldown = 3;
            spotted = false;
            return;
        }
        if (checkHit) {
            checkAttackHit();
        }
        if (this.mood == 0) {
            // A calm guard loses bit 16 and is drawn even off screen. A player mood above 2 that
            // the guard can see reports contact through interact 32.
            this.flags &= -17;
            if (GameCanvas.player.mood > 2 && canSee()) {
                GameCanvas.player.interact(32, 0, 0, this);
            }
        } else if (GameCanvas.player.state >= 50 && GameCanvas.player.state <= 52 || !GameCanvas.player.isFacing(this) || this.state < 25
                || !intersects(GameCanvas.player.bounds, this.bounds) || !GameCanvas.keyDown(16388)) {
            this.flags |= 16;
            if (GameCanvas.player.mood <= 1 && GameCanvas.player.isFacing(this) && this.threat != 0) {
                GameCanvas.player.interact(32, 0, 0, this);
            }
        } else {
            int midX = this.bounds[0] + this.bounds[2] >> 1;
            int col = midX / 8;
            int row = this.bounds[1] / 8;
            // The three tiles above the guard's head have to be open. The player then goes to
            // state 50 over the guard's centre, the guard to 34, and an effect appears 23 px ahead
            // and 22 px above the head.
            if (GameCanvas.tileAt(col, row) < 12 && GameCanvas.tileAt(col, row - 1) < 12 && GameCanvas.tileAt(col, row - 2) < 12) {
                GameCanvas.player.interact(36, 0, midX, this);
                this.facingLeft = !GameCanvas.player.facingLeft;
                setState(34);
                GameCanvas.player.x = this.x;
                GameCanvas.player.y = this.y;
                spawnChild(10, this.x + 23, this.bounds[1] - 22);
            }
        }
        blockPlayer();
    }

    public final void spawnChild(int spawnState, int spawnX, int spawnY) {
        // Does nothing while a child already exists.
        if (this.spawned == null) {
            spawnAt(6, spawnState, 302);
            this.spawned.x = spawnX;
            this.spawned.y = spawnY;
            this.spawned.facingLeft = false;
        }
    }

    private boolean touchingFloor() {
        updateBounds();
        // Looks at the row just below the box at both bottom corners for a tile of 12 or more.
        int leftTile = GameCanvas.tileAt(this.bounds[0] / 8, (this.bounds[3] + 1) / 8);
        int rightTile = GameCanvas.tileAt(this.bounds[2] / 8, (this.bounds[3] + 1) / 8);
        return leftTile >= 12 || rightTile >= 12;
    }

    private void pushBlock() {
        // Key mask 65568 while mounted on the block lets go and stops both. Mask 16398 only
        // dismounts.
        if (GameCanvas.keyHeld(65568) && GameCanvas.player.ridingOn == this) {
            setState(0);
            GameCanvas.player.setRiding(null);
            GameCanvas.player.setState(0);
            GameCanvas.consumeKeys();
            return;
        }
        if (GameCanvas.keyHeld(16398) && GameCanvas.player.ridingOn == this) {
            GameCanvas.player.setRiding(null);
            return;
        }
        // A direction in the player's facing pushes the block in state 8 at 2 px a tick. Against
        // the facing while mounted it pulls, unless a wall tile is on that side, which stops it in
        // state 37. Without a mount the player just stands.
        if (GameCanvas.keyHeld(4112)) {
            if (GameCanvas.player.facingLeft) {
                setState(8);
                if (GameCanvas.player.ridingOn == this) {
                    GameCanvas.player.setState(38);
                } else {
                    GameCanvas.player.setState(39);
                }
                GameCanvas.player.velX = -512;
            } else if (GameCanvas.player.ridingOn == this) {
                if (leftWallTile >= 12) {
                    setState(0);
                    GameCanvas.player.setState(37);
                    GameCanvas.player.velX = 0;
                } else {
                    GameCanvas.player.setState(16);
                    GameCanvas.player.velX = -512;
                }
            } else {
                GameCanvas.player.setState(0);
            }
        } else if (GameCanvas.keyHeld(8256)) {
            if (!GameCanvas.player.facingLeft) {
                setState(8);
                if (GameCanvas.player.ridingOn == this) {
                    GameCanvas.player.setState(38);
                } else {
                    GameCanvas.player.setState(39);
                }
                GameCanvas.player.velX = 512;
            } else if (GameCanvas.player.ridingOn == this) {
                if (rightWallTile >= 12) {
                    setState(0);
                    GameCanvas.player.setState(37);
                    GameCanvas.player.velX = 0;
                } else {
                    GameCanvas.player.setState(16);
                    GameCanvas.player.velX = 512;
                }
            } else {
                GameCanvas.player.setState(0);
            }
        } else {
            setState(0);
            if (GameCanvas.player.ridingOn == this) {
                GameCanvas.player.setState(37);
            } else {
                GameCanvas.player.setState(0);
            }
            GameCanvas.player.velX = 0;
        }
        // The block moves with the player's speed. The leading edge plus this tick's whole-pixel
        // step is tested against the row 4 px above the foot line. Example: speed 512 moves 2 px,
        // so a right edge of 45 tests column 5 and a hit places the block flush against x 40.
        this.velX = GameCanvas.player.velX;
        if (this.velX > 0) {
            int col = ((this.velX >> 8) + this.bounds[2]) / 8;
            if (GameCanvas.tileAt(col, (this.y - 4) / 8) >= 12) {
                // timer counts consecutive blocked ticks, and any free tick resets it.
                this.timer++;
                this.velX = 0;
                GameCanvas.player.velX = 0;
                this.x = col * 8 - (this.bounds[2] - this.bounds[0]) / 2;
            } else {
                this.timer = 0;
            }
        } else if (this.velX < 0) {
            int col = ((this.velX >> 8) + this.bounds[0]) / 8;
            if (GameCanvas.tileAt(col, (this.y - 4) / 8) >= 12) {
                this.timer++;
                this.velX = 0;
                GameCanvas.player.velX = 0;
                this.x = col * 8 + 8 + (this.bounds[2] - this.bounds[0]) / 2;
            } else {
                this.timer = 0;
            }
        }
        if (GameCanvas.player.ridingOn != this && GameCanvas.player.state != 39) {
            return;
        }
        GameCanvas.player.updateBounds();
        // Keeps the player flush against the block's side, keeping the player's own offset from x
        // to its box edge.
        if (GameCanvas.player.x - this.x < 0) {
            GameCanvas.player.x = this.x - (this.bounds[2] - this.bounds[0] >> 1) - (GameCanvas.player.bounds[2] - GameCanvas.player.x);
        } else if (GameCanvas.player.x - this.x > 0) {
            GameCanvas.player.x = this.x + (this.bounds[2] - this.bounds[0] >> 1) + (GameCanvas.player.x - GameCanvas.player.bounds[0]);
        }
        // After more than 4 blocked ticks the block stops. If the tile above it is open, the
        // player climbs onto it in state 9, with this block as the shared support.
        if (this.timer > 4) {
            setState(0);
            if (GameCanvas.tileAt(this.x / 8, this.bounds[1] / 8 - 1) == 0) {
                GameCanvas.player.velX = 0;
                GameCanvas.player.velY = 0;
                GameCanvas.player.setState(9);
                GameCanvas.player.setRiding(null);
                this.timer = 0;
                GameCanvas.player.x = GameCanvas.player.x - this.x > 0 ? this.bounds[2] : this.bounds[0];
                supportSprite = this;
            }
        }
    }

    private void updateBlock() {
        switch (this.state) {
            case 0:
                // State 0 also drops its child, then shares state 8's handling.
                this.spawned = null;
            case 8:
                // Only when a solid tile is just above the player's head, or 3 rows up during a
                // roll, does the block stop the player walking through it.
                if (GameCanvas.tileAt((GameCanvas.player.bounds[0] + GameCanvas.player.bounds[2]) / 2 / 8, GameCanvas.player.bounds[1] / 8 - 1) >= 12
                        || GameCanvas.player.state == 15 && GameCanvas.tileAt((GameCanvas.player.bounds[0] + GameCanvas.player.bounds[2]) / 2 / 8, GameCanvas.player.bounds[1] / 8 - 3) >= 12) {
                    blockPlayer();
                }
                updateBounds();
                this.velX = 0;
                // Pushing runs once for a player mounted on the block, and once more below when
                // the player is within 32 px.
                if (supportSprite != this && this == GameCanvas.player.ridingOn) {
                    pushBlock();
                }
                if (supportSprite != this && Math.abs(GameCanvas.player.x - this.x) < 32 && GameCanvas.player.state != 22) {
                    if (GameCanvas.player.state == 39) {
                        pushBlock();
                    } else if (isGroundState(GameCanvas.player.state) && GameCanvas.player.isFacing(this) && GameCanvas.player.y > this.bounds[1] + this.bounds[3] >> 1
                            && Math.abs(GameCanvas.player.y - this.y) < 8) {
                        if (GameCanvas.keyHeld(65568)) {
                            GameCanvas.consumeKeys();
                            GameCanvas.player.setRiding(this);
                        }
                        if (intersects(GameCanvas.player.bounds, this.bounds) || GameCanvas.player.ridingOn == this) {
                            GameCanvas.player.velX = 0;
                            GameCanvas.player.velY = 0;
                            if (GameCanvas.player.x - this.x < 0) {
                                GameCanvas.player.x = this.x - (this.bounds[2] - this.bounds[0] >> 1) - (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0] >> 1);
                            } else if (GameCanvas.player.x - this.x > 0) {
                                GameCanvas.player.x = this.x + (this.bounds[2] - this.bounds[0] >> 1) + (GameCanvas.player.bounds[2] - GameCanvas.player.bounds[0] >> 1);
                            }
                            pushBlock();
                        }
                    } else if (supportSprite == null && GameCanvas.player.velY >= 0 && GameCanvas.player.x > this.bounds[0] && GameCanvas.player.x < this.bounds[2]
                            && intersects(GameCanvas.player.bounds, this.bounds)) {
                        supportSprite = this;
                        GameCanvas.player.setState(0);
                        GameCanvas.player.y = this.bounds[1] + 1;
                        GameCanvas.player.velX = 0;
                        GameCanvas.player.velY = 0;
                        GameCanvas.player.accelY = 0;
                    }
                } else if (supportSprite == this && GameCanvas.player.state != 9 && !intersects(GameCanvas.player.bounds, this.bounds)) {
                    supportSprite = null;
                } else if (this.ridingOn == null && this.attachedId != -1) {
                    this.ridingOn = GameCanvas.findSprite(this.attachedId);
                }
                // Unless it rests on a type 1 sprite, a block with no floor under either corner
                // falls at 5 px a tick. A player pushing or pulling it is released.
                if ((this.ridingOn == null || this.ridingOn.type != 1) && !touchingFloor()) {
                    setState(2);
                    this.velX = 0;
                    this.velY = 1280;
                    if (GameCanvas.player.state == 38 || GameCanvas.player.state == 39 || GameCanvas.player.state == 16 || GameCanvas.player.state == 37) {
                        GameCanvas.player.setRiding(null);
                        GameCanvas.player.setState(0);
                        GameCanvas.consumeKeys();
                        return;
                    }
                }
                break;
            case 1:
                if (this.frameIndex == 1 && this.frameTick == 0) {
                    GameCanvas.playSound(10);
                }
                if (isAnimDone()) {
                    GameCanvas.removeObject(this);
                    return;
                }
                break;
            case 2:
                // A falling block sets its mount, when touched, to state 16. A player whose centre
                // is below the block's y is sent action 37.
                if (this.ridingOn != null && intersects(this.ridingOn.bounds, this.bounds)) {
                    this.ridingOn.setState(16);
                }
                if (intersects(GameCanvas.player.bounds, this.bounds) && this.y < (GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3]) / 2) {
                    GameCanvas.player.interact(37, this.x, this.y, this);
                }
                // On landing the block aligns one pixel into the next row and plays state 1, which
                // removes it when done. Until then gravity 256 is added every tick, since
                // integrate clears acceleration.
                if (touchingFloor()) {
                    setState(1);
                    this.y = this.bounds[3] / 8 * 8 + 1;
                    this.velY = 0;
                    this.accelY = 0;
                    return;
                }
                this.accelY = 256;
                return;
            case 3: {
                updateBounds();
                // Mounting needs no alert running. An overlapping player mounts in the air, or
                // from a ground state while holding up. A player 1 to 7 px above the top mounts by
                // holding down over the block's x. Either way the player enters state 25 centred,
                // with y dropped so the box top meets the block top.
                if (GameCanvas.player.ridingOn == null && alertTimer <= 0) {
                    if (intersects(GameCanvas.player.bounds, this.bounds)) {
                        if (!isAirState(GameCanvas.player.state) && (!GameCanvas.keyHeld(16388) || !isGroundState(GameCanvas.player.state))) {
                            break;
                        }
                        GameCanvas.player.setRiding(this);
                        GameCanvas.player.setState(25);
                        GameCanvas.player.x = this.x;
                        GameCanvas.player.velX = 0;
                        GameCanvas.player.velY = 0;
                        if (this.bounds[1] > GameCanvas.player.bounds[1]) {
                            GameCanvas.player.y = this.bounds[1] + GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1];
                            return;
                        }
                        break;
                    }
                    if (this.x > GameCanvas.player.bounds[0] && this.x < GameCanvas.player.bounds[2] && this.bounds[1] - GameCanvas.player.bounds[3] > 0
                            && this.bounds[1] - GameCanvas.player.bounds[3] < 8 && GameCanvas.keyHeld(33024)) {
                        GameCanvas.player.setRiding(this);
                        GameCanvas.player.setState(25);
                        GameCanvas.player.updateBounds();
                        GameCanvas.player.x = this.x;
                        GameCanvas.player.y = this.bounds[1] + GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1];
                        return;
                    }
                    break;
                }
                if (GameCanvas.player.ridingOn == this) {
                    // headTile and onGround here are whatever the latest resolveTiles call left,
                    // from whichever sprite made it.
                    if (GameCanvas.player.state != 22 && intersects(GameCanvas.player.bounds, this.bounds)) {
                        if (GameCanvas.keyHeld(16388)) {
                            GameCanvas.player.velX = 0;
                            // At a solid head tile with open space above the player, up leaves
                            // over the top in state 27, aligned to the top row (257). Otherwise up
                            // climbs at 4 px a tick in state 23, clamped so the player's top does
                            // not go above the block's top.
                            if (headTile >= 12 && GameCanvas.tileAt(GameCanvas.player.x / 8, GameCanvas.player.bounds[1] / 8 - 1) < 12) {
                                GameCanvas.player.setRiding(null);
                                GameCanvas.player.setStateAligned(27, 257);
                                GameCanvas.consumeKeys();
                                return;
                            }
                            GameCanvas.player.setState(23);
                            GameCanvas.player.velY = -1024;
                            if (this.bounds[1] > GameCanvas.player.bounds[1]) {
                                GameCanvas.player.y = this.bounds[1] + GameCanvas.player.bounds[3] - GameCanvas.player.bounds[1];
                                GameCanvas.player.velY = 0;
                                return;
                            }
                            break;
                        }
                        if (GameCanvas.keyHeld(33024)) {
                            GameCanvas.player.velX = 0;
                            // Down on the ground leaves, snapped to the column centre and the row
                            // edge (8201). In the air it descends at 4 px a tick in state 24.
                            if (onGround) {
                                GameCanvas.player.setRiding(null);
                                GameCanvas.player.setStateAligned(0, 8201);
                                GameCanvas.consumeKeys();
                                return;
                            }
                            GameCanvas.player.setState(24);
                            GameCanvas.player.velY = 1024;
                            return;
                        }
                        // With a direction held and headroom, the block and player travel together
                        // at 2 px a tick in states 7 and 26. The path needs isClearAhead over
                        // three columns.
                        if (GameCanvas.keyHeld(12368) && headTile < 12) {
                            boolean goingLeft = GameCanvas.keyHeld(4112);
                            if (isClearAhead(goingLeft)) {
                                this.velX = 512;
                                if (goingLeft) {
                                    this.velX = -this.velX;
                                }
                                GameCanvas.player.velX = this.velX;
                                this.facingLeft = goingLeft;
                                GameCanvas.player.facingLeft = goingLeft;
                                GameCanvas.player.setState(26);
                                setState(7);
                                return;
                            }
                            break;
                        }
                        // Mask 10 jumps off in state 12, facing left when mask 2 is held.
                        if (GameCanvas.keyHeld(10) && headTile < 12) {
                            GameCanvas.player.facingLeft = GameCanvas.keyHeld(2);
                            GameCanvas.player.setState(12);
                            return;
                        }
                        if (!isAirState(GameCanvas.player.state)) {
                            GameCanvas.player.setState(25);
                            GameCanvas.player.velY = 0;
                            GameCanvas.player.x = this.x;
                            return;
                        }
                        break;
                    }
                    // A mounted player who no longer overlaps the block is released.
                    GameCanvas.player.setRiding(null);
                    return;
                }
                break;
            }
            case 4:
                updateBounds();
                // Touching it pins the player at this sprite's position in state 44, which later
                // carries the player down and forward.
                if (GameCanvas.player.state != 44 && GameCanvas.player.state != 45 && intersects(GameCanvas.player.bounds, this.bounds)) {
                    GameCanvas.player.x = this.x;
                    GameCanvas.player.y = this.y;
                    GameCanvas.player.velY = 0;
                    GameCanvas.player.velX = 0;
                    GameCanvas.player.setState(44);
                    return;
                }
                break;
            case 5:
                // A player hitbox strike gives a 2-tick hit-stop and sound 6 and breaks the
                // sprite. When the break ends, the target sprite loses bits 128 and 32, so it
                // appears, and faces away from the player.
                if (intersects(GameCanvas.player.hitBounds, this.bounds)) {
                    GameCanvas.player.clearFreeze();
                    GameCanvas.player.freeze(2);
                    GameCanvas.playSound(6);
                    setState(6);
                    return;
                }
                break;
            case 6:
                if (isAnimDone()) {
                    if (this.target != -1) {
                        Sprite linked;
                        if ((linked = GameCanvas.findSprite(this.target)) != null) {
                            linked.flags &= -129;
                            linked.flags &= -33;
                            linked.facingLeft = linked.x < GameCanvas.player.x;
                        }
                        this.target = -1;
                    }
                    GameCanvas.removeObject(this);
                    return;
                }
                break;
            case 7:
                if (isAnimDone()) {
                    this.velX = 0;
                    setState(3);
                    GameCanvas.player.setState(25);
                }
                GameCanvas.player.velY = 0;
                GameCanvas.player.velX = this.velX;
                GameCanvas.player.x = this.x;
                return;
            case 9:
            case 10: {
                // Pressed by the player, or by a type 3 sprite resting in state 0 or 8. That
                // sprite is then marked bit 16, and the scan stops at the first one found.
                boolean touched = false;
                if (intersects(this.bounds, GameCanvas.player.bounds)) {
                    touched = true;
                }
                if (!touched) {
                    for (int index = 0; index < GameCanvas.spriteCount; index++) {
                        if (GameCanvas.sprites[index] != null && GameCanvas.sprites[index].type == 3 && (GameCanvas.sprites[index].state == 0 || GameCanvas.sprites[index].state == 8)
                                && intersects(this.bounds, GameCanvas.sprites[index].bounds)) {
                            GameCanvas.sprites[index].flags |= 16;
                            touched = true;
                            break;
                        }
                    }
                }
                if (this.state == 9) {
                    if (touched) {
                        setState(10);
                        return;
                    }
                    break;
                }
                // Bit 64 makes the press fire its target's state 3 once per hold. Release returns
                // to state 9 and sets the target to 7.
                if (isAnimDone() && (this.flags & 64) == 0) {
                    this.flags |= 64;
                    Sprite linked;
                    if (this.target != -1 && (linked = GameCanvas.findSprite(this.target)) != null) {
                        linked.setState(3);
                    }
                }
                if (!touched) {
                    setState(9);
                    Sprite linked;
                    if (this.target != -1 && (linked = GameCanvas.findSprite(this.target)) != null) {
                        linked.setState(7);
                    }
                }
                break;
            }
            case 12:
                // An airborne player touching it is caught at its position in state 28.
                if (isAirState(GameCanvas.player.state) && intersects(GameCanvas.player.bounds, this.bounds) && (this.state != 10 || this.frameIndex > 4)) {
                    GameCanvas.player.x = this.x;
                    GameCanvas.player.y = this.y;
                    GameCanvas.player.velY = 0;
                    GameCanvas.player.velX = 0;
                    GameCanvas.player.setState(28);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private boolean scanBlockers() {
        boolean found = false;
        for (int index = 0; index < GameCanvas.spriteCount; index++) {
            Sprite sprite;
            if ((sprite = GameCanvas.sprites[index]) != null && sprite.bounds != null && this.bounds != null && intersects(sprite.bounds, this.bounds)) {
                // Any overlapping type 4 in state 8 goes to 7. A type 4 in state 7 also turns
                // overlapping type 4 sprites in state 0 to 4. The result says whether anything
                // changed.
                if (sprite.type == 4 && sprite.state == 8) {
                    sprite.setState(7);
                    found = true;
                }
                if (this.type == 4 && this.state == 7 && sprite.type == 4 && sprite.state == 0) {
                    sprite.setState(4);
                    found = true;
                }
            }
        }
        return found;
    }

    private void updateTrap() {
        switch (this.state) {
            case 0:
                // The player is held back, and a player hitbox touching the sprite sends the
                // player to state 5.
                blockPlayer();
                if (intersects(GameCanvas.player.hitBounds, this.bounds)) {
                    GameCanvas.player.setState(5);
                    return;
                }
                break;
            case 1:
                if (isAnimDone()) {
                    setState(2);
                    return;
                }
                break;
            case 2:
                // Falls at 8 px a tick and hits the player on contact. It stops when the tile
                // below is 2 or 12 and above, then plays state 3 and removes itself.
                this.velY = 2048;
                if (intersects(this.bounds, GameCanvas.player.bounds)) {
                    GameCanvas.player.interact(4, 0, 0, this);
                }
                if (GameCanvas.tileAt(this.x / 8, this.y / 8 + 1) != 2 && GameCanvas.tileAt(this.x / 8, this.y / 8 + 1) < 12) {
                    break;
                }
                this.velY = 0;
                setState(3);
                return;
            case 3:
                this.velY = 0;
                if (isAnimDone()) {
                    GameCanvas.removeObject(this);
                }
                break;
            case 4:
                if (isAnimDone()) {
                    setState(5);
                    return;
                }
                break;
            case 7:
                scanBlockers();
                if (intersects(this.bounds, GameCanvas.player.bounds)) {
                    // Each tick of contact adds 6 to the special-level reserve, up to
                    // GameCanvas.gaugeLimit.
                    bonusTimer += 6;
                    if (bonusTimer > GameCanvas.gaugeLimit) {
                        bonusTimer = GameCanvas.gaugeLimit;
                        return;
                    }
                }
                break;
            case 9:
                // A player hitbox hit drops it at 5 px a tick plus gravity 256. It then falls
                // through to 8's return.
                if (intersects(GameCanvas.player.hitBounds, this.bounds)) {
                    this.velY = 1280;
                    this.accelY = 256;
                    setState(10);
                }
            case 8:
                return;
            case 10:
                // While falling it is removed when it touches another trap that scanBlockers
                // changes, or when it reaches a tile of 20 or more under its centre.
                if (scanBlockers()) {
                    GameCanvas.removeObject(this);
                    return;
                }
                if (GameCanvas.tileAt((this.bounds[0] + this.bounds[2] >> 1) / 8, this.bounds[3] / 8) >= 20) {
                    this.velY = 0;
                    GameCanvas.removeObject(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private boolean isClearAhead(boolean left) {
        int step = left ? -1 : 1;
        // Starts at the leading edge column one row above the bottom and checks three columns
        // outward. Only tiles above 12 block, so tile 12 passes.
        int col = left ? this.bounds[0] / 8 : this.bounds[2] / 8;
        int row = (this.bounds[3] / 8) - 1;
        for (int count = 0; count < 3; count++) {
            if (GameCanvas.tileAt(col, row) > 12) {
                return false;
            }
            col += step;
        }
        return true;
    }

    private void updateItem() {
        // Marked dirty every tick so integrate rebuilds the boxes each tick.
        this.dirty = true;
        switch (this.state) {
            case 0:
                // Touching it stops the player in state 48 and adds 2 energy, capped at the
                // difficulty maximum. The item plays state 4 and then removes itself.
                if (intersects(GameCanvas.player.bounds, this.bounds)) {
                    GameCanvas.player.accelY = 0;
                    GameCanvas.player.velY = 0;
                    GameCanvas.player.velX = 0;
                    GameCanvas.player.setState(48);
                    playerStats[3] += 2;
                    if (playerStats[3] > LayoutConstants.maxEnergy[GameCanvas.difficulty]) {
                        playerStats[3] = LayoutConstants.maxEnergy[GameCanvas.difficulty];
                    }
                    setState(4);
                    GameCanvas.playSound(5);
                    return;
                }
                break;
            case 1:
                // Its own hitbox hurts the player. The player's hitbox on it sets state 2.
                // facingLeft is set while the player is to its right.
                if (intersects(GameCanvas.player.bounds, this.hitBounds)) {
                    GameCanvas.player.interact(4, 0, 0, this);
                    return;
                }
                if (intersects(GameCanvas.player.hitBounds, this.bounds)) {
                    setState(2);
                }
                this.facingLeft = this.x < GameCanvas.player.x;
                return;
            case 2:
                if (isAnimDone()) {
                    setState(3);
                    return;
                }
                break;
            case 3:
                if (isAnimDone()) {
                    // When its state 3 animation ends, bit 16 is cleared and it is drawn even off
                    // screen.
                    this.flags &= -17;
                }
                return;
            case 4:
                if (isAnimDone()) {
                    GameCanvas.removeObject(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void updateTrigger() {
        switch (this.state) {
            case 13:
                // Touching it starts message target. attachedId gives the count, and 0 or less
                // gives -1. pauseTimer 1 stops animations while the message shows, and the trigger
                // removes itself.
                if (intersects(this.bounds, GameCanvas.player.bounds)) {
                    GameCanvas.messageCursor = this.target;
                    if (this.attachedId <= 0) {
                        GameCanvas.messageRemaining = -1;
                    } else {
                        GameCanvas.messageRemaining = this.attachedId;
                    }
                    GameCanvas.pauseTimer = 1;
                    GameCanvas.removeObject(this);
                    return;
                }
                break;
            case 14:
                if (intersects(this.bounds, GameCanvas.player.bounds)) {
                    Sprite linked;
                    // Touching it sets the type 4 sprite attachedId to state 1 and removes the
                    // trigger.
                    if (this.attachedId != -1 && (linked = GameCanvas.findSprite(this.attachedId)) != null && linked.type == 4) {
                        linked.setState(1);
                    }
                    GameCanvas.removeObject(this);
                    return;
                }
                break;
            default:
                // Any other state fires on leaving: target 1 is stored on first contact, and the
                // trigger is removed once the player no longer overlaps it.
                if (this.bounds == null) {
                    return;
                }
                if (intersects(GameCanvas.player.bounds, this.bounds)) {
                    this.target = 1;
                }
                if (this.target == 1 && !intersects(GameCanvas.player.bounds, this.bounds)) {
                    GameCanvas.removeObject(this);
                }
                break;
        }
    }

    private void paintRow(int[] rect, boolean clear) {
        // Insets each side by 4 px and works on the row 4 px above the bottom. Box {16, y, 47, 39}
        // covers columns 2 to 5 of row 4. Clearing writes tile 0 and painting writes tile 20.
        int firstCol = (rect[0] + 4) / 8;
        int lastCol = (rect[2] - 4) / 8;
        int row = (rect[3] - 4) / 8;
        for (int col = firstCol; col <= lastCol; col++) {
            if (clear) {
                GameCanvas.setTile(col, row, 0);
            } else {
                GameCanvas.setTile(col, row, 20);
            }
        }
    }

    private void updateCheckpoint() {
        if (intersects(this.bounds, GameCanvas.player.bounds)) {
            // Writes level, position and facing, then three stats, into fixed offsets of
            // GameCanvas.saveData. stats[3] is stored divided by 1000 to fit a short.
            GameCanvas.writeShort(GameCanvas.saveData, 14, (short) this.kind);
            GameCanvas.writeShort(GameCanvas.saveData, 16, (short) this.x);
            GameCanvas.writeShort(GameCanvas.saveData, 18, (short) this.y);
            GameCanvas.writeShort(GameCanvas.saveData, 20, (short) (GameCanvas.player.facingLeft ? 1 : 0));
            GameCanvas.writeShort(GameCanvas.saveData, 27, (short) GameCanvas.stats[0]);
            GameCanvas.writeShort(GameCanvas.saveData, 29, (short) GameCanvas.stats[2]);
            GameCanvas.writeShort(GameCanvas.saveData, 31, (short) (GameCanvas.stats[3] / 1000));
            GameCanvas.saveRecordStore(true);
            // The checkpoint removes itself before the sprites are saved. Each sprite with a slot
            // is then written, and each unmapped slot gets -1 at the start of its 14-entry record.
            GameCanvas.removeObject(this);
            for (int index = 0; index < GameCanvas.spriteCount; index++) {
                if (GameCanvas.sprites[index] != null && GameCanvas.sprites[index].slotIndex != -1) {
                    GameCanvas.saveSprite(GameCanvas.sprites[index], GameCanvas.sprites[index].slotIndex);
                }
            }
            for (int index = 0; index < GameCanvas.maxSprites; index++) {
                if (GameCanvas.spriteSlotMap[index] == -1) {
                    GameCanvas.spriteSaveData[index * 14] = -1;
                }
            }
        }
    }
}
