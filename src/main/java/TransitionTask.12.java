/**
 * Runs battle attack animations and their bookkeeping one tick at a time, with each action handler
 * advancing a shared subState from 0 to 4. The array named enemies is indexed by party slot i,
 * together with heroPositions and partyIds, and actors and enemyStats are indexed by target j. A
 * handler moves the party sprite beside its target and waits on sprite animation flags. It
 * resolves the outcome on a set frame, returns the sprite to heroPositions and ends with
 * advanceTurn. Per-tick status counters on both sides count down and switch off matching type-4
 * effects in the shared projectiles pool, which spawnEffect fills by reusing inactive slots before
 * appending.
 */
public final class TransitionTask {
    private int unitCount = 0;
    private int enemyCount = 0;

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
    private int battleMode = 0;
    private int attackCount = 0;
    private int actionPhase2 = 0;
    private int subState = 0;
    private int bannerY = 0;
    private int[][] assignments = null;
    private String message = "";
    private boolean critFlag = false;
    private int actionTimer = 0;
    private boolean battleOver = false;
    private boolean shakeActive = false;
    private boolean attackPending = false;
    private int gameState = -1;
    private CommandText battle = null;
    private GameHost game = null;
    private Enemy[] enemyStats = null;
    private Actor[] enemies = null;
    private Actor[] petSprites = null;
    private Actor[] actors = null;
    /**
     * Shared pool of effect actors. Searches scan only indices below projectileCount, and
     * spawnEffect reuses inactive entries there before it raises the count.
     */
    private Actor[] projectiles = new Actor[100];
    private int projectileCount = 0;
    private SpriteData hitEffectSprite = null;
    private SpriteData deadEffectSprite = null;
    private SpriteData effect12Sprite = null;
    private int[][] heroPositions = null;
    private int[][] basePositions = null;
    private int[] partyIds = null;
    private boolean[] unitAlive = null;
    private boolean[] actorReady = null;

    private int stateTimer;
    private boolean blackoutActive = false;
    private String[] dialogLines = null;
    private int bannerX = 0;
    /**
     * Static, so it is shared by every instance. A 1 marks a tutorial that has already been shown,
     * and unlockSkill never sets index 8 to 1.
     */
    static int[] flagsTable = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    private int bonusPercent = 0;
    private int listY = 0;
    private boolean confirmed = false;
    private int[] damageOut = null;

