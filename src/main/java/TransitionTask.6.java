/*
 * Runs one frame of a turn-based battle command menu and of the animations that resolve the chosen
 * command. update3 is a state machine on menuIndex. It moves from option selection (0) through
 * target picking (10, 3, 4, 5) to the animated resolution states (2 and 6), and each of those ends
 * by setting menuIndex back to 0 and calling advanceTurn. Inside the animated states, subState
 * (plus subPhase and actionFlag for the melee follow-up) steps through spawned effects, sprite
 * animations and hit events, so update3 must be called every frame while the sprites advance.
 * Skill data lives in actionKinds, actionPower and actionCosts, all indexed by loadIndex - 2. Key
 * flags from GameHost are cleared after each handled press, so one press acts only once.
 */
import javax.microedition.lcdui.Image;

public final class TransitionTask {
    private int unitCount = 0;
    private int enemyCount = 0;
    private int selectedIndex = 0;
    private int targetIndex = 0;
    private int menuCursor = 0;
    private int menuIndex = 0;
    private int cursorIndex = 0;
    private int damageShown = 0;
    private int scrollOffset = 0;
    /**
     * Mode fields below are shared between update3 and the methods it calls, so changing one
     * value's meaning means checking every state that reads it.
     */
    private int battleMode = 0;
    /**
     * Outcome code passed to addMenuItem with each damage number: the shown code sets 0 for skill
     * hits, takes rollOutcome's value for melee hits (1 zeroes damage, 2 doubles it), and passes 3
     * directly for heal and restore numbers.
     */
    private int hitResult = 0;
    private int actionPhase = 0;
    private int phase = 0;
    private int actionPhase2 = 0;
    private int subState = 0;
    private byte battleType = 0;
    /**
     * Per-enemy tables; cursorCells, actors and actorReady are indexed by the same enemy slot that
     * menuCursor walks over.
     */
    private int[][] attackerList = null;
    private int[][] enemyFlags = null;
    private int targetCount;
    /**
     * Slots chosen for multi-target skill kinds, kept as a window of consecutive slots that menu 5
     * shifts together.
     */
    private int[] targetIndices = null;
    private boolean autoPlay = false;
    private boolean critHit = false;
    private int critTimer = 0;
    private boolean inputBlocked = false;
    private boolean autoTurn = false;
    private boolean critFlash = false;
    private boolean screenShake = false;
    private int[] actionIds = {2, 3, 14, 5, 4, 6};
    private int gameState = -1;
    private CommandText battle = null;
    private Enemy[] enemyStats = null;
    private Actor[] enemies = null;
    private Actor[] petSprites = null;
    private int[] cursorCells = null;
    private Actor[] effectSprites = null;
    private Actor[] actors = null;
    private Actor cursorSprite = null;
    private int[][] heroPositions = null;
    private int[][] basePositions = null;
    private int[][] attackPositions = null;
    private int[] partyIds = null;
    private int[] optionIndices = null;
    /**
     * Per enemy slot, false once that enemy's stats reach zero, so findNextAvailable and
     * findPrevAvailable skip it when the cursor moves.
     */
    private boolean[] actorReady = null;
    private Image[] panelImages;

    // global frame counter
    private int stateTimer;

    private int decorFrame;

    private int blinkInterval = 0x0003;
    /**
     * Three blink intervals, which is 9 with the initial interval of 3.
     */
    private int blinkLimit = blinkInterval * 3;

    // dialog options
    private int loadIndex = 0;
    private int optionCount = 0;
    /**
     * These three arrays run in parallel, one entry per skill row, so they must all hold at least
     * optionCount - 2 entries.
     */
    private int[] actionKinds = null; //kinds of actions
    private int[] actionPower = null; //power of actions
    private int[] actionCosts = null; //costs of actions

    /**
     * Counter that rises by 2 each frame and wraps, restarted whenever the highlighted option
     * changes.
     */
    private int animPhase = 0;

    // attack bonus multiplier
    private int bonusPercent = 0;
    /**
     * Step counters for the act-2 follow-up: actionFlag 0 means a target is being picked and 1
     * means the strike is playing; subPhase sequences the strike and is also reused as a two-step
     * counter in subState 5.
     */
    private int subPhase = 0;
    private int actionFlag = 0;

