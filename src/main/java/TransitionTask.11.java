/*
 * Runs a turn-based battle screen and is stepped once per frame by its owner. updateBattleRound
 * pays out the battle's rewards once: gold, random item drops, quest kill counts, experience,
 * level-ups and pet growth. It then runs a timed fade that waits for a key and sets gameState to
 * 9. applyActionEffect applies the selected inventory item to one actor slot. runAiStep drives
 * automatic turns: it picks an actor, then a magic or melee action, then animates the strike. All
 * methods share partyIds, enemies and unitAlive, which are parallel arrays indexed by actor slot.
 */
import javax.microedition.lcdui.Image;

public final class TransitionTask {
	// AI turn phases
	private static final int AI_PICK_TARGET = 0;
	private static final int AI_PICK_SKILL = 1;
	private static final int AI_MAGIC = 2;
	private static final int AI_ATTACK = 3;

	/**
	 * Divisor for shared experience and the bound for random melee targets, so it must be at least
	 * 1 when rewards or AI steps run.
	 */
	private int unitCount = 0;

	/**
	 * Bound for the random enemyStats index chosen for AI magic; must be at least 1.
	 */
	private int enemyCount = 0;

	private int targetIndex = 0;

	private int menuCursor = 0;

	private int menuIndex = 0;

	private int actionPhase = 0;

	private int activeIndex = 0;

	private int cursorIndex = 0;

	private int damageShown = 0;

	private int hitResult = 0; // 1 = no damage, 2 = critical (double damage)

	private int scrollOffset = 0;

	private int battleMode = 0;

	/**
	 * Current AI phase, always one of the AI_ constants.
	 */
	private int actionPhase2 = 0;

	/**
	 * Step inside AI_ATTACK: 0 approach, 1 strike, 2 settle, 3 finish; it is reset to 0 when
	 * entering AI_MAGIC or AI_ATTACK.
	 */
	private int subState = 0;

	/**
	 * Actor slot currently acting under AI control.
	 */
	private int activeIndex2 = 0;

	/**
	 * Holds the AI's chosen target index: a party slot for AI_ATTACK, or an enemyStats index for
	 * AI_MAGIC.
	 */
	private int gameTimer = 0;

	private byte battleState = 0;

	/**
	 * Loot rows of {itemId, count}; unfilled rows hold -1 in both columns.
	 */
	private int[][] actionQueue = null;

	private int queueSize = 0;

	private int goldEarned = 0;

	private int assignCount = 0;

	/**
	 * Rows of {actorSlot, spriteId0, spriteId1} for actors whose level changed; sized for three
	 * actors.
	 */
	private int[][] assignments = null;

	private int[] targetIndices = null;

	private boolean autoPlay = false;

	private boolean critFlag = false;

	private int actionTimer = 0;

	private Image spriteSheet = null;

	private boolean battleOver = false;

	private boolean autoTurn = false;

	private boolean shakeActive = false;

	private boolean attackPending = false;

	private int[] actionIds = { 2, 3, 14, 5, 4, 6 };

	/**
	 * Set to 9 once the post-battle fade has fully run out.
	 */
	private int gameState = -1;

	private CommandText battle = null;

	private GameHost game = null;

	private Enemy[] enemyStats = null;

	private Actor[] enemies = null;

	private Actor[] petSprites = null;

	/**
	 * Fixed pool of 100; projectileCount marks how many leading slots are in use, and some of
	 * those may be null.
	 */
	private Actor[] projectiles = new Actor[100];

	private int projectileCount = 0;

	private Actor cursorSprite = null;

	/**
	 * Item id pools by enemy level band: level / 30 of 0 picks the first row, 1 the second, and 2
	 * or more the last.
	 */
	private static final int[][] skillGroups = { { 0, 1, 3, 4, 5 },
			{ 6, 7, 8, 9, 10 }, { 11, 12, 13 } };

	private int[][] heroPositions = null; // Home screen positions of the party actors

	/**
	 * Maps each actor slot to the id passed to the battle getters and setters.
	 */
	private int[] partyIds = null;