    /**
     * Advances a capture-style action one tick for party slot i against target j. Success zeroes
     * the target's maxHp, which case 3 then treats as removal from battle.
     */
    private void updatePhysicalAttack(int i, int j) {
        switch (subState) {
            case 0:
                Math.abs(heroPositions[i][1] - (basePositions[j][1] + 1));
                // Breaking here leaves subState at 0, so later ticks keep waiting until animation
                // 5 has finished.
                if (enemies[i].sprite.animKind != 5 || !enemies[i].sprite.animDone) {
                    break;
                }
                // Places the attacker 24 pixels right of the target and one pixel below the
                // target's base row.
                enemies[i].posX = actors[j].posX + 24;
                enemies[i].posY = basePositions[j][1] + 1;
                stateTimer = 0;
                subState = 1;
                // Forcing action 5 again gives case 1 a fresh completion of that animation to wait
                // for.
                enemies[i].setActionForce(5);
                break;

            case 1:
                if (enemies[i].sprite.animKind == 5 && enemies[i].sprite.animDone) {
                    // Nudges the target 5 pixels left of its base x for the reaction.
                    actors[j].posX = basePositions[j][0] - 5;
                    enemies[i].setAction(2);
                    stateTimer = 0;
                    subState = 2;
                    // Clears the roll and the success flag so a result from an earlier action
                    // cannot carry into this one.
                    listY = 0;
                    confirmed = false;
                }
                break;

            case 2:
                int[][] ai = {
                    {1, 6},
                    {1, 4},
                    {2, 5},
                    {1, 4}
                };
                // The outcome is decided once, on the frame in column 0 of ai for this party id,
                // and clearing hitPending stops a second roll on the same frame. partyIds[i] must
                // be 0 to 3 to index ai.
                if (enemies[i].sprite.frameNo == ai[partyIds[i]][0]
                        && enemies[i].sprite.hitPending) {
                    enemies[i].sprite.hitPending = false;
                    // succeeds when the roll beats the target's remaining percentage
                    int heal = enemyStats[j].maxHp * 100 / enemyStats[j].hp;
                    listY = GameUtil.randomInt(0, 50);
                    if (listY > heal) {
                        confirmed = true;
                    }
                    if (confirmed) {
                        actors[j].setAction(2);
                        enemyStats[j].maxHp = 0;
                    }
                }
                if (enemies[i].sprite.animDone) {
                    // Picks the low-health pose when HP is at or below 30 percent of max, using
                    // integer math: max 200 gives a threshold of 60.
                    if (battle.getHp(partyIds[i]) <= battle.getMaxHp(partyIds[i]) * 3 / 10) {
                        enemies[i].setAction(3);
                    } else {
                        enemies[i].setAction(0);
                    }
                    if (confirmed) {
                        addMenuItem(" ", 10, actors[j].posX - 10, actors[j].posY - 50);
                        // On success, every active unit's effects are reset and then reapplied in
                        // array order, and each effect is passed its position k1.
                        for (int index = 0; index < battle.activeIds.length; index++) {
                            if (battle.unitEffects[battle.activeIds[index]] != null) {
                                battle.resetUnitEffects(battle.activeIds[index]);
                                for (int k1 = 0;
                                     k1 < battle.unitEffects[battle.activeIds[index]].length;
                                     k1++) {
                                    battle.applyEffect(
                                        battle.activeIds[index],
                                        battle.unitEffects[battle.activeIds[index]][k1],
                                        k1);
                                }
                            }
                        }
                        int b1 = enemyStats[j].index;
                        // Integer half of the target's level, so level 7 gives 3.
                        int b2 = enemyStats[j].level / 2;
                        battle.applyHitEffect(partyIds[i], b1, b2, game);
                    } else {
                        // Menu code 10 marks success and 11 marks failure, both drawn 10 pixels
                        // left of and 50 above the target.
                        addMenuItem(" ", 11, actors[j].posX - 10, actors[j].posY - 50);
                    }
                    enemies[i].posX = heroPositions[i][0];
                    enemies[i].posY = heroPositions[i][1];
                    subState = 3;
                }
                if (actors[j].sprite.animDone) {
                    actors[j].setAction(0);
                }
                // Reset on every tick spent in this state, so stateTimer never builds up while the
                // animation plays.
                stateTimer = 0;
                break;

            case 3:
                if (actors[j].sprite.animDone) {
                    actors[j].setAction(0);
                    // A target left at zero or below loses its status and effect, is deactivated
                    // and stops being ready.
                    if (enemyStats[j].maxHp <= 0) {
                        clearEnemyStatus(j);
                        actors[j].active = false;
                        actorReady[j] = false;
                    }
                    stateTimer = 0;
                    subState = 4;
                }
                break;

            case 4:
                // Clears the per-action state and marks the unit as having acted before
                // advanceTurn picks the next actor.
                menuIndex = 0;
                subState = 0;
                actionPhase2 = 0;
                unitAlive[i] = false;
                advanceTurn(i, true);
                break;
        }
    }