    /**
     * Advances the battle menu by one frame; it reads and writes only fields, so the call order is
     * simply once per game tick.
     */
    private void update3()
    {
        this.animPhase += 2;

        // A value above 480 wraps to 0, so with steps of 2 the counter runs 0, 2, ..., 480, 0.
        if (this.animPhase > 480) {
            this.animPhase = 0;
        }

        switch (this.menuIndex) {
        case 0: //xu ly selectbox
            if (GameHost.keyUp) {
                GameHost.clearKeyStates();
                this.animPhase = 0;
                // Up and down wrap around the list: with optionCount 5, pressing up at row 0 lands
                // on row 4 and pressing down at row 4 lands on row 0.
                this.loadIndex--;
                if (this.loadIndex < 0) {
                    this.loadIndex = this.optionCount - 1;
                }
            }
            if (GameHost.keyDown) {
                GameHost.clearKeyStates();
                this.animPhase = 0;
                this.loadIndex++;
                if (this.loadIndex > this.optionCount - 1) {
                    this.loadIndex = 0;
                }
            }
            if (GameHost.keySelect) {
                GameHost.clearKeyStates();
                if (this.loadIndex == 0) {
                    this.menuIndex = 10;
                } else if (this.loadIndex == 1) {
                    // Row 1 marks the current turn slot's option as used (-1) and passes the turn
                    // straight on, with no animation.
                    this.optionIndices[this.targetIndex] = -1;
                    this.advanceTurn(this.selectedIndex, false);
                }
                else {
                    // The party member's attack field is used as the resource pool for skills; the
                    // cost is only checked here and is deducted later, at the hit or effect frame
                    // in menu 6.
                    if (battle.party[partyIds[selectedIndex]].attack < actionCosts[(this.loadIndex - 2)]) {
                        gameState = 17;
                    }
                    else
                    {
                        int[] flags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                        // Routes each skill kind to a way of choosing targets: menu 5 for a window
                        // of enemy slots, menu 3 for one selectable enemy, and menu 4 for a plain
                        // confirm with no target choice.
                        switch (actionKinds[(this.loadIndex - 2)])
                        {
                            case 17:
                            case 15:
                            case 9:
                                this.menuIndex = 5;
                                // A single-slot window starts at slot 0; the clamp below keeps the
                                // window no larger than the number of units.
                                int numTargets = 1;
                                this.targetCount = numTargets;
                                this.targetIndices = null;
                                if (this.targetCount > this.unitCount) {
                                    this.targetCount = this.unitCount;
                                }
                                this.targetIndices = new int[this.targetCount];
                                for (int i = 0; i < this.targetIndices.length; ++i) {
                                    this.targetIndices[i] = i;
                                }
                            break;
                            case 0:
                            case 3:
                            case 6:
                            case 13:
                                this.menuIndex = 3;
                            break;
                            case 16:
                                this.menuIndex = 5;
                                // Kind 16 asks for three consecutive slots; with unitCount 2 the
                                // count clamps to 2 and the window is {0, 1}.
                                int numTargets2 = 3;
                                this.targetCount = numTargets2;
                                this.targetIndices = null;
                                if (this.targetCount > this.unitCount) {
                                    this.targetCount = this.unitCount;
                                }
                                this.targetIndices = new int[this.targetCount];
                                for (int i = 0; i < this.targetIndices.length; ++i) {
                                    this.targetIndices[i] = i;
                                }
                            break;
                            case 1: this.menuIndex = 4; break;
                            case 2: this.menuIndex = 4; break;

                            case 5: this.menuIndex = 4; break;
                            case 7: this.menuIndex = 4; break;
                            case 10: this.menuIndex = 4; break;
                            case 11: this.menuIndex = 4; break;
                            case 12: this.menuIndex = 4; break;
                            case 4: this.menuIndex = 4; break;
                            case 14: this.menuIndex = 4; break;
                            case 8: this.menuIndex = 4; break;
                            default: break;
                        }
                    }
                }
                // The enemy cursor restarts from slot 0 and jumps to the first ready enemy. This
                // also runs on the cost-failure and skip branches, so the cursor is always valid
                // when a target menu opens.
                this.menuCursor = 0;
                this.menuCursor = this.findNextAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }
            break;
        case 10:
        {
            // Plain-hit target pick: left and right move only among ready enemies, select starts
            // the hit animation in menu 2, and back returns to the option box.
            if (GameHost.keyLeft) {
                GameHost.clearKeyStates();
                this.menuCursor--;
                this.menuCursor = this.findPrevAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }
            if (GameHost.keyRight) {
                GameHost.clearKeyStates();
                this.menuCursor++;
                this.menuCursor = this.findNextAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }
            if (GameHost.keySelect) {
                GameHost.clearKeyStates();
                this.menuIndex = 2;
                this.subState = 0;
            }

            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.menuIndex = 0;
                return;
            }
        } break;

        case 2:
        {
            // Copied once per frame so the whole step uses the same acting slot and target even if
            // the fields change during it.
            final int targetIdx = this.targetIndex;
            final int cursorIdx = this.menuCursor;

            switch (this.subState) {
            // The pet sprite is hidden and the effect sprite takes its place, drawn 28 pixels to
            // the right of the target and one pixel below the target's base row, with action 3
            // forced from its start.
            case 0: //bat dau
                this.petSprites[targetIdx].active = false;
                this.effectSprites[targetIdx].posX = this.actors[cursorIdx].posX + 28;
                this.effectSprites[targetIdx].posY = this.basePositions[cursorIdx][1] + 1;
                this.stateTimer = 0;
                this.subState = 2;
                this.effectSprites[targetIdx].setActionForce(3);
                this.effectSprites[targetIdx].active = true;
                break;
            case 1:
                break;
            case 2:
                // Damage is applied only on frame 1 while hitEvent is set; clearing hitEvent right
                // away stops the same frame from hitting twice on later ticks.
                if (this.effectSprites[targetIdx].sprite.frameIndex == 1 && this.effectSprites[targetIdx].sprite.hitEvent) {
                    this.effectSprites[targetIdx].sprite.hitEvent = false;
                    this.hitResult = 0;
                    // A plain hit uses the party member's speed as raw power, reduced by the
                    // target's defense through subtractClamped. The result is kept in the target's
                    // state field and is both shown as a number and taken from the enemy's maxHp,
                    // which serves as its remaining health.
                    int minAttack = this.battle.party[this.partyIds[this.selectedIndex]].speed;
                    this.actors[cursorIdx].state = subtractClamped(minAttack, this.enemyStats[cursorIdx].defense);
                    this.actors[cursorIdx].setAction(2);
                    this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);

                    this.addMenuItem(new StringBuffer().append("").append(this.actors[cursorIdx].state).toString(), this.hitResult, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY - 50);
                    this.spawnEffect(cursorIdx, 5, 10, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                }
                // Once the effect finishes, the pet sprite comes back and the step waits for the
                // target's hit reaction to end; stateTimer is held at 0 during this step.
                if (this.effectSprites[targetIdx].sprite.animDone) {
                    this.effectSprites[targetIdx].active = false;
                    this.petSprites[targetIdx].active = true;
                    this.subState = 3;
                }
                if (this.actors[cursorIdx].sprite.animDone) {
                    this.actors[cursorIdx].setAction(0);
                }
                this.stateTimer = 0;
                break;
            case 3:
                if (this.actors[cursorIdx].sprite.animDone) {
                    this.actors[cursorIdx].setAction(0);
                    // Only after the hit reaction ends is the knockout checked. A knocked-out
                    // enemy loses its status, plays the defeat effect, and is marked inactive and
                    // not ready, so target cursors skip it from then on.
                    if (this.enemyStats[cursorIdx].maxHp <= 0) {
                        this.clearEnemyStatus(cursorIdx);
                        this.spawnEffect(cursorIdx, 2, 7, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                        this.actors[cursorIdx].active = false;
                        this.actorReady[cursorIdx] = false;
                    }
                    this.stateTimer = 0;
                    this.subState = 4;
                    break;
                }
                break;
            // Ends the action: menus reset and the turn moves on from targetIdx, the same slot
            // whose option is marked used.
            case 4:
                this.menuIndex = 0;
                this.subState = 0;
                this.actionPhase2 = 0x0000;
                this.optionIndices[targetIdx] = -1;
                this.advanceTurn(targetIdx, false);
                break;
            default:
                return;
            }
        }
            break;
        // Single-target skill pick for kinds 0, 3, 6 and 13; select enters menu 6 with subState
        // reset so the skill animation starts from step 0.
        case 3:
        {
            if (GameHost.keyLeft) {
                GameHost.clearKeyStates();
                this.menuCursor--;
                this.menuCursor = this.findPrevAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }
            if (GameHost.keyRight) {
                GameHost.clearKeyStates();
                this.menuCursor++;
                this.menuCursor = this.findNextAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }

            if (GameHost.keySelect) {
                GameHost.clearKeyStates();
                this.menuIndex = 6;
                this.subState = 0;
            }

            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.menuIndex = 0;
                return;
            }
        } break;
        // Confirm screen for skills without a target choice. Unlike menus 3 and 10, subState is
        // not reset here before menu 6 starts.
        case 4:
        {
            if (GameHost.keySelect || GameHost.keyFire) {
                GameHost.clearKeyStates();
                this.menuIndex = 6;
            }
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.menuIndex = 0;
                return;
            }
            break;
        }
        case 5:
        {
            // Left and right shift every index in the window together, wrapping within unitCount.
            // With 4 units, {2, 3} moves right to {3, 0} and {0, 1} moves left to {3, 0}.
            if (GameHost.keyLeft) {
                GameHost.clearKeyStates();
                for (int i = 0; i < this.targetIndices.length; i++)
                {
                    this.targetIndices[i]--;
                    if (this.targetIndices[i] < 0) {
                        this.targetIndices[i] = this.unitCount - 1;
                    }
                }
            }
            if (GameHost.keyRight) {
                GameHost.clearKeyStates();
                for (int i = 0; i < this.targetIndices.length; i++)
                {
                    this.targetIndices[i]++;
                    if (this.targetIndices[i] > this.unitCount - 1) {
                        this.targetIndices[i] = 0;
                    }
                }
            }
            if (GameHost.keySelect || GameHost.keyFire) {
                GameHost.clearKeyStates();
                this.menuIndex = 6;
            }
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.menuIndex = 0;
                return;
            }
            break;
        }
        case 6:
        {
            //xu ly cac hieu ung
            int action = this.actionKinds[(this.loadIndex - 2)];
            switch (action)
            {
            case 0:
            case 3:
            case 6:
            case 13:
            {
                final int targetIdx = this.targetIndex;
                final int cursorIdx = this.menuCursor;
                switch (this.subState) {
                case 0:
                    // Step 0 spawns cast effect 20 at the pet, and step 1 waits for it to finish
                    // before the strike effect is placed on the target, the same way as in menu 2.
                    this.spawnEffect(0, 6, 20, 0, this.petSprites[targetIdx].posX, this.petSprites[targetIdx].posY + 5, false);
                    this.subState = 1;
                    break;
                case 1:
                    if (this.isAnimationDone(20, 0)) {
                        this.petSprites[targetIdx].active = false;
                        this.effectSprites[targetIdx].posX = this.actors[cursorIdx].posX + 28;
                        this.effectSprites[targetIdx].posY = this.basePositions[cursorIdx][1] + 1;
                        this.stateTimer = 0;
                        this.subState = 2;
                        this.effectSprites[targetIdx].setActionForce(3);
                        this.effectSprites[targetIdx].active = true;
                    }
                    break;
                case 2: //xu ly khi animation dang chay
                    if (this.effectSprites[targetIdx].sprite.frameIndex == 1 && this.effectSprites[targetIdx].sprite.hitEvent) {
                        this.effectSprites[targetIdx].sprite.hitEvent = false;
                        this.hitResult = 0;
                        // Kind 0 scales speed by power as a percentage before defense is taken
                        // off. With speed 40 and power 150 the raw value is 60, so a defense of 20
                        // gives 40 when no clamp applies. The cost is taken from the attack pool
                        // at this hit frame.
                        if (action == 0) {
                            int attack = (this.battle.party[this.partyIds[this.selectedIndex]].speed * this.actionPower[(this.loadIndex - 2)] / 100);
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.actors[cursorIdx].state = subtractClamped(attack, this.enemyStats[cursorIdx].defense);
                            this.actors[cursorIdx].setAction(2);
                            this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);
                        }

                        // Kind 3 deals a plain speed hit, then uses power as a percent chance: on
                        // a roll from randomInt(0, 100) below power, the target's status is reset
                        // and its level field is set to 1, with effect variant 0 shown.
                        if (action == 3) {
                            int minAttack = this.battle.party[this.partyIds[this.selectedIndex]].speed;
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.actors[cursorIdx].state = subtractClamped(minAttack, this.enemyStats[cursorIdx].defense);
                            this.actors[cursorIdx].setAction(2);
                            this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);
                            int rand = GfxUtil.randomInt(0, 100);
                            if (rand < this.actionPower[(this.loadIndex - 2)]) {
                                this.clearEnemyStatus(cursorIdx);
                                this.actors[cursorIdx].level = 1;
                                this.spawnEffect(cursorIdx, 4, 12, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY + 1, false);
                            }
                        }

                        // Kind 6 always resets the target's status, sets its speed field to power,
                        // and sets its defense field to half the damage just dealt (integer
                        // division, so 31 damage gives 15). Effect variant 1 is shown.
                        if (action == 6) {
                            int minAttack = this.battle.party[this.partyIds[this.selectedIndex]].speed;
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.actors[cursorIdx].state = subtractClamped(minAttack, this.enemyStats[cursorIdx].defense);
                            this.actors[cursorIdx].setAction(2);
                            this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);
                            this.clearEnemyStatus(cursorIdx);
                            this.actors[cursorIdx].speed = this.actionPower[(this.loadIndex - 2)];
                            this.actors[cursorIdx].defense = this.actors[cursorIdx].state * 50 / 100;
                            this.spawnEffect(cursorIdx, 4, 12, 1, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY + 1, false);
                        }
                        // Kind 13 works like kind 3 but rolls randomInt(20, 100) against power,
                        // and on success sets the target's attack field to 1, with effect variant
                        // 2 shown.
                        if (action == 13) {
                            int minAttack = this.battle.party[this.partyIds[this.selectedIndex]].speed;
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.actors[cursorIdx].state = subtractClamped(minAttack, this.enemyStats[cursorIdx].defense);
                            this.actors[cursorIdx].setAction(2);
                            this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);

                            int rand = GfxUtil.randomInt(20, 100);
                            if (rand < this.actionPower[(this.loadIndex - 2)]) {
                                this.clearEnemyStatus(cursorIdx);
                                this.actors[cursorIdx].attack = 1;
                                this.spawnEffect(cursorIdx, 4, 12, 2, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY + 1, false);
                            }
                        }

                        // Every kind in this group shows its damage number and the impact effect
                        // on the same hit frame, after the kind-specific changes above.
                        this.addMenuItem(new StringBuffer().append("").append(this.actors[cursorIdx].state).toString(), this.hitResult, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY - 50);
                        this.spawnEffect(cursorIdx, 5, 10, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                    }
                    if (this.effectSprites[targetIdx].sprite.animDone) {
                        this.effectSprites[targetIdx].active = false;
                        this.petSprites[targetIdx].active = true;
                        this.subState = 3;
                    }
                    if (this.actors[cursorIdx].sprite.animDone) {
                        this.actors[cursorIdx].setAction(0);
                    }
                    this.stateTimer = 0;
                    break;
                case 3:
                    if (this.actors[cursorIdx].sprite.animDone) {
                        this.actors[cursorIdx].setAction(0);
                        if (this.enemyStats[cursorIdx].maxHp <= 0) {
                            this.clearEnemyStatus(cursorIdx);
                            this.spawnEffect(cursorIdx, 2, 7, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                            this.actors[cursorIdx].active = false;
                            this.actorReady[cursorIdx] = false;
                        }
                        this.stateTimer = 0;
                        this.subState = 4;
                        break;
                    }
                    break;
                case 4:
                    this.menuIndex = 0x0000;
                    this.subState = 0;
                    this.actionPhase2 = 0x0000;
                    this.optionIndices[targetIdx] = -1;
                    this.advanceTurn(targetIdx, false);
                    break;
                default:
                    return;
                }
            }
            break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            {
                final int targetIdx = this.targetIndex;
                final int selectIdx = this.selectedIndex;
                final int act = action;
                switch (this.subState) {
                case 0:
                    this.spawnEffect(0, 6, 20, 0, this.petSprites[targetIdx].posX, this.petSprites[targetIdx].posY + 5, false);
                    this.subState = 1;
                    break;
                case 1:
                    if (this.isAnimationDone(20, 0)) {
                        this.spawnEffect(0, 6, 21, 0, this.enemies[selectIdx].posX, this.enemies[selectIdx].posY + 14, false);
                        this.stateTimer = 0;
                        this.subState = 2;
                    }
                    break;
                case 2:
                    if (this.isAnimationDone(21, 0)) {
                        // Each kind maps to an addEffect type (1→1, 2→2, 4→3, 5→4, 7→5, 8→8, 10→6,
                        // 11→7). Kind 8 passes 3 as the second argument, and kinds 10 and 11 pass
                        // power for both of the last two numeric arguments. Each branch deducts
                        // its cost exactly once.
                        if (act == 1)
                        {
                            this.addEffect(1, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 2)
                        {
                            this.addEffect(2, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            // Kind 2 applies its effect and then, instead of ending the turn,
                            // opens the melee target pick in step 4; the value returned by
                            // findEffect is not used here.
                            this.subPhase = 0;
                            this.actionFlag = 0;
                            this.subState = 4;
                            this.findEffect(2, this.partyIds[this.selectedIndex]);
                        }
                        if (act == 4)
                        {
                            this.addEffect(3, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 5)
                        {
                            this.addEffect(4, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 7)
                        {
                            this.addEffect(5, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 8)
                        {
                            this.addEffect(8, 3, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 10)
                        {
                            this.addEffect(6, this.actionPower[(this.loadIndex - 2)], this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 11)
                        {
                            this.addEffect(7, this.actionPower[(this.loadIndex - 2)], this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        // Kinds 12 and 14 pay their cost here but take their heal or restore
                        // amount in step 5, one frame later.
                        if (act == 12)
                        {
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 5;
                            this.subPhase = 0;
                        }
                        if (act == 14)
                        {
                            this.battle.party[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];
                            this.subState = 5;
                            this.subPhase = 0;
                        }
                    }
                    break;
                case 3:
                    this.menuIndex = 0;
                    this.subState = 0;
                    this.actionPhase2 = 0;
                    this.optionIndices[targetIdx] = -1;
                    this.advanceTurn(targetIdx, false);
                    break;
                case 4:
                    // Picks an enemy among ready slots. Select starts action 5 on the acting
                    // hero's sprite, and that action must finish before the strike begins.
                    if (this.actionFlag == 0)
                    {
                        if (GameHost.keyLeft) {
                            GameHost.clearKeyStates();
                            this.menuCursor--;
                            this.menuCursor = this.findPrevAvailable(this.actorReady, this.menuCursor, this.enemyCount);
                        }
                        if (GameHost.keyRight) {
                            GameHost.clearKeyStates();
                            this.menuCursor++;
                            this.menuCursor = this.findNextAvailable(this.actorReady, this.menuCursor, this.enemyCount);
                        }

                        if (GameHost.keySelect) {
                            GameHost.clearKeyStates();
                            //attack handle
                            this.actionFlag = 1;
                            this.subPhase = 0;
                            this.enemies[this.selectedIndex].setAction(5);
                        }
                    }
                    else if (this.actionFlag == 1)
                    {
                        final int cursorIdx = this.menuCursor;
                        final int pplayer = this.selectedIndex;
                        switch (this.subPhase)
                        {
                        case 0: //khi move den vi tri cua stand
                            int moveDistance = Math.abs(this.heroPositions[pplayer][1] - (this.basePositions[cursorIdx][1] + 1));
                            // When the first action-5 run ends, the hero is moved to 28 pixels
                            // right of the target and one pixel below its base row, and action 5
                            // is forced to play again from the start.
                            if ((this.enemies[pplayer].sprite.state == 5 && this.enemies[pplayer].sprite.animDone)) {
                                this.enemies[pplayer].posX = this.actors[cursorIdx].posX + 28;
                                this.enemies[pplayer].posY = this.basePositions[cursorIdx][1] + 1;
                                this.stateTimer = 0;
                                this.subPhase = 1;
                                this.enemies[pplayer].setActionForce(5);
                            }
                            break;
                        case 1:
                            // After the second run, the target is drawn 5 pixels left of its base
                            // x and the hero switches to action 1, the attack animation whose hit
                            // frames are checked next.
                            if ((this.enemies[pplayer].sprite.state == 5 && this.enemies[pplayer].sprite.animDone)) {
                                this.actors[cursorIdx].posX = this.basePositions[cursorIdx][0] - 5;
                                this.enemies[pplayer].setAction(1);
                                this.stateTimer = 0;
                                this.subPhase = 2;
                                break;
                            }
                            break;
                        case 2:
                            // Two hit frame numbers per party id; row partyIds[pplayer] is read,
                            // so party ids must lie from 0 to 3. A hit counts on either frame only
                            // while hitEvent is set.
                            final int[][] golemHitFrames = { { 1, 6 }, { 1, 4 }, { 2, 5 }, { 1, 4 } };
                            if ((this.enemies[pplayer].sprite.frameIndex == golemHitFrames[this.partyIds[pplayer]][0] || this.enemies[pplayer].sprite.frameIndex == golemHitFrames[this.partyIds[pplayer]][1]) && this.enemies[pplayer].sprite.hitEvent) {
                                this.enemies[pplayer].sprite.hitEvent = false;
                                // rollOutcome compares the target's evasion with the hero's
                                // attack. A result of 1 zeroes the damage and skips the target's
                                // hit reaction, and a result of 2 sets the flash, shake and crit
                                // flags and doubles the damage.
                                this.hitResult = rollOutcome(this.enemyStats[cursorIdx].evasion, this.battle.getAttack(this.partyIds[pplayer]));

                                // Damage is a random roll between the hero's min and max attack,
                                // raised by the hero sprite's own bonusPercent, reduced by
                                // defense, then scaled by this task's bonusPercent. Example: roll
                                // 15 with a 20 bonus gives 18; defense 8 gives 10 when no clamp
                                // applies; a task bonus of 150 gives 15; a crit gives 30.
                                int minAttack = GfxUtil.randomInt(this.battle.getMinAttack(this.partyIds[pplayer]), this.battle.getMaxAttack(this.partyIds[pplayer]));
                                this.actors[cursorIdx].state = subtractClamped(minAttack * (100 + this.enemies[pplayer].bonusPercent) / 100, this.enemyStats[cursorIdx].defense);
                                this.actors[cursorIdx].state = this.actors[cursorIdx].state * this.bonusPercent / 100;
                                if (this.hitResult == 1)//miss
                                {
                                    this.actors[cursorIdx].state = 0;
                                }
                                else if (this.hitResult == 2)
                                {
                                    this.screenShake = true;
                                    this.critFlash = true;
                                    this.critHit = true;
                                    this.critTimer = 0;
                                    this.actors[cursorIdx].state = this.actors[cursorIdx].state + this.actors[cursorIdx].state;
                                }
                                if (this.hitResult != 1)
                                {
                                    this.actors[cursorIdx].setAction(2);
                                }
                                this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);
                                this.addMenuItem(new StringBuffer().append("").append(this.actors[cursorIdx].state).toString(), this.hitResult, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY - 50);
                                this.spawnEffect(cursorIdx, 5, 10, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                            }

                            if (this.enemies[pplayer].sprite.animDone) {
                                // The hero returns to its home spot in pose 3 when HP is at or
                                // below 30% of max, using integer math (max 95 gives a threshold
                                // of 28), or in pose 0 otherwise.
                                if ((this.battle.getHp(this.partyIds[pplayer]) <= (this.battle.getMaxHp(this.partyIds[pplayer]) * 3 / 10)))
                                {
                                    this.enemies[pplayer].setAction(3);
                                }
                                else
                                {
                                    this.enemies[pplayer].setAction(0);
                                }
                                this.enemies[pplayer].posX = this.heroPositions[pplayer][0];
                                this.enemies[pplayer].posY = this.heroPositions[pplayer][1];
                                this.subPhase = 3;
                            }
                            if (this.actors[cursorIdx].sprite.animDone) {
                                this.actors[cursorIdx].setAction(0);
                            }
                            this.stateTimer = 0;
                            break;
                        case 3: //when actors animdone
                            // Same knockout check as in menu 2, done only after the target's
                            // reaction animation ends.
                            if (this.actors[cursorIdx].sprite.animDone) {
                                this.actors[cursorIdx].setAction(0);
                                if (this.enemyStats[cursorIdx].maxHp <= 0) {
                                    this.clearEnemyStatus(cursorIdx);
                                    this.spawnEffect(cursorIdx, 2, 7, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                                    this.actors[cursorIdx].active = false;
                                    this.actorReady[cursorIdx] = false;
                                }
                                this.stateTimer = 0;
                                this.subPhase = 4;
                            }
                            break;
                        case 4:
                            // Clears the follow-up counters so the next kind-2 use starts at the
                            // target pick, then finishes through step 3.
                            this.actionFlag = 0;
                            this.subPhase = 0;
                            this.subState = 3;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 5:
                    if (act == 12) {
                        if (this.subPhase == 0) {
                            // A hero whose condition is 4 gets no heal, although the cost was
                            // already paid in step 2. Otherwise healed = maxHp × power / 100, so
                            // maxHp 200 and power 25 give 50, and addCapped with maxHp as the
                            // limit gives the new HP.
                            if (this.enemies[this.selectedIndex].condition != 4) {
                                int healed = this.battle.getMaxHp(this.partyIds[this.selectedIndex]) * this.actionPower[(this.loadIndex - 2)] / 100;
                                int hp = addCapped(this.battle.getHp(this.partyIds[this.selectedIndex]), healed,
                                        this.battle.getMaxHp(this.partyIds[this.selectedIndex]));
                                this.battle.setHp(this.partyIds[this.selectedIndex], hp);
                                // The pose is set from HP after the heal: above 30% of max gives
                                // pose 0, and from 1 up to that threshold gives pose 3. HP of 0
                                // leaves the pose unchanged.
                                if (this.battle.getHp(this.partyIds[this.selectedIndex])
                                        > this.battle.getMaxHp(this.partyIds[this.selectedIndex]) * 3 / 10) {
                                    this.enemies[this.selectedIndex].setAction(0);
                                } else if (this.battle.getHp(this.partyIds[this.selectedIndex])
                                        <= this.battle.getMaxHp(this.partyIds[this.selectedIndex]) * 3 / 10
                                        && this.battle.getHp(this.partyIds[this.selectedIndex]) > 0) {
                                    this.enemies[this.selectedIndex].setAction(3);
                                }
                                // The popup shows the computed healed amount, not the change in
                                // HP, so it can be larger than what was actually gained near max.
                                this.addMenuItem(new StringBuffer().append("").append(healed).toString(), 3,
                                        this.enemies[this.selectedIndex].posX - 10, this.enemies[this.selectedIndex].posY - 50);
                            }
                            this.subPhase = 1;
                        } else if (this.subPhase == 1) {
                            this.subPhase = 0;
                            this.subState = 3;
                        }
                    }
                    if (act == 14) {
                        if (this.subPhase == 0) {
                            // Restores maxMp × power / 100 MP, capped through addCapped against
                            // max MP. Unlike the heal, there is no condition check, and the popup
                            // shows the computed amount.
                            int restored = this.battle.getMaxMp(this.partyIds[this.selectedIndex]) * this.actionPower[(this.loadIndex - 2)] / 100;
                            int mp = addCapped(this.battle.getMp(this.partyIds[this.selectedIndex]), restored,
                                    this.battle.getMaxMp(this.partyIds[this.selectedIndex]));
                            this.battle.setMp(this.partyIds[this.selectedIndex], mp);
                            this.addMenuItem(new StringBuffer().append("").append(restored).toString(), 3,
                                    this.enemies[this.selectedIndex].posX - 10, this.enemies[this.selectedIndex].posY - 50);
                            this.subPhase = 1;
                        } else if (this.subPhase == 1) {
                            this.subPhase = 0;
                            this.subState = 3;
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            break;
            case 9:
            case 15:
            case 16:
            case 17:
            {
                // Window-target kinds are handed to advanceState every frame with the acting slot
                // and kind; the shown code does not reset menuIndex for them here.
                this.advanceState(this.targetIndex, action);
            }
            break;
            default:
                break;
            }
        }
            break;
        default:
            break;
        }
    }
}
