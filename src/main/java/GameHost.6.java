import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Main game canvas: moves the hero and the sprites, shows dialogue and choices, and runs the scripted
// events of a scene.
public final class GameHost extends Canvas implements Runnable {
	public static boolean paused = false;
	private String[] sayLines = null;
	private String[] sayPages = null;
	private int sayLine = 0;
	private int sayPage = 0;
	public boolean ready;
	private int menuIndex;
	private String[] menuItems;
	public int mapId;
	private int menuTop;
	private static int screenId = 0;
	private int menuCount;
	private String[] infoLines;
	private int menuPage;
	static int lastKey = -1;
	static int heldKey = -1;
	public static int frameCount = 0;
	static boolean keyFire = false;
	static boolean keyLeft = false;
	static boolean keyRight = false;
	static boolean keyUp = false;
	static boolean keyDown = false;
	static boolean keySelect = false;
	private int spriteCount;
	private static int sceneCounter;
	private static int loadCount = 0;
	private static String[] cacheKeys = new String[100];
	private Actor player;
	private Actor[] sprites;
	private boolean patrolLeft;
	private SpriteEntity[] effects;
	private Image backImage;
	private boolean bannerFlag;
	private int swapTemp;
	private int drawOrderCount;
	private int[] drawOrder;
	private int[] visibleKeys;
	private static int tickCounter;
	private int screenWidth;
	private int screenHeight;
	private int mapCols;
	private int mapRows;
	static int fadeAlpha = 0;
	private int animFrame;
	private int animTimer;
	private int startX;
	private int startY;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private boolean menuOpen;
	private boolean blocked;
	private int originX;
	private int originY;
	private int gameTimer;
	private int scrollX;
	private int scrollY;
	private int tileSize;
	private TileMap map;
	private int volume;
	PlayerData playerData;
	private boolean exitRequested;
	private int actionTimer;
	// Entries of {sprite id, frames since it was caught}.
	private int[][] pendingCartoon;
	private int cursorX;
	private int cursorY;
	private int[][] activeSteps;
	private int secondTick;
	private boolean helpText;
	private boolean cutsceneDone;
	private boolean showCg;
	private int cutsceneX;
	private int cutsceneY;
	private boolean timedWaiting;
	private int dialogIndex2;
	private boolean actionWaiting;
	private int choiceMode;
	private boolean autoAdvance;
	private int eventIndex;
	private boolean dragging2;
	private int dragTileX;
	private int dragTileY;
	private final String[] chapterNames;
	private boolean dialogActive;
	public int cgIndex;
	private Image cgImage;
	private int[] eventArgs;
	private SpriteData effect;
	private int stepsRemaining;
	private int choiceKind;
	private int choiceCursor;
	private String[] choiceOptions;
	private String choiceTitle;
	ChapterScript[] chapterScripts;