    /**
     * Same five-state flow as updatePhysicalAttack but deals damage instead of rolling a capture.
     * It stands 48 pixels from the target and uses action 1, and it can strike on either frame
     * listed in ai.
     */
    private void updateMagicAttack(int i, int j) {
        switch (subState) {
            case 0:
                Math.abs(heroPositions[i][1] - (basePositions[j][1] + 1));
                if (enemies[i].sprite.animKind != 5 || !enemies[i].sprite.animDone) {
                    break;
                }
                enemies[i].posX = actors[j].posX + 48;
                enemies[i].posY = basePositions[j][1] + 1;
                stateTimer = 0;
                subState = 1;
                enemies[i].setActionForce(5);
                break;

            case 1:
                if (enemies[i].sprite.animKind == 5 && enemies[i].sprite.animDone) {
                    actors[j].posX = basePositions[j][0] - 5;
                    enemies[i].setAction(1);
                    stateTimer = 0;
                    subState = 2;
                }
                break;

            case 2:
                int[][] ai = {
                    {1, 6},
                    {1, 4},
                    {2, 5},
                    {1, 4}
                };
                // A match on either column's frame can trigger a strike, so one animation can hit
                // twice when both frames come with hitPending.
                if ((enemies[i].sprite.frameNo == ai[partyIds[i]][0]
                        || enemies[i].sprite.frameNo == ai[partyIds[i]][1])
                        && enemies[i].sprite.hitPending) {
                    enemies[i].sprite.hitPending = false;
                    hitResult = rollOutcome(enemyStats[j].luck, battle.getAccuracy(partyIds[i]));
                    // Raw damage is drawn between the attack and defense stats, scaled by (100 +
                    // enemies[i].hp) percent, and then reduced by the target's magic with a floor
                    // of 0. Example: 40 raw with hp 25 gives 50, magic 12 leaves 38, and a
                    // critical doubles it to 76.
                    int damage = GameUtil.randomInt(battle.getAttackStat(partyIds[i]),
                                             battle.getDefenseStat(partyIds[i]));
                    damage = subtractClamped(damage * (100 + enemies[i].hp) / 100,
                                              enemyStats[j].magic);
                    actors[j].state = damage;
                    // 1 = miss, 2 = critical (double damage)
                    if (hitResult == 1) {
                        actors[j].state = 0;
                    } else if (hitResult == 2) {
                        attackPending = true;
                        shakeActive = true;
                        critFlag = true;
                        actionTimer = 0;
                        actors[j].state += actors[j].state;
                    }
                    // The target plays its reaction only when the strike did not miss.
                    if (hitResult != 1) {
                        actors[j].setAction(0);
                    }
                    // Removes the dealt amount from the target's maxHp with a floor of 0. A miss
                    // dealt 0, so nothing changes.
                    enemyStats[j].maxHp =
                        subtractClamped(enemyStats[j].maxHp, actors[j].state);
                    addMenuItem("" + actors[j].state, hitResult,
                               actors[j].posX, actors[j].posY - 50);
                    spawnEffect(j, 5, 10, 0, actors[j].posX, actors[j].posY, false);
                    // Drain: when effect 1 is found for this party id, the attacker heals
                    // bonusPercent of the damage, capped at max HP. Example: 76 dealt at 20
                    // percent heals 15, and 190 of 200 becomes 200.
                    if (findEffect(1, partyIds[i])) {
                        int heal = actors[j].state * bonusPercent / 100;
                        int hp = clampSum(battle.getHp(partyIds[i]), heal,
                                            battle.getMaxHp(partyIds[i]));
                        enemies[i].state = heal;
                        battle.setHp(partyIds[i], hp);
                        addMenuItem("" + enemies[i].state, 3,
                                   enemies[i].posX, enemies[i].posY - 60);
                    }
                }
                // After the animation there is a random chance of action 6 with the blackout flag,
                // which case 3 clears on the next tick.
                if (enemies[i].sprite.animDone && GameUtil.randomInt(0, 10) > 7) {
                    enemies[i].setAction(6);
                    blackoutActive = true;
                }
                if (enemies[i].sprite.animDone) {
                    if (battle.getHp(partyIds[i]) <= battle.getMaxHp(partyIds[i]) * 3 / 10) {
                        enemies[i].setAction(3);
                    } else {
                        enemies[i].setAction(0);
                    }
                    enemies[i].posX = heroPositions[i][0];
                    enemies[i].posY = heroPositions[i][1];
                    subState = 3;
                }
                if (actors[j].sprite.animDone) {
                    actors[j].setAction(0);
                }
                stateTimer = 0;
                break;

            case 3:
                blackoutActive = false;
                if (actors[j].sprite.animDone) {
                    actors[j].setAction(0);
                    // in this battle kind the target cannot be defeated
                    if (enemyStats[j].maxHp <= 0 && game.battleKind == 5) {
                        enemyStats[j].maxHp = 1;
                    }
                    if (enemyStats[j].maxHp <= 0) {
                        clearEnemyStatus(j);
                        // Type-2 effects use the preloaded deadEffectSprite.
                        spawnEffect(j, 2, 7, 0, actors[j].posX, actors[j].posY, false);
                        actors[j].active = false;
                        actorReady[j] = false;
                    }
                    stateTimer = 0;
                    subState = 4;
                }
                break;

            case 4:
                menuIndex = 0;
                subState = 0;
                actionPhase2 = 0;
                unitAlive[i] = false;
                advanceTurn(i, true);
                break;
        }
    }

