/*
 * Advances the world of a MIDP Canvas game by one tick in updateGame. The method moves sprites,
 * drives enemies that patrol and chase, and steps a table-driven cutscene script. Each tick starts
 * by counting toward a pending battle, animating actors and building a y-sorted draw list of
 * visible sprites in drawOrder. Script rows run one per scriptStep. An opcode either advances
 * scriptStep at once or hands off to a dialog, a timed wait, a tile walk or a scene change that
 * advances it later. Scripted walking sets the same static key flags that real input uses, and
 * enemy encounters are recorded in enemyPositions until the enemy respawns.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private int viewRange = 128;
    /**
     * Static flag raised by script opcode 2 while the player walks to a target. It is cleared when
     * any sprite finishes a stepped move, and opcode 4 also clears it.
     */
    public static boolean autoWalking = false;
    private String[] textLines = null;
    private int textLine = 0;
    private int textPage = 0;
    public boolean mute;
    private int menuIndex;
    private String[] menuItems;
    public int stage;
    private int menuCount;
    private static int keyDelay = 0;
    private int menuTop;
    /**
     * Current screen mode; updateGame switches it to 45 through setMode once a pending battle has
     * waited 11 ticks.
     */
    static int mode = -1;
    static int lastMode = -1;
    /**
     * Shared tick counter. Patrolling enemies reset their facing when it equals 1, and script
     * opcodes 16, 23 and 32 reset it to 0 when they advance.
     */
    public static int tickCount = 0;
    /**
     * Key state flags. The scripted walk at the end of updateGame sets the direction flags itself,
     * so they can be true while no key is held.
     */
    static boolean softLeftPressed = false;
    static boolean softRightPressed = false;
    static boolean upPressed = false;
    static boolean downPressed = false;
    static boolean leftPressed = false;
    static boolean rightPressed = false;
    static boolean firePressed = false;
    static boolean anyKeyPressed = false;
    private static boolean soundOn = false;
    private static boolean vibrateOn = false;
    private int spriteCount;
    /**
     * Number of actors slots that updateGame animates; the loop relies on it being no larger than
     * actors.length.
     */
    private static int actorCount;
    private static int imageCount = 0;
    /**
     * imageNames and imageCache share indexes and have a fixed capacity of 100 entries.
     */
    private static String[] imageNames = new String[100];
    private static Image[] imageCache = new Image[100];
    private Sprite player;
    private Sprite[] sprites;
    /**
     * Chooses which stage-0 scenery type moves: typeId 69 drifts left while this is true, and
     * typeId 70 drifts right while it is false. It is re-rolled each time the moving sprite wraps.
     */
    private boolean scrollUp;
    private Actor[] actors;
    public static Font font;
    public static int fadeVal = 0;
    private boolean dirty;
    private boolean showHud;
    private byte dir;
    private boolean busy;
    private static int[][] tileTable;
    public static boolean bgmPlaying;
    private HudPanel hudPanel;
    private static Image background;
    private Image buffer;
    private boolean mapVisible;
    private int swapTemp;
    private int visibleCount;
    /**
     * Indexes into sprites of the visible sprites, kept paired with drawDepth and sorted by it.
     * Only the first visibleCount entries are meaningful, and both arrays are reallocated each
     * tick with length spriteCount.
     */
    private int[] drawOrder;
    private int[] drawDepth;
    /**
     * Fade level seeded by script opcodes 12 and 22: 255 for opcode 12 codes 10 and 16 and for CG
     * pictures, 0 for opcode 12 code 13.
     */
    static int fadeAlpha;
    /**
     * When true, stepped moves still change a sprite's position but leave its current animation
     * alone.
     */
    private boolean animationLocked;
    /**
     * While true, enemies neither start a battle on contact nor chase the player.
     */
    private boolean invincible;
    private int cameraX;
    private int cameraY;
    /**
     * Pixel size used to turn player.posX and player.posY into tile coordinates during a scripted
     * walk.
     */
    private int tileSize;
    private TileMap tileMap;
    Game game;
    /**
     * Set by enemy contact. battleDelay then counts ticks, and the battle mode starts on the
     * eleventh.
     */
    private boolean battlePending;
    private int battleDelay;
    /**
     * Rows of {enemy id, respawn timer} for enemies that were touched and are hidden. It is null
     * when there are none, and the code here never leaves it as a zero-length array.
     */
    private int[][] enemyPositions;
    public static int level;
    static Image[] icons;
    /**
     * Cutscene rows read as {opcode, a, b, c}. Only script[scriptStep] runs, and a scriptStep past
     * the last row runs nothing.
     */
    private int[][] script;
    /**
     * Counter compared against waitLength by the wait check at the end of updateGame.
     */
    private int waitTicks;
    private boolean helpMode;
    private boolean sceneExit;
    private boolean showCg;
    private int exitMap;
    private int exitEntry;
    /**
     * Armed by opcode 3 with waitLength; the wait is over once waitTicks exceeds waitLength.
     */
    private boolean waiting;
    private int waitLength;
    private boolean dialogOpen;
    private int dialogLine;
    private boolean scriptRunning;
    private int scriptStep;
    /**
     * Destination tile of opcode 2, computed as the script's pixel arguments divided by 16.
     */
    private boolean walkingToTarget;
    private int targetTileX;
    private int targetTileY;
    /**
     * Names looked up for reward kind 5, whose amount field is a 1-based index into this array.
     */
    private final String[] questItems;
    /**
     * While true, no script row is dispatched, which pauses the script during a screen effect or a
     * shop.
     */
    private boolean effectActive;
    public int chapter;
    private Image cgImage;
    /**
     * Opcodes 12 and 15 write indexes 0 to 2, so this array needs at least three entries.
     */
    private int[] effectParams;
    private SceneEffect effect;
    private int shopId;
    private int choiceType;
    private int choiceIndex;
    private String[] choiceOptions;
    private String choiceTitle;
    /**
     * Event points whose rewards rows are read by opcode 6 as {kind, id, amount}.
     */
    EventPoint[] triggers;
    public int[][] collisionMap;

    /**
     * Runs one game tick, and the order of its steps matters. It handles the battle countdown,
     * actor animation, the draw list, sprite movement and enemy AI, then either the current script
     * step or free input. Last come the tile walk and wait checks, which may advance scriptStep
     * for the next tick. Any exception is caught and printed, so a failing tick keeps whatever it
     * had already changed and the next tick runs normally.
     */
    private void updateGame() {
        try {
            // The delay restarts at 0 on any tick without a pending battle. The mode switch fires
            // only when the counter equals 11 exactly, so it happens once per battle even if
            // battlePending stays true afterwards.
            if (battlePending) {
                battleDelay++;
                if (battleDelay == 11) {
                    setMode(45);
                }
            } else {
                battleDelay = 0;
            }
            Actor actor;
            for (int i2 = 0; i2 < actorCount; i2++) {
                // Only non-null, active actors are animated.
                if (actors[i2] != null && actors[i2].active && (actor = actors[i2]).active) {
                    actor.animator.update();
                }
            }
            swapTemp = 0;
            visibleCount = 0;
            // Both arrays are sized for every sprite, but only the first visibleCount slots are
            // filled; the rest stay 0 and are not part of the draw list.
            drawOrder = new int[spriteCount];
            drawDepth = new int[spriteCount];
            for (int i3 = 0; i3 < drawDepth.length; i3++) {
                if (isVisible(sprites[i3])) {
                    drawDepth[visibleCount] = sprites[i3].posY;
                    drawOrder[visibleCount] = i3;
                    visibleCount++;
                }
            }
            // sort visible sprites by their y position so nearer ones are drawn last
            for (int i4 = 0; i4 < visibleCount; i4++) {
                // Exchange sort, quadratic in the number of visible sprites, that swaps depth and
                // index together so each drawOrder entry stays with its depth. For example, depths
                // [80, 20, 50] for sprites [0, 3, 5] become [20, 50, 80] with order [3, 5, 0].
                for (int i5 = i4 + 1; i5 < visibleCount; i5++) {
                    if (drawDepth[i4] > drawDepth[i5]) {
                        swapTemp = drawDepth[i4];
                        drawDepth[i4] = drawDepth[i5];
                        drawDepth[i5] = swapTemp;
                        swapTemp = drawOrder[i4];
                        drawOrder[i4] = drawOrder[i5];
                        drawOrder[i5] = swapTemp;
                    }
                }
            }
            // Second pass over every sprite slot: the regular update, stepped moves,
            // stage-specific scenery and enemy AI.
            for (int i6 = 0; i6 < spriteCount; i6++) {
                if (sprites[i6] != null) {
                    if (sprites[i6].active) {
                        // Sprites in a dialog are skipped here; on script ticks the dialog loop
                        // further down updates them.
                        if (!sprites[i6].inDialog) {
                            sprites[i6].update();
                        }
                        // A stepped move advances 4 pixels per tick along moveDir (0 up, 1 down, 2
                        // left, 3 right) and ends once the distance from the start point reaches
                        // moveDistance. The check runs before each step, so a move can overshoot.
                        // With moveDistance 10 the sprite steps to 4, 8 and 12 and stops on the
                        // fourth tick at 12.
                        if (sprites[i6].moving) {
                            // Normal moves set the walk animation on each step and the matching
                            // stand animation on arrival, unless animationLocked is set.
                            if (!sprites[i6].quietMove) {
                                // The four direction checks are separate ifs, but moveDir does not
                                // change inside them, so at most one runs per tick.
                                if (sprites[i6].moveDir == 0) {
                                    // Arrival resets startX, startY and moveDistance to 0 and
                                    // clears the global autoWalking, so the next move needs a
                                    // fresh start point.
                                    if (Math.abs(sprites[i6].posY - sprites[i6].startY) >= sprites[i6].moveDistance) {
                                        sprites[i6].moving = false;
                                        autoWalking = false;
                                        sprites[i6].startX = 0;
                                        sprites[i6].startY = 0;
                                        sprites[i6].moveDistance = 0;
                                        if (!animationLocked) {
                                            sprites[i6].setAnimation(Sprite.ANIM_STAND_UP);
                                        }
                                    } else {
                                        sprites[i6].posY -= 4;
                                        if (!animationLocked) {
                                            sprites[i6].setAnimation(0);
                                        }
                                        // A sprite that carries the player moves the player the
                                        // same way in the same tick through pushSprite.
                                        if (sprites[i6].carriesPlayer) {
                                            pushSprite(player, 0);
                                        }
                                    }
                                }
                                if (sprites[i6].moveDir == 1) {
                                    if (Math.abs(sprites[i6].posY - sprites[i6].startY) >= sprites[i6].moveDistance) {
                                        sprites[i6].moving = false;
                                        autoWalking = false;
                                        sprites[i6].startX = 0;
                                        sprites[i6].startY = 0;
                                        sprites[i6].moveDistance = 0;
                                        if (!animationLocked) {
                                            sprites[i6].setAnimation(Sprite.ANIM_STAND_DOWN);
                                        }
                                    } else {
                                        sprites[i6].posY += 4;
                                        if (!animationLocked) {
                                            sprites[i6].setAnimation(Sprite.ANIM_WALK_DOWN);
                                        }
                                        if (sprites[i6].carriesPlayer) {
                                            pushSprite(player, 1);
                                        }
                                    }
                                }
                                if (sprites[i6].moveDir == 2) {
                                    if (Math.abs(sprites[i6].posX - sprites[i6].startX) >= sprites[i6].moveDistance) {
                                        sprites[i6].moving = false;
                                        autoWalking = false;
                                        sprites[i6].startX = 0;
                                        sprites[i6].startY = 0;
                                        sprites[i6].moveDistance = 0;
                                        if (!animationLocked) {
                                            sprites[i6].setAnimation(Sprite.ANIM_STAND_LEFT);
                                        }
                                    } else {
                                        sprites[i6].posX -= 4;
                                        if (!animationLocked) {
                                            sprites[i6].setAnimation(Sprite.ANIM_WALK_LEFT);
                                        }
                                        if (sprites[i6].carriesPlayer) {
                                            pushSprite(player, 2);
                                        }
                                    }
                                }
                                if (sprites[i6].moveDir == 3) {
                                    if (Math.abs(sprites[i6].posX - sprites[i6].startX) >= sprites[i6].moveDistance) {
                                        sprites[i6].moving = false;
                                        autoWalking = false;
                                        sprites[i6].startX = 0;
                                        sprites[i6].startY = 0;
                                        sprites[i6].moveDistance = 0;
                                        if (!animationLocked) {
                                            sprites[i6].setAnimation(Sprite.ANIM_STAND_RIGHT);
                                        }
                                    } else {
                                        sprites[i6].posX += 4;
                                        if (!animationLocked) {
                                            sprites[i6].setAnimation(Sprite.ANIM_WALK_RIGHT);
                                        }
                                        if (sprites[i6].carriesPlayer) {
                                            pushSprite(player, 3);
                                        }
                                    }
                                }
                            } else {
                                // Quiet moves use the same 4-pixel stepping and arrival rules, but
                                // never touch the animation.
                                if (sprites[i6].moveDir == 0) {
                                    if (Math.abs(sprites[i6].posY - sprites[i6].startY) >= sprites[i6].moveDistance) {
                                        sprites[i6].moving = false;
                                        autoWalking = false;
                                        sprites[i6].startX = 0;
                                        sprites[i6].startY = 0;
                                        sprites[i6].moveDistance = 0;
                                    } else {
                                        sprites[i6].posY -= 4;
                                        if (sprites[i6].carriesPlayer) {
                                            pushSprite(player, 0);
                                        }
                                    }
                                }
                                if (sprites[i6].moveDir == 1) {
                                    if (Math.abs(sprites[i6].posY - sprites[i6].startY) >= sprites[i6].moveDistance) {
                                        sprites[i6].moving = false;
                                        autoWalking = false;
                                        sprites[i6].startX = 0;
                                        sprites[i6].startY = 0;
                                        sprites[i6].moveDistance = 0;
                                    } else {
                                        sprites[i6].posY += 4;
                                        if (sprites[i6].carriesPlayer) {
                                            pushSprite(player, 1);
                                        }
                                    }
                                }
                                if (sprites[i6].moveDir == 2) {
                                    if (Math.abs(sprites[i6].posX - sprites[i6].startX) >= sprites[i6].moveDistance) {
                                        sprites[i6].moving = false;
                                        autoWalking = false;
                                        sprites[i6].startX = 0;
                                        sprites[i6].startY = 0;
                                        sprites[i6].moveDistance = 0;
                                    } else {
                                        sprites[i6].posX -= 4;
                                        if (sprites[i6].carriesPlayer) {
                                            pushSprite(player, 2);
                                        }
                                    }
                                }
                                if (sprites[i6].moveDir == 3) {
                                    if (Math.abs(sprites[i6].posX - sprites[i6].startX) >= sprites[i6].moveDistance) {
                                        sprites[i6].moving = false;
                                        autoWalking = false;
                                        sprites[i6].startX = 0;
                                        sprites[i6].startY = 0;
                                        sprites[i6].moveDistance = 0;
                                    } else {
                                        sprites[i6].posX += 4;
                                        if (sprites[i6].carriesPlayer) {
                                            pushSprite(player, 3);
                                        }
                                    }
                                }
                            }
                        }
                        // Stage-0 scenery moves at 6 pixels per tick, one of types 69 and 70 at a
                        // time, as chosen by scrollUp. Type 69 wraps from below 0 back to 400 and
                        // type 70 from beyond 400 back to -62. Each wrap re-rolls scrollUp from
                        // DrawUtil.random(0, 1).
                        if (stage == 0) {
                            if (sprites[i6].typeId == 69 && scrollUp) {
                                sprites[i6].posX -= 6;
                                if (sprites[i6].posX < 0) {
                                    scrollUp = DrawUtil.random(0, 1) == 0;
                                    sprites[i6].posX = 400;
                                }
                            }
                            if (sprites[i6].typeId == 70 && !scrollUp) {
                                sprites[i6].posX += 6;
                                if (sprites[i6].posX > 400) {
                                    scrollUp = DrawUtil.random(0, 1) == 0;
                                    sprites[i6].posX = -62;
                                }
                            }
                        }
                        // Stage-4 sprites of type 100 sweep between x 112 and 400 at 3 pixels per
                        // tick, using the animation number as the direction: 2 moves left, 3 moves
                        // right. At x 113 in animation 2, the sprite moves to 110, which is below
                        // 112, so it switches to animation 3.
                        if (stage == 4 && sprites[i6].typeId == 100) {
                            if (sprites[i6].animation == 2) {
                                sprites[i6].posX -= 3;
                                if (sprites[i6].posX < 112) {
                                    sprites[i6].setAnimation(3);
                                }
                            }
                            if (sprites[i6].animation == 3) {
                                sprites[i6].posX += 3;
                                if (sprites[i6].posX > 400) {
                                    sprites[i6].setAnimation(2);
                                }
                            }
                        }
                    }
                    // Enemy AI runs only when no battle is pending and no script is running, so
                    // enemies stand still during cutscenes and once contact has been made. It also
                    // runs for inactive enemies, whose respawn timer is advanced below.
                    if (sprites[i6].typeId == 60 && !battlePending && !scriptRunning) {
                        // Squared pixel distance: a value below 2500 means closer than 50 pixels,
                        // with no square root needed.
                        int distanceSquare = (sprites[i6].posX - player.posX) * (sprites[i6].posX - player.posX) + (sprites[i6].posY - player.posY) * (sprites[i6].posY - player.posY);
                        if (sprites[i6].typeId == 60) {
                            if (sprites[i6].active) {
                                // Contact is tested at the player's corner, found as its position
                                // minus half its width and height. On contact the enemy is
                                // recorded, hidden, and a battle is queued.
                                if (sprites[i6].hits(player.posX - (player.width >> 1), player.posY - (player.height >> 1), player, 0) && !invincible) {
                                    int id = sprites[i6].id;
                                    int timer = sprites[i6].respawnTimer;
                                    // remember the enemy so it stays hidden until its respawn timer runs out
                                    if (enemyPositions != null) {
                                        // Appends by copying into an array one row longer, because
                                        // Java arrays cannot grow; each two-value row is copied
                                        // into a fresh row.
                                        int[][] arrayA = new int[enemyPositions.length][2];
                                        for (int j = 0; j < arrayA.length; j++) {
                                            System.arraycopy(enemyPositions[j], 0, arrayA[j], 0, 2);
                                        }
                                        enemyPositions = null;
                                        enemyPositions = new int[arrayA.length + 1][2];
                                        for (int j = 0; j < arrayA.length; j++) {
                                            System.arraycopy(arrayA[j], 0, enemyPositions[j], 0, 2);
                                        }
                                        enemyPositions[arrayA.length][0] = id;
                                        enemyPositions[arrayA.length][1] = timer;
                                    } else {
                                        enemyPositions = new int[1][2];
                                        enemyPositions[0][0] = id;
                                        enemyPositions[0][1] = timer;
                                    }
                                    sprites[i6].active = false;
                                    battlePending = true;
                                    storePosition();
                                }
                                // Within 50 pixels the enemy chases at speed 5 on both axes,
                                // moving only when canMove allows the step.
                                if (distanceSquare < 2500 && !invincible) {
                                    sprites[i6].speedX = 5;
                                    sprites[i6].speedY = 5;
                                    sprites[i6].chase(player);
                                    if (canMove(sprites[i6])) {
                                        sprites[i6].move();
                                    }
                                } else {
                                    // Out of range it patrols at speed 2 along patrolAxis: 2 is
                                    // horizontal (facing 2 or 3) and 1 is vertical (facing 0 or
                                    // 1). When blocked it reverses, and on tickCount 1 the facing
                                    // resets to the axis's first direction.
                                    sprites[i6].speedX = 2;
                                    sprites[i6].speedY = 2;
                                    if (sprites[i6].patrolAxis == 2) {
                                        if (tickCount == 1) {
                                            sprites[i6].facing = 2;
                                            sprites[i6].setAnimation(2);
                                        }
                                        if (canMove(sprites[i6])) {
                                            sprites[i6].move();
                                        } else if (sprites[i6].facing == 2) {
                                            sprites[i6].facing = 3;
                                            sprites[i6].setAnimation(3);
                                        } else if (sprites[i6].facing == 3) {
                                            sprites[i6].facing = 2;
                                            sprites[i6].setAnimation(2);
                                        }
                                    } else if (sprites[i6].patrolAxis == 1) {
                                        if (tickCount == 1) {
                                            sprites[i6].facing = 0;
                                            sprites[i6].setAnimation(0);
                                        }
                                        if (canMove(sprites[i6])) {
                                            sprites[i6].move();
                                        } else if (sprites[i6].facing == 0) {
                                            sprites[i6].facing = 1;
                                            sprites[i6].setAnimation(1);
                                        } else if (sprites[i6].facing == 1) {
                                            sprites[i6].facing = 0;
                                            sprites[i6].setAnimation(0);
                                        }
                                    }
                                    // Leash: straying more than 30 pixels from home on either axis
                                    // turns the enemy back toward home. The checks run in order,
                                    // so when both axes are out of range the vertical direction,
                                    // set last, wins.
                                    if (sprites[i6].posX > sprites[i6].homeX + 30) {
                                        sprites[i6].facing = 2;
                                        sprites[i6].setAnimation(2);
                                    }
                                    if (sprites[i6].posX < sprites[i6].homeX - 30) {
                                        sprites[i6].facing = 3;
                                        sprites[i6].setAnimation(3);
                                    }
                                    if (sprites[i6].posY > sprites[i6].homeY + 30) {
                                        sprites[i6].facing = 0;
                                        sprites[i6].setAnimation(0);
                                    }
                                    if (sprites[i6].posY < sprites[i6].homeY - 30) {
                                        sprites[i6].facing = 1;
                                        sprites[i6].setAnimation(1);
                                    }
                                }
                            } else {
                                // Hidden enemies count ticks and copy the count into the first
                                // enemyPositions row that has the same id.
                                sprites[i6].respawnTimer++;
                                int id = sprites[i6].id;
                                int timer = sprites[i6].respawnTimer;
                                if (enemyPositions != null) {
                                    for (int j = 0; j < enemyPositions.length; j++) {
                                        if (enemyPositions[j][0] == id) {
                                            enemyPositions[j][1] = timer;
                                            break;
                                        }
                                    }
                                }
                                // Once the count passes 300, the enemy reappears at its home point
                                // with the timer reset, and its row is removed. An enemy hidden
                                // with timer 0 returns on the 301st tick that reaches this code.
                                if (sprites[i6].respawnTimer > 300) {
                                    sprites[i6].respawnTimer = 0;
                                    sprites[i6].active = true;
                                    sprites[i6].posX = sprites[i6].homeX;
                                    sprites[i6].posY = sprites[i6].homeY;
                                    int respawnId = sprites[i6].id;
                                    if (enemyPositions != null) {
                                        int index = 0;
                                        boolean found = false;
                                        for (int j = 0; j < enemyPositions.length; j++) {
                                            if (enemyPositions[j][0] == respawnId) {
                                                found = true;
                                                index = j;
                                                break;
                                            }
                                        }
                                        if (found) {
                                            // Removing the only row sets enemyPositions back to
                                            // null. The continue skips nothing further, because
                                            // this is the end of the sprite's loop body.
                                            if (enemyPositions.length == 1) {
                                                enemyPositions = null;
                                                continue;
                                            }
                                            // Copies every row except the one at index: rows
                                            // before it stay in place and rows after it shift down
                                            // by one. For example, ids [7, 9, 12] with index 1
                                            // become [7, 12].
                                            int[][] arrayA = new int[enemyPositions.length - 1][2];
                                            for (int j = 0; j < arrayA.length; j++) {
                                                if (j < index) {
                                                    System.arraycopy(enemyPositions[j], 0, arrayA[j], 0, 2);
                                                } else if (j >= index) {
                                                    System.arraycopy(enemyPositions[j + 1], 0, arrayA[j], 0, 2);
                                                }
                                            }
                                            enemyPositions = null;
                                            enemyPositions = new int[arrayA.length][2];
                                            for (int j = 0; j < enemyPositions.length; j++) {
                                                System.arraycopy(arrayA[j], 0, enemyPositions[j], 0, 2);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // While a script runs, a held direction flag moves the player directly, checked in the
            // order up, down, left, right. The tile walk at the end of the previous tick normally
            // sets these flags.
            if (scriptRunning) {
                if (upPressed) {
                    player.setDirection((byte) 0);
                    stepPlayer(0);
                } else if (downPressed) {
                    player.setDirection((byte) 1);
                    stepPlayer(1);
                } else if (leftPressed) {
                    player.setDirection((byte) 2);
                    stepPlayer(2);
                } else if (rightPressed) {
                    player.setDirection((byte) 3);
                    stepPlayer(3);
                }
                // Only the row at scriptStep runs, so scanning the table is the same as indexing
                // script[scriptStep] when that index is in range. Rows that wait for something run
                // again each tick until their condition advances scriptStep, so their setup is
                // guarded by a flag.
                if (!effectActive) {
                    for (int i = 0; i < script.length; i++) {
                        if (scriptStep == i) {
                            switch (script[i][0]) {
                                // Opcode 0 freezes every sprite of type a on frame 0 before
                                // startDialog(a, b, c). This branch does not advance scriptStep
                                // itself.
                                case 0: {
                                    int typeId = script[i][1];
                                    for (int j = 0; j < spriteCount; j++) {
                                        if (sprites[j] != null && sprites[j].typeId == typeId) {
                                            sprites[j].frozen = true;
                                            sprites[j].setFrame(0);
                                        }
                                    }
                                    startDialog(script[i][1], script[i][2], script[i][3]);
                                    break;
                                }
                                case 1:
                                    activateSprites(script[i][1], script[i][2], true);
                                    break;
                                // Opcode 2 starts a walk to tile (a / 16, b / 16), 4 pixels per
                                // step in stage 0 and 16 elsewhere. The walkingToTarget guard
                                // stops later ticks from restarting it, and the walk block at the
                                // end advances scriptStep on arrival.
                                case 2: {
                                    int tx = script[i][1];
                                    int ty = script[i][2];
                                    if (!walkingToTarget) {
                                        walkingToTarget = true;
                                        targetTileX = tx / 16;
                                        targetTileY = ty / 16;
                                        if (stage != 0) {
                                            player.speedX = 16;
                                            player.speedY = 16;
                                        } else {
                                            player.speedX = 4;
                                            player.speedY = 4;
                                        }
                                        autoWalking = true;
                                    }
                                    break;
                                }
                                // Opcode 3 waits a ticks. The check at the end of the tick
                                // advances the script once waitTicks exceeds a, so a wait of 20
                                // ends when waitTicks reaches 21.
                                case 3: {
                                    int ticks = script[i][1];
                                    if (!waiting) {
                                        waiting = true;
                                        waitLength = ticks;
                                        waitTicks = 0;
                                    }
                                    break;
                                }
                                // Opcode 4 places the player at once: it resets camera and player
                                // to 0, 0 and replays right steps, then down steps. The loops call
                                // stepPlayer once per speedX or speedY pixels, rounding up; a = 40
                                // with speedX 16 makes calls at j 0, 16 and 32, three in all. It
                                // then sets facing 1 and advances.
                                case 4: {
                                    int tx = script[i][1];
                                    int ty = script[i][2];
                                    cameraY = 0;
                                    cameraX = 0;
                                    player.posX = 0;
                                    player.posY = 0;
                                    player.lastX = 0;
                                    player.lastY = 0;
                                    tileMap.needsRedraw = true;
                                    for (int j = 0; j < tx; j += player.speedX) {
                                        stepPlayer(3);
                                    }
                                    for (int j = 0; j < ty; j += player.speedY) {
                                        stepPlayer(1);
                                    }
                                    autoWalking = false;
                                    player.facing = 1;
                                    if (scriptRunning) {
                                        scriptStep++;
                                    }
                                    break;
                                }
                                // Opcode 5 gives every sprite of type a animation b and advances
                                // at once.
                                case 5: {
                                    int typeId = script[i][1];
                                    int animation = script[i][2];
                                    for (int j = 0; j < spriteCount; j++) {
                                        if (sprites[j] != null && sprites[j].typeId == typeId) {
                                            sprites[j].setAnimation(animation);
                                        }
                                    }
                                    if (scriptRunning) {
                                        scriptStep++;
                                    }
                                    break;
                                }
                                // Opcode 6: when a is not -2, it queues line a of ts.say.
                                // Otherwise it grants reward c of trigger b, read as {kind, id,
                                // amount}. Kind 0 adds amount to gold, 1 only shows an experience
                                // message, 2 adds a drug, 3 adds an item, 5 reports a quest item
                                // found, and 4 shows nothing. This branch does not advance the
                                // step.
                                case 6:
                                    helpMode = false;
                                    if (script[i][1] != -2) {
                                        setPendingScript(DrawUtil.loadText("/say/ts.say", script[i][1]));
                                        break;
                                    }
                                    if (triggers[script[i][2]].rewards[script[i][3]][0] == 0) {
                                        game.gold += triggers[script[i][2]].rewards[script[i][3]][2];
                                        setPendingScript(new StringBuffer("得到")
                                                .append(triggers[script[i][2]].rewards[script[i][3]][2]).append("钱")
                                                .toString());
                                        break;
                                    }
                                    if (triggers[script[i][2]].rewards[script[i][3]][0] == 1) {
                                        setPendingScript(new StringBuffer("得到")
                                                .append(triggers[script[i][2]].rewards[script[i][3]][2]).append("经验")
                                                .toString());
                                        break;
                                    }
                                    if (triggers[script[i][2]].rewards[script[i][3]][0] == 2) {
                                        DrugInfo drug = new DrugInfo(triggers[script[i][2]].rewards[script[i][3]][1],
                                                triggers[script[i][2]].rewards[script[i][3]][2]);
                                        game.database.addDrug(drug.id, drug.count);
                                        setPendingScript(new StringBuffer("得到").append(drug.count).append("个")
                                                .append(drug.name).toString());
                                        break;
                                    }
                                    if (triggers[script[i][2]].rewards[script[i][3]][0] == 3) {
                                        ItemInfo item = new ItemInfo(triggers[script[i][2]].rewards[script[i][3]][1], 0,
                                                triggers[script[i][2]].rewards[script[i][3]][2]);
                                        game.database.addItem(item.id, 0, item.count);
                                        setPendingScript(new StringBuffer("得到").append(item.count).append("个")
                                                .append(item.name).toString());
                                        break;
                                    }
                                    if (triggers[script[i][2]].rewards[script[i][3]][0] != 4
                                            && triggers[script[i][2]].rewards[script[i][3]][0] == 5) {
                                        // questItems is indexed with amount - 1, so amount has to
                                        // lie between 1 and questItems.length.
                                        setPendingScript(new StringBuffer("找到")
                                                .append(questItems[triggers[script[i][2]].rewards[script[i][3]][2] - 1]).toString());
                                    }
                                    break;
                                // Opcodes 7 to 11, 17 to 21, 24, 25, 30, 31 and 33 pass the row's
                                // arguments to helper methods. Any step advance for them happens
                                // inside those helpers.
                                case 7:
                                    moveActorsTo(script[i][1], script[i][2], script[i][3], true);
                                    break;
                                case 8:
                                    setActorFlag(script[i][1], script[i][2]);
                                    break;
                                case 9:
                                    startDragOn(script[i][1]);
                                    break;
                                case 10:
                                    handleAction(script[i][1]);
                                    break;
                                case 11:
                                    moveSprite(script[i][1], script[i][2], script[i][3]);
                                    break;
                                case 12: {
                                    int c = script[i][1];
                                    int tx = script[i][2];
                                    int ty = script[i][3];
                                    // Opcode 12 starts screen effect a with parameters b and c:
                                    // codes 10 and 16 start fully opaque and 13 fully clear.
                                    // Setting effectActive blocks further dispatch until something
                                    // clears it; effect is dropped and the map hidden.
                                    if (c == 10 || c == 16) {
                                        fadeAlpha = 255;
                                    }
                                    if (c == 13) {
                                        fadeAlpha = 0;
                                    }
                                    effectActive = true;
                                    effectParams[0] = c;
                                    effectParams[1] = tx;
                                    effectParams[2] = ty;
                                    effect = null;
                                    mapVisible = false;
                                    break;
                                }
                                // Opcode 13 fills a choice menu, then switches to scene 40. Type 0
                                // gets four money amounts, type 1 a yes/no question, and any other
                                // type no title and no options.
                                case 13: {
                                    int type = script[i][1];
                                    choiceType = type;
                                    choiceIndex = 0;
                                    choiceOptions = null;
                                    choiceTitle = null;
                                    switch (type) {
                                        case 0:
                                            choiceTitle = "选择";
                                            choiceOptions = new String[4];
                                            choiceOptions[0] = "一块钱";
                                            choiceOptions[1] = "一块一角钱";
                                            choiceOptions[2] = "一块二角钱";
                                            choiceOptions[3] = "二块钱";
                                            break;
                                        case 1:
                                            choiceTitle = "是否帮酒鬼醒酒？";
                                            choiceOptions = new String[2];
                                            choiceOptions[0] = "是";
                                            choiceOptions[1] = "否";
                                            break;
                                        default:
                                            break;
                                    }
                                    setScene(40);
                                    break;
                                }
                                // Opcode 15 opens shop a with parameter b in scene 29;
                                // effectActive pauses the script meanwhile.
                                case 15: {
                                    int c = script[i][1];
                                    int tx = script[i][2];
                                    shopId = c;
                                    effectActive = true;
                                    effectParams[0] = tx;
                                    effectParams[1] = 0;
                                    effectParams[2] = 0;
                                    setScene(29);
                                    break;
                                }
                                // Opcodes 16 and 32 request a scene exit, advance, and reset
                                // tickCount; 32 also records the destination map and entry.
                                case 16:
                                    sceneExit = true;
                                    if (scriptRunning) {
                                        scriptStep++;
                                        tickCount = 0;
                                    }
                                    break;
                                case 17:
                                    resumeScript();
                                    break;
                                case 18:
                                    teleportToSprite(1);
                                    helpMode = true;
                                    setPendingScript(DrawUtil.loadText("/say/help.say", script[i][1]));
                                    break;
                                case 19:
                                    teleportToSprite(script[i][1]);
                                    respawnAtSprite(script[i][1]);
                                    break;
                                case 20:
                                    moveActorsWithEffect(script[i][1], script[i][2], script[i][3]);
                                    break;
                                case 21:
                                    slideActorsTo(script[i][1], script[i][2], script[i][3], false);
                                    break;
                                // Opcode 22 shows a CG picture but loads one only in chapters 3
                                // and 9. In other chapters showCg is set with whatever cgImage
                                // already holds. Opcode 23 hides the picture and advances.
                                case 22:
                                    if (chapter == 3) {
                                        fadeAlpha = 255;
                                        cgImage = DrawUtil.loadImage("/cg/cg4.png");
                                    }
                                    if (chapter == 9) {
                                        fadeAlpha = 255;
                                        cgImage = DrawUtil.loadImage("/cg/cg5.png");
                                    }
                                    showCg = true;
                                    break;
                                case 23:
                                    showCg = false;
                                    if (scriptRunning) {
                                        scriptStep++;
                                        tickCount = 0;
                                    }
                                    break;
                                case 24:
                                    startDialog(script[i][1], script[i][2], script[i][3]);
                                    break;
                                case 25:
                                    advanceScript();
                                    break;
                                case 30:
                                    moveActorsTo(script[i][1], script[i][2], script[i][3], false);
                                    break;
                                case 31:
                                    activateSprites(script[i][1], script[i][2], false);
                                    break;
                                case 32: {
                                    int c = script[i][1];
                                    int tx = script[i][2];
                                    sceneExit = true;
                                    exitMap = c;
                                    exitEntry = tx;
                                    if (scriptRunning) {
                                        scriptStep++;
                                        tickCount = 0;
                                    }
                                    break;
                                }
                                case 33:
                                    resumeScript();
                                    break;
                                // Opcode 34 turns help mode on and queues line a of rw.say, after
                                // printing the index and the text length to standard output; the
                                // text is loaded twice.
                                case 34:
                                    helpMode = true;
                                    System.out.println(new StringBuffer("eAA[i][1]: ").append(script[i][1]).toString());
                                    System.out.println(new StringBuffer("str: ")
                                            .append(DrawUtil.loadText("/say/rw.say", script[i][1]).length()).toString());
                                    setPendingScript(DrawUtil.loadText("/say/rw.say", script[i][1]));
                                    break;
                                // Opcodes not listed, such as 14, do nothing and leave scriptStep
                                // unchanged, so the script stays on that row.
                                default:
                                    break;
                            }
                        }
                    }
                }
                // Dialog wrap-up: a finished dialog frees its sprite and resets dialogOpen and
                // dialogLine. It advances the script only if that sprite has advancesScript set.
                // Every active sprite is then updated, so on script ticks sprites outside a dialog
                // get a second update() call.
                for (int i6 = 0; i6 < spriteCount; i6++) {
                    if (sprites[i6] != null && sprites[i6].active) {
                        if (sprites[i6].inDialog) {
                            if (sprites[i6].dialog != null && sprites[i6].dialog.finished) {
                                sprites[i6].inDialog = false;
                                dialogOpen = false;
                                dialogLine = 0;
                                if (sprites[i6].advancesScript && scriptRunning) {
                                    scriptStep++;
                                }
                                sprites[i6].dialog = null;
                            }
                        }
                        sprites[i6].update();
                    }
                }
            } else {
                // Free play: input first, then event triggers, doors and camera. The last three
                // are skipped while a battle is pending or before a player exists.
                handleInput();
                if (player != null && !battlePending) {
                    checkEvents();
                    checkDoors();
                    updateCamera();
                }
            }
            // walk the player tile by tile towards the scripted target
            if (walkingToTarget) {
                // The walk follows an L-shaped path: it steers to the target column first and only
                // then to the row, by setting key flags that the movement code reads next tick.
                // From tile (2, 5) to (4, 3), it holds right until column 4, then up until row 3.
                final int cDs = targetTileX;
                final int cEs = targetTileY;
                if (cDs > player.posX / tileSize) {
                    rightPressed = true;
                } else if (cDs < player.posX / tileSize) {
                    leftPressed = true;
                } else {
                    rightPressed = false;
                    leftPressed = false;
                    // Left and right are released before up or down is chosen, so only one axis is
                    // held at a time. Up and down are released only by clearKeys on arrival.
                    if (cEs > player.posY / tileSize) {
                        downPressed = true;
                    } else if (cEs < player.posY / tileSize) {
                        upPressed = true;
                    } else {
                        // On arrival all keys are released, auto-walk stops, and a running script
                        // moves to its next row.
                        clearKeys();
                        stopAutoWalk();
                        if (scriptRunning) {
                            scriptStep++;
                        }
                    }
                }
            }
            // The comparison is strictly greater, so the wait ends one tick after waitTicks
            // reaches waitLength. Clearing the wait state lets the next opcode 3 arm a new wait.
            if (waiting && waitTicks > waitLength) {
                if (scriptRunning) {
                    scriptStep++;
                }
                waitTicks = 0;
                waiting = false;
                waitLength = 0;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }
}
