/*
 * Runs the turn logic of a battle: deciding whose turn comes next and animating, frame by frame,
 * the moves of the units held in actors and enemyStats. advanceTurn runs after a turn ends. It
 * ends the battle when every enemyStats entry has maxHp at or below zero. Otherwise it ticks buff
 * counters and per-turn damage for one party slot, then hands control to the next living party
 * unit or to the enemy phase by setting gameState. updateActorTurn is called once per frame while
 * that phase runs and moves through actionPhase, damageShown and attackPhase. The methods share
 * activeIndex, cursorIndex, actorReady, unitAlive and stateTimer, and only behave correctly when
 * each step reads the values the previous step left.
 */
import javax.microedition.lcdui.Image;

public final class TransitionTask
{
    /**
     * Upper bound for loops over partyIds, enemies and unitAlive; the party-side arrays are
     * indexed by slot 0 to partyCount-1, not by party id.
     */
    private int partyCount = 0;

    /**
     * Upper bound passed to RandomUtil.randomInt when updateActorTurn picks another entry of
     * actors as a target in actionPhase 1.
     */
    private int enemyCount = 0;

    private int selectedIndex = 0;

    private int targetIndex = 0;

    private int menuCursor = 0;

    private int menuIndex = 0;

    /**
     * Top-level step of updateActorTurn: 0 finds the next ready actor, 1 picks a target, 2 attacks
     * a party slot, 3 attacks another actor, 4 and 5 delegate to runAttackPhase.
     */
    private int actionPhase = 0;

    /**
     * Index into actors, enemyStats, basePositions and actorReady of the unit taking its turn in
     * updateActorTurn.
     */
    private int activeIndex = 0;

    /**
     * Target index chosen in actionPhase 1; it indexes the party-side arrays (enemies, partyIds,
     * heroPositions) in actionPhase 2 but actors and enemyStats in actionPhase 3.
     */
    private int cursorIndex = 0;

    /**
     * Sub-step counter inside actionPhase 2 and 3; the values are states (0 approach, 1 intercept
     * check, 2 or 5 strike, 3 or 6 damage, 4 or 7 return, 10 wait), not a damage amount.
     */
    private int damageShown = 0;

    /**
     * Result of rollOutcome for the current strike: 1 makes the damage 0, 2 doubles it and sets
     * the shake flags; it is also passed to addMenuItem with the number shown.
     */
    private int hitResult = 0;

    private int scrollOffset = 0;

    private int menuState = 0;

    private int battleMode = 0;

    private int attackCount = 0;

    private int actionPhase2 = 0;
    private int subState = 0;
    private int[][] actionQueue = null;
    private int[][] assignments = null;
    private int[] targetIndices = null;
    private boolean critFlag = false;
    private int actionTimer = 0;
    private Image spriteSheet = null;
    private boolean battleOver = false;
    private boolean autoBattle = false;


    private boolean shakeActive = false;
    private boolean attackPending = false;

    private int gameState = -1;

    private CommandText battle = null;
    /**
     * Per-actor stats; maxHp works as remaining hit points, since it is reduced by damage and a
     * value of 0 or less means that actor is defeated.
     */
    private Enemy[] enemyStats = null;
    /**
     * Party-side sprites, indexed by party slot in step with partyIds and unitAlive.
     */
    private Actor[] enemies = null;
    /**
     * Indexed by the cell from cursorCells; a frozen entry can no longer intercept attacks and
     * blocks the check at the end of advanceTurn.
     */
    private Actor[] petSprites = null;
    /**
     * Maps a party id to the cell index shared by petSprites and effectSprites.
     */
    private int[] cursorCells = null;
    private Actor[] effectSprites = null;