	/**
	 * Per-slot flag meaning the actor still has to act this round; it is cleared when the AI picks
	 * the slot or the actor dies.
	 */
	private boolean[] unitAlive = null;

	private int[] cooldowns = null;

	private int[] damageTotals = null;

	private Image[] frameImages;

	private Image[] images;

	private int stateTimer;

	private int blinkInterval = 3;

	/**
	 * Computed once at construction as 9; later changes to blinkInterval do not update it.
	 */
	private int blinkLimit = blinkInterval * 3;

	/**
	 * Fade progress, advanced 60 per frame: 240 marks the end of the first ramp and 480 ends the
	 * screen.
	 */
	private int auxCounter = 0;

	private boolean endPending = false;

	private boolean fadeActive = false;

	/**
	 * One-shot trigger: while true, the next updateBattleRound computes all rewards and then
	 * clears it.
	 */
	private boolean isRetreating = false;

	private boolean fadeDone = false;

	private int expEarned = 0;

	private int rowIndex = 0;

	/**
	 * Number of active pets that gained at least one level in this payout.
	 */
	private int bonusCount = 0;

	/**
	 * The reward block runs only on the frame isRetreating is set; every call, including that one,
	 * then checks projectiles and advances the fade.
	 */
	private void updateBattleRound() {
		if (isRetreating) {
			int i = 0;
			goldEarned = 0;
			actionQueue = null;
			actionQueue = new int[10][2];
			queueSize = 0;

			for (i = 0; i < actionQueue.length; i++) {
				actionQueue[i][0] = -1;
				actionQueue[i][1] = -1;
			}

			// Gold is the plain sum of every enemy's goldDrop, with no sharing between actors.
			for (i = 0; i < enemyStats.length; i++) {
				goldEarned += (enemyStats[i].goldDrop);
			}

			battle.gold += goldEarned;

			// Random item drops, picked from the group matching the enemy's level band
			for (i = 0; i < enemyStats.length; i++) {
				// Each enemy rolls separately, so several drops can come from one battle.
				if (GfxUtil.chance(20, 100)) {
					int k = 0, l = 0;

					// The band is enemy level / 30. For example, level 45 gives 1 and uses group
					// 1, while level 95 gives 3 and falls to group 2. l is then reused as a random
					// index within that group.
					l = (enemyStats[i].level / 30);

					if ((enemyStats[i].level / 30) == 0) {
						k = 0;
						l = GfxUtil.randomInt(0, (skillGroups[0].length) - 1);
					} else if (l == 1) {
						k = 1;
						l = GfxUtil.randomInt(0, (skillGroups[1].length) - 1);
					} else {
						k = 2;
						l = GfxUtil.randomInt(0, (skillGroups[2].length) - 1);
					}

					boolean isNew = true;

					// A repeat of an item already queued raises its count instead of taking a new
					// row.
					for (int j1 = 0; j1 < queueSize; j1++) {
						if (actionQueue[j1][0] == skillGroups[k][l]) {
							actionQueue[j1][1] = (actionQueue[j1][1] + 1);
							isNew = false;
							break;
						}
					}

					if (isNew) {
						actionQueue[queueSize][0] = skillGroups[k][l];
						actionQueue[queueSize][1] = 1;
						queueSize++;
					}
				}
			}

			if (queueSize > 0) {
				for (i = 0; i < actionQueue.length; i++) {
					// Only the first row can be replaced. On cgIndex 27 and mapId 17, if
					// randomInt(0, 60) exceeds 10, that row becomes item 17 with a count of 1.
					if ((i == 0)
							&& (GfxUtil.randomInt(0, 60) > 10)
							&& ((game.cgIndex) == 27)
							&& ((game.mapId) == 17)) {
						actionQueue[0][0] = 17;
						actionQueue[0][1] = 1;
					}
					// All ten rows are handed to inventory.addItem, so unfilled rows pass their -1
					// values.
					battle.inventory.addItem(actionQueue[i][0],
							actionQueue[i][1]);
				}

			}

			// Quest tracking: each referenced chapter script at stage 1 and not yet done counts
			// every defeated enemy whose typeId matches, stopping at its target.
			if (game.extraData != null) {
				for (i = 0; i < game.extraData.length; i++) {
					if ((((game.chapterScripts[game.extraData[i][0]]).stage) == 1)
							&& (!(game.chapterScripts[game.extraData[i][0]]).done)) {
						for (int i1 = 0; i1 < enemyStats.length; i1++) {

							if (((((game.chapterScripts[game.extraData[i][0]].enemyIndex)) == enemyStats[i1].typeId) && (((game.chapterScripts[game.extraData[i][0]].progress)) < ((game.chapterScripts[game.extraData[i][0]].target))))) {

								game.chapterScripts[game.extraData[i][0]].progress++;
							}
						}
					}
				}

			}

			for (i = 0; i < enemies.length; i++) {
				// Stores the level before any level-up, so the check at 326 can tell which actors
				// leveled.
				enemies[i].level = (battle.getLevel(partyIds[i]));

				// Only living actors get MP regeneration and experience.
				if ((battle.getHp(partyIds[i])) > 0) {
					int i2 = 0;
					// Restores 20% of max MP, capped at the maximum. For example, max 50 and
					// current 45 give 45 + 10 = 55, which is capped to 50.
					i2 = (battle.getMaxMp(partyIds[i]) * 20) / 100;
					i2 = (battle.getMp(partyIds[i]) + i2);
					i2 = (i2 > (battle.getMaxMp(partyIds[i]))) ? (battle.getMaxMp(partyIds[i]))
							: i2;
					battle.setMp(partyIds[i], i2);

					enemies[i].expGain = 0;
					expEarned = 0;

					for (int k1 = 0; k1 < enemyStats.length; k1++) {
						// An enemy at or above the actor's level gives base plus 10% of base per
						// level of difference: base 40, enemy level 12 and actor level 10 give 8 +
						// 40 = 48. More than 7 levels below gives 5% (2), and 1 to 7 below gives
						// 10% (4).
						if ((enemyStats[k1].level) >= (battle.getLevel(partyIds[i]))) {
							enemies[i].expGain += ((10) * ((enemyStats[k1].level) - (battle.getLevel(partyIds[i]))) * ((enemyStats[k1].baseExp)) / 100)
									+ ((enemyStats[k1].baseExp));

							expEarned += ((10) * ((enemyStats[k1].level) - (battle.getLevel(partyIds[i]))) * ((enemyStats[k1].baseExp)) / 100)
									+ ((enemyStats[k1].baseExp));
						} else if (((battle.getLevel(partyIds[i]))
								- (enemyStats[k1].level) > 7)) {
							enemies[i].expGain += (5 * ((enemyStats[k1].baseExp)) / 100);

							expEarned += (5 * ((enemyStats[k1].baseExp)) / 100);
						} else if ((((battle.getLevel(partyIds[i]))
								- (enemyStats[k1].level) <= 7) && ((battle
								.getLevel(partyIds[i])) > (enemyStats[k1].level)))) {
							enemies[i].expGain += (10 * ((enemyStats[k1].baseExp)) / 100);

							expEarned += (10 * ((enemyStats[k1].baseExp)) / 100);
						}
					}

					// The sum is split by integer division over unitCount, dropping any remainder.
					enemies[i].expGain = ((enemies[i].expGain) / unitCount);
					expEarned = ((enemies[i].expGain) / unitCount);
					enemies[i].expCarry = (enemies[i].expGain);
					// Level up as long as the gained experience fills the bar
					for (int level = battle.getLevel(partyIds[i]); (((battle
							.getExp(partyIds[i])) + ((enemies[i].expCarry)) >= (battle
							.getExpNeeded(partyIds[i])))); level++) {
						enemies[i].expCarry = ((enemies[i].expCarry) - ((battle
								.getExpNeeded(partyIds[i])) - ((battle
								.getExp(partyIds[i])))));
						battle.setLevel(partyIds[i], level + 1);
						battle.setHp(partyIds[i],
								(battle.getMaxHp(partyIds[i])));
						battle.setMp(partyIds[i],
								(battle.getMaxMp(partyIds[i])));
						battle.setExp(partyIds[i], 0);
					}

					battle.setExp(partyIds[i],
							((battle.getExp(partyIds[i])) + ((enemies[i].expCarry))));
				}
			}

			if (petSprites != null) {
				for (i = 0; i < petSprites.length; i++) {
					if (petSprites[i].active) {
						// Pets use the same per-enemy formula and the same unitCount split, but
						// the gain is stored in mood.
						petSprites[i].petExpGain = 0;

						for (int j = 0; j < enemyStats.length; j++) {
							if ((enemyStats[j].level) >= ((battle.pets[petSprites[i].petIndex].level))) {
								petSprites[i].petExpGain += ((10)
										* ((enemyStats[j].level) - ((battle.pets[petSprites[i].petIndex].level)))
										* ((enemyStats[j].baseExp)) / 100)
										+ ((enemyStats[j].baseExp));
							} else if (((battle.pets[petSprites[i].petIndex].level))
									- (enemyStats[j].level) > 7) {
								petSprites[i].petExpGain += (5 * ((enemyStats[j].baseExp)) / 100);
							} else if ((((battle.pets[petSprites[i].petIndex].level))
									- (enemyStats[j].level) <= 7)
									&& (((battle.pets[petSprites[i].petIndex].level)) > (enemyStats[j].level))) {
								petSprites[i].petExpGain += (10 * ((enemyStats[j].baseExp)) / 100);
							}

						}

						petSprites[i].petExpGain = ((petSprites[i].petExpGain) / unitCount);
						battle.pets[petSprites[i].petIndex].mood += (petSprites[i].petExpGain);
						// Recorded before the loop so the old level stays available after any
						// level-ups.
						petSprites[i].lastLevel = (battle.pets[petSprites[i].petIndex].level);
						// Several levels can be gained at once; each step subtracts that level's
						// expForNextLevel and recomputes stats through the calc methods.
						while (((battle.pets[petSprites[i].petIndex].mood) >= (battle.pets[petSprites[i].petIndex]
								.expForNextLevel()))) {
							petSprites[i].leveledUp = true;
							battle.pets[petSprites[i].petIndex].mood -= (battle.pets[petSprites[i].petIndex]
									.expForNextLevel());
							battle.pets[petSprites[i].petIndex].level++;
							battle.pets[petSprites[i].petIndex].maxHp = (battle.pets[petSprites[i].petIndex]
									.calcHp());
							battle.pets[petSprites[i].petIndex].attack = (battle.pets[petSprites[i].petIndex]
									.calcDefense());
							battle.pets[petSprites[i].petIndex].speed = (battle.pets[petSprites[i].petIndex]
									.calcSpeed());
							battle.pets[petSprites[i].petIndex].luck = (battle.pets[petSprites[i].petIndex]
									.calcLuck());
						}
					}
				}

			}

			assignCount = (bonusCount = (rowIndex = 0));
			assignments = new int[3][3];
			int k = 0;

			// Compares the stored pre-reward level with the current one to queue actors that
			// leveled, together with their two sprite ids.
			for (k = 0; k < enemies.length; k++) {
				if ((enemies[k].level) != (battle.getLevel(partyIds[k]))) {
					assignments[assignCount][0] = k;
					int[] spriteIds = battle.getSpriteIds(partyIds[k]);
					assignments[assignCount][1] = spriteIds[0];
					assignments[assignCount][2] = spriteIds[1];
					assignCount++;
				}
			}

			if (petSprites != null) {
				for (int l = 0; l < petSprites.length; l++) {
					if ((petSprites[l].active) && (petSprites[l].leveledUp))
						bonusCount++;
				}
			}

			menuIndex = 0;
			// Cleared so the payout is never repeated on later frames.
			isRetreating = false;
		}

		boolean allDone = true;

		// Type 4 projectiles are switched off outright; any other active projectile holds back the
		// fade.
		for (int k1 = 0; k1 < projectileCount; k1++)
			if (projectiles[k1] != null)
				if ((projectiles[k1].type) == 4) {
					projectiles[k1].active = false;
				} else {
					if (projectiles[k1].active)
						allDone = false;
				}

		if (allDone) {
			fadeActive = true;
			// The first ramp takes 4 frames (4 × 60 = 240). At 240 it unpauses and waits for
			// select or fire, staying clamped at 240 on later frames.
			if (!fadeDone) {
				GameHost.paused = true;
				auxCounter += 60;
				if (auxCounter >= 240) {
					auxCounter = 240;
					endPending = true;
					GameHost.paused = false;
				}
			}

			// The key press starts the second ramp and pauses the host again.
			if ((endPending) && ((GameHost.keySelect) || (GameHost.keyFire))) {
				GameHost.clearKeyStates();
				fadeDone = true;
				endPending = false;
				GameHost.paused = true;
			}

			// The second ramp goes from 240 to 480 in 4 more frames, then resets the fade flags
			// and moves to state 9.
			if (fadeDone) {
				auxCounter += 60;
				if (auxCounter >= 480) {
					auxCounter = 0;
					fadeActive = false;
					fadeDone = false;
					auxCounter = 0;
					gameState = 9;
				}
			}
		}
	}

