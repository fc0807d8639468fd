/*
 * Runs a turn-based battle one frame at a time, as small state machines that advance one step per
 * call and wait on animation effects between steps. runAttackPhase steps through an enemy skill
 * (pick targets, play effects, apply damage and statuses, set poses). handleMoveInput plays a
 * party skill the player aims, and handleMenuInput runs the item menu and applies the chosen item.
 * runCounterPhase clears out every living enemy. All of them share battleMode or menuState,
 * stateTimer, targetIndices/targetCount and hitResult. The `enemies` array holds the party-side
 * actors: it is indexed in step with partyIds, unitAlive and heroPositions, up to unitCount.
 */
import javax.microedition.lcdui.Image;

public final class TransitionTask {

    private int selectedIndex = 0;
    private int targetIndex = 0;
    private int menuCursor = 0;
    private int menuIndex = 0;
    private int actionPhase = 0;
    private int activeIndex = 0;
    private int cursorIndex = 0;
    private int damageShown = 0;
    private int hitResult = 0;
    private int scrollOffset = 0;
    private int menuState = 0;
    private int unitCount = 0;
    private int enemyCount = 0;
    private int battleMode = 0;
    private int actionPhase2 = 0;
    private int subState = 0;
    private int chargeLevel = 0;
    private int[][] actionQueue = null;
    private int[][] assignments = null;
    private Image spriteSheet = null;
    private GameData battle = null;
    private Actor[] enemies = null;
    private Enemy[] enemyStats = null;
    private Actor[] actors = null;
    /**
     * Pool of live effect sprites that spawnEffect fills; only the first projectileCount slots are
     * scanned by isAnimationDone, so the count must match the entries in use.
     */
    private Actor[] projectiles = new Actor[100];
    private int projectileCount = 0;
    private boolean autoBattle = false;
    private DrugItem[] petUnits;
    private int actionId;
    private int blinkInterval = 3;
    /**
     * Computed once at construction from the initial interval, so with the default of 3 it is 9;
     * changing blinkInterval later does not update it.
     */
    private int blinkLimit = blinkInterval * 3;
    private boolean critFlag = false;
    private boolean attackPending = false;
    private int actionTimer = 0;
    private int animFrame = 0;
    private int bonusPercent = 0;
    private int animOffset = 0;
    private Actor[] petSprites = null;
    private int[] actionIds = {2, 3, 14, 5, 4, 6};
    /**
     * Per-unit flag cleared when a party unit is knocked out and also after it finishes a skill or
     * item; enemy targeting passes it to findNextAvailable.
     */
    private boolean[] unitAlive = null;
    private boolean[] actorReady = null;
    /**
     * Per-unit base screen x at index 0; runAttackPhase pushes a hit target 5 px right of it and
     * later restores it from here.
     */
    private int[][] heroPositions = null;
    private int[][] attackPositions = null;
    private boolean battleOver = false;
    private int[] partyIds = null;
    private boolean autoPlay = false;
    private boolean autoTurn = false;
    private boolean shakeActive = false;
    private int stateTimer;
    private int bannerIndex = 0;
    private String message = "";
    private SpriteData bannerAnimation = null;
    /**
     * Unit indices (into enemies/partyIds) hit by the current action; only the first targetCount
     * entries are read in the damage and heal loops.
     */
    private int[] targetIndices = null;
    private int targetCount;
    private int[] cursorCells = null;

