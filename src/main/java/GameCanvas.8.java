/*
 * Runs the walk-around part of a canvas game. Each frame, updateGame2 turns the held key flags
 * into walking, running or map scrolling for the player. It also gives the action key to an
 * encounter roll, to a scripted quest unit or to a dialog. The sprite-group helpers start scripted
 * moves, and each move they start while a script runs adds to a shared step counter. storePosition
 * saves the hero's position and animation into Hero.startEquip, and loadScene reads it back to
 * rebuild the hero and the scene's sprites, actors, map nodes and event sprites from the parallel
 * sceneNames and sceneData vectors.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    /**
     * Set to true whenever a scripted move or an auto-walk starts, and set back to false only when
     * updateGame2 ends an auto-walk.
     */
    public static boolean debugMode = false;
    /**
     * Hero tile coordinates, worked out in loadScene by dividing the stored pixel position by 16.
     */
    private int heroTileX = 0;
    private int heroTileY = 0;
    public boolean soundOn;
    private int nextSubState;
    public int stage;
    private int subState2;
    private String[] subItemLabels2;
    private int subItemSelected2;
    static int currentMode = -1;
    static int subState = -1;
    public static int pendingAction = 0;
    private iApp app;
    private Thread gameThread;
    /**
     * Held-key flags read by updateGame2 in a fixed priority order; downPressed, leftPressed,
     * cancelPressed and cancelPressed2 drive player directions 0, 1, 2 and 3.
     */
    static boolean actionPressed = false;
    static boolean backKeyDown = false;
    static boolean actionKey = false;
    static boolean downPressed = false;
    static boolean leftPressed = false;
    static boolean cancelPressed = false;
    static boolean cancelPressed2 = false;
    static boolean anyKeyHeld = false;
    static boolean audioReady = false;
    private static boolean exitRequested = false;
    private static boolean key9Held = false;
    private int spriteCount;
    private static int actorCount;
    private static int dialogCount = 0;
    /**
     * Cache keys and images are parallel arrays indexed the same way, each with room for 100
     * entries.
     */
    private static String[] imageCacheKeys = new String[100];
    private static Image[] images = new Image[100];
    private Sprite player;
    /**
     * Slot 0 mirrors the player's position; loadScene appends entries at spriteCount without
     * checking the array's capacity.
     */
    private Sprite[] sprites;
    private Actor[] actors;
    public static Font font;
    public static int flagQ = 0;
    private boolean flagAf;
    private boolean flagAg;
    private byte phase;
    private boolean facingFlip;
    private HudPanel animState;
    private static Image[] sprites2;
    private static Image cloudImage;
    private static Image[] bigImages;
    private static Image backgroundImage;
    private Image cursorImage;
    private Image backImage;
    private Image hudImage;
    private Image bgImage;
    private Image endImage;
    private boolean dialogActive;
    private int lastDirection;
    private boolean autoMode;
    private int autoStartX;
    private int autoStartY;
    /**
     * Number of tiles an auto-walk covers; updateGame2 ends the walk once the player has moved
     * autoStepCount * tileSize pixels along the walk's axis.
     */
    private int autoStepCount;
    private boolean cutsceneActive;
    /**
     * Chooses running (speed 8, path checked by isPathFreeSimple) over walking (speed 4, path
     * checked by isPlayerPathClear); key 9 toggles it.
     */
    private boolean runMode;
    /**
     * Parallel to sceneData: element i names the resource files for the int[] config at element i.
     */
    private Vector sceneNames;
    private Vector sceneData;
    private int tileSize;
    Hero gameData;
    static boolean cameraLocked;
    public static int activeIndex;
    private Animator animator;
    private int encounterSeed;
    /**
     * Indexed by stage and then by the position of a type-2 entry among the scene's type-2
     * entries; loadScene reads it to choose the flag it passes to addMap.
     */
    private boolean[][] visited;
    /**
     * Rows of four ints copied from a unit's routes when its script starts.
     */
    private int[][] script;
    private boolean scriptLoaded;
    private boolean scriptRunning;
    /**
     * Counts script progress: each sprite that a group helper starts adds one, setActorFlag adds
     * one per call, and countIdle adds one when no sprite is busy.
     */
    private int scriptStepCount;
    private String eventTitle;
    public int chapter;
    /**
     * Units indexed by the value findUnitIndex returns; updateGame2 reads their done, stage, goal,
     * progress and routes fields.
     */
    Button[] actors2;
    /**
     * Column 0 holds a per-unit state: when it is nonzero, updateGame2 sets it to 2 if the unit's
     * condition is met and to 1 if not.
     */
    private int[][] animTable;

    /**
     * Adds one step only if every sprite below spriteCount is not busy, so a script waiting on
     * moves advances once the last mover finishes; slots below spriteCount must not be null,
     * because busy is read with no null check.
     */
    private void countIdle() {
        boolean allIdle = true;
        for (int i2 = 0; i2 < this.spriteCount; ++i2) {
            if (!this.sprites[i2].busy)
                continue;
            allIdle = false;
        }
        if (allIdle) {
            ++this.scriptStepCount;
        }
    }

    /**
     * Saves the player sprite's x, y and state into Hero.startEquip slots 0 to 2, which loadScene
     * later reads back as the hero's position and starting animation.
     */
    private void storePosition() {
        Hero.startEquip[0] = this.sprites[0].posX;
        Hero.startEquip[1] = this.sprites[0].posY;
        Hero.startEquip[2] = this.sprites[0].state;
    }

    /**
     * Clears only the auto-walk bookkeeping; unlike the stop check in updateGame2, it leaves
     * debugMode and the key flags unchanged.
     */
    private void resetDrag2() {
        this.autoMode = false;
        this.autoStartX = 0;
        this.autoStartY = 0;
        this.autoStepCount = 0;
    }

    /**
     * Starts an auto-walk by faking a held direction key. With tileSize 16 and a direction-0 walk
     * that starts at posY 100, updateGame2 stops the walk once posY reaches 116 or 84. A direction
     * outside 0 to 3 sets no key flag, but autoMode is still turned on.
     */
    private void startDrag(int direction, int param) {
        this.autoStartX = this.player.posX;
        this.autoStartY = this.player.posY;
        this.autoStepCount = 1;
        GameCanvas.debugMode = true;
        this.autoMode = true;
        // The flag-to-direction mapping here must match the order of the key branches in
        // updateGame2.
        switch (direction) {
            case 0: {
                downPressed = true;
                break;
            }
            case 1: {
                leftPressed = true;
                break;
            }
            case 2: {
                cancelPressed = true;
                break;
            }
            case 3: {
                cancelPressed2 = true;
                break;
            }
        }
    }

    /**
     * Sends every idle, non-null sprite in the group toward the target; a sprite that is already
     * busy keeps its current move and is not counted as a step.
     */
    private void activateSprites(int group, int targetX, int targetY, boolean instant) {
        this.cutsceneActive = false;
        this.runMode = false;
        for (int i2 = 0; i2 < this.spriteCount; ++i2) {
            if (this.sprites[i2] == null || this.sprites[i2].group != group || this.sprites[i2].busy)
                continue;
            this.sprites[i2].moving = false;
            // Start position is captured before busy is set, so the movement code can measure the
            // move from where the sprite stood.
            this.sprites[i2].startX = this.sprites[i2].posX;
            this.sprites[i2].startY = this.sprites[i2].posY;
            this.sprites[i2].instant = instant;
            GameCanvas.debugMode = true;
            this.sprites[i2].targetX = targetX;
            this.sprites[i2].targetY = targetY;
            this.sprites[i2].busy = true;
            if (!this.scriptRunning)
                continue;
            ++this.scriptStepCount;
        }
    }

    /**
     * Same group selection as activateSprites, but the moves are always instant and cutsceneActive
     * and runMode are turned on.
     */
    private void moveActorsWithEffect(int group, int targetX, int targetY) {
        this.cutsceneActive = true;
        this.runMode = true;
        for (int i2 = 0; i2 < this.spriteCount; ++i2) {
            if (this.sprites[i2] == null || this.sprites[i2].group != group || this.sprites[i2].busy)
                continue;
            this.sprites[i2].moving = false;
            this.sprites[i2].startX = this.sprites[i2].posX;
            this.sprites[i2].startY = this.sprites[i2].posY;
            // Runs once for each matching sprite, after its start position is captured and before
            // its target is set.
            this.teleportToSprite(group);
            this.sprites[i2].targetX = targetX;
            this.sprites[i2].targetY = targetY;
            this.sprites[i2].instant = true;
            GameCanvas.debugMode = true;
            this.sprites[i2].busy = true;
            if (!this.scriptRunning)
                continue;
            ++this.scriptStepCount;
        }
    }

    /**
     * Starts non-instant moves with moving set true, and clears cutsceneActive and runMode the
     * same way activateSprites does.
     */
    private void slideActorsTo(int group, int targetX, int targetY, boolean useEffect) {
        this.cutsceneActive = false;
        this.runMode = false;
        for (int i2 = 0; i2 < this.spriteCount; ++i2) {
            if (this.sprites[i2] == null || this.sprites[i2].group != group || this.sprites[i2].busy)
                continue;
            this.sprites[i2].moving = true;
            this.sprites[i2].startX = this.sprites[i2].posX;
            this.sprites[i2].startY = this.sprites[i2].posY;
            this.sprites[i2].instant = false;
            this.sprites[i2].targetX = targetX;
            this.sprites[i2].targetY = targetY;
            GameCanvas.debugMode = true;
            this.sprites[i2].busy = true;
            if (!this.scriptRunning)
                continue;
            ++this.scriptStepCount;
        }
    }

    /**
     * A value of 1 unpins the group and a value of 0 pins it; any other value changes nothing. The
     * step counter goes up once per call, however many sprites matched.
     */
    private void setActorFlag(int group, int value) {
        for (int i2 = 0; i2 < this.spriteCount; ++i2) {
            if (this.sprites[i2] == null || this.sprites[i2].group != group)
                continue;
            if (value == 1) {
                this.sprites[i2].pinned = false;
            }
            if (value != 0)
                continue;
            this.sprites[i2].pinned = true;
        }
        if (this.scriptRunning) {
            ++this.scriptStepCount;
        }
    }

    /**
     * Scrolls the map for a sprite moving in the given direction, or else moves it within a 240 by
     * 270 area. The thresholds 120 and 135 are half of that area's width and height, and screenY
     * is shifted up by 30 first.
     */
    private void updateActorFacing(Sprite sprite, int direction) {
        sprite.speedX = 4;
        sprite.speedY = 4;
        int actorScreenX = sprite.screenX;
        int actorScreenY = sprite.screenY - 30;
        boolean needsScroll;
        // the map only scrolls while the sprite is on the far side of the screen centre
        needsScroll = direction == 3 ? (actorScreenX >= 120) : (direction == 2 ? (actorScreenX <= 120) : (direction == 1 ? (actorScreenY >= 135) : (direction == 0 ? (actorScreenY <= 135) : true)));
        if (needsScroll) {
            // If scrollMap reports no scroll, for example when it refuses the move, the sprite
            // falls back to setClip within the same area.
            boolean scrolled = this.scrollMap(direction, sprite.speedX, sprite.speedY);
            if (scrolled) {
                sprite.setFacing(direction);
            } else {
                sprite.setClip(direction, 0, 0, 240, 270);
            }
        } else {
            sprite.setClip(direction, 0, 0, 240, 270);
        }
    }

    /**
     * Per-frame player update. It syncs sprite 0 to the player, may end an auto-walk, and then
     * handles at most one input, checked in priority order: action, back, key 9, exit, the four
     * directions, then the action key. If no key is held, it picks an idle animation.
     */
    private void updateGame2() {
        this.sprites[0].posX = this.player.posX;
        this.sprites[0].posY = this.player.posY;
        // Directions 0 and 1 measure the distance on Y and directions 2 and 3 measure it on X. The
        // first check that passes clears the auto-walk, so the later checks fail because autoMode
        // is now false.
        if (this.autoMode) {
            if (this.player.direction == 0 && Math.abs(this.player.posY - this.autoStartY) >= this.autoStepCount * this.tileSize) {
                this.autoMode = false;
                GameCanvas.debugMode = false;
                this.autoStartX = 0;
                this.autoStartY = 0;
                this.autoStepCount = 0;
                GameCanvas.clearKeyStates();
            }
            if (this.player.direction == 1 && Math.abs(this.player.posY - this.autoStartY) >= this.autoStepCount * this.tileSize) {
                this.autoMode = false;
                GameCanvas.debugMode = false;
                this.autoStartX = 0;
                this.autoStartY = 0;
                this.autoStepCount = 0;
                GameCanvas.clearKeyStates();
            }
            if (this.player.direction == 2 && Math.abs(this.player.posX - this.autoStartX) >= this.autoStepCount * this.tileSize) {
                this.autoMode = false;
                GameCanvas.debugMode = false;
                this.autoStartX = 0;
                this.autoStartY = 0;
                this.autoStepCount = 0;
                GameCanvas.clearKeyStates();
            }
            if (this.player.direction == 3 && Math.abs(this.player.posX - this.autoStartX) >= this.autoStepCount * this.tileSize) {
                this.autoMode = false;
                GameCanvas.debugMode = false;
                this.autoStartX = 0;
                this.autoStartY = 0;
                this.autoStepCount = 0;
                GameCanvas.clearKeyStates();
            }
        }
        // Recorded before the key branches run, so it holds the direction from before any turn
        // made this frame.
        this.lastDirection = this.player.direction;
        if (actionPressed) {
            GameCanvas.clearKeyStates();
            this.setScene(12);
        } else if (backKeyDown) {
            GameCanvas.clearKeyStates();
            this.setScene(14);
        } else if (key9Held) {
            GameCanvas.clearKeyStates();
            if (this.stage != 10) {
                if (this.runMode && this.isPlayerPathClear()) {
                    this.runMode = false;
                    // These early returns skip the final sync of sprite 0 with the player for this
                    // frame.
                    return;
                }
                if (!this.runMode) {
                    this.runMode = true;
                    return;
                }
            }
        } else if (exitRequested) {
            GameCanvas.clearKeyStates();
            this.setScene(41);
        } else if (downPressed) {
            // Walking moves at speed 4 and saves the position into savedX[0] and savedY[0] after
            // scrolling. Running moves at speed 8 and leaves the saved position unchanged. The
            // left, right and up branches below follow the same pattern.
            this.player.setDirection((byte) 0);
            if (!this.runMode) {
                this.sprites[0].setAnim(0);
                if (this.isPlayerPathClear()) {
                    this.player.speedX = 4;
                    this.player.speedY = 4;
                    this.renderWithPlayerScroll(0);
                    this.player.savedX[0] = this.player.posX;
                    this.player.savedY[0] = this.player.posY;
                }
            } else {
                this.sprites[0].setAnim(Sprite.WALK_DOWN);
                if (this.isPathFreeSimple()) {
                    this.player.speedX = 8;
                    this.player.speedY = 8;
                    this.renderWithPlayerScroll(0);
                }
            }
        } else if (leftPressed) {
            this.player.setDirection((byte) 1);
            if (!this.runMode) {
                this.sprites[0].setAnim(Sprite.STAND_LEFT);
                if (this.isPlayerPathClear()) {
                    this.player.speedX = 4;
                    this.player.speedY = 4;
                    this.renderWithPlayerScroll(1);
                    this.player.savedX[0] = this.player.posX;
                    this.player.savedY[0] = this.player.posY;
                }
            } else {
                this.sprites[0].setAnim(Sprite.WALK_LEFT);
                if (this.isPathFreeSimple()) {
                    this.player.speedX = 8;
                    this.player.speedY = 8;
                    this.renderWithPlayerScroll(1);
                }
            }
        } else if (cancelPressed) {
            this.player.setDirection((byte) 2);
            if (!this.runMode) {
                this.sprites[0].setAnim(Sprite.STAND_RIGHT);
                if (this.isPlayerPathClear()) {
                    this.player.speedX = 4;
                    this.player.speedY = 4;
                    this.renderWithPlayerScroll(2);
                    this.player.savedX[0] = this.player.posX;
                    this.player.savedY[0] = this.player.posY;
                }
            } else {
                this.sprites[0].setAnim(Sprite.WALK_RIGHT);
                if (this.isPathFreeSimple()) {
                    this.player.speedX = 8;
                    this.player.speedY = 8;
                    this.renderWithPlayerScroll(2);
                }
            }
        } else if (cancelPressed2) {
            this.player.setDirection((byte) 3);
            if (!this.runMode) {
                this.sprites[0].setAnim(Sprite.STAND_UP);
                if (this.isPlayerPathClear()) {
                    this.player.speedX = 4;
                    this.player.speedY = 4;
                    this.renderWithPlayerScroll(3);
                    this.player.savedX[0] = this.player.posX;
                    this.player.savedY[0] = this.player.posY;
                }
            } else {
                this.sprites[0].setAnim(Sprite.WALK_UP);
                if (this.isPathFreeSimple()) {
                    this.player.speedX = 8;
                    this.player.speedY = 8;
                    this.renderWithPlayerScroll(3);
                }
            }
        } else if (actionKey) {
            GameCanvas.clearKeyStates();
            // Actions act only when the player has one ready; the key flags are cleared first, so
            // one press fires once.
            if (this.player.actionReady) {
                // Action 65 rolls an encounter against a target sprite whose state is not 1, using
                // encounterSeed. Results 0 to 3 mark the target with animation 1, record the cell
                // for this stage and switch to scene 28; any other result does nothing.
                if (this.player.actionId == 65) {
                    if (this.sprites[this.player.targetIndex].state != 1) {
                        this.animator = null;
                        this.animator = new Animator(this.encounterSeed);
                        if (this.animator.result == 0) {
                            this.sprites[this.player.targetIndex].setAnim(1);
                            this.markCell(this.stage, this.player.targetIndex);
                            this.setScene(28);
                        } else if (this.animator.result != 2 && this.animator.result != 1 && this.animator.result != 3) {
                        } else {
                            this.sprites[this.player.targetIndex].setAnim(1);
                            this.markCell(this.stage, this.player.targetIndex);
                            this.setScene(28);
                        }
                    }
                } else if (this.player.actionId != 60 && this.player.actionId != 64 && this.player.actionId != 68 && this.player.actionId != 1 && this.player.actionId != 2 && this.player.actionId != 3 && this.player.actionId != 4 && this.player.actionId > 0 && this.player.actionId <= 52) {
                    int interactableIndex;
                    // An id with no matching unit opens a plain dialog instead, through
                    // startDialog.
                    if ((interactableIndex = this.findUnitIndex(this.player.actionId)) != -1) {
                        // rebuildUnits runs before actors2 is read here and runs again after
                        // animTable is updated below.
                        this.rebuildUnits();
                        if (!this.actors2[interactableIndex].done) {
                            switch (interactableIndex) {
                                case 2: {
                                    if (this.animTable[interactableIndex][0] != 0) {
                                        // Unit 2 counts as complete only when it belongs to the
                                        // current stage and its goal equals the action id; units
                                        // 0, 3 and 5 count as complete when progress has reached
                                        // goal. Other indices keep their state.
                                        if (this.actors2[interactableIndex].stage == this.stage && this.actors2[interactableIndex].goal == this.player.actionId) {
                                            this.animTable[interactableIndex][0] = 2;
                                        } else {
                                            this.animTable[interactableIndex][0] = 1;
                                        }
                                    }
                                    break;
                                }
                                case 0: {
                                    if (this.animTable[interactableIndex][0] != 0) {
                                        if (this.actors2[interactableIndex].progress >= this.actors2[interactableIndex].goal) {
                                            this.animTable[interactableIndex][0] = 2;
                                        } else {
                                            this.animTable[interactableIndex][0] = 1;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    if (this.animTable[interactableIndex][0] != 0) {
                                        if (this.actors2[interactableIndex].progress >= this.actors2[interactableIndex].goal) {
                                            // Completing unit 3 also adds one to the database
                                            // count of the item found from the unit's stage value.
                                            this.gameData.database.adjustCount(this.gameData.database.findItemIndex(this.actors2[interactableIndex].stage), 1);
                                            this.animTable[interactableIndex][0] = 2;
                                        } else {
                                            this.animTable[interactableIndex][0] = 1;
                                        }
                                    }
                                    break;
                                }
                                case 5: {
                                    if (this.animTable[interactableIndex][0] != 0) {
                                        if (this.actors2[interactableIndex].progress >= this.actors2[interactableIndex].goal) {
                                            this.animTable[interactableIndex][0] = 2;
                                        } else {
                                            this.animTable[interactableIndex][0] = 1;
                                        }
                                    }
                                }
                            }
                            this.rebuildUnits();
                            int[][] amble = this.actors2[interactableIndex].routes;
                            // Clears the dialog, auto-walk and run state before the unit's script
                            // takes over movement.
                            this.dialogActive = false;
                            this.resetDrag2();
                            this.runMode = false;
                            this.scriptLoaded = true;
                            this.prepareChapter();
                            // Each route row must have at least four entries, since four columns
                            // are copied per row; any extra columns are dropped.
                            this.script = new int[amble.length][4];
                            for (int i2 = 0; i2 < this.script.length; ++i2) {
                                for (int j2 = 0; j2 < this.script[i2].length; ++j2) {
                                    this.script[i2][j2] = amble[i2][j2];
                                }
                            }
                            this.scriptRunning = true;
                            // The counter restarts at 0 so that the step helpers and countIdle
                            // count from the script's first row.
                            this.scriptStepCount = 0;
                            for (int i2 = 0; i2 < this.actors2[interactableIndex].routes.length; ++i2) {
                                for (int j2 = 0; j2 < this.actors2[interactableIndex].routes[i2].length; ++j2) {
                                    // Writes the unit's route table to standard output, one row
                                    // per line.
                                    System.out.print(String.valueOf(this.actors2[interactableIndex].routes[i2][j2]) + ", ");
                                }
                                System.out.println();
                            }
                        }
                    } else {
                        this.startDialog(this.player.actionId, 0, 0);
                    }
                }
            }
        } else if (!this.runMode) {
            // Idle animation index is the direction plus 4 when walking and plus 8 when running;
            // for example, direction 2 gives 6 or 10.
            this.sprites[0].setAnim(this.player.direction + 4);
        } else {
            this.sprites[0].setAnim(this.player.direction + 8);
        }
        this.sprites[0].posX = this.player.posX;
        this.sprites[0].posY = this.player.posY;
    }

    /**
     * Stores the title for the event and switches to scene 27.
     */
    private void setPendingScript(String scriptName) {
        this.eventTitle = scriptName;
        this.setScene(27);
    }

    /**
     * Rebuilds the current scene from the position saved by storePosition and from the scene
     * config vectors. Each config encodes coordinates as high * 128 + low; for example, 2 and 40
     * give 296.
     */
    private void loadScene() {
        int heroAnim = Hero.startEquip[2];
        int heroPositionX = Hero.startEquip[0];
        int heroPositionY = Hero.startEquip[1];
        Animation heroMapAnim = new Animation("/npc/jyxzt.sprite", "/npc/jyxzt.png");
        Sprite heroSprite = new Sprite(1, heroMapAnim);
        heroSprite.posX = heroPositionX;
        heroSprite.posY = heroPositionY;
        heroSprite.originX = heroPositionX;
        heroSprite.originY = heroPositionY;
        heroSprite.setAnim(heroAnim);
        // The hero is pinned so that a later loadScene call will not pick this sprite for
        // replacement.
        heroSprite.pinned = true;
        boolean replaced = false;
        // Reuses the first unpinned group-1 slot if there is one; otherwise the hero is appended.
        for (int i2 = 0; i2 < this.spriteCount; ++i2) {
            if (this.sprites[i2].group != 1 || this.sprites[i2].pinned)
                continue;
            this.sprites[i2] = heroSprite;
            this.sprites[i2].index = this.spriteCount;
            replaced = true;
            break;
        }
        if (!replaced) {
            heroSprite.index = this.spriteCount;
            this.sprites[this.spriteCount++] = heroSprite;
        }
        // Integer division by 16; for example, an x of 200 gives tile 12.
        this.heroTileX = Hero.startEquip[0] / 16;
        this.heroTileY = Hero.startEquip[1] / 16;
        int mapNodeIndex = 0;
        // Config element 0 selects the entry type: 0 is a pinned scene sprite, 1 an Actor, 2 a map
        // node, 3 an event sprite and 4 an NPC or actor. The checks do not depend on each other,
        // so each entry matches at most one type.
        for (int i2 = 0; i2 < this.sceneNames.size(); ++i2) {
            String currentName = (String) this.sceneNames.elementAt(i2);
            int[] sceneConfig = (int[])this.sceneData.elementAt(i2);
            if (sceneConfig[0] == 0) {
                int positionX = (sceneConfig[1] << 7) + sceneConfig[2];
                int positionY = (sceneConfig[3] << 7) + sceneConfig[4];
                int sceneAnim = sceneConfig[5];
                String spriteKey = new StringBuffer("/scene/").append(currentName).append(".sprite").toString();
                String imageKey = new StringBuffer("/scene/").append(currentName).append(".png").toString();
                Animation sceneAnimation = new Animation(spriteKey, imageKey);
                Sprite mapSprite = new Sprite(sceneAnimation);
                mapSprite.posX = positionX;
                mapSprite.posY = positionY;
                mapSprite.setAnim(sceneAnim);
                mapSprite.pinned = true;
                mapSprite.index = this.spriteCount;
                this.sprites[this.spriteCount++] = mapSprite;
            }
            if (sceneConfig[0] == 1) {
                int actorAnim = sceneConfig[5];
                int actorScreenX = (sceneConfig[1] << 7) + sceneConfig[2];
                int actorScreenY = (sceneConfig[3] << 7) + sceneConfig[4];
                String spriteKey = new StringBuffer("/scene/").append(currentName).append(".sprite").toString();
                String imageKey = new StringBuffer("/scene/").append(currentName).append(".png").toString();
                Animation actorAnimation = new Animation(spriteKey, imageKey);
                Actor actor = new Actor(actorAnimation, actorAnim);
                actor.posX = actorScreenX;
                actor.posY = actorScreenY;
                actor.setFrame(actorAnim);
                actor.visible = true;
                // actorCount is static and is not reset here, so actors from earlier loads stay
                // counted unless it is cleared elsewhere.
                this.actors[actorCount++] = actor;
            }
            if (sceneConfig[0] == 2) {
                // mapNodeIndex counts only type-2 entries, so the visited row is read in the order
                // those entries appear in the vectors.
                if (this.visited[this.stage][mapNodeIndex]) {
                    this.addMap(currentName, (sceneConfig[1] << 7) + sceneConfig[2], (sceneConfig[3] << 7) + sceneConfig[4], 1, sceneConfig[6]);
                } else {
                    this.addMap(currentName, (sceneConfig[1] << 7) + sceneConfig[2], (sceneConfig[3] << 7) + sceneConfig[4], 0, sceneConfig[6]);
                }
                ++mapNodeIndex;
            }
            if (sceneConfig[0] == 3) {
                int eventAnim = sceneConfig[5];
                int eventPositionX = (sceneConfig[1] << 7) + sceneConfig[2];
                int eventPositionY = (sceneConfig[3] << 7) + sceneConfig[4];
                int eventParamA = sceneConfig[7];
                // Event parameters B and C use the same high * 128 + low encoding as the
                // coordinates, while A is used as stored.
                int eventParamB = (sceneConfig[8] << 7) + sceneConfig[9];
                int eventParamC = (sceneConfig[10] << 7) + sceneConfig[11];
                String spriteKey = new StringBuffer("/scene/").append(currentName).append(".sprite").toString();
                String imageKey = new StringBuffer("/scene/").append(currentName).append(".png").toString();
                Animation eventAnimation = new Animation(spriteKey, imageKey);
                Sprite eventSprite = new Sprite(eventAnimation);
                // Event sprites are put in group 64 and take their layer from config element 6.
                eventSprite.group = 64;
                eventSprite.posX = eventPositionX;
                eventSprite.posY = eventPositionY;
                eventSprite.paramA = eventParamA;
                eventSprite.paramB = eventParamB;
                eventSprite.paramC = eventParamC;
                eventSprite.setAnim(eventAnim);
                eventSprite.pinned = true;
                int layer = sceneConfig[6];
                eventSprite.layer = layer;
                eventSprite.index = this.spriteCount;
                this.sprites[this.spriteCount++] = eventSprite;
            }
            if (sceneConfig[0] == 4) {
                // Element 6 selects how a type-4 entry is handled: 60 calls addNpc, 1 skips the
                // entry and any other value calls addActor.
                if (sceneConfig[6] == 60) {
                    this.addNpc(currentName, (sceneConfig[1] << 7) + sceneConfig[2], (sceneConfig[3] << 7) + sceneConfig[4], sceneConfig[5], sceneConfig[6], sceneConfig[7]);
                    continue;
                }
                if (sceneConfig[6] == 1) continue;
                this.addActor(currentName, (sceneConfig[1] << 7) + sceneConfig[2], (sceneConfig[3] << 7) + sceneConfig[4], sceneConfig[5], sceneConfig[6], sceneConfig[7]);
                continue;
            }
        }
        // Stage 70 gets one extra actor at a fixed position for each of the listed chapters;
        // chapters 17 and 33 share a position.
        if (this.stage == 70) {
            if (this.chapter == 6) {
                this.addActor("wh000", 90, 133, 0, 68, 0);
            }
            if (this.chapter == 17 || this.chapter == 33) {
                this.addActor("wh000", 55, 189, 0, 68, 0);
            }
            if (this.chapter == 21) {
                this.addActor("wh000", 281, 225, 0, 68, 0);
            }
            if (this.chapter == 23) {
                this.addActor("wh000", 239, 278, 0, 68, 0);
            }
            if (this.chapter == 31) {
                this.addActor("wh000", 96, 253, 0, 68, 0);
            }
            if (this.chapter == 34) {
                this.addActor("wh000", 205, 136, 0, 68, 0);
            }
            if (this.chapter == 38) {
                this.addActor("wh000", 271, 105, 0, 68, 0);
            }
        }
    }
}
