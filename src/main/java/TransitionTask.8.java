/*
 * Runs one frame of the player's skill turn in battle as a nested state machine. menuState picks
 * between browsing the skill list, choosing enemy targets and playing the whole cast, choosing
 * ally targets through handleMoveInput, and acknowledging a skill the member cannot pay for.
 * Inside enemy targeting, battleMode steps from choosing targets to the cast, waiting for the
 * effect, applying damage and statuses, waiting for hit reactions, and ending the turn, with
 * attackCount as the cast's sub-step. The skill is always
 * battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset], so those three fields must
 * stay unchanged from confirmation until advanceTurn. Each key flag is cleared as soon as it is
 * read, so one press acts only once.
 */
import javax.microedition.lcdui.Image;

// This class draws and updates the battle HUD, selection menu, hit numbers, effects, and scripted battle sequences.
public final class TransitionTask{

	private int unitCount = 0;
	private int enemyCount = 0;
	private int selectedIndex = 0;				//Team arrangement position being controlled
	private int menuCursor = 0;
	/**
	 * Visible slot of the skill cursor, kept in 0..2 when the list is longer than three; the real
	 * skill index is menuIndex + scrollOffset.
	 */
	private int menuIndex = 0;
	private int actionPhase = 0;
	private int activeIndex = 0;
	private int cursorIndex = 0;
	private int damageShown = 0;
	/**
	 * Rolled once per skill by rollOutcome: 1 zeroes every target's damage and 2 doubles it and
	 * starts the shake flags.
	 */
	private int hitResult = 0;
	/**
	 * Index of the first skill shown; it changes only when the cursor is pushed past slot 0 or
	 * slot 2.
	 */
	private int scrollOffset = 0;
	private int menuState = 0;							//State 0 means hovering in the skill menu; 1 means choosing enemy targets; 2 means choosing ally targets; 3 and 4 mean not enough points for the skill
	private int battleMode = 0;								//State 0 means choosing targets; 1 means casting the spell; 2 means waiting for the effect; 3 means applying damage; 4 means restoring position; 5 ends the turn
	private int attackCount = 0;									//State 0 means starting the cast; 1 means waiting for the cast animation; 2 means staged spell effect; 3, 4 mean extra effect release
	private int subState = 0;
	private int[][] actionQueue = null;
	private int[][] assignments = null;
	private int listLength = 0;
	/**
	 * Copied from the chosen skill; for ally-side skills it is clamped to unitCount.
	 */
	private int targetCount;
	/**
	 * Slots into actors, actorReady, basePositions and enemyStats. Enemy targeting keeps the
	 * entries distinct by re-stepping any that match an earlier entry.
	 */
	private int[] targetIndices = null;
	/**
	 * Set when a cast is confirmed; cast step 0 does nothing until this reads false again.
	 */
	private boolean autoPlay = false;
	private int animFrame = 0;
	private int bannerIndex = 0;
	/**
	 * Name of the confirmed skill; cast steps compare it with fixed strings to choose an extra
	 * effect release.
	 */
	private String message = "";
	private boolean critFlag = false;
	private int actionTimer = 0;
	private boolean battleOver = false;
	private boolean autoTurn = false;
	private boolean shakeActive = false;
	private boolean attackPending = false;
	private int[] actionIds = new int[]{ 2,3,14,5,4,6 };
	/**
	 * Set to -120 whenever the skill cursor moves left or right.
	 */
	private int animOffset = 0;
	private CommandText battle = null;
	private GameHost game = null;
	/**
	 * Each entry's maxHp is lowered by every hit and read as remaining HP; at 0 or below the
	 * target falls in battleMode 4.
	 */
	private Enemy[] enemyStats = null;
	/**
	 * Indexed by selectedIndex; the acting member's cast, hurt and fallen poses are played through
	 * it, and its hp feeds the damage formula.
	 */
	private Actor[] enemies = null;
	private Actor[] petSprites = null;
	private int[] cursorCells = null;
	/**
	 * Target sprites indexed by targetIndices; state carries the damage number for the current
	 * hit.
	 */
	private Actor[] actors = null;
	private static final int[][] effectPositions = new int[][]{ {180,160},{170,195},{180,240} };
	/**
	 * Six fixed points that the staged effect in cast step 2 walks through, one every two frames.
	 */
	private static final int[][] hitPositions = new int[][]{ {29,160},{29,206},{76,122},{76,235},{125,160},{125,209} };
	/**
	 * Home coordinates; each hit shifts a target 5 pixels left of its x and battleMode 4 puts it
	 * back.
	 */
	private int[][] basePositions = null;
	private int[][] attackPositions = null;
	/**
	 * Maps an arrangement position to the member id that battle queries (getMp, getSp, getHp,
	 * getLuck, attack range) expect.
	 */
	private int[] partyIds = null;
	private boolean[] unitAlive = null;						//Cleared once the member at this position has fallen or finished acting this turn
	/**
	 * True while an enemy slot can be targeted; cleared when its HP reaches 0, and the ready count
	 * in battleMode 3 is taken from it.
	 */
	private boolean[] actorReady = null;
	private int[] damageTotals = null;
	private SpriteData bannerAnimation = null;
	private Image[] images = null;
	private int stateTimer = 0;									//Acts as a frame counter during actions
	private int decorFrame = 0;
	private int actionCounter = 0;
	private int blinkInterval = 3;
	/**
	 * Three blink intervals, 9 with the default interval of 3.
	 */
	private int blinkLimit = blinkInterval * 3;