    /**
     * Counts down each party unit's mp, attack, speed and level counters once per tick. When one
     * hits zero, it switches off the first visible type-4 effect owned by that unit, but only when
     * that effect's gridCol and actionId match the counter.
     */
    private void updateUnitTimers() {
        for (int i = 0; i < unitCount; i++) {
            if (enemies[i].mp > 0) {
                enemies[i].mp--;
                if (enemies[i].mp == 0) {
                    // When the mp counter expires, the unit's maxHp is zeroed.
                    enemies[i].maxHp = 0;
                    if (findActiveEffectFor(i) >= 0
                            && projectiles[findActiveEffectFor(i)].type == 4
                            && projectiles[findActiveEffectFor(i)].visible
                            && projectiles[findActiveEffectFor(i)].gridCol == 14
                            && projectiles[findActiveEffectFor(i)].actionId == 0) {
                        projectiles[findActiveEffectFor(i)].active = false;
                    }
                }
            }
            if (enemies[i].attack > 0) {
                enemies[i].attack--;
                if (enemies[i].attack == 0
                        && findActiveEffectFor(i) >= 0
                        && projectiles[findActiveEffectFor(i)].type == 4
                        && projectiles[findActiveEffectFor(i)].visible
                        && projectiles[findActiveEffectFor(i)].gridCol == 12
                        && projectiles[findActiveEffectFor(i)].actionId == 2) {
                    projectiles[findActiveEffectFor(i)].active = false;
                }
            }
            if (enemies[i].speed > 0) {
                enemies[i].speed--;
                // Defense decays to two thirds, rounded down, each tick while speed runs: 30, then
                // 20, then 13, and it is zeroed when speed reaches 0.
                enemies[i].defense = (enemies[i].defense << 1) / 3;
                if (enemies[i].speed == 0) {
                    enemies[i].defense = 0;
                    if (findActiveEffectFor(i) >= 0
                            && projectiles[findActiveEffectFor(i)].type == 4
                            && projectiles[findActiveEffectFor(i)].visible
                            && projectiles[findActiveEffectFor(i)].gridCol == 12
                            && projectiles[findActiveEffectFor(i)].actionId == 1) {
                        projectiles[findActiveEffectFor(i)].active = false;
                    }
                }
            }
            if (enemies[i].level > 0) {
                enemies[i].level--;
                if (enemies[i].level == 0
                        && findActiveEffectFor(i) >= 0
                        && projectiles[findActiveEffectFor(i)].type == 4
                        && projectiles[findActiveEffectFor(i)].visible
                        && projectiles[findActiveEffectFor(i)].gridCol == 12
                        && projectiles[findActiveEffectFor(i)].actionId == 0) {
                    projectiles[findActiveEffectFor(i)].active = false;
                }
            }
            clearStatusIfIdle(i);
        }
    }