	private void updateGame() {
		// Per-frame update: sprite movement and AI, the scripted event steps, and the walk to a target tile.
		try {
			int ny;

			if(exitRequested)
			{
				// The screen changes exactly once, on the 11th consecutive frame with
				// exitRequested set; later frames keep counting but never equal 11 again. Clearing
				// exitRequested resets the count.
				actionTimer ++;
				if(actionTimer == 11)
				{
					setScreen(45);
				}
			}
			else
			{
				actionTimer=0;
			}	

			// Only entries that are non-null and active are advanced.
			for (int i = 0; i < sceneCounter; i++) {
				SpriteEntity spriteEntity = this.effects[i];
				if (spriteEntity != null && spriteEntity.active) {
					spriteEntity.sprite.advance();
				} 
			} 

			// Sort the visible sprites by their y position for drawing.
			this.swapTemp = 0;
			this.drawOrderCount = 0;
			// Both arrays are rebuilt each frame at spriteCount length; only the first
			// drawOrderCount entries are meaningful.
			this.drawOrder = new int[this.spriteCount];
			this.visibleKeys = new int[this.spriteCount];
			for (int i = 0; i < this.visibleKeys.length; i++) {
				if (isOnScreen(this.sprites[i])) {
					this.visibleKeys[this.drawOrderCount] = this.sprites[i].posY;
					this.drawOrder[this.drawOrderCount] = i;
					this.drawOrderCount++;
				} 
			} 
			// Exchange sort on posY that swaps key and sprite index together, leaving drawOrder in
			// ascending posY. Equal keys may not keep their original order.
			for (int j = 0; j < this.drawOrderCount; j++) {
				for (int k = j + 1; k < this.drawOrderCount; k++) {
					if (this.visibleKeys[j] > this.visibleKeys[k]) {
						this.swapTemp = this.visibleKeys[j];
						this.visibleKeys[j] = this.visibleKeys[k];
						this.visibleKeys[k] = this.swapTemp;
						this.swapTemp = this.drawOrder[j];
						this.drawOrder[j] = this.drawOrder[k];
						this.drawOrder[k] = this.swapTemp;
					}
				}
			}

			for (int k = 0; k < this.spriteCount; k++) {
				if (this.sprites[k] != null) {
					if (this.sprites[k].active) {
						
						// Moving sprites are left to the scripted-scene loop below, which updates
						// every active sprite.
						if (!this.sprites[k].moving)
							this.sprites[k].update();
							
							
						// burning marks a scripted move: moveY is the direction (0 and 1 change
						// posY by -4 and +4, 2 and 3 change posX by -4 and +4), offsetX/offsetY
						// the start point and moveX the distance. The distance is tested before
						// moving, so a move of 32 from y 100 takes eight steps to y 68 and ends on
						// the ninth frame.
						if (this.sprites[k].burning) {
							if (!this.sprites[k].poisoned) {
								if (this.sprites[k].moveY == 0)
									if (Math.abs(this.sprites[k].posY - this.sprites[k].offsetY) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										// Ending any scripted move clears the shared static paused
										// flag, whichever sprite set it.
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.STATE_ATTACK);
										}
									} else {
										this.sprites[k].posY -= 4;
										if (!this.menuOpen)
											this.sprites[k].setAction(0);
										// While the sprite is attacking, the hero is passed the
										// same direction on each step.
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 0);
									}  
								if (this.sprites[k].moveY == 1) {

									if (Math.abs(this.sprites[k].posY - this.sprites[k].offsetY) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.STATE_HURT);
										}
									} else {

										this.sprites[k].posY += 4;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.DIR_DOWN);

										}
										if (this.sprites[k].attacking)
										
											applySpriteState(this.player, 1);
									}
								}
								if (this.sprites[k].moveY == 2)
									if (Math.abs(this.sprites[k].posX - this.sprites[k].offsetX) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.STATE_DEAD);
										}
									} else {
										this.sprites[k].posX -= 4;
										if (!this.menuOpen)
											this.sprites[k].setAction(Actor.DIR_LEFT);
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 2);
									} 
								if (this.sprites[k].moveY == 3)
									if (Math.abs(this.sprites[k].posX - this.sprites[k].offsetX) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.STATE_IDLE);
										}
									} else {
										this.sprites[k].posX += 4;
										if (!this.menuOpen)
											this.sprites[k].setAction(Actor.DIR_RIGHT);
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 3);
									}  
							}
							else {
								// A poisoned sprite moves the same way but its action is not
								// changed.
								if (this.sprites[k].moveY == 0)
									if (Math.abs(this.sprites[k].posY - this.sprites[k].offsetY) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
									} else {
										this.sprites[k].posY -= 4;
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 0);
									}  
								if (this.sprites[k].moveY == 1) {

									if (Math.abs(this.sprites[k].posY - this.sprites[k].offsetY) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
									} else {

										this.sprites[k].posY += 4;
										if (this.sprites[k].attacking)
										
											applySpriteState(this.player, 1);
									}
								}
								if (this.sprites[k].moveY == 2)
									if (Math.abs(this.sprites[k].posX - this.sprites[k].offsetX) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
									} else {
										this.sprites[k].posX -= 4;
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 2);
									} 
								if (this.sprites[k].moveY == 3)
									if (Math.abs(this.sprites[k].posX - this.sprites[k].offsetX) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
									} else {
										this.sprites[k].posX += 4;
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 3);
									}  
								}
							} 
						if (this.mapId == 0) {
							// On map 0 kinds 69 and 70 cross the screen in turn at 6 pixels a
							// frame, and patrolLeft selects which one moves. When the mover leaves
							// the 0..400 range it goes back to its starting edge and the next
							// mover is picked at random, so the same one may go again.
							if (this.sprites[k].kind == 69 && this.patrolLeft) {
								this.sprites[k].posX -= 6;
								if (this.sprites[k].posX < 0) {
									this.patrolLeft = (GfxUtil.randomInt(0, 1) == 0);
									this.sprites[k].posX = 400;
								} 
							}
							if (this.sprites[k].kind == 70 && !this.patrolLeft) {
								this.sprites[k].posX += 6;
								if (this.sprites[k].posX > 400) {
									this.patrolLeft = (GfxUtil.randomInt(0, 1) == 0);
									this.sprites[k].posX = -62;
								} 
							}

						}
						
						// On map 4 kind 100 paces between x 112 and 400 at 3 pixels a frame,
						// turning by switching between actions 2 and 3.
						if (this.mapId == 4 && this.sprites[k].kind == 100) {
							if (this.sprites[k].actionId == 2) {
								this.sprites[k].posX -= 3;
								if (this.sprites[k].posX < 112)
									this.sprites[k].setAction(3);
							}
							if (this.sprites[k].actionId == 3) {
								this.sprites[k].posX += 3;
								if (this.sprites[k].posX > 400)
									this.sprites[k].setAction(2);
							}
						}
			
					}
					// Kind-60 sprites are handled even while inactive: an active one can be caught
					// by touching the hero, and an inactive one counts frames until it returns.
					// The whole block is frozen while an exit is pending or a scripted scene runs,
					// so neither the chase nor the return timer moves then.
					if(this.sprites[k].kind == 60 && !exitRequested&& !autoAdvance) {
					    Actor actor = this.sprites[k];
					    
					    int hx = actor.posX - player.posX;
					    int hy = actor.posY - player.posY;
					    int distSq = hx * hx + hy * hy;

					   if(actor.kind == 60)
					   {
					    
					    if(actor.active)
					    {
					    	
						    // The point tested is the hero's position minus half its hitbox. A
						    // catch records the sprite, hides it, starts the exit countdown and
						    // saves the hero, all in the same frame.
						    if(actor.collidesWith( player.posX - (player.hitboxW >> 1), player.posY - (player.hitboxH >> 1),player,0) && !this.blocked) {
						    
						     
						    	int chnIdag =  actor.stepX;
						    	int ladvs = actor.frameIndex;
						    	
						    // pendingCartoon grows by exactly one row per catch: the rows are
						    // copied out and back into an array one longer. A row is appended
						    // without checking for an existing row with the same id.
						    if(this.pendingCartoon == null)
						    {
						    	this.pendingCartoon = new int[1][2];
						    	pendingCartoon[0][0] = chnIdag;
						    	pendingCartoon[0][1] = ladvs;
						    	
						    }
						    else
						    {
						    	
						    	int len = pendingCartoon.length;
						    	
						    	int it[][] = new int[len][2];
						    	
						    	for(int i = 0;i < it.length;i++)
						    	{
						    		System.arraycopy(pendingCartoon[i], 0, it[i], 0, 2);
						    	}
						    	
						  
						    	this.pendingCartoon = null;
						    	
						    	this.pendingCartoon = new int[len + 1][2];
						    	
						    	for(int i = 0;i < it.length;i++)
						    	{
						    		System.arraycopy(it[i], 0, pendingCartoon[i], 0, 2);
						    	}
						    	
						    	
						    	this.pendingCartoon[len][0] = chnIdag;
						    	this.pendingCartoon[len][1] = ladvs;
						    	
						    }
						    	
						    	actor.active = false;
						        this.exitRequested = true;
						       
						        this.saveHeroState();

						    }
						    // Within 50 pixels (distance squared under 2500) the sprite chases the
						    // hero at 5 pixels a step, moving only if the next position is free.
						    if (distSq <  50 * 50 && !this.blocked) {
					
		                        {
		                        	
		                        actor.moveStepX = 5;
		                        actor.moveStepY = 5;
		                        }
				                actor.faceTarget(player);
				                if (isPositionFree(actor)) {
				                    actor.applyHeading();
				                }
						    } else {
						        // wander
						     
						    	actor.moveStepX = 2;
						    	actor.moveStepY = 2;
						    	
						        if(actor.spawnDelay == 2)
						        {
						        	
						        	// The start heading is applied only while frameCount is 1;
						        	// steps 16, 23 and 32 reset frameCount to 0.
						        	if(frameCount == 1)
					        	   	{
						        		
						        		actor.heading= 2;
						            	actor.setAction(2);
					        	   	}
						        	
		        	        		      	        	
				                    if (isPositionFree(actor)) {
				                        actor.applyHeading();
				                    } else {
				                    	
				                    	if (actor.heading == 2) {
				                    		
				                        actor.heading = 3;
				                        actor.setAction(3);
				                    	}
				                    	else if(actor.heading == 3)
				                    	{
				                    		actor.heading = 2;
				                            actor.setAction(2);
				                    	}
				                    }
		                        }
		                        
		           
		                        else if(actor.spawnDelay == 1)
		                        {
		                        	
		                        	if(frameCount == 1)
					        	   	{
						        		
		                        		actor.heading = 0;
						            	actor.setAction(0);
					        	   	}
					        	
		        	        		      	        	
				                    if (isPositionFree(actor)) {
				                        actor.applyHeading();
				                    } else {
				                    	
				                    	if (actor.heading == 0) {
				                    		
				                        actor.heading = 1;
				                        actor.setAction(1);
				                    	} else if(actor.heading == 1)
				                    	{
				                    		actor.heading = 0;
				                            actor.setAction(0);
				                    	}
				                    }
		                        
		                        }   
		                        
		                        // Keep the sprite within 30 pixels of its home position.
		                        if (actor.posX > actor.hitOffsetX+30) {
		                            actor.heading = 2;
		                            actor.setAction(2);
		                        }
		                        if (actor.posX < actor.hitOffsetX-30) {
		                            actor.heading = 3;
		                            actor.setAction(3);
		                        }
		                        if (actor.posY > actor.hitOffsetY+30) {
		                            actor.heading = 0;
		                            actor.setAction(0);
		                        }
		                        if (actor.posY < actor.hitOffsetY-30) {
		                            actor.heading = 1;
		                            actor.setAction(1);
		                        }
		                        
						    }
					    }
					    else
					    {
					    	
					    	
					    	// frameIndex counts frames since the catch, and the first row with the
					    	// same id is kept equal to it.
					    	actor.frameIndex++;
					    	
					    
					    	
					    	int chnIdag =  actor.stepX;
					    	int ladvs = actor.frameIndex;
					    	
					    	if(pendingCartoon != null)
					    	{
					    		
					    		for(int w = 0;w < pendingCartoon.length;w++)
					    		{
					    			if(pendingCartoon[w][0] == chnIdag)
					    			{
					    				pendingCartoon[w][1] = ladvs;
					    				break;
					    			}
					    		}
					    		
				
					    	}
					    	
					    	// A caught sprite comes back at its home position after 300 frames.
					    	if(actor.frameIndex > 300)
					    	{
					    		
					    	  actor.frameIndex = 0;	
					    	  actor.active = true;
					    	  actor.posX = actor.hitOffsetX;
					    	  actor.posY = actor.hitOffsetY;
					    	  
					    	  chnIdag = actor.stepX;
					          
					    	  if(pendingCartoon != null)
					    	  {
					    		  
					    		  int j = 0;
					    		  boolean exists = false;
					    		  
					    		  for(j = 0;j < pendingCartoon.length;j++)
					    		  {
					    			  
					    			  if(pendingCartoon[j][0] == chnIdag)
					    			  {
					    				  exists = true;
					    				  break;
					    			  }
					    			  
					    		  }
					    		  
					    		  // Only the first row with a matching id is removed. Rows before
					    		  // j are copied as they are and rows after it shift down by one,
					    		  // so rows A, B, C with j = 1 become A, C. A list that would
					    		  // become empty is set to null, which makes the next catch start
					    		  // a new one-row array.
					    		  if(exists)
					    		  {
					    			  
					    			  if(pendingCartoon.length == 1)
					    			  {
					    				  
					    				  pendingCartoon = null;
					    				  
					    			  }
					    			  else
					    			  {
					    			  
						    			  
						    			  int it[][] = new int[pendingCartoon.length - 1][2];
						    			  
						    			  for(int i = 0;i < it.length;i++)
						    			  {
						    				  
						    				  if(i < j)
						    				  {
						    					  System.arraycopy(pendingCartoon[i], 0, it[i], 0, 2);
						    				  }
						    				  else if(i >= j)
						    				  {
						    					  System.arraycopy(pendingCartoon[i+1], 0, it[i], 0, 2);
						    				  }
						    			
						    			  }
						    			  
						    		
								    	
						    			  pendingCartoon = null;
						    	    	
						    			  pendingCartoon = new int[it.length][2];
								    	
						    			  for(int i = 0;i < pendingCartoon.length;i++)
						    			  {
						    				System.arraycopy(it[i], 0, pendingCartoon[i], 0, 2);
						    			  }
						    			  
					    			  }
					    		  }
					    	  }
					    	  
					    	}
					    	
					    }
					   }
					}
				} 
			}
			
			// In a scripted scene the arrow keys only turn the hero and scroll the view; triggers,
			// hero movement and encounters run only in the else branch.
			if (this.autoAdvance) {
				if (keyLeft) {
					this.player.setDirection((byte) 0);
					paintScroll(0);
				} else if (keyRight) {
					this.player.setDirection((byte) 1);
					paintScroll(1);
				} else if (keyUp) {
					this.player.setDirection((byte) 2);
					paintScroll(2);
				} else if (keyDown) {
					this.player.setDirection((byte) 3);
					paintScroll(3);
				}
			
				// Only the row at eventIndex runs, and nothing runs while dialogActive is set.
				// Each row is {opcode, arg1, arg2, arg3}. A row that does not advance eventIndex
				// here is executed again every frame until something else does; cases 2 and 3 use
				// dragging2 and timedWaiting so their setup runs once.
				if (!this.dialogActive)
					for (int k = 0; k < this.activeSteps.length; k++) {
						if (this.eventIndex == k) {
							switch (this.activeSteps[k][0]) {
							case 0:
								for (int m = 0; m < this.spriteCount; m++) {
									if (this.sprites[m] != null && this.sprites[m].kind == this.activeSteps[k][1]) {
										this.sprites[m].locked = true;
										this.sprites[m].setMode(0);
									}
								}
								startSpriteEvent(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3]);
								break;
							case 1:
								setExtraSprite(this.activeSteps[k][1], this.activeSteps[k][2], true);
								break;
							case 2:
								// Walk the hero to the given position, one tile at a time.
								if (!this.dragging2) {
									this.dragging2 = true;
									this.dragTileX = this.activeSteps[k][1] / 16;
									this.dragTileY = this.activeSteps[k][2] / 16;
									if (this.mapId != 0) {
										this.player.moveStepX = 16;
										this.player.moveStepY = 16;
									} else {
										this.player.moveStepX = 4;
										this.player.moveStepY = 4;
									}
									paused = true;
								}
								break;
							case 3:
								// The step advances once secondTick is greater than the stored
								// length, so an argument of 3 advances when secondTick reaches 4.
								if (!this.timedWaiting) {
									this.timedWaiting = true;
									this.dialogIndex2 = this.activeSteps[k][1];
									this.secondTick = 0;
								}
								break;
							case 4:
								{
									int width = this.activeSteps[k][1];
									int height = this.activeSteps[k][2];
									// View and hero are reset to the origin and then scrolled; the
									// number of scroll calls is width / moveStepX rounded up, e.g.
									// width 100 with step 16 gives 7. moveStepX and moveStepY must
									// be positive or these loops never end.
									this.scrollY = 0;
									this.scrollX = 0;
									this.player.posX = 0;
									this.player.posY = 0;
									this.player.screenX = 0;
									this.player.screenY = 0;
									this.map.mapDirty = true;
									for (int n = 0; n < width; n += this.player.moveStepX)
										paintScroll(3);
									for (int m = 0; m < height; m += this.player.moveStepY)
										paintScroll(1);
									paused = false;
									this.player.heading = 1;
									if (this.autoAdvance)
										this.eventIndex++;
									break;
								}
							case 5:
								for (int m = 0; m < this.spriteCount; m++) {
									if (this.sprites[m] != null && this.sprites[m].kind == this.activeSteps[k][1]) {
										this.sprites[m].setAction(this.activeSteps[k][2]);
									}
								}
								if (this.autoAdvance)
									this.eventIndex++;
								break;
							case 6:
								{
									this.helpText = false;
									// Argument -2 selects a reward from
									// chapterScripts[group].entries[entry], laid out as {type, id,
									// amount}; any other value is the index read from ts.say.
									if (this.activeSteps[k][1] != -2) {
										displayDialog(GfxUtil.readResourceString("/say/ts.say", this.activeSteps[k][1]));
										break;
									}
									int group = this.activeSteps[k][2];
									int entry = this.activeSteps[k][3];
									if (this.chapterScripts[group].entries[entry][0] == 0) {
										// Type 0 adds money, types 2 and 3 add to the bag, types 1
										// and 5 only show a message, and type 4 shows nothing.
										this.playerData.money += this.chapterScripts[group].entries[entry][2];
										displayDialog("\u5f97\u5230" + this.chapterScripts[group].entries[entry][2] + "\u94b1");
										break;
									}
									if (this.chapterScripts[group].entries[entry][0] == 1) {
										displayDialog("\u5f97\u5230" + this.chapterScripts[group].entries[entry][2] + "\u7ecf\u9a8c");
										break;
									}
									if (this.chapterScripts[group].entries[entry][0] == 2) {
										Item item = new Item(this.chapterScripts[group].entries[entry][1],
												this.chapterScripts[group].entries[entry][2]);
										this.playerData.bag.addItem(item.id, item.count);
										displayDialog("\u5f97\u5230" + item.count + "\u4e2a" + item.name);
										break;
									}
									if (this.chapterScripts[group].entries[entry][0] == 3) {
										Equipment equipment = new Equipment(this.chapterScripts[group].entries[entry][1], 0,
												this.chapterScripts[group].entries[entry][2]);
										this.playerData.bag.addEquipment(equipment.id, 0, equipment.count);
										displayDialog("\u5f97\u5230" + equipment.count + "\u4e2a" + equipment.name);
										break;
									}
									if (this.chapterScripts[group].entries[entry][0] != 4
											&& this.chapterScripts[group].entries[entry][0] == 5) {
										// chapterNames is indexed by amount - 1, so the amount
										// here starts at 1.
										displayDialog("\u627e\u5230"
												+ this.chapterNames[this.chapterScripts[group].entries[entry][2] - 1]);
									}
									break;
								}
							case 7:
								placeSprite(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3], true);
								break;
							case 8:
								setSpriteState(this.activeSteps[k][1], this.activeSteps[k][2]);
								break;
							case 9:
								changeMap(this.activeSteps[k][1]);
								break;
							case 10:
								playEffect(this.activeSteps[k][1]);
								break;
							case 11:
								spawnSprite(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3]);
								break;
							case 12:
								// dialogActive stops further steps until it is cleared elsewhere;
								// eventArgs keeps the three arguments for that phase.
								if (this.activeSteps[k][1] == 10 || this.activeSteps[k][1] == 16) {
									fadeAlpha = 255;
								}
								if (this.activeSteps[k][1] == 13) {
									fadeAlpha = 0;
								}
								this.dialogActive = true;
								this.eventArgs[0] = this.activeSteps[k][1];
								this.eventArgs[1] = this.activeSteps[k][2];
								this.eventArgs[2] = this.activeSteps[k][3];
								this.effect = null;
								this.bannerFlag = false;
								break;
							case 13:
								this.choiceKind = this.activeSteps[k][1];
								this.choiceCursor = 0;
								this.choiceOptions = null;
								this.choiceTitle = null;
								// Kinds other than 0 and 1 open menu 40 with choiceTitle and
								// choiceOptions left null.
								switch (this.choiceKind) {
								case 0:
									this.choiceTitle = "\u9009\u62e9";
									this.choiceOptions = new String[4];
									this.choiceOptions[0] = "\u4e00\u5757\u94b1";
									this.choiceOptions[1] = "\u4e00\u5757\u4e00\u89d2\u94b1";
									this.choiceOptions[2] = "\u4e00\u5757\u4e8c\u89d2\u94b1";
									this.choiceOptions[3] = "\u4e8c\u5757\u94b1";
									break;
								case 1:
									this.choiceTitle = "\u662f\u5426\u5e2e\u9152\u9b3c\u9192\u9152\uff1f";
									this.choiceOptions = new String[2];
									this.choiceOptions[0] = "\u662f";
									this.choiceOptions[1] = "\u5426";
									break;
								default:
									break;
								}
								showMenu(40);
								break;
							case 15:
								this.stepsRemaining = this.activeSteps[k][1];
								this.dialogActive = true;
								this.eventArgs[0] = this.activeSteps[k][2];
								this.eventArgs[1] = 0;
								this.eventArgs[2] = 0;
								showMenu(29);
								break;
							case 16:
								this.cutsceneDone = true;
								if (this.autoAdvance) {
									this.eventIndex++;
									frameCount = 0;
								}
								break;
							case 17:
								endEvent();
								break;
							case 18:
								setHelpStep(1);
								this.helpText = true;
								displayDialog(GfxUtil.readResourceString("/say/help.say", this.activeSteps[k][1]));
								break;
							case 19:
								setHelpStep(this.activeSteps[k][1]);
								openHelp(this.activeSteps[k][1]);
								break;
							case 20:
								moveSprite(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3]);
								break;
							case 21:
								moveSpriteTo(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3], false);
								break;
							case 22:
								// Only cgIndex 3 and 9 load a new image; other values keep the
								// previous cgImage.
								if (this.cgIndex == 3) {
									fadeAlpha = 255;
									this.cgImage = GfxUtil.loadImage("/cg/cg4.png");
								}
								if (this.cgIndex == 9) {
									fadeAlpha = 255;
									this.cgImage = GfxUtil.loadImage("/cg/cg5.png");
								}
								this.showCg = true;
								break;
							case 23:
								this.showCg = false;
								if (this.autoAdvance) {
									this.eventIndex++;
									frameCount = 0;
								}
								break;
							case 24:
								startSpriteEvent(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3]);
								break;
							case 25:
								openShop();
								break;
							case 30:
								placeSprite(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3], false);
								break;
							case 31:
								setExtraSprite(this.activeSteps[k][1], this.activeSteps[k][2], false);
								break;
							case 32:
								this.cutsceneDone = true;
								this.cutsceneX = this.activeSteps[k][1];
								this.cutsceneY = this.activeSteps[k][2];
								if (this.autoAdvance) {
									this.eventIndex++;
									frameCount = 0;
								}
								break;
							case 33:
								endEvent();
								break;
							case 34:
								this.helpText = true;
								System.out.println("eAA[i][1]: " + this.activeSteps[k][1]);
								System.out.println("str: "
										+ GfxUtil.readResourceString("/say/rw.say", this.activeSteps[k][1]).length());
								displayDialog(GfxUtil.readResourceString("/say/rw.say", this.activeSteps[k][1]));
								break;
							default:
								break;
							}
						}
					}
			
				for (int i = 0; i < this.spriteCount; i++) {
					if (this.sprites[i] != null && this.sprites[i].active) {

						// When a sprite's effect finishes the waiting state is cleared, but the
						// scene moves on only if that sprite is dead.
						if (this.sprites[i].moving && this.sprites[i].effectSprite != null) {
							if (this.sprites[i].effectSprite.finished) {
								this.sprites[i].moving = false;
								this.actionWaiting = false;
								this.choiceMode = 0;
								if (this.sprites[i].dead && this.autoAdvance)
									this.eventIndex++;
								this.sprites[i].effectSprite = null;
							}
						}
						this.sprites[i].update();
					}
				}
			} else {
				checkTriggers();
				
				if (this.player != null && !this.exitRequested) {
					updateHero();
					handleEncounter();
					handleSpriteCollision();
				}
			}

			if (this.dragging2) {
				// The column is matched before the row; when both match the keys are released, the
				// walk finishes and the step advances.
				ny = this.dragTileX;
				int gli = this.dragTileY;

				if (ny > this.player.posX / this.tileSize) {
					keyDown = true;
				} else if (ny < this.player.posX / this.tileSize) {
					keyUp = true;
				} else {
					keyDown = false;
					keyUp = false;
					if (gli > this.player.posY / this.tileSize) {
						keyRight = true;
					} else if (gli < this.player.posY / this.tileSize) {
						keyLeft = true;
					} else {
						releaseKeys();
						finishWalk();
						if (this.autoAdvance)
							this.eventIndex++;
					}
				}
			}

			if (this.timedWaiting)
				if (this.secondTick > this.dialogIndex2) {
					if (this.autoAdvance)
						this.eventIndex++;
					this.secondTick = 0;
					this.timedWaiting = false;
					this.dialogIndex2 = 0;
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