    /**
     * Enemy skill sequence for enemy activeIndex using its skill slot actorIdx, advanced one
     * battleMode step per call: 0 pick targets and spawn effects, 1 wait and roll the hit outcome,
     * 2 apply damage, statuses and gauges, 3 hold three frames then set poses, 4 wait for hit
     * animations and reset to idle.
     */
    private void runAttackPhase(int actorIdx) {
        switch (battleMode) {
            case 0:
                Technique skill = new Technique(enemyStats[activeIndex].skills[actorIdx], 0);
                // The skill may name more targets than there are party units, so the count is
                // capped at unitCount.
                targetCount = skill.count;
                if (targetCount > unitCount) {
                    targetCount = unitCount;
                }
                if (skill.kind == 0) {
                    targetIndices = null;
                    targetIndices = new int[targetCount];
                    for (int n = 0; n < targetIndices.length; n++) {
                        // A random unit is moved to an available one by findNextAvailable over
                        // unitAlive; if it matches an earlier pick it is bumped by one and
                        // searched again.
                        targetIndices[n] = GfxUtil.randomInt(0, unitCount - 1);
                        targetIndices[n] = findNextAvailable(unitAlive, targetIndices[n], unitCount);
                        for (int q = 0; q < n; q++) {
                            if (targetIndices[n] == targetIndices[q]) {
                                targetIndices[n]++;
                                targetIndices[n] = findNextAvailable(unitAlive, targetIndices[n], unitCount);
                            }
                        }
                    }
                    // With three or more targets the effect is drawn as a fixed 3 by 3 grid rather
                    // than on each unit: x is 40, 110, 180 and y is 100, 170, 240, so r=2, q=1
                    // spawns at (180, 170).
                    if (targetCount >= 3) {
                        for (int r = 0; r < 3; r++) {
                            for (int q = 0; q < 3; q++) {
                                spawnEffect(0, 3, skill.animId, skill.animStep, 40 + r * 70, 100 + q * 70, false);
                            }
                        }
                    } else {
                        for (int n = 0; n < targetIndices.length; n++) {
                            spawnEffect(targetIndices[n], 3, skill.animId, skill.animStep, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY, false);
                        }
                    }
                    if (targetCount > 1) {
                        battleOver = true;
                    }
                }
                battleMode = 1;
                break;
            case 1:
                skill = new Technique(enemyStats[activeIndex].skills[actorIdx], 0);
                // Waits until no effect with the skill's animation id and step is still active.
                if (isAnimationDone(skill.animId, skill.animStep)) {
                    battleMode = 2;
                    if (targetCount > 1) {
                        attackPending = true;
                        critFlag = true;
                        actionTimer = 0;
                    }
                    // The result is kept in hitResult for step 2: 1 turns every target's damage to
                    // zero and 2 doubles it and starts the shake.
                    int enemyHit = rollOutcome(0, enemyStats[activeIndex].speed);
                    hitResult = enemyHit;
                }
                break;
            case 2:
                skill = new Technique(enemyStats[activeIndex].skills[actorIdx], 0);
                // Each target is put in its hit pose (action 7), given a hit effect, and nudged 5
                // px right of its base position until step 3 puts it back.
                for (int n = 0; n < targetCount; n++) {
                    enemies[targetIndices[n]].setAction(7);
                    spawnEffect(targetIndices[n], 5, 10, 1, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY + 1, true);
                    enemies[targetIndices[n]].posX = heroPositions[targetIndices[n]][0] + 5;
                    int baseEnemy = enemyStats[activeIndex].defense;
                    int heroDef;
                    // Category 4 pierces the target's guard by skill.power percent: guard 40 with
                    // power 25 gives 40 * 75 / 100 = 30.
                    if (skill.category == 4) {
                        heroDef = (getAttackPower(partyIds[targetIndices[n]]) + enemies[targetIndices[n]].maxHp) * (100 - skill.power) / 100;
                    } else {
                        heroDef = getAttackPower(partyIds[targetIndices[n]]) + enemies[targetIndices[n]].maxHp;
                    }
                    // Categories 1 to 3 try to inflict a status: only when the unit lacks effect 6
                    // and GfxUtil.chance with that unit's roll (slots 0, 1, 2) out of 1000 comes
                    // out false, then the matching field is set to skill.power.
                    if (skill.category == 1) {
                        if (!findEffect(6, partyIds[targetIndices[n]]) && !GfxUtil.chance(
                                battle.getRoll(partyIds[targetIndices[n]], 0), 1000)) {
                            resetUnitTimers(targetIndices[n]);
                            enemies[targetIndices[n]].attack = skill.power;
                            spawnEffect(targetIndices[n], 4, 12, 2, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY + 1, true);
                        }
                    } else if (skill.category == 2) {
                        if (!findEffect(6, partyIds[targetIndices[n]]) && !GfxUtil.chance(
                                battle.getRoll(partyIds[targetIndices[n]], 1), 1000)) {
                            resetUnitTimers(targetIndices[n]);
                            enemies[targetIndices[n]].speed = skill.power;
                            // This reads state before it is overwritten with the new damage below,
                            // so it uses the value left from the unit's previous hit; moving this
                            // after the damage line would change the result.
                            enemies[targetIndices[n]].defense = enemies[targetIndices[n]].state * 30 / 100;
                            spawnEffect(targetIndices[n], 4, 12, 1, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY + 1, true);
                        }
                    } else if (skill.category == 3) {
                        if (!findEffect(6, partyIds[targetIndices[n]]) && !GfxUtil.chance(
                                battle.getRoll(partyIds[targetIndices[n]], 2), 1000)) {
                            resetUnitTimers(targetIndices[n]);
                            enemies[targetIndices[n]].level = skill.power;
                            spawnEffect(targetIndices[n], 4, 12, 0, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY + 1, true);
                        }
                    }
                    // Raw damage is the enemy's defense field scaled by (100 + actor hp) percent
                    // and by the skill multiplier percent: 50 * 120 * 150 / 100 / 100 = 90, which
                    // is then passed with the target's guard to subtractClamped.
                    enemies[targetIndices[n]].state = subtractClamped(
                            baseEnemy * (100 + actors[activeIndex].hp) * skill.multiplier / 100 / 100, heroDef);
                    // Effect 5 turns bonusPercent of the damage into energy for the target, capped
                    // at its max energy: 80 damage at 25 percent gives 20; this runs before the
                    // miss and crit adjustments below, so it uses the unadjusted damage.
                    if (findEffect(5, partyIds[targetIndices[n]])) {
                        int stolen = enemies[targetIndices[n]].state * bonusPercent / 100;
                        int newGauge = clampSum(battle.getEnergy(partyIds[targetIndices[n]]), stolen, battle.getMaxEnergy(partyIds[targetIndices[n]]));
                        battle.setGauge(partyIds[targetIndices[n]], newGauge);
                        addMenuItem("" + stolen, 3, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY - 60);
                    }
                    if (hitResult == 1) {
                        enemies[targetIndices[n]].state = 0;
                    } else if (hitResult == 2) {
                        attackPending = true;
                        shakeActive = true;
                        critFlag = true;
                        actionTimer = 0;
                        // A critical doubles the damage already stored in state, e.g. 45 becomes
                        // 90; a miss (1) shows and deals 0.
                        enemies[targetIndices[n]].state = enemies[targetIndices[n]].state + enemies[targetIndices[n]].state;
                    }
                    // The damage stays in state after this so it can be shown as the floating
                    // number below.
                    battle.setHp(partyIds[targetIndices[n]],
                            subtractClamped(battle.getHp(partyIds[targetIndices[n]]), enemies[targetIndices[n]].state));
                    // Taking a hit raises the charge gauge by 10, or by 20 with effect 7, capped
                    // at 100 through clampSum.
                    if (findEffect(7, partyIds[targetIndices[n]])) {
                        battle.setCharge(partyIds[targetIndices[n]],
                                clampSum(battle.getGauge(partyIds[targetIndices[n]]), 20, 100));
                    } else {
                        battle.setCharge(partyIds[targetIndices[n]],
                                clampSum(battle.getGauge(partyIds[targetIndices[n]]), 10, 100));
                    }
                    addMenuItem("" + enemies[targetIndices[n]].state, hitResult,
                            enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY - 50);
                }
                // Hit poses whose sprite has already finished go back to idle right away; the same
                // sweep repeats in the next two steps.
                for (int n = 0; n < unitCount; n++) {
                    if (enemies[n].actionId == 7) {
                        if (enemies[n].sprite.finished) {
                            enemies[n].setAction(0);
                        }
                    }
                }
                battleMode = 3;
                break;
            case 3:
                for (int n = 0; n < unitCount; n++) {
                    if (enemies[n].actionId == 7) {
                        if (enemies[n].sprite.finished) {
                            enemies[n].setAction(0);
                        }
                    }
                }
                stateTimer++;
                // stateTimer goes 1, 2, 3, so the hold lasts three calls before targets move back
                // and get their final pose.
                if (stateTimer > 2) {
                    for (int n = 0; n < targetCount; n++) {
                        enemies[targetIndices[n]].posX = heroPositions[targetIndices[n]][0];
                    }
                    for (int n = 0; n < targetCount; n++) {
                        // HP at or below zero puts the unit in the down pose and clears its
                        // unitAlive flag; HP at or below 30 percent of max gives the low pose,
                        // e.g. max 95 gives 95 * 3 / 10 = 28.
                        if (battle.getHp(partyIds[targetIndices[n]]) <= 0) {
                            enemies[targetIndices[n]].setAction(4);
                            unitAlive[targetIndices[n]] = false;
                        } else if (battle.getHp(partyIds[targetIndices[n]]) <=
                                battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10) {
                            enemies[targetIndices[n]].setAction(3);
                        }
                    }
                    stateTimer = 0;
                    actorReady[activeIndex] = false;
                    battleMode = 4;
                }
                break;
            case 4:
                // Stays in this step while any hit pose is still running, then returns all three
                // counters to 0 so the next actor can start; it falls into default, which does
                // nothing.
                boolean stillActive = false;
                for (int n = 0; n < unitCount; n++) {
                    if (enemies[n].actionId == 7) {
                        if (enemies[n].sprite.finished) {
                            enemies[n].setAction(0);
                        } else {
                            stillActive = true;
                        }
                    }
                }
                if (!stillActive) {
                    actionPhase = 0;
                    menuState = 0;
                    battleMode = 0;
                }
            default:
                break;
        }
    }