	/**
	 * The parameter is used as the actor slot, and the item is inventory.drugs[menuIndex +
	 * scrollOffset]. Effect types other than 0, 1, 2 and 6 do nothing.
	 */
	private void applyActionEffect(int cost) {
		if (battle.inventory.drugs[(menuIndex + scrollOffset)].effectType == 0) {
			if ((battle.getHp(partyIds[cost])) > 0) {
				// The amount is max × percent / 100 + flat, passed through clampSum with max HP as
				// the limit. damage records the new HP minus the old, so it shows the gain that
				// took effect. For example, max 200, 25% and +10 give 60.
				enemies[cost].damage = (clampSum((battle.getHp(partyIds[cost])),
						(((battle.getMaxHp(partyIds[cost]))
								* ((battle.inventory.drugs[(menuIndex + scrollOffset)].hpPercent))
								/ 100 + ((battle.inventory.drugs[(menuIndex + scrollOffset)].hpFlat)))),
						(battle.getMaxHp(partyIds[cost]))))
						- (battle.getHp(partyIds[cost]));

				battle.setHp(
						partyIds[cost],
						(clampSum((battle.getHp(partyIds[cost])),
								(((battle.getMaxHp(partyIds[cost]))
										* ((battle.inventory.drugs[(menuIndex + scrollOffset)].hpPercent))
										/ 100 + ((battle.inventory.drugs[(menuIndex + scrollOffset)].hpFlat)))),
								(battle.getMaxHp(partyIds[cost])))));

				battle.setMp(
						partyIds[cost],
						(clampSum((battle.getMp(partyIds[cost])),
								(((battle.getMaxMp(partyIds[cost]))
										* ((battle.inventory.drugs[(menuIndex + scrollOffset)].mpPercent))
										/ 100 + ((battle.inventory.drugs[(menuIndex + scrollOffset)].mpFlat)))),
								(battle.getMaxMp(partyIds[cost])))));

				// The pose uses 30% of max HP with integer math: max 200 gives a threshold of 60,
				// and HP above it chooses action 0, otherwise action 3.
				if ((battle.getHp(partyIds[cost])) > (battle
						.getMaxHp(partyIds[cost])) * 3 / 10)
					enemies[cost].setAction(0);
				else
					enemies[cost].setAction(3);
			}
		} else if ((battle.inventory.drugs[(menuIndex + scrollOffset)].effectType) == 1) {
			// Rage is on a 0 to 100 scale, so the percent is taken of 100 and the limit passed to
			// clampSum is 100.
			enemies[cost].damage = (clampSum((battle.getRage(partyIds[cost])),
					(100
							* ((battle.inventory.drugs[(menuIndex + scrollOffset)].ragePercent)) / 100 + ((battle.inventory.drugs[(menuIndex + scrollOffset)].rageFlat))),
					100)) - (battle.getRage(partyIds[cost]));

			battle.setRage(
					partyIds[cost],
					(clampSum((battle.getRage(partyIds[cost])),
							(100
									* ((battle.inventory.drugs[(menuIndex + scrollOffset)].ragePercent))
									/ 100 + ((battle.inventory.drugs[(menuIndex + scrollOffset)].rageFlat))),
							100)));
		} else if ((battle.inventory.drugs[(menuIndex + scrollOffset)].effectType) == 2) {
			// Here hpPercent acts as a selector: the slot's cooldown is zeroed only when it equals
			// hpPercent + 1.
			if ((cooldowns[cost]) == ((battle.inventory.drugs[(menuIndex + scrollOffset)].hpPercent + 1))) {
				cooldowns[cost] = 0;
			}
		} else if ((battle.inventory.drugs[(menuIndex + scrollOffset)].effectType) == 6) {
			// Same HP and MP formula as type 0 but without the HP > 0 guard, so it also applies to
			// a slot at zero HP.
			enemies[cost].damage = (clampSum((battle.getHp(partyIds[cost])),
					(((battle.getMaxHp(partyIds[cost]))
							* ((battle.inventory.drugs[(menuIndex + scrollOffset)].hpPercent))
							/ 100 + ((battle.inventory.drugs[(menuIndex + scrollOffset)].hpFlat)))),
					(battle.getMaxHp(partyIds[cost])))) - (battle
					.getHp(partyIds[cost]));

			battle.setHp(
					partyIds[cost],
					(clampSum((battle.getHp(partyIds[cost])),
							(((battle.getMaxHp(partyIds[cost]))
									* ((battle.inventory.drugs[(menuIndex + scrollOffset)].hpPercent))
									/ 100 + ((battle.inventory.drugs[(menuIndex + scrollOffset)].hpFlat)))),
							(battle.getMaxHp(partyIds[cost])))));

			battle.setMp(
					partyIds[cost],
					(clampSum((battle.getMp(partyIds[cost])),
							(((battle.getMaxMp(partyIds[cost]))
									* ((battle.inventory.drugs[(menuIndex + scrollOffset)].mpPercent))
									/ 100 + ((battle.inventory.drugs[(menuIndex + scrollOffset)].mpFlat)))),
							(battle.getMaxMp(partyIds[cost])))));

			if ((battle.getHp(partyIds[cost])) > (battle
					.getMaxHp(partyIds[cost])) * 3 / 10)
				enemies[cost].setAction(0);
			else
				enemies[cost].setAction(3);
		}
	}

