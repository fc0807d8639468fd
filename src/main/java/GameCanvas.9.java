/*
 * Movement, collision and camera logic for a tile-map game canvas. The player's next hitbox
 * position is computed one step along its facing direction. That position is tested against the
 * map bounds, a walkability grid and nearby sprites. Touching a map exit or door may call
 * loadCartoon, queue a script message, or call changeMap with a target map and two parameters. The
 * camera is the pair offsetX/offsetY, a zero-or-negative shift from world to screen over a 240 by
 * 270 viewport. isScrollAllowed and scrollMap together decide whether the map or the player moves.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private int boxHeight = 128;
    public static boolean debugMode = false;
    private String[] messageLines = null;
    public boolean soundOn;
    public int stage;
    static int currentMode = -1;
    static int subState = -1;
    public static int pendingAction = 0;
    static boolean actionPressed = false;
    static boolean backKeyDown = false;
    static boolean actionKey = false;
    static boolean flagK = false;
    /**
     * Upper bound for every loop over sprites; entries below it may still be null and are
     * null-checked before use.
     */
    private int spriteCount;
    /**
     * Upper bound for the actor loop in triggerButtons, which dereferences each entry without a
     * null check, so the first actorCount entries must be non-null.
     */
    private static int actorCount;
    private Sprite player;
    private Sprite[] sprites;
    private Actor[] actors;
    /**
     * Set to a value from 0 to 3 just before certain changeMap calls, chosen by which exit or door
     * was used; it is not read in this code.
     */
    private int lastMode;
    /**
     * Set to true whenever an exit refuses the player, together with a pending script message.
     */
    private boolean cannotReturn;
    /**
     * Camera shift applied to world x; stays between 240 minus the map width in pixels and 0, as
     * scrollMap clamps it. A sprite is visible from world x = -offsetX onward.
     */
    private int offsetX;
    /**
     * Vertical counterpart of offsetX, clamped by scrollMap between 270 minus the map height in
     * pixels and 0.
     */
    private int offsetY;
    /**
     * Pixel size of one map tile; pixel coordinates are divided by it to get tile indices.
     */
    private int tileSize;
    /**
     * Its offsetX and offsetY are used as the map's width and height in tiles, and its map array
     * as the walkability grid indexed [column][row].
     */
    private Renderer dialogBox;
    /**
     * Cleared to null after a kind-64 exit is handled without an early return.
     */
    private int[][] enemyPositions;
    public static int activeIndex;
    /**
     * Receives the slot value of a kind-65 sprite when the player engages it in
     * checkSpriteInteractions.
     */
    private int encounterSeed;
    private boolean active2;
    /**
     * Incremented once per respawnAtSprite call while active2 is true.
     */
    private int stepCount;
    /**
     * Story progress value, compared with exit requirements and door thresholds and used to pick
     * loadCartoon triggers.
     */
    public int chapter;
    Button[] actors2;
    public int[][] collisionGrid;

    /**
     * Returns whether the player may take one step along its facing. Facing 0 moves up, 1 down, 2
     * left and 3 right, using moveStep vertically and moveStepX horizontally. The stepped hitbox
     * must stay inside the map with a 16-pixel top margin and touch only walkable tiles. It must
     * also avoid blocking sprites, and a kind-88 sprite may call loadCartoon.
     */
    private boolean isPlayerPathClear() {
        // The hitbox top-left is derived from the centre position; for example posX 100 with width
        // 24 gives x = 88.
        int x = this.player.posX - (this.player.width >> 1);
        int y = this.player.posY - (this.player.hitHeight >> 1);
        switch (this.player.facing) {
            case 0:
                y -= this.player.moveStep;
                break;
            case 1:
                y += this.player.moveStep;
                break;
            case 2:
                x -= this.player.moveStepX;
                break;
            case 3:
                x += this.player.moveStepX;
                break;
        }
        // Map limits in pixels are tile counts times tileSize, e.g. 30 columns of 16 pixels give
        // 480, so x + width must stay below 480. The top edge must be at least 16, not 0.
        if (x < 0 || y < 16 || x + this.player.width >= this.dialogBox.offsetX * this.tileSize || y + this.player.hitHeight >= this.dialogBox.offsetY * this.tileSize) {
            return false;
        }
        // Nine probes follow: the top, bottom, left and right edge midpoints, the four corners and
        // the centre. Each is converted to a tile index by integer division, e.g. x 88 with
        // tileSize 16 is column 5. Any unwalkable probe blocks the step.
        if (!isWalkableTile((x + (this.player.width >> 1)) / this.tileSize, y / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + (this.player.width >> 1)) / this.tileSize, (y + this.player.hitHeight) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile(x / this.tileSize, (y + (this.player.hitHeight >> 1)) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + this.player.width) / this.tileSize, (y + (this.player.hitHeight >> 1)) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile(x / this.tileSize, y / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + this.player.width) / this.tileSize, y / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + this.player.width) / this.tileSize, (y + this.player.hitHeight) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile(x / this.tileSize, (y + this.player.hitHeight) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + (this.player.width >> 1)) / this.tileSize, (y + (this.player.hitHeight >> 1)) / this.tileSize)) {
            return false;
        }
        int free = 1;
        // Only sprites that are active, on screen, of another group, within 20 tiles on each axis
        // and not of kinds 2, 3, 4 or 88 are tested. free is reset per sprite, so a hit on one
        // sprite does not carry over to the next.
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i] != null && this.sprites[i].active && isSpriteOnScreen(this.sprites[i]) && this.sprites[i].kind != 2 && this.sprites[i].kind != 3 && this.sprites[i].kind != 4 && this.sprites[i].kind != 88) {
                free = 1;
                // Distance in whole tiles; for example sprites 400 pixels apart with tileSize 16
                // give 25 and are skipped.
                int dx = Math.abs(this.sprites[i].posX - this.player.posX) / this.tileSize;
                int dy = Math.abs(this.sprites[i].posY - this.player.posY) / this.tileSize;
                if (this.sprites[i].group != this.player.group && dx < 20 && dy < 20) {
                    if (this.sprites[i].hitTest(x, y, this.player, 0) || this.sprites[i].hitTest(x, y, this.player, 2)) {
                        free = 0;
                    }
                    if (free == 0) {
                        // Because kinds 2 to 4 are filtered out above, only kinds of 1 or less
                        // actually block here.
                        if (this.sprites[i].kind <= 4) {
                            return false;
                        }
                        // Touching a kind-65 sprite ends the scan with true at once, so later
                        // sprites and the kind-88 pass are not examined. Other touched kinds
                        // neither block nor stop the scan.
                        if (this.sprites[i].kind == 65) {
                            return true;
                        }
                    }
                }
            }
        }
        // Second pass over kind-88 sprites. None of them can block; a touch matters only in
        // chapter 21 on stage 18, where it calls loadCartoon and allows the step.
        int freeExit = 1;
        for (int i2 = 0; i2 < this.spriteCount; i2++) {
            if (this.sprites[i2] != null && this.sprites[i2].active && isSpriteOnScreen(this.sprites[i2]) && this.sprites[i2].kind == 88) {
                Math.abs(this.sprites[i2].posX - this.player.posX);
                Math.abs(this.sprites[i2].posY - this.player.posY);
                if (this.sprites[i2].group != this.player.group) {
                    if (this.sprites[i2].hitTest(x, y, this.player, 0)) {
                        freeExit = 0;
                    }
                    if (freeExit == 0 && this.sprites[i2].kind == 88 && this.chapter == 21 && this.stage == 18) {
                        loadCartoon(this.chapter);
                        return true;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Same stepped-hitbox and map-bound test as isPlayerPathClear, but other sprites never block
     * here. Apart from the bounds check and the stage-70 tile probes, the result is always true.
     */
    private boolean isPathFreeSimple() {
        int x = this.player.posX - (this.player.width >> 1);
        int y = this.player.posY - (this.player.hitHeight >> 1);
        switch (this.player.facing) {
            case 0:
                y -= this.player.moveStep;
                break;
            case 1:
                y += this.player.moveStep;
                break;
            case 2:
                x -= this.player.moveStepX;
                break;
            case 3:
                x += this.player.moveStepX;
                break;
        }
        if (x < 0 || y < 16 || x + this.player.width >= this.dialogBox.offsetX * this.tileSize || y + this.player.hitHeight >= this.dialogBox.offsetY * this.tileSize) {
            return false;
        }
        // Tile walkability is only checked on stage 70
        if (this.stage == 70) {
            if (!isWalkableTile((x + (this.player.width >> 1)) / this.tileSize, y / this.tileSize)) {
                return false;
            }
            if (!isWalkableTile((x + (this.player.width >> 1)) / this.tileSize, (y + this.player.hitHeight) / this.tileSize)) {
                return false;
            }
            if (!isWalkableTile(x / this.tileSize, (y + (this.player.hitHeight >> 1)) / this.tileSize)) {
                return false;
            }
            if (!isWalkableTile((x + this.player.width) / this.tileSize, (y + (this.player.hitHeight >> 1)) / this.tileSize)) {
                return false;
            }
            if (!isWalkableTile(x / this.tileSize, y / this.tileSize)) {
                return false;
            }
            if (!isWalkableTile((x + this.player.width) / this.tileSize, y / this.tileSize)) {
                return false;
            }
            if (!isWalkableTile((x + this.player.width) / this.tileSize, (y + this.player.hitHeight) / this.tileSize)) {
                return false;
            }
            if (!isWalkableTile(x / this.tileSize, (y + this.player.hitHeight) / this.tileSize)) {
                return false;
            }
            if (!isWalkableTile((x + (this.player.width >> 1)) / this.tileSize, (y + (this.player.hitHeight >> 1)) / this.tileSize)) {
                return false;
            }
        }
        // Only kind-88 sprites of another group are examined, with the same chapter 21, stage 18
        // loadCartoon trigger as in isPlayerPathClear.
        int free = 1;
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i] != null && this.sprites[i].active && isSpriteOnScreen(this.sprites[i]) && this.sprites[i].kind == 88 && this.sprites[i].group != this.player.group) {
                if (this.sprites[i].hitTest(x, y, this.player, 0)) {
                    free = 0;
                }
                if (free == 0 && this.sprites[i].kind == 88 && this.chapter == 21 && this.stage == 18) {
                    loadCartoon(this.chapter);
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Runs only on stage 70. Each enabled actor is tested against the player's current hitbox, not
     * a stepped one, using hit modes 0 and 2 to 8 in that order. The first matching mode sets an
     * action code on the actor. If actionKey is set, key states are cleared, lastMode is set and
     * changeMap is called, or a script message is queued when the chapter gate is not met.
     */
    private void triggerButtons() {
        int x = 0;
        int y = 0;
        if (this.stage == 70) {
            // With no player, x and y stay 0 and the player reference is still passed to hitTest.
            if (this.player != null) {
                x = this.player.posX - (this.player.width >> 1);
                y = this.player.posY - (this.player.hitHeight >> 1);
            }
            for (int i = 0; i < actorCount; i++) {
                if (this.actors[i].enabled) {
                    if (this.actors[i].hitTest(x, y, this.player, 0)) {
                        this.actors[i].setAction(1);
                        if (actionKey) {
                            clearKeyStates();
                            this.lastMode = 0;
                            // Mode 0 needs chapter 17 or more, and exactly 17 also calls
                            // loadCartoon first; for example chapter 12 only gets the message.
                            if (this.chapter >= 17) {
                                if (this.chapter == 17) {
                                    loadCartoon(this.chapter);
                                }
                                changeMap(11, 20, 37);
                            } else {
                                setPendingScript("现在不是进去的时候");
                            }
                        }
                    } else if (this.actors[i].hitTest(x, y, this.player, 2)) {
                        this.actors[i].setAction(2);
                        if (actionKey) {
                            clearKeyStates();
                            this.lastMode = 0;
                            changeMap(5, 3, 18);
                        }
                    } else if (this.actors[i].hitTest(x, y, this.player, 3)) {
                        this.actors[i].setAction(8);
                        if (actionKey) {
                            clearKeyStates();
                            this.lastMode = 2;
                            changeMap(15, 27, 8);
                        }
                    } else if (this.actors[i].hitTest(x, y, this.player, 4)) {
                        this.actors[i].setAction(6);
                        if (actionKey) {
                            clearKeyStates();
                            this.lastMode = 1;
                            // Mode 4 needs chapter 38 or more; chapter 37 still gets the message.
                            if (this.chapter > 37) {
                                changeMap(27, 26, 3);
                            } else {
                                setPendingScript("现在不是进去的时候");
                            }
                        }
                    } else if (this.actors[i].hitTest(x, y, this.player, 5)) {
                        this.actors[i].setAction(7);
                        if (actionKey) {
                            clearKeyStates();
                            this.lastMode = 0;
                            changeMap(3, 9, 27);
                        }
                    } else if (this.actors[i].hitTest(x, y, this.player, 6)) {
                        this.actors[i].setAction(5);
                        if (actionKey) {
                            clearKeyStates();
                            this.lastMode = 3;
                            changeMap(16, 3, 22);
                        }
                    } else if (this.actors[i].hitTest(x, y, this.player, 7)) {
                        this.actors[i].setAction(3);
                        if (actionKey) {
                            clearKeyStates();
                            this.lastMode = 3;
                            // Mode 7 opens from chapter 23, and chapter 23 itself calls
                            // loadCartoon before the map change.
                            if (this.chapter >= 23) {
                                if (this.chapter == 23) {
                                    loadCartoon(this.chapter);
                                }
                                changeMap(19, 3, 27);
                            } else {
                                setPendingScript("现在不是进去的时候");
                            }
                        }
                    } else if (this.actors[i].hitTest(x, y, this.player, 8)) {
                        this.actors[i].setAction(4);
                        if (actionKey) {
                            clearKeyStates();
                            this.lastMode = 3;
                            // Mode 8 needs chapter 31 or more; for example chapter 30 queues the
                            // message instead.
                            if (this.chapter > 30) {
                                changeMap(24, 3, 19);
                            } else {
                                setPendingScript("现在不是进去的时候");
                            }
                        }
                    } else {
                        // Actors the player touches in none of the tested modes are reset to
                        // action 0.
                        this.actors[i].setAction(0);
                    }
                }
            }
            // This return is reached only on stage 70; on other stages the method does nothing.
            return;
        }
    }

    /**
     * Tests the stepped player hitbox against sprites only, with no map-bound or tile checks. A
     * touch on a sprite of kind 0 or less returns false, and a touch on any positive kind returns
     * true. A positive kind that is 64 is first handled as an exit. With no touch the result is
     * true. Kinds 2 to 4 and sprites that are off screen, in the player's group, or 20 or more
     * tiles away are ignored.
     */
    private boolean checkSpriteCollisions() {
        int x = this.player.posX - (this.player.width >> 1);
        int y = this.player.posY - (this.player.hitHeight >> 1);
        switch (this.player.facing) {
            case 0:
                y -= this.player.moveStep;
                break;
            case 1:
                y += this.player.moveStep;
                break;
            case 2:
                x -= this.player.moveStepX;
                break;
            case 3:
                x += this.player.moveStepX;
                break;
        }
        int free = 1;
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i] != null && this.sprites[i].active && isSpriteOnScreen(this.sprites[i]) && this.sprites[i].kind != 2 && this.sprites[i].kind != 3 && this.sprites[i].kind != 4) {
                int dx = Math.abs(this.sprites[i].posX - this.player.posX) / this.tileSize;
                int dy = Math.abs(this.sprites[i].posY - this.player.posY) / this.tileSize;
                if (this.sprites[i].group != this.player.group && dx < 20 && dy < 20) {
                    if (this.sprites[i].hitTest(x, y, this.player, 0) || this.sprites[i].hitTest(x, y, this.player, 2)) {
                        free = 0;
                    }
                    if (free == 0) {
                        // A touched sprite of positive kind always ends the method with true, even
                        // when it is not an exit; only kinds of 0 or less return false.
                        if (this.sprites[i].kind > 0) {
                            // Kind 64 is a map exit leading to another stage
                            if (this.sprites[i].kind == 64) {
                                // lastMode is set for these stage/target pairs before the map
                                // change: 6 to 7, 7 to 6, 11 to 13, 13 to 11 and 17 to 16 give 1,
                                // and 16 to 17 gives 3.
                                if (this.stage == 6 && this.sprites[i].targetId == 7) {
                                    this.lastMode = 1;
                                }
                                if (this.stage == 7 && this.sprites[i].targetId == 6) {
                                    this.lastMode = 1;
                                }
                                if (this.stage == 11 && this.sprites[i].targetId == 13) {
                                    this.lastMode = 1;
                                }
                                if (this.stage == 13 && this.sprites[i].targetId == 11) {
                                    this.lastMode = 1;
                                }
                                if (this.stage == 16 && this.sprites[i].targetId == 17) {
                                    this.lastMode = 3;
                                }
                                if (this.stage == 17 && this.sprites[i].targetId == 16) {
                                    this.lastMode = 1;
                                }
                                // The exit opens once chapter reaches the sprite's requiredStage.
                                // For example, requiredStage 12 with chapter 11 falls to the else
                                // branch and shows a message instead.
                                if (this.sprites[i].requiredStage <= this.chapter) {
                                    System.out.println(new StringBuffer("cartoon_Id1:").append(this.chapter).toString());
                                    // Each of these chapter, stage and target triples calls
                                    // loadCartoon before the map change still goes ahead.
                                    if (this.chapter == 6 && this.stage == 5 && this.sprites[i].targetId == 4) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 7 && this.stage == 4 && this.sprites[i].targetId == 10) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 9 && this.stage == 10 && this.sprites[i].targetId == 4) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 12 && this.stage == 8 && this.sprites[i].targetId == 9) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 14 && this.stage == 6 && this.sprites[i].targetId == 4) {
                                        loadCartoon(this.chapter);
                                    }
                                    // From chapter 17, the stage-5 exit to map 4 is refused even
                                    // though its requirement is met. The method returns without
                                    // changeMap and without clearing enemyPositions.
                                    if (this.chapter >= 17 && this.stage == 5 && this.sprites[i].targetId == 4) {
                                        this.cannotReturn = true;
                                        setPendingScript("暂时还是先别回去！");
                                        return true;
                                    }
                                    if (this.chapter == 50 && this.stage == 2 && this.sprites[i].targetId == 1) {
                                        this.cannotReturn = true;
                                        setPendingScript("暂时还是先别回去！");
                                        return true;
                                    }
                                    if (this.chapter == 19 && this.stage == 14 && this.sprites[i].targetId == 15) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 24 && this.stage == 20 && this.sprites[i].targetId == 21) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 28 && this.stage == 23 && this.sprites[i].targetId == 24) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 29 && this.stage == 24 && this.sprites[i].targetId == 26) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 33 && this.stage == 13 && this.sprites[i].targetId == 11) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 34 && this.stage == 2 && this.sprites[i].targetId == 1) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 36 && this.stage == 1 && this.sprites[i].targetId == 0) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 38 && this.stage == 28 && this.sprites[i].targetId == 29) {
                                        loadCartoon(this.chapter);
                                    }
                                    if (this.chapter == 39 && this.stage == 29 && this.sprites[i].targetId == 30) {
                                        loadCartoon(this.chapter);
                                    }
                                    // In chapter 50 on stage 3, the exit's targetId is rewritten
                                    // from 70 to 0 before changeMap reads it. The change takes the
                                    // player to map 0 now and on every later use of this exit.
                                    if (this.chapter == 50 && this.stage == 3 && this.sprites[i].targetId == 70) {
                                        this.sprites[i].targetId = 0;
                                        loadCartoon(this.chapter);
                                    }
                                    // Moves to the exit's target map, passing its param1 and
                                    // param2 unchanged.
                                    changeMap(this.sprites[i].targetId, this.sprites[i].param1, this.sprites[i].param2);
                                } else {
                                    this.cannotReturn = true;
                                    // The message depends on the stage and target; all other
                                    // refusals get a generic message.
                                    if (this.stage == 2 && this.sprites[i].targetId == 1) {
                                        setPendingScript("暂时还是先别回去！");
                                    } else if (this.stage == 4 && this.sprites[i].targetId == 6) {
                                        setPendingScript("现在不应该去这里！");
                                    } else {
                                        setPendingScript("还有任务未完成！");
                                    }
                                }
                                this.enemyPositions = null;
                            }
                            return true;
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets or clears the engagement fields on the player and on the touched sprite, using the
     * stepped hitbox and hit mode 0 only. Kinds 1 to 4 and 88 are skipped, as are sprites that are
     * off screen, in the player's group, or 20 or more tiles away. A touch returns false, and no
     * touch returns true.
     */
    private boolean checkSpriteInteractions() {
        int x = this.player.posX - (this.player.width >> 1);
        int y = this.player.posY - (this.player.hitHeight >> 1);
        switch (this.player.facing) {
            case 0:
                y -= this.player.moveStep;
                break;
            case 1:
                y += this.player.moveStep;
                break;
            case 2:
                x -= this.player.moveStepX;
                break;
            case 3:
                x += this.player.moveStepX;
                break;
        }
        int free = 1;
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i] != null && this.sprites[i].active && isSpriteOnScreen(this.sprites[i]) && this.sprites[i].kind != 88 && this.sprites[i].kind != 1 && this.sprites[i].kind != 2 && this.sprites[i].kind != 3 && this.sprites[i].kind != 4) {
                int dx = Math.abs(this.sprites[i].posX - this.player.posX) / this.tileSize;
                int dy = Math.abs(this.sprites[i].posY - this.player.posY) / this.tileSize;
                if (this.sprites[i].group != this.player.group && dx < 20 && dy < 20) {
                    if (this.sprites[i].hitTest(x, y, this.player, 0)) {
                        free = 0;
                    }
                    if (free == 0) {
                        if (this.sprites[i].kind == 65) {
                            // A kind-65 sprite engages only when its sub field is 0. The player
                            // then records the sprite's array index, and encounterSeed takes the
                            // sprite's slot.
                            if (this.sprites[i].sub == 0) {
                                this.player.engaged = true;
                                this.player.engagedKind = this.sprites[i].kind;
                                this.player.engagedIndex = i;
                                this.encounterSeed = this.sprites[i].slot;
                                this.sprites[i].engaged = true;
                                this.sprites[i].setAnimation(0);
                            }
                        } else if (this.sprites[i].kind == 33 || this.sprites[i].kind == 34 || this.sprites[i].kind == 35) {
                            this.player.engaged = true;
                            this.player.engagedKind = this.sprites[i].kind;
                            // Maps kinds 33 to 35 to indices 0 to 2; for example kind 34 gives 34
                            // - 32 - 1 = 1.
                            this.player.engagedIndex = this.sprites[i].kind - 32 - 1;
                            this.sprites[i].engaged = true;
                            this.sprites[i].setAnimation(0);
                        } else if (this.sprites[i].kind == 32) {
                            this.player.engaged = true;
                            this.player.engagedKind = this.sprites[i].kind;
                            this.player.engagedIndex = 0;
                            this.sprites[i].engaged = true;
                            this.sprites[i].setAnimation(0);
                        } else if (this.sprites[i].kind != 60 && this.sprites[i].kind != 64 && this.sprites[i].kind != 68 && this.sprites[i].kind != 1 && this.sprites[i].kind != 2 && this.sprites[i].kind != 3 && this.sprites[i].kind != 4 && this.sprites[i].kind != 22 && this.sprites[i].kind > 0 && this.sprites[i].kind <= 52) {
                            this.player.engaged = true;
                            this.player.engagedKind = this.sprites[i].kind;
                            this.sprites[i].engaged = true;
                            this.sprites[i].setAnimation(0);
                        }
                        // Returns false on any touch, including kinds that set no engagement, such
                        // as 60 or a kind-65 sprite whose sub is not 0.
                        return false;
                    }
                    // Each qualifying sprite that is not touched clears the player's engagement
                    // fields and its own engaged flag.
                    this.player.engaged = false;
                    this.sprites[i].engaged = false;
                    this.player.engagedIndex = 0;
                    this.player.engagedKind = 0;
                }
            }
        }
        return true;
    }

    /**
     * Applies the step, map-bound and nine-probe tile test of isPlayerPathClear to any sprite. The
     * top limit is 0 instead of 16, and other sprites are not considered.
     */
    private boolean isSpriteAreaFree(Sprite spr) {
        int x = spr.posX - (spr.width >> 1);
        int y = spr.posY - (spr.hitHeight >> 1);
        int w = spr.width;
        int h = spr.hitHeight;
        switch (spr.facing) {
            case 0:
                y -= spr.moveStep;
                break;
            case 1:
                y += spr.moveStep;
                break;
            case 2:
                x -= spr.moveStepX;
                break;
            case 3:
                x += spr.moveStepX;
                break;
        }
        if (x < 0 || y < 0 || x + w >= this.dialogBox.offsetX * this.tileSize || y + h >= this.dialogBox.offsetY * this.tileSize) {
            return false;
        }
        if (!isWalkableTile((x + (w >> 1)) / this.tileSize, y / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + (w >> 1)) / this.tileSize, (y + h) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile(x / this.tileSize, (y + (h >> 1)) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + w) / this.tileSize, (y + (h >> 1)) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile(x / this.tileSize, y / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + w) / this.tileSize, y / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + w) / this.tileSize, (y + h) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile(x / this.tileSize, (y + h) / this.tileSize)) {
            return false;
        }
        if (!isWalkableTile((x + (w >> 1)) / this.tileSize, (y + (h >> 1)) / this.tileSize)) {
            return false;
        }
        return true;
    }

    private boolean isSpriteOnScreen(Sprite spr) {
        // The visible world rectangle starts at (-offsetX, -offsetY) and is 240 by 270. The
        // sprite's horizontal half-extent uses drawWidth, its vertical half-extent uses hitHeight,
        // and the bottom limit is widened by bottomPad. For example, with offsetX -100 the view
        // spans x 100 to 340, and a sprite at posX 90 with drawWidth 30 reaches 105, so it
        // overlaps.
        if (spr != null && spr.posX + (spr.drawWidth / 2) > (-this.offsetX) && spr.posY + (spr.hitHeight / 2) > (-this.offsetY) && spr.posX - (spr.drawWidth / 2) < (-this.offsetX) + 240 && spr.posY - (spr.hitHeight / 2) < (-this.offsetY) + 270 + spr.bottomPad) {
            return true;
        }
        return false;
    }

    private boolean isWalkableTile(int tx, int ty) {
        // Coordinates outside the grid count as unwalkable, so probes past any map edge block
        // movement. A nonzero cell is walkable.
        if (tx >= 0 && tx < this.dialogBox.offsetX && ty >= 0 && ty < this.dialogBox.offsetY && this.dialogBox.map[tx][ty] != 0 && this.dialogBox.map[tx][ty] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets the camera and the player's position and scroll values to 0, then calls scrollCamera
     * with the position of the last sprite of the given kind. A later match overrides an earlier
     * one, and with no match the target is (0, 0). Afterwards debugMode is cleared and the player
     * faces 1, the direction that increases y.
     */
    private void teleportToSprite(int kind) {
        int x = 0;
        int y = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        this.player.posX = 0;
        this.player.posY = 0;
        this.player.scrollX = 0;
        this.player.scrollY = 0;
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i] != null && this.sprites[i].kind == kind) {
                x = this.sprites[i].posX;
                y = this.sprites[i].posY;
            }
        }
        scrollCamera(x, y);
        debugMode = false;
        this.player.facing = 1;
    }

    /**
     * Does the same as teleportToSprite, but also sets the dirty flag on dialogBox and counts a
     * step while active2 is true.
     */
    private void respawnAtSprite(int kind) {
        int x = 0;
        int y = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        this.player.posX = 0;
        this.player.posY = 0;
        this.player.scrollX = 0;
        this.player.scrollY = 0;
        this.dialogBox.dirty = true;
        for (int i = 0; i < this.spriteCount; i++) {
            if (this.sprites[i] != null && this.sprites[i].kind == kind) {
                x = this.sprites[i].posX;
                y = this.sprites[i].posY;
            }
        }
        scrollCamera(x, y);
        debugMode = false;
        this.player.facing = 1;
        if (this.active2) {
            this.stepCount++;
        }
    }

    /**
     * Scrolls the map by one pixel per axis when the player is past the scroll threshold and the
     * map is not at its edge, then calls setAnim. Otherwise setStatic is called with the 240 by
     * 270 viewport bounds.
     */
    private void renderWithScroll(int dir) {
        if (!isScrollAllowed(dir)) {
            this.player.setStatic(dir, 0, 0, 240, 270);
        } else if (scrollMap(dir, 1, 1)) {
            this.player.setAnim(dir);
        } else {
            this.player.setStatic(dir, 0, 0, 240, 270);
        }
    }

    /**
     * Same decision as renderWithScroll, but the map scrolls by the player's own step sizes and
     * the frame variants setStaticFrame and setAnimFrame are used.
     */
    private void renderWithPlayerScroll(int dir) {
        if (!isScrollAllowed(dir)) {
            this.player.setStaticFrame(dir, 0, 0, 240, 270);
        } else if (scrollMap(dir, this.player.moveStepX, this.player.moveStep)) {
            this.player.setAnimFrame(dir);
        } else {
            this.player.setStaticFrame(dir, 0, 0, 240, 270);
        }
    }

    // The map scrolls only once the player has passed the screen centre in the given direction
    private boolean isScrollAllowed(int dir) {
        int vx = this.player.scrollX;
        // The vertical screen position is shifted by 30 before comparison, so the threshold of 135
        // corresponds to scrollY 165. For example scrollY 150 gives 120, and moving down (1) is
        // not allowed. Horizontally the threshold is 120, half of 240. Any other direction value
        // allows scrolling.
        int vy = this.player.scrollY - 30;
        if (dir == 3) {
            if (vx < 120) {
                return false;
            }
            return true;
        } else if (dir == 2) {
            if (vx > 120) {
                return false;
            }
            return true;
        } else if (dir == 1) {
            if (vy < 135) {
                return false;
            }
            return true;
        } else if (dir == 0) {
            if (vy > 135) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Shifts the camera one step in the given direction and returns whether it moved. Up and left
     * stop at offset 0, and down and right stop at the viewport size minus the map size in pixels.
     */
    private boolean scrollMap(int dir, int spdX, int spdY) {
        switch (dir) {
            case 0:
                if (this.offsetY < 0) {
                    this.offsetY += spdY;
                    if (this.offsetY > 0) {
                        this.offsetY = 0;
                    }
                    return true;
                }
                return false;
            case 1:
                // Equivalent to offsetY being above its lower limit of 270 minus the map height in
                // pixels. Once offsetY reaches that limit, scrolling down returns false.
                if (this.offsetY - spdY > 270 - (this.dialogBox.offsetY * this.tileSize) - spdY) {
                    this.offsetY -= spdY;
                    if (this.offsetY < 270 - (this.dialogBox.offsetY * this.tileSize)) {
                        this.offsetY = 270 - (this.dialogBox.offsetY * this.tileSize);
                    }
                    return true;
                }
                return false;
            case 2:
                if (this.offsetX < 0) {
                    this.offsetX += spdX;
                    if (this.offsetX > 0) {
                        this.offsetX = 0;
                    }
                    return true;
                }
                return false;
            case 3:
                if (this.offsetX - spdX > 240 - (this.dialogBox.offsetX * this.tileSize) - spdX) {
                    this.offsetX -= spdX;
                    if (this.offsetX < 240 - (this.dialogBox.offsetX * this.tileSize)) {
                        this.offsetX = 240 - (this.dialogBox.offsetX * this.tileSize);
                    }
                    return true;
                }
                return false;
            // Unknown directions report success without changing the offsets.
            default:
                return true;
        }
    }
}