    /**
     * With effect 3 the base attack is multiplied by 1 + bonusPercent / 100 in integer math, so 50
     * percent gives a factor of 1 and 100 percent gives 2.
     */
    private int getAttackPower(int heroId) {
        if (findEffect(3, heroId)) {
            return battle.getBaseAttack(heroId) * (1 + bonusPercent / 100);
        }
        return battle.getBaseAttack(heroId);
    }

    /**
     * Same scaling as getAttackPower but for defense under effect 4.
     */
    private int getDefense(int heroId) {
        if (findEffect(4, heroId)) {
            return battle.getBaseDefense(heroId) * (1 + bonusPercent / 100);
        }
        return battle.getBaseDefense(heroId);
    }

    /**
     * Party skill sequence for unit selectedIndex using skill row menuIndex + scrollOffset, one
     * battleMode step per call: 0 aim, 1 wait for the banner, 2 caster pose and target effects, 3
     * wait for them, 4 apply the skill kind, 5 hold three frames, 6 end the unit's turn.
     */
    private void handleMoveInput() {
        switch (battleMode) {
            case 0:
                // Up and down shift every target together and wrap, so with unitCount 3 index 0
                // moves to 2 and index 2 moves to 0.
                if (MainCanvas.keyUp) {
                    MainCanvas.clearKeyStates();
                    for (int n = 0; n < targetIndices.length; n++) {
                        targetIndices[n]--;
                        if (targetIndices[n] < 0) {
                            targetIndices[n] = unitCount - 1;
                        }
                    }
                }
                if (MainCanvas.keyDown) {
                    MainCanvas.clearKeyStates();
                    for (int n = 0; n < targetIndices.length; n++) {
                        targetIndices[n]++;
                        if (targetIndices[n] > unitCount - 1) {
                            targetIndices[n] = 0;
                        }
                    }
                }
                // Confirming applies the status change, starts the skill-name banner with the
                // skill's name in message, and sets autoPlay, which step 1 waits on.
                if (MainCanvas.keyFire || MainCanvas.keySoftLeft) {
                    MainCanvas.clearKeyStates();
                    applyStatusDelta();
                    autoPlay = true;
                    bannerAnimation.active = true;
                    bannerAnimation.play(0);
                    animFrame = 0;
                    bannerIndex = selectedIndex;
                    message = battle.skillTable[partyIds[selectedIndex]][menuIndex + scrollOffset].name;
                    battleMode = 1;
                }
                // Cancel returns to the skill menu (menuState 0) and resets the cursor without
                // spending the turn.
                if (MainCanvas.keySoftRight) {
                    MainCanvas.clearKeyStates();
                    menuState = 0;
                    battleMode = 0;
                    menuCursor = 0;
                    return;
                }
                break;
            case 1:
                // Nothing happens until autoPlay is false again; then the caster gets its casting
                // effect and pose, loses invincible, and effect 8 is reset for its party id.
                if (!autoPlay) {
                    spawnEffect(selectedIndex, 5, 13, 0, enemies[selectedIndex].posX, enemies[selectedIndex].posY, true);
                    enemies[selectedIndex].setAction(2);
                    enemies[selectedIndex].invincible = false;
                    resetEffect(8, partyIds[selectedIndex]);
                    battleMode = 2;
                }
                break;
            case 2:
                // Once the casting pose finishes, the caster takes the pose that matches its HP
                // (down, low at 30 percent or less, or idle).
                if (enemies[selectedIndex].sprite.finished) {
                    if (battle.getHp(partyIds[selectedIndex]) <= 0) {
                        enemies[selectedIndex].setAction(4);
                        unitAlive[selectedIndex] = false;
                    } else if (battle.getHp(partyIds[selectedIndex]) <=
                            battle.getMaxHp(partyIds[selectedIndex]) * 3 / 10) {
                        enemies[selectedIndex].setAction(3);
                    } else {
                        enemies[selectedIndex].setAction(0);
                    }
                    for (int n = 0; n < targetIndices.length; n++) {
                        spawnEffect(targetIndices[n], 5,
                                battle.skillTable[partyIds[selectedIndex]][menuIndex + scrollOffset].animId,
                                battle.skillTable[partyIds[selectedIndex]][menuIndex + scrollOffset].animStep,
                                enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY, true);
                    }
                    battleMode = 3;
                }
                break;
            case 3:
                if (isAnimationDone(battle.skillTable[partyIds[selectedIndex]][menuIndex + scrollOffset].animId,
                        battle.skillTable[partyIds[selectedIndex]][menuIndex + scrollOffset].animStep)) {
                    battleMode = 4;
                }
                break;
            case 4:
                int skillKind;
                // Kind 1 heals only targets not in the down pose (action 4); kind 4 runs the same
                // heal with no such check, so it also reaches downed units.
                if ((skillKind = battle.skillTable[partyIds[selectedIndex]][menuIndex + scrollOffset].kind) == 1) {
                    for (int n = 0; n < targetCount; n++) {
                        if (enemies[targetIndices[n]].actionId != 4) {
                            hitResult = 3;
                            // New HP is current HP plus multiplier percent of max HP, capped at
                            // max through clampSum, and state keeps the gain for display: HP 30 of
                            // 100 with multiplier 50 gives 80 and shows 50.
                            int curHp = clampSum(battle.getHp(partyIds[targetIndices[n]]), battle.getMaxHp(partyIds[targetIndices[n]]) *
                                    battle.skillTable[partyIds[selectedIndex]][menuIndex + scrollOffset].multiplier / 100, battle.getMaxHp(partyIds[targetIndices[n]]));
                            enemies[targetIndices[n]].state = curHp - battle.getHp(partyIds[targetIndices[n]]);
                            battle.setHp(partyIds[targetIndices[n]], curHp);
                            if (battle.getHp(partyIds[targetIndices[n]]) > battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10) {
                                enemies[targetIndices[n]].setAction(0);
                            } else if (battle.getHp(partyIds[targetIndices[n]]) <=
                                    battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10 && battle.getHp(partyIds[targetIndices[n]]) > 0) {
                                enemies[targetIndices[n]].setAction(3);
                            }
                            addMenuItem("" + enemies[targetIndices[n]].state, hitResult,
                                    enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY - 50);
                        }
                    }
                } else if (skillKind == 2) {
                    // Kinds 2 and 5 use the loop index itself, so they reach units 0 to
                    // targetCount - 1 rather than the entries of targetIndices; kind 2 also sets
                    // hp to the skill multiplier.
                    for (int n = 0; n < targetCount; n++) {
                        resetUnitTimers(n);
                        enemies[n].hp = battle.skillTable[partyIds[selectedIndex]][menuIndex + scrollOffset].multiplier;
                    }
                } else if (skillKind == 3) {
                    // this kind has no effect here
                } else if (skillKind == 4) {
                    for (int n = 0; n < targetCount; n++) {
                        hitResult = 3;
                        int curHp = clampSum(battle.getHp(partyIds[targetIndices[n]]), battle.getMaxHp(partyIds[targetIndices[n]]) *
                                battle.skillTable[partyIds[selectedIndex]][menuIndex + scrollOffset].multiplier / 100, battle.getMaxHp(partyIds[targetIndices[n]]));
                        enemies[targetIndices[n]].state = curHp - battle.getHp(partyIds[targetIndices[n]]);
                        battle.setHp(partyIds[targetIndices[n]], curHp);
                        if (battle.getHp(partyIds[targetIndices[n]]) > battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10) {
                            enemies[targetIndices[n]].setAction(0);
                        } else if (battle.getHp(partyIds[targetIndices[n]]) <=
                                battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10 && battle.getHp(partyIds[targetIndices[n]]) > 0) {
                            enemies[targetIndices[n]].setAction(3);
                        }
                        addMenuItem("" + enemies[targetIndices[n]].state, hitResult,
                                enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY - 50);
                    }
                } else if (skillKind == 5) {
                    for (int n = 0; n < targetCount; n++) {
                        resetUnitTimers(n);
                    }
                }
                battleMode = 5;
                break;
            case 5:
                stateTimer++;
                // Three-call pause, as in runAttackPhase step 3, so the healing numbers stay on
                // screen before the turn ends.
                if (stateTimer > 2) {
                    stateTimer = 0;
                    battleMode = 6;
                }
                break;
            case 6:
                menuIndex = 0;
                subState = 0;
                actionPhase2 = 0;
                // Clearing the caster's flag and calling advanceTurn ends its turn; the counters
                // are reset so the next skill use starts at step 0 with the first row selected.
                unitAlive[selectedIndex] = false;
                advanceTurn(selectedIndex, true);
                menuState = 0;
                battleMode = 0;
            default:
                break;
        }
    }