	/**
	 * Called once per frame. Each phase does a small piece of work and returns, so one actor's
	 * automatic turn spans many frames.
	 */
	private void runAiStep() {
		int choice = 0;

		switch (actionPhase2) {
		case AI_PICK_TARGET:
			boolean found = false;

			// Takes the first slot still flagged and alive, and clears its flag right away so it
			// cannot be picked twice this round.
			for (choice = 0; choice < enemies.length; choice++)
				if ((unitAlive[choice])
						&& ((enemies[choice].hp) > 0)) {
					activeIndex2 = choice;
					unitAlive[choice] = false;
					found = true;
					break;
				}

			if (found)
				actionPhase2 = AI_PICK_SKILL;
			else {
				// Nobody is left to act: the AI fields are reset and enterState(0) leaves the
				// automatic round.
				activeIndex2 = 0;
				gameTimer = 0;
				actionPhase2 = AI_PICK_TARGET;
				enterState(0);
				return;
			}
			break;

		case AI_PICK_SKILL:
			// A roll of 0 out of 0..5 tries magic with a random enemyStats entry. Any other roll
			// tries a melee target. An unusable pick leaves the phase unchanged, so it is retried
			// next frame.
			choice = GfxUtil.randomInt(0, 5);

			if (choice == 0) {
				gameTimer = GfxUtil.randomInt(0, (enemyCount) - 1);

				if ((enemyStats[gameTimer].mp) > 0) {
					actionPhase2 = AI_MAGIC;
					subState = 0;
				}
			} else {
				gameTimer = GfxUtil.randomInt(0, (unitCount) - 1);

				// A melee target must be alive and must not be the acting slot.
				if (((battle.getHp(partyIds[gameTimer])) > 0)
						&& (gameTimer != activeIndex2)) {
					actionPhase2 = AI_ATTACK;
					subState = 0;
				}

				int i = 0;
				for (int j = 0; j < enemies.length; j++)
					if ((battle.getHp(partyIds[j])) > 0)
						i++;

				// With only one living slot there is nothing valid to strike, so this overrides
				// any pick and returns to target selection.
				if (i == 1) {
					unitAlive[activeIndex2] = false;
					actionPhase2 = AI_PICK_TARGET;
				}

			}

			break;

		case AI_MAGIC:
			updateMagicAttack(activeIndex2, gameTimer);
			break;

		case AI_ATTACK:
			int step = (subState);
			int attacker = (activeIndex2);
			int target = gameTimer;

			switch (step) {

			case 0:
				// Walk the attacker up to the target
				boolean reachedX = false;
				boolean reachedY = false;
				int stepX = 0;
				int stepY = 0;

				// Each step is one fifth of the distance, aimed at 20 px right of the target. For
				// example, attacker x 200 and target x 100 give (200 - 120) / 5 = 16.
				stepX = (heroPositions[attacker][0] - (heroPositions[target][0] + 20)) / 5;

				stepY = Math.abs((heroPositions[attacker][1]) - (heroPositions[target][1]))
						/ 5;

				if ((enemies[attacker].posX) > ((enemies[target].posX) + 20))
					enemies[attacker].posX -= stepX;
				else
					reachedX = true;

				if ((enemies[attacker].posY) > ((heroPositions[target][1]) + stepY))
					enemies[attacker].posY -= stepY;
				else {
					if ((enemies[attacker].posY) < ((heroPositions[target][1]) - stepY))
						enemies[attacker].posY += stepY;
					else
						reachedY = true;
				}

				// The movement check runs a second time against the target's live position, so the
				// attacker can move two steps per frame.
				if (((enemies[attacker].posX) > (enemies[target].posX + 20)))
					enemies[attacker].posX -= stepX;
				else
					reachedX = true;

				if (((enemies[attacker].posY) > (enemies[target].posY + stepY)))
					enemies[attacker].posY -= stepY;
				else if ((enemies[attacker].posY) < ((enemies[target].posY) - stepY))
					enemies[attacker].posY += stepY;
				else
					reachedY = true;

				// Once both axes are reached, it waits 6 frames, then snaps the target, starts
				// attack animation 1 and rolls the hit outcome from target defense against
				// attacker luck.
				if ((reachedX) && (reachedY)) {
					stateTimer++;
					if (stateTimer > 5) {
						enemies[target].posX = (heroPositions[target][0] - 5);
						enemies[attacker].setAction(1);
						subState = 1;
						hitResult = 0;
						stateTimer = 0;
						hitResult = rollOutcome((getDefense(partyIds[target])),
								(battle.getLuck(partyIds[attacker])));
					}
				}
				break;

			case 1:
				// Party id 0 strikes when its sprite's attacking value is 2, and can strike again
				// on effectSprite with a fresh outcome roll. Other actors strike only on
				// effectSprite.
				if ((partyIds[attacker]) == 0) {
					if ((enemies[attacker].sprite.attacking) == 2) {
						enemies[target].setAction(7);
						spawnEffect(target, 5, 10, 1, enemies[target].posX,
								enemies[target].posY,  true);
						int roll = GfxUtil.randomInt(
								battle.getMinAttack(partyIds[attacker]),
								battle.getMaxAttack(partyIds[attacker]));
						// The roll is scaled by attackBonus percent, then reduced by the target's
						// getAttackPower plus defenseBonus. For example, roll 50 with bonus 20
						// gives 60; minus 15 gives 45, and a critical doubles it to 90.
						enemies[target].damage = (subtractClamped(
								(roll * (100 + (enemies[attacker].attackBonus))) / 100,
								(getAttackPower((partyIds[target]))
										+ (enemies[target].defenseBonus))));

						if (((hitResult == 1)))
							enemies[target].damage = 0;
						else if (hitResult == 2) {
							shakeActive = true;
							attackPending = true;
							critFlag = true;
							actionTimer = 0;
							enemies[target].damage += (enemies[target].damage);
						}

						// Shows the damage number 50 px above the target.
						addMenuItem((new StringBuffer().append("")
								.append((enemies[target].damage)).toString()),
								(hitResult), (enemies[target].posX),
								(enemies[target].posY - 50));

						battle.setHp(
								partyIds[target],
								(subtractClamped((battle.getHp(partyIds[target])),
										(enemies[target].damage))));
					}

					// A miss skips to settling. Otherwise the step stays at 1 until effectSprite
					// is set.
					if (((hitResult == 1)))
						subState = 2;
					else {
						if ((enemies[attacker].sprite.effectSprite)) {
							enemies[target].setAction(7);
							spawnEffect(target, 5, 10, 1, enemies[target].posX,
									enemies[target].posY,  true);
							hitResult = rollOutcome((getDefense(partyIds[target])),
									(battle.getLuck(partyIds[attacker])));

							int roll = GfxUtil
									.randomInt(battle
											.getMinAttack(partyIds[attacker]),
											(battle.getMaxAttack(partyIds[attacker])));
							enemies[target].damage = (subtractClamped(
									(roll * (100 + (enemies[attacker].attackBonus))) / 100,
									(getAttackPower((partyIds[target]))
											+ (enemies[target].defenseBonus))));

							if (((hitResult == 1)))
								enemies[target].damage = 0;
							else if (hitResult == 2) {
								shakeActive = true;
								attackPending = true;
								critFlag = true;
								actionTimer = 0;
								enemies[target].damage += (enemies[target].damage);
							}

							addMenuItem((new StringBuffer().append("")
									.append((enemies[target].damage)).toString()),
									(hitResult), (enemies[target].posX),
									(enemies[target].posY - 50));

							battle.setHp(
									partyIds[target],
									(subtractClamped(
											(battle.getHp(partyIds[target])),
											(enemies[target].damage))));

							subState = 2;
						}
					}
				} else if ((enemies[attacker].sprite.effectSprite)) {
					enemies[target].setAction(7);
					spawnEffect(target, 5, 10, 1, enemies[target].posX,
							enemies[target].posY,  true);

					int roll = GfxUtil.randomInt(battle.getMinAttack(partyIds[attacker]),
							battle.getMaxAttack(partyIds[attacker]));
					enemies[target].damage = (subtractClamped(
							(roll * (100 + (enemies[attacker].attackBonus))) / 100,
							(getAttackPower((partyIds[target]))
									+ (enemies[target].defenseBonus))));

					if (((hitResult == 1)))
						enemies[target].damage = 0;
					else if (hitResult == 2) {
						shakeActive = true;
						attackPending = true;
						critFlag = true;
						actionTimer = 0;
						enemies[target].damage += (enemies[target].damage);
					}

					addMenuItem((new StringBuffer().append("")
							.append((enemies[target].damage)).toString()),
							(hitResult), (enemies[target].posX),
							(enemies[target].posY - 50));

					battle.setHp(
							partyIds[target],
							(subtractClamped((battle.getHp(partyIds[target])),
									(enemies[target].damage))));

					subState = 2;
				}
				break;

			case 2:
				stateTimer++;
				// Waits 3 frames. Then a dead target gets the down pose and loses its turn, and an
				// actor at or below 30% HP gets pose 3. The attacker returns home.
				if (stateTimer > 2) {
					if ((battle.getHp(partyIds[target])) <= 0) {
						enemies[target].setAction(4);
						unitAlive[target] = false;
					} else if ((battle.getHp(partyIds[target])) <= (battle
							.getMaxHp(partyIds[target])) * 3 / 10)
						enemies[target].setAction(3);

					if ((battle.getHp(partyIds[attacker])) <= (battle
							.getMaxHp(partyIds[attacker])) * 3 / 10)
						enemies[attacker].setAction(3);
					else
						enemies[attacker].setAction(0);

					enemies[attacker].posX = (heroPositions[attacker][0]);
					enemies[attacker].posY = (heroPositions[attacker][1]);

					stateTimer = 0;
					subState = 3;
				}
				break;

			case 3:
				menuIndex = 0;
				subState = 0;
				actionPhase2 = AI_PICK_TARGET;
				// The attacker is marked as having acted, and advanceTurn runs before the next
				// frame picks a new actor.
				unitAlive[attacker] = false;
				advanceTurn(attacker, true);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

}