    private Actor[] actors = null;
    private Actor cursorSprite = null;
    /**
     * Per party slot {x, y}; used to size the approach steps and to put a hit unit back in place.
     */
    private int[][] heroPositions = null;
    /**
     * Per actor {x, y} home position; an actor is always snapped back here when its action ends.
     */
    private int[][] basePositions = null;
    private int[][] attackPositions = null;
    private int[] partyIds = null;
    private int[] optionIndices = null;
    /**
     * One flag per party slot; it is cleared when that slot's hp reaches 0, and advanceTurn picks
     * only slots still set.
     */
    private boolean[] unitAlive = null;
    /**
     * One flag per actor; set means that actor still has to act this round, and it is cleared when
     * the actor's action finishes or it is defeated.
     */
    private boolean[] actorReady = null;
    private boolean battleReady = false;
    private Image[] images;
    /**
     * Frame counter reused by several waits, such as the pause before an actor acts and the
     * intercept prompt; each state resets it on entry.
     */
    private int stateTimer = 0;
    /**
     * Random 0 to 10 added to the charge threshold of 20, so the interception test in damageShown
     * 1 varies from attack to attack.
     */
    private int approachOffset = 0;
    private int decorFrame = 0;
    private int blinkInterval = 3;
    /**
     * Computed once from the initial blinkInterval (3 * 3 = 9); later changes to blinkInterval do
     * not update it.
     */
    private int blinkLimit = blinkInterval * 3;
    private BuffEffect[][] effectLists = null;
    private int bonusPercent = 0;
    private int auxCounter = 0;
    private boolean endPending = false;
    private boolean fadeActive = false;
    private boolean isRetreating = false;
    /**
     * Sub-step of the interception sequence in damageShown 1 of actionPhase 2; it goes back to 0
     * whenever that sequence ends.
     */
    private int attackPhase = 0;
    /**
     * Set while the intercept prompt waits for a key, and cleared when a key is pressed, the wait
     * times out or a hit drops hp to 1.
     */
    private boolean cancelled = false;

    /**
     * Ends the turn of party slot index. It first checks for victory: when every enemyStats maxHp
     * is at or below 0, the party enters action 0 and gameState becomes 11. Otherwise, when
     * tickEffects is set, it counts down that slot's buffs and applies its per-turn damage. It
     * then sends control to a linked option, to the first living party slot, or, when none is
     * left, back to the actor round with gameState 8.
     */
    private void advanceTurn(int index, boolean tickEffects)
    {
        // Cleared first so the final block can tell whether any branch below picked a next unit.
        battleReady = false;
        int allDefeated = 1;
        for (int idx = 0; idx < enemyStats.length; idx++)
            if (enemyStats[idx].maxHp > 0)
                allDefeated = 0;

        if (allDefeated != 0)
        {
            menuIndex = 0;
            fadeActive = false;
            auxCounter = 0;
            endPending = false;
            isRetreating = true;
            // Only living party members are set back to action 0; defeated ones keep their current
            // action.
            for (int idx = 0; idx < partyCount; idx++)
                if (battle.getHp(partyIds[idx]) > 0)
                    enemies[idx].setAction(0);
            gameState = 11;
            return;
        }
        if (tickEffects)
        {
            // Buffs are stored per party id, not per slot, so the id is looked up through
            // partyIds.
            int partyId = partyIds[index];
            TransitionTask li = this;
            if (effectLists[partyId] != null)
                for (int slot = 0; slot < li.effectLists[partyId].length; slot++)
                {
                    BuffEffect effect;
                    if ((effect = li.effectLists[partyId][slot]).loaded)
                    {
                        // Each turn takes one from a positive amount, and the effect is unloaded
                        // once amount reaches 0; a loaded effect that already has amount 0 is
                        // unloaded without being decremented.
                        if (effect.amount > 0)
                            effect.amount--;
                        if (effect.amount <= 0)
                            effect.loaded = false;
                    }
                }

            // A positive speed on the party sprite turns on per-turn damage of tickDamage; state
            // keeps the amount so it can be shown.
            if (enemies[index].speed > 0)
            {
                hitResult = 0;
                enemies[index].state = enemies[index].tickDamage;
                // subtractClamped is used so hp is set from the reduced value, and the zero test
                // below decides defeat.
                battle.setHp(partyIds[index], subtractClamped(battle.getHp(partyIds[index]), enemies[index].state));
                if (battle.getHp(partyIds[index]) <= 0)
                {
                    enemies[index].setAction(4);
                    unitAlive[index] = false;
                } else
                if (battle.getHp(partyIds[index]) <= battle.getMaxHp(partyIds[index]) * 3 / 10)
                    enemies[index].setAction(3);
                // Shows the tick damage 50 pixels above the sprite, with hitResult forced to 0
                // just above.
                addMenuItem((new StringBuffer()).append("").append(enemies[index].state).toString(), hitResult, enemies[index].posX, enemies[index].posY - 50);
            }
        }
        int found = 0;
        // Looks for an option entry tied to the party id of selectedIndex; negative entries are
        // skipped and the first match sets targetIndex.
        if (optionIndices != null)
        {
            for (int opt = 0; opt < optionIndices.length; opt++)
            {
                if (optionIndices[opt] < 0 || optionIndices[opt] != partyIds[selectedIndex])
                    continue;
                targetIndex = opt;
                found = 1;
                break;
            }

        }
        // A match whose petSprites entry is not frozen goes to state 15 instead of picking the
        // next unit.
        if (found != 0 && !petSprites[targetIndex].frozen)
        {
            enterState(15);
            return;
        }
        int slot = 0;
        // Stops at the first living party slot: a positive level on its sprite sends control to
        // gameState 12, otherwise that slot becomes selectedIndex and enterState(0) starts its
        // command input.
        do
        {
            if (slot >= unitAlive.length)
                break;
            if (!unitAlive[slot])
            {
                slot++;
                continue;
            }
            if (enemies[slot].level > 0)
            {
                battleReady = true;
                actionPhase2 = 0;
                gameState = 12;
            } else
            {
                battleReady = true;
                selectedIndex = slot;
                enterState(0);
            }
            break;
        } while (true);
        // No living slot was found, so counters are reset, the helper updates run, and actionPhase
        // 0 with gameState 8 starts the actor round.
        if (!battleReady)
        {
            menuIndex = 0;
            selectedIndex = 0;
            updateUnitTimers();
            updateCanAct();
            refreshPetSlots();
            updateAlive();
            actionPhase = 0;
            gameState = 8;
        }
    }