	private void handleInput(){
	  	switch(menuState){
	  		case 0:
	  	// Left moves the cursor one slot; at slot 0 the list scrolls up one skill if it can, and
	  	// the cursor stays at 0.
	  	if(GameHost.keyLeft){GameHost.clearKeyStates();
		  		menuIndex--;
		  		if(menuIndex < 0){if(scrollOffset > 0)scrollOffset--;menuIndex = 0;}
		  		animOffset = -120;
		  	}
	  	if(GameHost.keyRight){GameHost.clearKeyStates();
		  		menuIndex++;
		  		// With more than three skills the cursor stays on slot 2 and the list scrolls
		  		// instead. With listLength 5: slot 2 at offset 0 gives 3+0<5, so offset becomes 1
		  		// (skill 3); next gives 3+1<5, offset 2 (skill 4); next gives 3+2=5, so nothing
		  		// scrolls.
		  		if(listLength > 2){
		  		if(menuIndex > 2){
		  			if((menuIndex + scrollOffset) < listLength){scrollOffset++;menuIndex = 2;}
		  			else{menuIndex = 2;}
		  		}
		  		}else{
		  			if(menuIndex > listLength - 1){menuIndex = listLength - 1;}
		  		}
		  		animOffset = -120;
		  	}
	  	if(GameHost.keyUp){GameHost.clearKeyStates();

		  	}
	  	if(GameHost.keyDown){GameHost.clearKeyStates();

		  	}
	  	if(GameHost.keySelect){GameHost.clearKeyStates();
	  	// Read before the cost check so both cost branches build targetIndices with the same
	  	// count.
	  	targetCount = battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].targetCount;
	  	// costType 0 charges MP and costType 1 charges SP; a short balance sends the menu to state
	  	// 3 or 4 instead of targeting.
	  	if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].costType == 0){
	  		if(battle.getMp(partyIds[selectedIndex]) >= battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].cost){
	  		if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].targetSide == 0){
	  			menuState = 1;
	  			// Each entry starts at its own index and goes through findNextAvailable with
	  			// actorReady and enemyCount. If it equals an earlier entry it is bumped by one and
	  			// passed through again, so several targets cover different enemies.
	  			targetIndices = null;targetIndices = new int[targetCount];
	  			for(int a=0;a < targetIndices.length;a++){
	  				targetIndices[a] = a;
	  				targetIndices[a] = findNextAvailable(actorReady,targetIndices[a], enemyCount);
	  				for(int b=0;b < a;b++){
		  				if(targetIndices[a] == targetIndices[b]){
		  					targetIndices[a]++;
		  					targetIndices[a] = findNextAvailable(actorReady, targetIndices[a], enemyCount);
		  				}
	  				}
	  				}
	  		}else{
	  			// Ally targets are not filtered by actorReady; they simply take positions
	  			// 0..targetCount-1.
	  			menuState = 2;targetIndices = null;if(targetCount > unitCount){targetCount = unitCount;}
	  			targetIndices = new int[targetCount];
	  			for(int a=0;a < targetIndices.length;a++){targetIndices[a] = a;}
	  		}
	  		battleMode = 0;
	  		}else{
	  			menuState = 3;
	  			battleMode = 0;
	  		}
	  	}else if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].costType == 1){
	  		if(battle.getSp(partyIds[selectedIndex]) < battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].cost){
	  			menuState = 4;
	  		}else{
	  			if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].targetSide == 0){
	  			menuState = 1;
	  			targetIndices = null;targetIndices = new int[targetCount];
	  			for(int a=0;a < targetIndices.length;a++){
	  				targetIndices[a] = a;
	  				targetIndices[a] = findNextAvailable(actorReady,targetIndices[a], enemyCount);
	  				for(int b=0;b < a;b++){
		  				if(targetIndices[a] == targetIndices[b]){
		  					targetIndices[a]++;
		  					targetIndices[a] = findNextAvailable(actorReady, targetIndices[a], enemyCount);
		  				}
	  				}
	  				}
	  			}else{
	  			menuState = 2;targetIndices = null;if(targetCount > unitCount){targetCount = unitCount;}
	  			targetIndices = new int[targetCount];
	  			for(int a=0;a < targetIndices.length;a++){targetIndices[a] = a;}
	  		}
	  		}
	  		battleMode = 0;
	  	}
	  	}
	  	// Leaves the skill list through enterState(1) with the cursor reset; the return skips the
	  	// rest of this frame.
	  	if(GameHost.keyBack){
	  		GameHost.clearKeyStates();
	  		menuIndex = 0;
	  		enterState(1);

	  		return;
	  	}
	  	break;
	  		case 1:
	  			// A shorthand for this; the targeting code below reads fields through it.
	  			TransitionTask t = this;
	  			switch(battleMode){
	  				case 0:
	  				// Every target steps back together and is passed through findPrevAvailable.
	  				// Any entry that lands on an earlier one steps again, so a group keeps its
	  				// spacing instead of merging.
	  				if(GameHost.keyLeft){GameHost.clearKeyStates();
					  	for(int a=0;a < t.targetIndices.length;a++){
						  	t.targetIndices[a]--;
						  	t.targetIndices[a] = t.findPrevAvailable(t.actorReady,t.targetIndices[a], t.enemyCount);
						  	for(int b=0;b < a;b++){
								if(t.targetIndices[a] == t.targetIndices[b]){
									t.targetIndices[a]--;
									t.targetIndices[a] = t.findPrevAvailable(t.actorReady, t.targetIndices[a], t.enemyCount);
								}
						  	}
					  	}
  					}
  					if(GameHost.keyRight){GameHost.clearKeyStates();
					  	for(int a=0;a < t.targetIndices.length;a++){
						  	t.targetIndices[a]++;
						  	t.targetIndices[a] = t.findNextAvailable(t.actorReady,t.targetIndices[a], t.enemyCount);
						  	for(int b=0;b < a;b++){
								if(t.targetIndices[a] == t.targetIndices[b]){
									t.targetIndices[a]++;
									t.targetIndices[a] = t.findNextAvailable(t.actorReady, t.targetIndices[a], t.enemyCount);
								}
						  	}
					  	}
  					}
  					// Confirms the targets. The banner animation restarts with the skill name, and
  					// the cast begins at step 0 of battleMode 1.
  					if(GameHost.keySelect || GameHost.keyFire){GameHost.clearKeyStates();
  						applyStatusDelta();
  						autoPlay = true;
  						bannerAnimation.message = true;
						bannerAnimation.setAction(0);
						animFrame = 0;
						bannerIndex = selectedIndex;
						message = battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].name;
  						battleMode = 1;
  						attackCount = 0;
  					}
  					// Goes back to the skill list with the same skill still highlighted; the
  					// targets are rebuilt on the next confirm.
  					if(GameHost.keyBack){GameHost.clearKeyStates();
				   	  	menuState = 0;
				   	  	battleMode = 0;
				   	  	menuCursor = 0;
				   	  	return;
				   	  	}
		  					break;
	  				case 1:
	  					switch(attackCount){
	  						case 0:
	  							// The caster plays action 2 and resetEffect starts its cast effect
	  							// only once autoPlay is false again.
	  							if(autoPlay == false){
	  								enemies[selectedIndex].setAction(2);
	  								enemies[selectedIndex].invincible = false;
	  								resetEffect(8,partyIds[selectedIndex]);
	  								battleMode = 1;
	  								attackCount = 1;
	  							}
		  					break;
	  						case 1:
	  							// When the cast pose ends, the caster's pose follows its HP. At 0
	  							// or below it shows the fallen pose and loses its turn slot. At or
	  							// below 30 percent (maxHp 200 gives 60) it shows action 3,
	  							// otherwise idle.
	  							if(enemies[selectedIndex].sprite.finished){
	  								if(battle.getHp(partyIds[selectedIndex]) <= 0){
	  									enemies[selectedIndex].setAction(4);
	  									unitAlive[selectedIndex] = false;
	  								}else if(battle.getHp(partyIds[selectedIndex]) <= battle.getMaxHp(partyIds[selectedIndex])*3/10){enemies[selectedIndex].setAction(3);}else{enemies[selectedIndex].setAction(0);}
	  								if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].targetCount > 1){battleOver = true;}
	  								// Five-target skills are drawn at fixed screen points; the
	  								// others get one effect on each target's own position.
	  								if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].targetCount == 5){//Five-target skills play their effect at fixed positions
	  									if(message.equals("\u51e4\u51f0\u91cd\u751f")){for(int a=0;a < targetIndices.length;a++){spawnEffect(targetIndices[a], 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, effectPositions[0][0],effectPositions[0][1],false);}
				   	  					}else{
				   	  	  				spawnEffect(0, 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, hitPositions[0][0],hitPositions[0][1],false);
				   	  	  				stateTimer = 0;
				   	  	  				attackCount = 2;}
	  								}else{
	  									for(int a=0;a < targetIndices.length;a++){
	  										spawnEffect(targetIndices[a], 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, actors[targetIndices[a]].posX,actors[targetIndices[a]].posY,false);
	  									}
	  								}
	  								// The three named skills stay in the cast for further releases
	  								// through step 3. Every other skill goes straight to waiting
	  								// for the effect, and this overrides the step set just above.
	  								if(message.equals("\u51e4\u51f0\u91cd\u751f") || message.equals("\u7075\u77f3\u975e\u7389") || message.equals("\u7384\u51b0\u5492")){actionCounter = 0;attackCount = 3;}else{stateTimer = 0;attackCount = 0;
	  								battleMode = 2;}
	  							}
	  							//falls through to release the effect on the targets
	  						case 3:
	  							if(enemies[selectedIndex].sprite.finished){
	  								for(int a=0;a < targetIndices.length;a++){spawnEffect(targetIndices[a], 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, actors[targetIndices[a]].posX,actors[targetIndices[a]].posY,false);}
	  								// Only the member at position 0 gets the fourth release for
	  								// the three named skills.
	  								if((message.equals("\u51e4\u51f0\u91cd\u751f") || message.equals("\u7075\u77f3\u975e\u7389") || message.equals("\u7384\u51b0\u5492")) && selectedIndex == 0){attackCount = 4;}else{stateTimer = 0;battleMode = 2;attackCount = 0;}
	  							}
		  					break;
	  						case 2:
	  							// Frames 2, 4, 6 and 8 spawn the effect at hitPositions 1 to 4;
	  							// from frame 10 the last point is used and the cast moves on.
	  							stateTimer++;
	  							if(stateTimer == 2){
	  								spawnEffect(0, 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, hitPositions[1][0],hitPositions[1][1],false);
	  							}else if(stateTimer == 4){
	  								spawnEffect(0, 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, hitPositions[2][0],hitPositions[2][1],false);
	  							}else if(stateTimer == 6){
	  								spawnEffect(0, 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, hitPositions[3][0],hitPositions[3][1],false);
	  							}else if(stateTimer == 8){
	  								spawnEffect(0, 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, hitPositions[4][0],hitPositions[4][1],false);
	  							}else if(stateTimer >= 10){
	  								spawnEffect(0, 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, hitPositions[5][0],hitPositions[5][1],false);
	  								attackCount = 0;
	  								battleMode = 2;
	  								stateTimer = 0;
	  							}
		  					break;
	  						case 4:
	  							// Last release on every target before waiting for the effect
	  							// animation.
	  							if(enemies[selectedIndex].sprite.finished){
	  								for(int a=0;a < targetIndices.length;a++){spawnEffect(targetIndices[a], 3, battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant, actors[targetIndices[a]].posX,actors[targetIndices[a]].posY,false);}
	  								stateTimer = 0;
	  								attackCount = 0;
	  								battleMode = 2;
	  							}
		  					break;
	  					}
	  					break;
	  				case 2:
	  					// Waits until the skill's effect animation is done. Then each target plays
	  					// its hurt action with effect 10 one pixel lower, and multi-target skills
	  					// set the shake flags (the camera shake only for SP skills).
	  					if(isAnimationDone(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectId,battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].effectVariant)){
	  						for(int a=0;a < targetIndices.length;a++){
	  						actors[targetIndices[a]].setAction(2);
	  						spawnEffect(targetIndices[a], 5, 10, 0, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY + 1,false);
	  						}
	  						if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].targetCount > 1){if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].costType == 1){shakeActive = true;}attackPending = true;critFlag=true;actionTimer = 0;}
	  						hitResult = rollOutcome(0,battle.getLuck(partyIds[selectedIndex]));
	  						battleMode = 3;
	  					}
		  					break;
	  				case 3:
	  					// b counts enemies still ready. Target entries at a position of b or
	  					// higher are skipped, so with 2 enemies left a 3-target skill hits only
	  					// its first two entries.
	  					int b = 0;
	  					for(int a=0;a < actorReady.length;a++){if(actorReady[a])b++;}
	  					for(int a=0;a < targetCount;a++){
	  						if(a >= b)continue;//Do not apply if there is no such person
	  						actors[targetIndices[a]].posX = basePositions[targetIndices[a]][0] - 5;
	  						// Damage is c times (100 + caster hp) times power, divided by 100
	  						// twice; for example c=50, hp=20, power=150 gives 90 before defence.
	  						// d, the target's magic, is the defence passed to subtractClamped;
	  						// statusType 4 lowers it by statusValue percent.
	  						int c = RandomUtil.randomInt(battle.getMinAttack(partyIds[selectedIndex]), battle.getMaxAttack(partyIds[selectedIndex]));
	  						int d = 0;
	  						if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].statusType == 4){d = enemyStats[targetIndices[a]].magic*(100 - battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].statusValue)/100;}else{d = enemyStats[targetIndices[a]].magic;}
	  						actors[targetIndices[a]].state = subtractClamped(c*(100 + enemies[selectedIndex].hp)*battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].power/100/100,d);
	  						// Status types 1 to 3 each pass the matching resistance and 1000 to
	  						// RandomUtil.chance. When it returns false, the status lands: old
	  						// status cleared, statusValue stored in attack, speed or level, and
	  						// effect 12 played.
	  						if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].statusType == 1){
	  							if(!RandomUtil.chance(enemyStats[targetIndices[a]].resistances[0],1000)){clearEnemyStatus(targetIndices[a]);actors[targetIndices[a]].attack = battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].statusValue;spawnEffect(targetIndices[a], 4, 12, 2, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY + 1,false);}
	  						}else if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].statusType == 2){
	  							// Defence is set to 30 percent of this hit's damage (60 gives 18),
	  							// taken before any doubling below.
	  							if(!RandomUtil.chance(enemyStats[targetIndices[a]].resistances[1],1000)){clearEnemyStatus(targetIndices[a]);actors[targetIndices[a]].speed = battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].statusValue;actors[targetIndices[a]].defense = actors[targetIndices[a]].state*30/100;spawnEffect(targetIndices[a], 4, 12, 1, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY + 1,false);}
	  						}else if(battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].statusType == 3){
	  							if(!RandomUtil.chance(enemyStats[targetIndices[a]].resistances[2],1000)){clearEnemyStatus(targetIndices[a]);actors[targetIndices[a]].level = battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset].statusValue;spawnEffect(targetIndices[a], 4, 12, 0, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY + 1,false);}
	  						}
	  						// Outcome 1 cancels the damage and 2 doubles it after the status step,
	  						// so a zero hit still shows "0".
	  						if(hitResult == 1){actors[targetIndices[a]].state = 0;}else if(hitResult == 2){attackPending = true;shakeActive = true;critFlag=true;actionTimer = 0;actors[targetIndices[a]].state+=actors[targetIndices[a]].state;}
	  						// The final number comes off the target's HP and floats 50 pixels
	  						// above it, and hitResult is passed along for its display.
	  						enemyStats[targetIndices[a]].maxHp = subtractClamped(enemyStats[targetIndices[a]].maxHp, actors[targetIndices[a]].state);
	  						addMenuItem(actors[targetIndices[a]].state + "", hitResult, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY - 50);
	  					}
	  					// Any visible target whose hurt action has already finished goes back to
	  					// idle; hidden or idle targets are left alone.
	  					for(int a=0;a < targetCount;a++){
	  						if(actors[targetIndices[a]].actionId == 0 || actors[targetIndices[a]].images == false)continue;
	  						if(actors[targetIndices[a]].sprite.finished){
	  						actors[targetIndices[a]].setAction(0);
	  					}
	  					}
	  					battleMode = 4;
		  					break;
	  				case 4:
	  					// pend stays 0 only when every visible target's hurt animation has
	  					// finished. Until then this mode repeats each frame and positions are not
	  					// restored.
	  					int pend = 0;
	  					for(int a=0;a < targetCount;a++){
	  						if(actors[targetIndices[a]].actionId == 0 || actors[targetIndices[a]].images == false)continue;
	  						if(actors[targetIndices[a]].sprite.finished){
	  						actors[targetIndices[a]].setAction(0);
	  						}else{pend = 1;}
	  					}
	  					if(pend == 0){
	  						for(int a=0;a < targetCount;a++){
	  							actors[targetIndices[a]].posX = basePositions[targetIndices[a]][0];
	  						}
	  						for(int a=0;a < targetCount;a++){
	  					   	// While game.cgIndex is 5 a target at 0 HP is raised back to 1, so it
	  					   	// cannot fall.
	  					   	if(enemyStats[targetIndices[a]].maxHp <= 0 && game.cgIndex == 5){enemyStats[targetIndices[a]].maxHp = 1;}
		  					   	// A fallen target plays effect 7, is hidden and leaves actorReady,
		  					   	// so later targeting and ready counts skip it.
		  					   	if(enemyStats[targetIndices[a]].maxHp <= 0){
		  					   		clearEnemyStatus(targetIndices[a]);
		  					   	spawnEffect(targetIndices[a], 2, 7, 0, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY,false);
		  					   	actors[targetIndices[a]].images = false;
		  					   	actorReady[targetIndices[a]] = false;
		  					   	}
	  					   }
	  					stateTimer = 0;
	  					battleMode = 5;
	  					}
		  					break;
	  				case 5:
	  					// Marks this member as done for the turn, hands control to advanceTurn and
	  					// reopens the skill list for the next member.
	  					unitAlive[selectedIndex] = false;
	  					advanceTurn(selectedIndex, true);
	  			  	    menuState = 0;
	  			  	    battleMode = 0;
		  					break;
	  			}

	  		break;
	  		case 2:handleMoveInput();break;
	  		case 3:
	  			// Up and Down are consumed without effect; confirming goes back to the skill list.
	  			if(GameHost.keyUp){GameHost.clearKeyStates();
			  	}if(GameHost.keyDown){GameHost.clearKeyStates();
			  	}if(GameHost.keySelect || GameHost.keyFire){GameHost.clearKeyStates();
			  		menuState = 0;
			  		battleMode = 0;
			  		return;
			  	}
	  		break;
	  		case 4:
	  			// Same acknowledgement for a skill short on SP; confirming returns to the skill
	  			// list.
	  			if(GameHost.keyUp){GameHost.clearKeyStates();
			  	}if(GameHost.keyDown){GameHost.clearKeyStates();
			  	}if(GameHost.keySelect || GameHost.keyFire){GameHost.clearKeyStates();
			  		menuState = 0;
			  		battleMode = 0;
			  	}
	  		break;
	  	}
	}
}