    /**
     * Once attack, speed and level are all zero, defense is cleared and the unit's visible type-4
     * effect is dropped whatever its gridCol. The mp counter is not part of this check.
     */
    private void clearStatusIfIdle(int i) {
        if (enemies[i].attack == 0 && enemies[i].speed == 0 && enemies[i].level == 0) {
            enemies[i].defense = 0;
            if (findActiveEffectFor(i) >= 0
                    && projectiles[findActiveEffectFor(i)].type == 4
                    && projectiles[findActiveEffectFor(i)].visible) {
                projectiles[findActiveEffectFor(i)].active = false;
            }
        }
    }

    /**
     * Returns the first active, visible type-4 effect whose gridRow equals the party slot, or -1.
     * Visible effects belong to party units and invisible ones to targets. Any exception is
     * printed and also gives -1.
     */
    private int findActiveEffectFor(int i) {
        try {
            for (int i1 = 0; i1 < projectileCount; i1++) {
                if (projectiles[i1].active
                        && projectiles[i1].visible
                        && projectiles[i1].type == 4
                        && projectiles[i1].gridRow == i) {
                    return i1;
                }
            }
        } catch (Exception exception) {
            System.out.println("roleskilld" + exception);
        }
        return -1;
    }

    /**
     * Mirror of findActiveEffectFor for invisible effects, which belong to target actors.
     */
    private int findEnemyEffectFor(int i) {
        try {
            for (int i1 = 0; i1 < projectileCount; i1++) {
                if (projectiles[i1].active
                        && !projectiles[i1].visible
                        && projectiles[i1].type == 4
                        && projectiles[i1].gridRow == i) {
                    return i1;
                }
            }
        } catch (Exception exception) {
            System.out.println("enemykilld" + exception);
        }
        return -1;
    }

    /**
     * Zeros the counters only. Any effect actor still showing is left for clearStatusIfIdle to
     * remove.
     */
    private void resetUnitTimers(int i) {
        enemies[i].attack = 0;
        enemies[i].defense = 0;
        enemies[i].speed = 0;
        enemies[i].level = 0;
    }

    /**
     * Same countdown as updateUnitTimers for target actors, matched against invisible effects.
     * Each lookup is done once and reused through an assignment inside the condition.
     */
    private void updateEnemyTimers() {
        for (int i = 0; i < enemyCount; i++) {
            if (actors[i].mp > 0) {
                actors[i].mp--;
                if (actors[i].mp == 0) {
                    actors[i].maxHp = 0;
                    int j;
                    if ((j = findEnemyEffectFor(i)) >= 0
                            && projectiles[j].type == 4
                            && !projectiles[j].visible
                            && projectiles[j].gridCol == 14
                            && projectiles[j].actionId == 0) {
                        projectiles[j].active = false;
                    }
                }
            }
            if (actors[i].attack > 0) {
                actors[i].attack--;
                int k;
                if (actors[i].attack == 0
                        && (k = findEnemyEffectFor(i)) >= 0
                        && projectiles[k].type == 4
                        && !projectiles[k].visible
                        && projectiles[k].gridCol == 12
                        && projectiles[k].actionId == 2) {
                    projectiles[k].active = false;
                }
            }
            if (actors[i].speed > 0) {
                actors[i].speed--;
                actors[i].defense = (actors[i].defense << 1) / 3;
                if (actors[i].speed == 0) {
                    actors[i].defense = 0;
                    int l;
                    if ((l = findEnemyEffectFor(i)) >= 0
                            && projectiles[l].type == 4
                            && !projectiles[l].visible
                            && projectiles[l].gridCol == 12
                            && projectiles[l].actionId == 1) {
                        projectiles[l].active = false;
                    }
                }
            }
            if (actors[i].level > 0) {
                actors[i].level--;
                int i1;
                if (actors[i].level == 0
                        && (i1 = findEnemyEffectFor(i)) >= 0
                        && projectiles[i1].type == 4
                        && !projectiles[i1].visible
                        && projectiles[i1].gridCol == 12
                        && projectiles[i1].actionId == 0) {
                    projectiles[i1].active = false;
                }
            }
        }
    }