    /**
     * Runs one frame of the current actor's turn. Each branch either moves the actor, waits for an
     * animation, or applies damage and then sets the next actionPhase or damageShown. Actions end
     * the same way: the actor snaps back to basePositions, its actorReady flag clears, and the
     * timers reset to 0, so the next call in phase 0 picks the next ready actor.
     */
    private void updateActorTurn()
    {
        stateSwitch: switch (actionPhase)
        {
        case 0: // '\0'
            int found = 0;
            // Picks the lowest-indexed actor still flagged ready, so actors act in array order.
            for (int idx = 0; idx < actorReady.length; idx++)
                if (actorReady[idx])
                {
                    found = 1;
                    activeIndex = idx;
                    break;
                }

            // Every actor has acted: the round is reset, and if any party slot is still alive
            // while some actor has maxHp above 0, control goes to gameState 12 with the first
            // available slot selected.
            if (found == 0)
            {
                battleReady = true;
                menuIndex = 0;
                resetActorTurns();
                updateCanAct();
                updateAlive();
                int enemyAlive = 1;
                for (int idx = 0; idx < enemyStats.length; idx++)
                    if (enemyStats[idx].maxHp > 0)
                    {
                        enemyAlive = 0;
                        break;
                    }

                if (enemyAlive == 0)
                {
                    int partyAlive = 0;
                    for (int slot = 0; slot < unitAlive.length; slot++)
                        if (unitAlive[slot])
                        {
                            partyAlive = 1;
                            break;
                        }

                    if (partyAlive != 0)
                    {
                        selectedIndex = 0;
                        selectedIndex = findNextAvailable(unitAlive, 0, partyCount);
                        actionPhase2 = 0;
                        gameState = 12;
                        break;
                    }
                }
                // Reached when all actors are defeated or no party slot is alive; advanceTurn(0,
                // true) then performs the victory check or hands off the turn.
                menuIndex = 0;
                subState = 0;
                actionPhase2 = 0;
                advanceTurn(0, true);
                menuState = 0;
                battleMode = 0;
                return;
            }
            // The actor waits 11 frames before acting, since stateTimer must go above 10.
            stateTimer++;
            if (stateTimer > 10)
            {
                stateTimer = 0;
                // Per-turn damage happens before the actor acts; if it defeats the actor, the
                // actor is removed and skipped without acting.
                if (actors[activeIndex].speed > 0)
                {
                    hitResult = 0;
                    actors[activeIndex].state = actors[activeIndex].tickDamage;
                    enemyStats[activeIndex].maxHp = subtractClamped(enemyStats[activeIndex].maxHp, actors[activeIndex].tickDamage);
                    addMenuItem((new StringBuffer()).append("").append(actors[activeIndex].state).toString(), hitResult, actors[activeIndex].posX, actors[activeIndex].posY - 50);
                    if (enemyStats[activeIndex].maxHp <= 0)
                    {
                        clearEnemyStatus(activeIndex);
                        spawnEffect(activeIndex, 2, 7, 0, actors[activeIndex].posX, actors[activeIndex].posY, false);
                        actors[activeIndex].active = false;
                        actorReady[activeIndex] = false;
                        break;
                    }
                    actionPhase = 1;
                    break;
                }
                // A positive attack value makes the actor lose this turn: the flag clears and
                // phase 0 moves on to the next actor.
                if (actors[activeIndex].attack > 0)
                {
                    actorReady[activeIndex] = false;
                    break;
                }
                actionPhase = 1;
                break;
            }
            break;

        case 1: // '\001'
            int anyActive;
            // Actors with a positive level use a roll of 0 from randomInt(0, 5) to attack a party
            // slot and any other roll to strike another living actor.
            if (actors[activeIndex].level > 0)
            {
                int roll;
                if ((roll = RandomUtil.randomInt(0, 5)) == 0)
                {
                    anyActive = 0;
                    for (int idx = 0; idx < partyCount; idx++)
                        if (!enemies[idx].invincible)
                            anyActive = 1;

                    // Every party sprite is invincible, so the turn ends at once with the usual
                    // reset.
                    if (anyActive == 0)
                    {
                        actionPhase = 0;
                        actors[activeIndex].posX = basePositions[activeIndex][0];
                        actors[activeIndex].posY = basePositions[activeIndex][1];
                        actorReady[activeIndex] = false;
                        stateTimer = 0;
                        damageShown = 0;
                        attackPhase = 0;
                    } else
                    {
                        // The pick is only kept when that slot is alive and attackable; otherwise
                        // actionPhase stays 1 and a new roll happens next frame.
                        cursorIndex = RandomUtil.randomInt(0, partyCount - 1);
                        if (unitAlive[cursorIndex] && !enemies[cursorIndex].invincible)
                            actionPhase = 2;
                    }
                } else
                {
                    // Needs a target other than itself with maxHp above 0; a failed pick is
                    // retried on the next frame.
                    cursorIndex = RandomUtil.randomInt(0, enemyCount - 1);
                    if (enemyStats[cursorIndex].maxHp > 0 && cursorIndex != activeIndex)
                        actionPhase = 3;
                    int anyFlag = 0;
                    for (int idx = 0; idx < actors.length; idx++)
                        if (actors[idx].active)
                            anyFlag++;

                    // With one active actor left there is no other actor to hit, so its turn is
                    // dropped to avoid retrying without end.
                    if (anyFlag == 1)
                        actorReady[activeIndex] = false;
                }
            } else
            {
                int roll;
                if ((roll = RandomUtil.randomInt(0, 5)) == 0)
                {
                    // On a roll of 0, an actor with skills[0] set uses a skill: a coin flip picks
                    // runAttackPhase(0) or (1) when both skills are set. With no skill it falls
                    // back to a normal attack on a party slot.
                    if (enemyStats[activeIndex].skills[0] >= 0)
                        if (enemyStats[activeIndex].skills[1] >= 0)
                        {
                            int coin;
                            if ((coin = RandomUtil.randomInt(0, 1)) == 0)
                                actionPhase = 4;
                            else
                                actionPhase = 5;
                        } else
                        {
                            actionPhase = 4;
                        }
                    else
                    {
                        anyActive = 0;
                        for (int idx = 0; idx < partyCount; idx++)
                            if (!enemies[idx].invincible)
                                anyActive = 1;

                        if (anyActive == 0)
                        {
                            actionPhase = 0;
                            actors[activeIndex].posX = basePositions[activeIndex][0];
                            actors[activeIndex].posY = basePositions[activeIndex][1];
                            actorReady[activeIndex] = false;
                            stateTimer = 0;
                            damageShown = 0;
                            attackPhase = 0;
                        } else
                        {
                            cursorIndex = RandomUtil.randomInt(0, partyCount - 1);
                            if (unitAlive[cursorIndex] && !enemies[cursorIndex].invincible)
                            {
                                actionPhase = 2;
                                damageShown = 0;
                            }
                        }
                    }
                } else
                {
                    anyActive = 0;
                    for (int idx = 0; idx < partyCount; idx++)
                        if (!enemies[idx].invincible)
                            anyActive = 1;

                    if (anyActive == 0)
                    {
                        actionPhase = 0;
                        actors[activeIndex].posX = basePositions[activeIndex][0];
                        actors[activeIndex].posY = basePositions[activeIndex][1];
                        actorReady[activeIndex] = false;
                        stateTimer = 0;
                        damageShown = 0;
                        attackPhase = 0;
                    } else
                    {
                        cursorIndex = RandomUtil.randomInt(0, partyCount - 1);
                        if (unitAlive[cursorIndex] && !enemies[cursorIndex].invincible)
                            actionPhase = 2;
                    }
                }
            }
            // damageShown is reset on every exit so the phase chosen here starts at its first
            // sub-step.
            damageShown = 0;
            return;

        case 2: // '\002'
            switch (damageShown)
            {
            case 0: // '\0'
                boolean moved = false;
                boolean reached = false;
                // The approach point is 20 px right of the actor's base, and each frame moves a
                // fifth of the gap; for example hero x 170 and base x 30 give cx 50 and stepX 24.
                int cx = basePositions[activeIndex][0] + 20;
                int cy = basePositions[activeIndex][1] + 1;
                int stepX = (heroPositions[cursorIndex][0] - cx) / 5;
                int stepY = Math.abs(heroPositions[cursorIndex][1] - cy) / 5;
                // Horizontal movement stops 40 px short of the target sprite, and vertical
                // movement stops inside a band of about one step around it; both must hold before
                // the strike starts.
                if (actors[activeIndex].posX + 40 < enemies[cursorIndex].posX)
                    actors[activeIndex].posX += stepX;
                else
                    moved = true;
                if (actors[activeIndex].posY + 1 > enemies[cursorIndex].posY + stepY)
                    actors[activeIndex].posY -= stepY;
                else
                if (actors[activeIndex].posY + 5 < enemies[cursorIndex].posY - stepY)
                    actors[activeIndex].posY += stepY;
                else
                    reached = true;
                if (moved && reached)
                {
                    actors[activeIndex].setAction(0);
                    damageShown = 1;
                    // A random offset is drawn here so each attack sets its own charge threshold
                    // for interception.
                    approachOffset = RandomUtil.randomInt(0, 10);
                }
                break;

            case 1: // '\001'
                // No interception happens when the target has no battle unit, its charge is not
                // above 20 + approachOffset, or its pet cell is frozen; damageShown 5 then strikes
                // the party member directly.
                if (battle.battleUnits[partyIds[cursorIndex]] == null || battle.battleUnits[partyIds[cursorIndex]].charge <= 20 + approachOffset || petSprites[cursorCells[partyIds[cursorIndex]]].frozen)
                {
                    damageShown = 5;
                    break;
                }
                int cell = cursorCells[partyIds[cursorIndex]];
                int cursor = cursorIndex;
                switch (attackPhase)
                {
                case 0: // '\0'
                    // Shows the intercept effect at the pet sprite and starts the prompt timer.
                    spawnEffect(cursorIndex, 7, 0, 0, petSprites[cell].posX, petSprites[cell].posY, true);
                    stateTimer = 0;
                    attackPhase = 1;
                    break;

                case 1: // '\001'
                    stateTimer++;
                    cancelled = true;
                    // Pressing select in time accepts the interception; after more than 10 frames
                    // without it, attackPhase 4 lets the attack go to the party member.
                    if (MainCanvas.keySelect)
                    {
                        MainCanvas.clearKeyStates();
                        attackPhase = 2;
                        cancelled = false;
                    }
                    if (stateTimer > 10)
                    {
                        attackPhase = 4;
                        cancelled = false;
                    }
                    break;

                case 2: // '\002'
                    // The pet takes the hit in place of its owner: its effect sprite is moved to
                    // the owner's spot and the owner steps 30 px right. damageShown 4 later moves
                    // the owner back.
                    petSprites[cell].active = false;
                    effectSprites[cell].posX = enemies[cursor].posX;
                    effectSprites[cell].posY = enemies[cursor].posY;
                    enemies[cursor].posX = enemies[cursor].posX + 30;
                    stateTimer = 0;
                    effectSprites[cell].playAction(4);
                    effectSprites[cell].active = true;
                    attackPhase = 3;
                    break;

                case 3: // '\003'
                    attackPhase = 0;
                    damageShown = 2;
                    break;

                case 4: // '\004'
                    attackPhase = 0;
                    damageShown = 5;
                    break;
                }
                break;

            case 10: // '\n'
                stateTimer++;
                if (stateTimer > 10)
                    damageShown = 4;
                break;

            case 2: // '\002'
                if (actors[activeIndex].sprite.animEnded)
                {
                    spawnEffect(cursorIndex, 5, 10, 1, effectSprites[cursorCells[partyIds[cursorIndex]]].posX, effectSprites[cursorCells[partyIds[cursorIndex]]].posY, true);
                    actors[activeIndex].setAction(0);
                    // The pet's dodge roll uses getDefense of the owner's party id against the
                    // attacker's speed.
                    hitResult = rollOutcome(getDefense(partyIds[cursorIndex]), enemyStats[activeIndex].speed);
                    damageShown = 3;
                }
                break;

            case 3: // '\003'
            {
                // Damage to the pet is the attacker's defense minus the battle unit's attack,
                // clamped by subtractClamped; a hitResult of 2 doubles it, for example 12 becomes
                // 24.
                int damage = subtractClamped(enemyStats[activeIndex].defense, battle.battleUnits[partyIds[cursorIndex]].attack);
                if (hitResult == 1)
                    damage = 0;
                else
                if (hitResult == 2)
                {
                    attackPending = true;
                    shakeActive = true;
                    critFlag = true;
                    actionTimer = 0;
                    damage += damage;
                }
                addMenuItem((new StringBuffer()).append("").append(damage).toString(), hitResult, effectSprites[cursorCells[partyIds[cursorIndex]]].posX, effectSprites[cursorCells[partyIds[cursorIndex]]].posY - 50);
                battle.battleUnits[partyIds[cursorIndex]].hp -= damage;
                // A hit never leaves the pet's battle unit below 1 hp.
                if (battle.battleUnits[partyIds[cursorIndex]].hp <= 0)
                {
                    battle.battleUnits[partyIds[cursorIndex]].hp = 1;
                    cancelled = false;
                }
                // damageShown 10 holds the damage number on screen for 11 frames before the
                // cleanup in damageShown 4.
                damageShown = 10;
                stateTimer = 0;
                break;
            }

            case 4: // '\004'
                effectSprites[cursorCells[partyIds[cursorIndex]]].active = false;
                if (battle.battleUnits[partyIds[cursorIndex]].hp <= 0)
                {
                    petSprites[cursorCells[partyIds[cursorIndex]]].frozen = true;
                    petSprites[cursorCells[partyIds[cursorIndex]]].active = false;
                } else
                {
                    petSprites[cursorCells[partyIds[cursorIndex]]].active = true;
                }
                // Undoes the 30 px shift made when the pet stepped in.
                enemies[cursorIndex].posX = enemies[cursorIndex].posX - 30;
                actionPhase = 0;
                actors[activeIndex].posX = basePositions[activeIndex][0];
                actors[activeIndex].posY = basePositions[activeIndex][1];
                actorReady[activeIndex] = false;
                stateTimer = 0;
                damageShown = 0;
                attackPhase = 0;
                break;

            case 5: // '\005'
                if (actors[activeIndex].sprite.animEnded)
                {
                    enemies[cursorIndex].setAction(7);
                    spawnEffect(cursorIndex, 5, 10, 1, enemies[cursorIndex].posX, enemies[cursorIndex].posY, true);
                    actors[activeIndex].setAction(0);
                    hitResult = rollOutcome(getDefense(partyIds[cursorIndex]), enemyStats[activeIndex].speed);
                    damageShown = 6;
                }
                break;

            case 6: // '\006'
                // Being hit raises the target's fury by 10, or by 20 while effect 7 is active;
                // clampSum caps the total at 100.
                if (findEffect(7, partyIds[cursorIndex]))
                    battle.setFury(partyIds[cursorIndex], clampSum(battle.getFury(partyIds[cursorIndex]), 20, 100));
                else
                    battle.setFury(partyIds[cursorIndex], clampSum(battle.getFury(partyIds[cursorIndex]), 10, 100));
                // Places the hit sprite 5 px right of its home position, giving a recoil.
                enemies[cursorIndex].posX = heroPositions[cursorIndex][0] + 5;
                // Damage is the attacker's defense minus the target's attack power plus its sprite
                // defense, clamped by subtractClamped.
                enemies[cursorIndex].state = subtractClamped(enemyStats[activeIndex].defense, getAttackPower(partyIds[cursorIndex]) + enemies[cursorIndex].defense);
                // With effect 5 active, bonusPercent of the damage is added to rage (capped at
                // getMaxRage) and shown with style 3, 10 px above the damage number; this uses the
                // damage before the dodge or crit change.
                if (findEffect(5, partyIds[cursorIndex]))
                {
                    int damage = enemies[cursorIndex].state * bonusPercent / 100;
                    int rage = clampSum(battle.getRage(partyIds[cursorIndex]), damage, battle.getMaxRage(partyIds[cursorIndex]));
                    battle.setRage(partyIds[cursorIndex], rage);
                    addMenuItem((new StringBuffer()).append("").append(damage).toString(), 3, enemies[cursorIndex].posX, enemies[cursorIndex].posY - 60);
                }
                if (hitResult == 1)
                    enemies[cursorIndex].state = 0;
                else
                if (hitResult == 2)
                {
                    attackPending = true;
                    shakeActive = true;
                    critFlag = true;
                    actionTimer = 0;
                    enemies[cursorIndex].state += enemies[cursorIndex].state;
                }
                addMenuItem((new StringBuffer()).append("").append(enemies[cursorIndex].state).toString(), hitResult, enemies[cursorIndex].posX, enemies[cursorIndex].posY - 50);
                battle.setHp(partyIds[cursorIndex], subtractClamped(battle.getHp(partyIds[cursorIndex]), enemies[cursorIndex].state));
                damageShown = 7;
                break;

            // Waits until the hit animation (action 7) has ended before choosing the pose that
            // follows.
            case 7: // '\007'
                if (enemies[cursorIndex].actionId == 7 && enemies[cursorIndex].sprite.animEnded)
                {
                    if (battle.getHp(partyIds[cursorIndex]) <= 0)
                    {
                        enemies[cursorIndex].setAction(4);
                        unitAlive[cursorIndex] = false;
                    } else
                    if (battle.getHp(partyIds[cursorIndex]) * 10 / 3 <= battle.getMaxHp(partyIds[cursorIndex]))
                        enemies[cursorIndex].setAction(3);
                    else
                        enemies[cursorIndex].setAction(0);
                    actionPhase = 0;
                    actors[activeIndex].posX = basePositions[activeIndex][0];
                    actors[activeIndex].posY = basePositions[activeIndex][1];
                    actorReady[activeIndex] = false;
                    stateTimer = 0;
                    damageShown = 0;
                    attackPhase = 0;
                    // Called after every completed attack on a party member.
                    unlockSkill(8);
                }
                break;
            }
            return;

        case 3: // '\003'
            switch (damageShown)
            {
            case 0: // '\0'
                boolean moved = false;
                boolean reached = false;
                // The same approach as actionPhase 2, but aimed at another actor's home position;
                // when stepX is 0 the horizontal part counts as done at once.
                int x1 = basePositions[cursorIndex][0];
                int y1 = basePositions[cursorIndex][1];
                int cx = basePositions[activeIndex][0] + 20;
                int cy = basePositions[activeIndex][1];
                int stepX = (x1 - cx) / 5;
                int stepY = Math.abs(y1 - cy) / 5;
                if (stepX == 0)
                    moved = true;
                System.out.println((new StringBuffer()).append("------------------------").append(stepX).toString());
                System.out.println(basePositions[cursorIndex][0]);
                System.out.println(basePositions[activeIndex][0]);
                System.out.println();
                System.out.println(actors[activeIndex].posX);
                System.out.println(actors[cursorIndex].posX);
                System.out.println("**************************");
                // Stops 20 px short of the target actor, and vertically within one step of it.
                if (actors[activeIndex].posX + 20 < actors[cursorIndex].posX)
                    actors[activeIndex].posX += stepX;
                else
                    moved = true;
                if (actors[activeIndex].posY > actors[cursorIndex].posY + stepY)
                    actors[activeIndex].posY -= stepY;
                else
                if (actors[activeIndex].posY < actors[cursorIndex].posY - stepY)
                    actors[activeIndex].posY += stepY;
                else
                    reached = true;
                if (moved && reached)
                {
                    actors[activeIndex].setAction(1);
                    damageShown = 1;
                }
                break;

            case 1: // '\001'
                if (actors[activeIndex].actionId == 1 && actors[activeIndex].sprite.animEnded)
                {
                    actors[activeIndex].setAction(0);
                    actors[cursorIndex].setAction(2);
                    // The target actor's dodge roll uses its enemyStats evasion against the
                    // attacker's speed.
                    hitResult = rollOutcome(enemyStats[cursorIndex].evasion, enemyStats[activeIndex].speed);
                    damageShown = 2;
                }
                break;

            case 2: // '\002'
                spawnEffect(cursorIndex, 5, 10, 1, actors[cursorIndex].posX, actors[cursorIndex].posY, false);
                actors[cursorIndex].posX = basePositions[cursorIndex][0] + 5;
                // Damage between actors is the attacker's defense minus the target's magic,
                // clamped by subtractClamped, and is then zeroed or doubled by hitResult like the
                // other strikes.
                actors[cursorIndex].state = subtractClamped(enemyStats[activeIndex].defense, enemyStats[cursorIndex].magic);
                if (hitResult == 1)
                    actors[cursorIndex].state = 0;
                else
                if (hitResult == 2)
                {
                    attackPending = true;
                    shakeActive = true;
                    critFlag = true;
                    actionTimer = 0;
                    actors[cursorIndex].state += actors[cursorIndex].state;
                }
                addMenuItem((new StringBuffer()).append("").append(actors[cursorIndex].state).toString(), hitResult, actors[cursorIndex].posX, actors[cursorIndex].posY - 50);
                // A defeated target is removed here and loses its pending turn, so phase 0 never
                // picks it.
                enemyStats[cursorIndex].maxHp = subtractClamped(enemyStats[cursorIndex].maxHp, actors[cursorIndex].state);
                if (enemyStats[cursorIndex].maxHp <= 0)
                {
                    clearEnemyStatus(cursorIndex);
                    spawnEffect(cursorIndex, 2, 7, 0, actors[cursorIndex].posX, actors[cursorIndex].posY, false);
                    actors[cursorIndex].active = false;
                    actorReady[cursorIndex] = false;
                }
                System.out.println(actors[cursorIndex].actionId);
                System.out.println(actors[cursorIndex].sprite.animEnded);
                if (actors[cursorIndex].actionId == 2 && actors[cursorIndex].sprite.animEnded)
                    actors[cursorIndex].setAction(0);
                damageShown = 3;
                break;

            case 3: // '\003'
                System.out.println(actors[cursorIndex].actionId);
                // The turn ends when the target is defeated or has returned to action 0; until
                // then its hit animation is allowed to finish frame by frame.
                if (enemyStats[cursorIndex].maxHp <= 0)
                {
                    actors[activeIndex].posX = basePositions[activeIndex][0];
                    actors[activeIndex].posY = basePositions[activeIndex][1];
                    actorReady[activeIndex] = false;
                    stateTimer = 0;
                    actionPhase = 0;
                    damageShown = 0;
                    break;
                }
                if (actors[cursorIndex].actionId == 0)
                {
                    actors[activeIndex].posX = basePositions[activeIndex][0];
                    actors[activeIndex].posY = basePositions[activeIndex][1];
                    actorReady[activeIndex] = false;
                    stateTimer = 0;
                    actionPhase = 0;
                    damageShown = 0;
                    break;
                }
                if (actors[cursorIndex].actionId == 2 && actors[cursorIndex].sprite.animEnded)
                    actors[cursorIndex].setAction(0);
                break;
            }
            return;

        case 4: // '\004'
            // Skill branches hand the whole turn to runAttackPhase, which must update actionPhase
            // itself when it is done.
            runAttackPhase(0);
            return;

        case 5: // '\005'
            runAttackPhase(1);
            break;
        }
    }
}