    /**
     * Item menu driven by menuState: 0 scrolls the list, 1 picks a target and applies the item, 2
     * waits for the item effect and shows numbers, 3 consumes the item and ends the turn, 4 and 5
     * wait for confirmation.
     */
    private void handleMenuInput() {
        switch (menuState) {
            case 0:
                // Cancel leaves the item menu through enterState(1), and it is checked before the
                // null check so it works even with no list.
                if (MainCanvas.keySoftRight) {
                    MainCanvas.clearKeyStates();
                    menuState = 0;
                    scrollOffset = 0;
                    enterState(1);
                }
                if (petUnits == null) {
                    return;
                }
                // menuIndex is the visible row (0 to 2) and scrollOffset the first item shown; the
                // item used is always menuIndex + scrollOffset.
                if (MainCanvas.keyUp) {
                    MainCanvas.clearKeyStates();
                    menuIndex--;
                    if (menuIndex < 0) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        menuIndex = 0;
                    }
                    // Each move resets animOffset to -120, which restarts the slide of the list.
                    animOffset = -120;
                }
                if (MainCanvas.keyDown) {
                    MainCanvas.clearKeyStates();
                    menuIndex++;
                    // With more than two items the list is a three-row window: with 5 items, Down
                    // from row 2 at offset 0 gives 3 + 0 < 5, so the offset becomes 1 and the row
                    // stays 2; at offset 2, 3 + 2 is not below 5, so nothing scrolls.
                    if (petUnits.length > 2) {
                        if (menuIndex > 2) {
                            if (menuIndex + scrollOffset < petUnits.length) {
                                scrollOffset++;
                                menuIndex = 2;
                            } else {
                                menuIndex = 2;
                            }
                        }
                    } else {
                        if (menuIndex > petUnits.length - 1) {
                            menuIndex = petUnits.length - 1;
                        }
                    }
                    animOffset = -120;
                }
                if (MainCanvas.keyLeft) {
                    MainCanvas.clearKeyStates();
                }
                if (MainCanvas.keyRight) {
                    MainCanvas.clearKeyStates();
                }
                if (MainCanvas.keyFire) {
                    MainCanvas.clearKeyStates();
                    // Items with effectType 10 cannot be chosen; any other type moves on to target
                    // selection with the cursor on unit 0.
                    if (petUnits[menuIndex + scrollOffset].effectType != 10) {
                        menuState = 1;
                        chargeLevel = 1;
                        menuCursor = 0;
                    }
                }
                break;
            case 1:
                if (MainCanvas.keyUp) {
                    MainCanvas.clearKeyStates();
                    // The target cursor wraps over the party units, like the aim keys in
                    // handleMoveInput.
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = unitCount - 1;
                    }
                }
                if (MainCanvas.keyDown) {
                    MainCanvas.clearKeyStates();
                    menuCursor++;
                    if (menuCursor > unitCount - 1) {
                        menuCursor = 0;
                    }
                }
                if (MainCanvas.keyFire || MainCanvas.keySoftLeft) {
                    MainCanvas.clearKeyStates();
                    // effectType 3 is consumed at once and goes to state 4 only when autoBattle is
                    // set; otherwise state 5 shows a prompt and returns to target selection.
                    if (battle.inventory.items[menuIndex + scrollOffset].effectType == 3) {
                        if (autoBattle) {
                            battle.inventory.consumeItem(menuIndex + scrollOffset, 1);
                            menuState = 4;
                        } else {
                            menuState = 5;
                        }
                    } else if (battle.inventory.items[menuIndex + scrollOffset].effectType == 2) {
                        if (battle.inventory.items[menuIndex + scrollOffset].targetScope == 0) {
                            switch (battle.inventory.items[menuIndex + scrollOffset].cureKind) {
                                case 1:
                                    enemies[menuCursor].attack = 0;
                                    break;
                                case 2:
                                    enemies[menuCursor].defense = 0;
                                    enemies[menuCursor].speed = 0;
                                    break;
                                case 3:
                                    enemies[menuCursor].level = 0;
                                    break;
                                case 4:
                                    resetUnitTimers(menuCursor);
                                default:
                                    break;
                            }
                            clearStatusIfIdle(menuCursor);
                            menuState = 3;
                        } else {
                            for (int n = 0; n < unitCount; n++) {
                                switch (battle.inventory.items[menuIndex + scrollOffset].cureKind) {
                                    case 1:
                                        enemies[n].attack = 0;
                                        break;
                                    case 2:
                                        enemies[n].defense = 0;
                                        enemies[n].speed = 0;
                                        break;
                                    case 3:
                                        enemies[n].level = 0;
                                        break;
                                    case 4:
                                        resetUnitTimers(n);
                                    default:
                                        break;
                                }
                                clearStatusIfIdle(n);
                            }
                            menuState = 3;
                        }
                    } else {
                        if (battle.inventory.items[menuIndex + scrollOffset].targetScope == 0) {
                            hitResult = 3;
                            // Other items apply through applyActionEffect; on a unit with HP at
                            // zero or below only effectType 6 goes on to the effect step, others
                            // go to state 5 and keep the item.
                            applyActionEffect(menuCursor);
                            if (battle.getHp(partyIds[menuCursor]) > 0) {
                                spawnEffect(menuCursor, 5, 11, 0, enemies[menuCursor].posX, enemies[menuCursor].posY, true);
                                menuState = 2;
                            } else {
                                if (battle.inventory.items[menuIndex + scrollOffset].effectType != 6) {
                                    menuState = 5;
                                } else {
                                    spawnEffect(menuCursor, 5, 11, 0, enemies[menuCursor].posX, enemies[menuCursor].posY, true);
                                    menuState = 2;
                                }
                            }
                        } else {
                            // For a party-wide item every unit gets the effect, but the visual
                            // effect spawns only on units left with HP above zero.
                            for (int n = 0; n < unitCount; n++) {
                                hitResult = 3;
                                applyActionEffect(n);
                                if (battle.getHp(partyIds[n]) > 0) {
                                    spawnEffect(n, 5, 11, 0, enemies[n].posX, enemies[n].posY, true);
                                }
                            }
                            menuState = 2;
                        }
                    }
                }
                if (MainCanvas.keySoftRight) {
                    MainCanvas.clearKeyStates();
                    menuState = 0;
                    menuCursor = 0;
                    return;
                }
                break;
            case 2:
                // Waits for the item effect (id 11, step 0) before showing the amount stored in
                // each living target's state.
                if (isAnimationDone(11, 0)) {
                    if (battle.inventory.items[menuIndex + scrollOffset].targetScope == 0) {
                        hitResult = 3;
                        if (battle.getHp(partyIds[menuCursor]) > 0) {
                            addMenuItem("" + enemies[menuCursor].state, hitResult,
                                    enemies[menuCursor].posX, enemies[menuCursor].posY - 50);
                        }
                    } else {
                        for (int n = 0; n < unitCount; n++) {
                            hitResult = 3;
                            if (battle.getHp(partyIds[n]) > 0) {
                                addMenuItem("" + enemies[n].state, hitResult,
                                        enemies[n].posX, enemies[n].posY - 50);
                            }
                        }
                    }
                    menuState = 3;
                }
                break;
            case 3:
                // A nonzero specialFlag leaves the user's unitAlive flag set; in every case one
                // item is consumed before advanceTurn.
                if (battle.inventory.items[menuIndex + scrollOffset].specialFlag == 0) {
                    unitAlive[selectedIndex] = false;
                }
                battle.inventory.consumeItem(menuIndex + scrollOffset, 1);
                advanceTurn(selectedIndex, true);
                break;
            case 4:
                if (MainCanvas.keyFire || MainCanvas.keySoftLeft) {
                    MainCanvas.clearKeyStates();
                    // Confirming here switches the canvas to mode 47; until then the menu stays in
                    // this state.
                    MainCanvas.currentMode = 47;
                    return;
                } else {
                    return;
                }
            case 5:
                if (MainCanvas.keyFire || MainCanvas.keySoftLeft) {
                    MainCanvas.clearKeyStates();
                    menuState = 1;
                    break;
                } else {
                    return;
                }
        }
    }

    /**
     * Clears every enemy in steps held in menuIndex: 0 raises autoTurn, attackPending and
     * shakeActive; 1 waits until all three are false again; 2 waits for the defeat effect; 3
     * resets the step and ends the turn.
     */
    private void runCounterPhase() {
        switch (menuIndex) {
            case 0:
                autoTurn = true;
                attackPending = true;
                shakeActive = true;
                menuIndex = 1;
                break;
            case 1:
                if (!shakeActive && !attackPending && !autoTurn) {
                    // Only enemies with maxHp above zero are handled: their maxHp is set to 0,
                    // their status cleared, the actor hidden, and defeat effect 7 spawned at its
                    // position.
                    for (int n = 0; n < enemyStats.length; n++) {
                        if (enemyStats[n].maxHp > 0) {
                            enemyStats[n].maxHp = 0;
                            clearEnemyStatus(n);
                            actors[n].active = false;
                            spawnEffect(n, 2, 7, 0, actors[n].posX, actors[n].posY, false);
                        }
                    }
                    menuIndex = 2;
                }
                break;
            case 2:
                if (isAnimationDone(7, 0)) {
                    menuIndex = 3;
                }
                break;
            case 3:
                menuIndex = 0;
                advanceTurn(selectedIndex, true);
                break;
        }
    }

    // true once no effect with this id and step is still active
    private boolean isAnimationDone(int effectId, int step) {
        boolean stillActive = false;
        // An entry matches when gridCol equals the effect id and actionId equals the step; both
        // branches test active, so any matching active entry counts, whatever its type, and an
        // empty pool reports done.
        for (int n = 0; n < projectileCount; n++) {
            if (projectiles[n].gridCol == effectId && projectiles[n].actionId == step) {
                if (projectiles[n].type == 2 || projectiles[n].type == 5) {
                    if (projectiles[n].active) {
                        stillActive = true;
                        break;
                    }
                } else if (projectiles[n].active) {
                    stillActive = true;
                    break;
                }
            }
        }
        if (!stillActive) {
            return true;
        }
        return false;
    }

}