    /**
     * Used on defeat: clears all counters and switches off the first invisible effect found for
     * that target.
     */
    private void clearEnemyStatus(int i) {
        actors[i].attack = 0;
        actors[i].defense = 0;
        actors[i].speed = 0;
        actors[i].level = 0;
        int j;
        if ((j = findEnemyEffectFor(i)) >= 0) {
            projectiles[j].active = false;
        }
    }

    /**
     * Walks backward with wraparound to the nearest true entry at or before i in ba, where j is
     * the length. Example: ba = {T, F, F} with i = 2 steps to 1 and then to 0, and returns 0. At
     * least one entry must be true for the recursion to stop.
     */
    private int findPrevAvailable(boolean[] ba, int i, int j) {
        int k = i;
        if (i < 0) {
            k = j - 1;
        }
        if (!ba[k]) {
            k--;
            if (k < 0) {
                k = j - 1;
            }
            k = findPrevAvailable(ba, k, j);
        }
        return k;
    }

    /**
     * Charges the cost of the highlighted action, found by the selected unit's party id and
     * menuIndex + scrollOffset. Kind 0 takes the amount from MP, kind 1 takes it from rage, and
     * other kinds cost nothing.
     */
    private void applyStatusDelta() {
        int i;
        if ((i = battle.actionTable[partyIds[selectedIndex]][menuIndex + scrollOffset].kind) == 0) {
            int j = battle.actionTable[partyIds[selectedIndex]][menuIndex + scrollOffset].amount;
            battle.setMp(partyIds[selectedIndex], battle.getMp(partyIds[selectedIndex]) - j);
            return;
        }
        if (i == 1) {
            int k = battle.actionTable[partyIds[selectedIndex]][menuIndex + scrollOffset].amount;
            battle.setRage(partyIds[selectedIndex], battle.getRage(partyIds[selectedIndex]) - k);
        }
    }

    /**
     * Forward counterpart of findPrevAvailable: an index past j - 1 wraps to 0, and it also needs
     * at least one true entry.
     */
    private int findNextAvailable(boolean[] ba, int i, int j) {
        int k = i;
        if (i > j - 1) {
            k = 0;
        }
        if (!ba[k]) {
            k++;
            if (k > j - 1) {
                k = 0;
            }
            k = findNextAvailable(ba, k, j);
        }
        return k;
    }

    /**
     * The critical check with the second argument comes first, so it wins over a miss. The miss
     * check uses the first argument, which callers pass as the target's luck.
     */
    private static int rollOutcome(int luci, int luck1) {
        if (GameUtil.chance(luck1, 100)) {
            return 2;
        }
        if (GameUtil.chance(luci, 100)) {
            return 1;
        }
        return 0;
    }

    /**
     * Floors the difference at zero: 5 minus 8 gives 0.
     */
    private static int subtractClamped(int i, int attack) {
        int j = 0;
        if (i - attack >= 0) {
            j = i - attack;
        }
        return j;
    }

    /**
     * Caps the sum at maxHp: 190 plus 15 with a max of 200 gives 200.
     */
    private static int clampSum(int i, int j, int maxHp) {
        if (i + j >= maxHp) {
            return maxHp;
        } else {
            return i + j;
        }
    }

    /**
     * A unit can act only while its HP is positive and its attack counter has run out, so a
     * running attack counter keeps it from acting.
     */
    public final void updateCanAct() {
        for (int i = 0; i < unitAlive.length; i++) {
            if (battle.getHp(partyIds[i]) > 0 && enemies[i].attack <= 0) {
                unitAlive[i] = true;
            } else {
                unitAlive[i] = false;
            }
        }
    }

    public final void updateAlive() {
        for (int i = 0; i < actorReady.length; i++) {
            if (!actors[i].active) {
                actorReady[i] = false;
            } else {
                actorReady[i] = true;
            }
        }
    }

    /**
     * Builds an effect actor, where k is the owner index stored in gridRow, i1 is the type and
     * actor is the sheet number stored in gridCol. Types 2 and 4 reuse preloaded sheets and type 7
     * loads a fixed one. The three message-specific branches need battleMode 1 and a given
     * selectedIndex, and they override actionId from attackCount. Any other case loads the sheet
     * numbered by actor.
     */
    private void spawnEffect(int k, int i1, int actor, int actionId, int posX, int posY, boolean visible) {
        Actor sprite = null;
        if (i1 == 2) {
            sprite = new Actor(deadEffectSprite, k, i1, posX, posY);
        } else if (i1 == 4) {
            sprite = new Actor(effect12Sprite, k, i1, posX, posY);
        } else if (i1 == 7) {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData("/spr/qm.sprite", "/spr/qm.png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
        } else if (message.equals("灵石非玉") && selectedIndex == 0 && battleMode == 1) {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData("/battle/effect/3.sprite", "/battle/effect/3.png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
            if (attackCount == 1) {
                actionId = 0;
            } else if (attackCount == 3) {
                actionId = 1;
            }
        } else if (message.equals("凤凰重生") && selectedIndex == 0 && battleMode == 1) {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData("/battle/effect/4.sprite", "/battle/effect/4.png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
            if (attackCount == 1) {
                actionId = 0;
            } else if (attackCount == 3) {
                actionId = 1;
            } else if (attackCount == 4) {
                actionId = 2;
            }
        } else if (message.equals("玄冰咒") && selectedIndex == 1 && battleMode == 1) {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData("/battle/effect/6.sprite", "/battle/effect/6.png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
            if (attackCount == 1) {
                actionId = 0;
            } else if (attackCount == 3) {
                actionId = 1;
            }
        } else {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData(
                "/battle/effect/" + actor + ".sprite",
                "/battle/effect/" + actor + ".png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
        }
        sprite.gridCol = actor;
        sprite.gridRow = k;
        sprite.type = i1;
        sprite.posX = posX;
        // The stored y sits 2 pixels below the requested position.
        sprite.posY = posY + 2;
        sprite.visible = visible;
        sprite.setAction(actionId);
        sprite.active = true;
        // reuse a free slot, otherwise append
        boolean flag = false;
        // Scans only indices below projectileCount for an inactive slot and appends only when none
        // is free.
        for (int i2 = 0; i2 < projectileCount; i2++) {
            if (projectiles[i2].active) {
                continue;
            }
            projectiles[i2] = sprite;
            flag = true;
            break;
        }
        if (!flag) {
            projectiles[projectileCount++] = sprite;
        }
    }

    /**
     * Shows a battle tutorial once per index, and only while its flag is 0 and GameHost.soundOn is
     * set. Index 8 stays 0, so it can appear again. The current gameState is saved in bannerX
     * before entering state 16.
     */
    private void unlockSkill(int index) {
        if (flagsTable[index] == 0 && GameHost.soundOn) {
            if (index != 8) {
                flagsTable[index] = 1;
            } else {
                flagsTable[index] = 0;
            }
            damageOut = new int[2];
            damageOut[0] = 0;
            damageOut[1] = 0;
            // Wraps the tutorial text to a width of 192 for the dialog.
            dialogLines = GameUtil.wrapText(GameText.battleTutorial[index], 192);
            bannerX = gameState;
            enterState(16);
        }
    }
}
