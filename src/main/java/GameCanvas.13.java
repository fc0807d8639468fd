/*
 * Draws and steps the canvas's timed screen effects, fade transitions, task-progress entries and
 * party status panels. drawEffect runs one step of the effect chosen by its argument on each call,
 * tracks progress in eventCount and the static bounceOffset, and calls endEffect when that effect
 * is done. drawFadeTransition works the same way, but waits for advanceRequested before it calls
 * finishFade. Task entries are Buttons in actors2, rebuilt from animTable rows, searched by
 * findUnitIndex and described by describeUnit. loadStatusImages must run before drawRoleStatus,
 * which reads the images it caches.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private byte phase;
	private int cursor;
	private int alpha;
	private int lastMode;
	private int offsetX = 0;
	private int offsetY = 0;
	private int stepCount;
	/**
	 * Step counter shared by the multi-step effects and drawFadeTransition; each effect reads it
	 * from whatever value it holds, and resetAnim sets it back to 0.
	 */
	private int eventCount;
	private boolean cuePending = false;
	public int stage;
	private Image background;
	/**
	 * Only indices 1 and 2 are read here, as the x and y where positioned effects are drawn; they
	 * are added to offsetX and offsetY except in effect 15.
	 */
	private int[] cueValues;
	/**
	 * One-shot animation of the running effect; it is created on first use and set to null once
	 * finished, so the next effect builds its own.
	 */
	private Animation pendingEvent;
	private Animation fireSprite;
	private Sprite[] fireParticles;
	private int lastTileRow;
	private int cameraTileX = 0;
	public int chapter;
	private String[] clearPendingB;
	private int choiceIndex;
	private String[] labels2;
	private int lineIndex;
	/**
	 * Static level that the fade steps ramp between 0 and 255 in steps of 5, 10 or 15, each of
	 * them calling drawFadeBand in the same step.
	 */
	static int bounceOffset;
	static int currentMode = -1;
	static int subState = -1;
	/**
	 * Zeroed before each timed hold; the holds here wait until it exceeds a threshold such as 10
	 * or 20, and this code never increments it.
	 */
	public static int pendingAction = 0;
	private iApp app;
	private static Image[] images = new Image[100];
	static boolean backKeyDown = false;
	static boolean flagK = false;
	static boolean cancelPressed = false;
	static boolean anyKeyHeld = false;
	private Sprite mainSprite;
	private Actor[] actors;
	private boolean advanceRequested;
	private boolean overlayShown;
	private boolean overlayFull;
	private int transitionStyle;
	PlayerData gameData;
	public static int globalCounter;
	private boolean active2;
	private int cameraOffsetY;
	private Image[] cgImages;
	private int cgOffset;
	Button[] actors2;
	/**
	 * Each row supplies the second Button constructor argument at index 0 and a saved count at
	 * index 2; rebuildUnits reads and writes both.
	 */
	private int[][] animTable;
	/**
	 * Key/value rows kept by setPair, with one row per distinct key in column 0.
	 */
	public int[][] collisionGrid;
	private Image[] glowImages;
	private Image[] roleIcons;
	private Image nameImage;
	private Image barImage;
	private Image[] selectorImages;

	/**
	 * Runs one step of the effect selected by effectType per call, drawing over the whole 240 by
	 * 270 area or at cueValues[1], cueValues[2]; type 0 and unlisted types draw nothing.
	 */
	private void drawEffect(Graphics graphics, int effectType) {
		Util.resetClip(graphics);
		switch (effectType) {
		case 0: {
			return;
		}
		case 1: {	// 黑屏并 结束效果
			Util.resetClip(graphics);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 270);
			// Type 1 ends on its first call, leaving one black frame.
			this.endEffect();
			break;
		}
		case 2: {	//白屏
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 270);
			break;
		}
		case 3: {	//左右抖动
			// eventCount 0, 2, ... 10 move left by 2 and 1, 3, ... 11 move right, so twelve calls
			// cancel out and offsetX ends where it started; the twelfth call, which raises
			// eventCount to 12, also ends the effect.
			if (this.eventCount % 2 == 0) {
				offsetX -= 2;
			} else {
				offsetX += 2;
			}
			this.eventCount++;
			if (this.eventCount > 11) {
				this.endEffect();
				return;
			}
			break;
		}
		case 4: {
			// Scrolls cameraOffsetY by +5 until it is at least 50 when stage is non-zero,
			// otherwise by -4 until it is at most 83; case 9 moves the other way with limits 0 and
			// 143.
			if (stage != 0) {
				this.cameraOffsetY += 5;
				if (this.cameraOffsetY >= 50) {
					this.endEffect();
					return;
				}
				break;
			} else {
				this.cameraOffsetY -= 4;
				if (this.cameraOffsetY <= 83) {
					this.endEffect();
					return;
				}
				break;
			}
		}
		case 5: {
			// Alternates black and white fills and ends on the eleventh call, when eventCount
			// passes 10.
			if (this.eventCount % 2 == 0) {
				graphics.setColor(0);
			} else {
				graphics.setColor(16777215);
			}
			graphics.fillRect(0, 0, 240, 270);
			this.eventCount++;
			if (this.eventCount > 10) {
				this.endEffect();
				return;
			}
			break;
		}
		case 6: {
			// Cases 6, 7, 8, 11, 12 and 22 share this pattern: build the animation on first use,
			// draw and advance one frame per call, then end the effect and drop the animation once
			// it reports finished.
			if (this.pendingEvent == null) {
				(this.pendingEvent = new Animation("/spr/heixf.sprite",
						"/spr/heixf.png")).setSequence(0);
			}
			this.pendingEvent.drawAt(graphics, this.offsetX + this.cueValues[1],
					this.offsetY + this.cueValues[2]);
			this.pendingEvent.advance();
			if (this.pendingEvent.finished) {
				this.endEffect();
				this.pendingEvent = null;
				return;
			}
			break;
		}
		case 7: {
			if (this.pendingEvent == null) {
				this.pendingEvent = new Animation("/spr/flash.sprite",
						"/spr/flash.png");
			}
			this.pendingEvent.drawAt(graphics, this.offsetX + this.cueValues[1],
					this.offsetY + this.cueValues[2]);
			this.pendingEvent.advance();
			if (this.pendingEvent.finished) {
				this.endEffect();
				this.pendingEvent = null;
				return;
			}
			break;
		}
		case 8: {
			if (this.pendingEvent == null) {
				(this.pendingEvent = new Animation("/spr/jg.sprite",
						"/spr/jg.png")).setSequence(0);
			}
			this.pendingEvent.drawAt(graphics, this.offsetX + this.cueValues[1],
					this.offsetY + this.cueValues[2]);
			this.pendingEvent.advance();
			if (this.pendingEvent.finished) {
				this.endEffect();
				this.pendingEvent = null;
				return;
			}
			break;
		}
		case 9: {
			if (stage != 0) {
				this.cameraOffsetY -= 5;
				if (this.cameraOffsetY <= 0) {
					this.endEffect();
					return;
				}
				break;
			} else {
				this.cameraOffsetY += 4;
				if (this.cameraOffsetY >= 143) {
					this.endEffect();
					return;
				}
				break;
			}
		}
		case 10: {
			// bounceOffset falls by 10 per call and the effect ends at 0 or below; from 255 that
			// takes 26 calls (255 - 250 = 5 is still above 0).
			this.drawFadeBand(graphics, 0, 0, 0, 240, 270);
			if ((bounceOffset -= 10) <= 0) {
				this.endEffect();
				return;
			}
			break;
		}
		case 11: {
			if (this.pendingEvent == null) {
				(this.pendingEvent = new Animation("/battle/effect/11.sprite",
						"/battle/effect/11.png")).setSequence(2);
			}
			this.pendingEvent.drawAt(graphics, this.offsetX + this.cueValues[1],
					this.offsetY + this.cueValues[2]);
			this.pendingEvent.advance();
			if (this.pendingEvent.finished) {
				this.endEffect();
				this.pendingEvent = null;
				break;
			}
			break;
		}
		case 12: {
			if (this.pendingEvent == null) {
				(this.pendingEvent = new Animation("/battle/act/effect.sprite", "/battle/act/effect.png")).setSequence(22);
			}

			this.pendingEvent.drawAt(graphics, this.offsetX + this.cueValues[1],
					this.offsetY + this.cueValues[2]);
			this.pendingEvent.advance();
			if (this.pendingEvent.finished) {
				this.endEffect();
				this.pendingEvent = null;

				break;
			}
			break;
		}
		case 13: {
			this.drawFadeBand(graphics, 0, 0, 0, 240, 270);
			// Reverse of case 10: the level rises by 10 per call and the effect ends at 255 or
			// more, so from 0 the 26th call (260) ends it.
			if ((bounceOffset += 10) >= 255) {
				this.endEffect();
				return;
			}
			break;
		}
		case 14: {
			// Title card: eventCount 0 fades in by 15 per call, 1 holds until pendingAction passes
			// 20, and 2 fades out; from 0 the level reaches 255 after 17 calls and the 18th call
			// moves on.
			if (this.chapter == 41
					&& (this.eventCount == 0 || this.eventCount == 1 || this.eventCount == 2)) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 270);
				graphics.setColor(16777215);
				graphics.drawString("《魔剑仙侠传》终!", 120, 113, 17);
				this.drawFadeBand(graphics, 0, 0, 0, 240, 270);
				if (this.eventCount == 0) {
					if (bounceOffset < 255) {
						bounceOffset += 15;
					} else {
						bounceOffset = 255;
						pendingAction = 0;
						++this.eventCount;
					}
				}

				if (this.eventCount == 1 && pendingAction > 20) {
					++this.eventCount;
				}

				if (this.eventCount == 2) {
					if (bounceOffset > 0) {
						bounceOffset -= 15;
					} else {
						bounceOffset = 0;
						this.active2 = false;
						// Chapter 41 leaves by switching mode instead of calling endEffect.
						setMode(2);
					}
				}
			}
			// Same three-step card for chapters 50 and 11, but it finishes with endEffect; the
			// 15-step descent from 255 leaves bounceOffset at exactly 0.
			if ((this.chapter == 50 || this.chapter == 11)
					&& (this.eventCount == 0 || this.eventCount == 1 || this.eventCount == 2)) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 270);
				graphics.setColor(16777215);
				if (this.chapter == 50) {
					graphics.drawString("此时，羲和派内...", 120, 113, 17);
				} else if (this.chapter == 11) {
					graphics.drawString("天渐渐黑了下来...", 120, 113, 17);
				}

				this.drawFadeBand(graphics, 0, 0, 0, 240, 270);
				if (this.eventCount == 0) {
					if (bounceOffset < 255) {
						bounceOffset += 15;
					} else {
						bounceOffset = 255;
						pendingAction = 0;
						++this.eventCount;
					}
				}

				if (this.eventCount == 1 && pendingAction > 20) {
					++this.eventCount;
				}

				if (this.eventCount == 2) {
					if (bounceOffset > 0) {
						bounceOffset -= 15;
					} else {
						this.endEffect();
					}
				}
			}

			if (this.chapter == 1) {
				if (this.eventCount == 0) {
					// Chapter 1 cutscene: step 0 loads two images and resets cgOffset, and each
					// later step runs in the same call as the increment that reaches it.
					cgImages = new Image[2];
					cgImages[0] = Util.loadImage("/cg/ccc0.png"); // 图片
					cgImages[1] = Util.loadImage("/cg/ccc1.png");
					cgOffset = 0;
					++this.eventCount;
					pendingAction = 0;
				}

				if (this.eventCount == 1) {
					// The image drawn at y = cgOffset - 112 slides from -112 to 112 by 4 per call
					// (56 calls); the two black bars leave only rows 112 to 157 visible as a
					// letterbox strip.
					graphics.drawImage(this.cgImages[0], 0, -112 + this.cgOffset,
							0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 112);
					graphics.fillRect(0, 158, 240, 112);
					this.cgOffset += 4;
					if (this.cgOffset >= 224) {
						this.cgOffset = 224;
						pendingAction = 0;
						++this.eventCount;
					}
				}

				if (this.eventCount == 2) {
					graphics.drawImage(this.cgImages[0], 0, -112 + this.cgOffset,
							0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 112);
					graphics.fillRect(0, 158, 240, 112);
					// Holds the last frame until pendingAction exceeds 10.
					if (pendingAction > 10) {
						pendingAction = 0;
						++this.eventCount;
					}
				}

				if (this.eventCount == 3) {
					Util.drawRegion(this.cgImages[0], graphics, 0, 0,
							this.cgImages[0].getWidth(), 96, 111, 0, 3);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 112);
					graphics.fillRect(0, 158, 240, 112);
					if (pendingAction > 3) {
						pendingAction = 0;
						++this.eventCount;
					}
				}

				// Lays the second image over the first at the same final offset until
				// pendingAction exceeds 3.
				if (this.eventCount == 4) {
					Util.drawRegion(this.cgImages[0], graphics, 0, 0,
							this.cgImages[0].getWidth(), 96, 111, 0, 3);
					graphics.drawImage(this.cgImages[1], 0,
							-112 + this.cgOffset, 0);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 112);
					graphics.fillRect(0, 158, 240, 112);
					if (pendingAction > 3) {
						pendingAction = 0;
						++this.eventCount;
					}
				}

				if (this.eventCount == 5) {
					this.endEffect();
					// Frees the cutscene images once the effect has ended.
					this.cgImages = null;
					System.gc();
				}

				// The increments above stop at 5, so these text cards run only when eventCount
				// already holds 9; they use the same fade-in, hold and fade-out steps as the
				// chapter 41 card.
				if (this.eventCount == 9 || this.eventCount == 10
						|| this.eventCount == 11) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 270);
					graphics.setColor(16777215);
					graphics.drawString("他自己倒是无所谓，", 120, 113, 17);
					graphics.drawString("反正也总是一个人，", 120, 135, 17);
					graphics.drawString("自由自在惯了。", 120, 157, 17);
					this.drawFadeBand(graphics, 0, 0, 0, 240, 270);
					if (this.eventCount == 9) {
						if (bounceOffset < 255) {
							bounceOffset += 15;
						} else {
							bounceOffset = 255;
							pendingAction = 0;
							this.eventCount++;
						}
					}

					if (this.eventCount == 10 && pendingAction > 20) {
						this.eventCount++;
					}

					if (this.eventCount == 11) {
						if (bounceOffset > 0) {
							bounceOffset -= 15;
						} else {
							bounceOffset = 0;
							this.eventCount += 1;
						}
					}
				}

				if (this.eventCount == 12 || this.eventCount == 13
						|| this.eventCount == 14) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 270);
					graphics.setColor(16777215);
					graphics.drawString("话说这天是他一个", 120, 113, 17);
					graphics.drawString("月来第一次来上学", 120, 135, 17);
					graphics.drawString("......", 120, 157, 17);
					this.drawFadeBand(graphics, 0, 0, 0, 240, 270);
					if (this.eventCount == 12) {
						if (bounceOffset < 255) {
							bounceOffset += 15;
						} else {
							bounceOffset = 255;
							this.eventCount += 1;
							pendingAction = 0;
						}
					}

					if (this.eventCount == 13 && pendingAction > 20) {
						this.eventCount += 1;
					}

					// While the card is fading out, break leaves the switch early; at 0 the card
					// ends the effect.
					if (this.eventCount == 14) {
						if (bounceOffset > 0) {
							bounceOffset -= 15;
							break;
						}
						bounceOffset = 0;
						this.endEffect();
					}
				}
			}
			break;
		}

		case 15: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 270);
			if (this.pendingEvent == null) {
				(this.pendingEvent = new Animation(
						"/battle/act/effect.sprite",
						"/battle/act/effect.png")).setSequence(1);
			}
			// Unlike the other animation cases, this one is drawn over black and without offsetX
			// and offsetY.
			this.pendingEvent.drawAt(graphics, this.cueValues[1],
					this.cueValues[2]);
			this.pendingEvent.advance();
			if (this.pendingEvent.finished) {
				this.endEffect();
				this.pendingEvent = null;
				return;
			}
			break;
		}
		case 16: {
			this.drawFadeBand(graphics, 16777215, 0, 0, 240, 270);
			if ((bounceOffset -= 10) <= 0) {
				this.endEffect();
				return;
			}
			break;
		}
		case 17: {
			// Pins cameraOffsetY to 30 on every step, then runs Battle.stepBattle with fixed
			// arguments until it returns false; case 18 does the same with its third argument
			// false and without touching the camera.
			this.cameraOffsetY = 30;
			final int[] cuvSelf = new int[8];
			cuvSelf [0] = 3;
			cuvSelf [1] = 0;
			cuvSelf [2] = 0;
			cuvSelf [3] = 320;
			cuvSelf [4] = 320;
			cuvSelf [5] = 0;
			cuvSelf [6] = 3;
			cuvSelf [7] = 20;

			if (!Battle.stepBattle(graphics, true, true, cuvSelf[0], cuvSelf[1], cuvSelf[2],cuvSelf[3], cuvSelf[4], cuvSelf[5], cuvSelf[6], cuvSelf[7])) {
				this.endEffect();
				return;
			}
			break;
		}
		case 18: {
			final int[] culA = new int[8];

			culA[0] = 3;
			culA[1] = 0;
			culA[2] = 0;
			culA[3] = 320;
			culA[4] = 320;
			culA[5] = 0;
			culA[6] = 3;
			culA[7] = 20;

			if (!Battle.stepBattle(graphics, true, false, culA[0], culA[1], culA[2], culA[3], culA[4], culA[5], culA[6], culA[7])) {
				this.endEffect();
				return;
			}
			break;
		}
		case 19: {
			this.cameraOffsetY = 30;
			// Sets the camera offset and ends in a single call.
			this.endEffect();
			return;
		}
		case 20: {
			// Builds 30 particles that share one animation, placed at random x across 240 pixels
			// at y 200 with a random frame and horizontal speed; only particle 0 starts falling.
			if (this.fireSprite == null) {
				// 播放 小火苗 效果
				this.fireSprite = new Animation("/spr/fire.sprite", "/spr/fire.png");
				this.fireParticles = new Sprite[30];
				for (int i = 0; i < 30; ++i) {
					int startX = Math.abs(Util.randomInt(0, 240));
					this.fireParticles[i] = new Sprite(this.fireSprite, 0, startX, 200);
					this.fireParticles[i].setFrame(Math.abs(Util.randomInt(0, 3)));
					this.fireParticles[i].velocityX = Util.randomInt(-5, 5);
					this.fireParticles[i].velocityY = 0;
				}
				this.fireParticles[0].velocityY = Math.abs(Util.randomInt(1, 5));
			}

			for (int i = 0; i < 30; ++i) {
				this.fireParticles[i].draw(graphics, this.offsetX, this.offsetY);
			}
			for (int i = 0; i < 30; ++i) {
				final Sprite sprite2 = this.fireParticles[i];
				sprite2.posX += this.fireParticles[i].velocityX;
				final Sprite sprite3 = this.fireParticles[i];
				sprite3.posY += this.fireParticles[i].velocityY;
				// A fresh roll above 15 re-aims this particle and gives the next one (wrapping 29
				// to 0) a downward speed of 1 to 5, so falling passes along the array.
				this.fireParticles[i].wobble = Math.abs(Util.randomInt(0, 16));
				if (this.fireParticles[i].wobble > 15) {
					this.fireParticles[i].velocityX = Util.randomInt(-5, 5);
					this.fireParticles[i].wobble = 0;
					if (i < 29) {
						this.fireParticles[i + 1].velocityY = Math
								.abs(Util.randomInt(1, 5));
					} else if (i == 29) {
						this.fireParticles[0].velocityY = Math.abs(Util
								.randomInt(1, 5));
					}
				}

				// 小火苗 越过下边界后回到顶部
				if (this.fireParticles[i].posY > 470) {
					this.fireParticles[i].posY = 0;
					this.fireParticles[i].posX = Math.abs(Util.randomInt(0, 240));
					this.fireParticles[i].velocityX = 0;
					this.fireParticles[i].velocityY = 0;
					this.fireParticles[i].wobble = 0;
				}
				this.fireParticles[i].update();
			}
			// This case never calls endEffect, so it keeps running for as long as effectType 20 is
			// passed in.
			return;
		}
		case 21: {
			if (this.glowImages == null) {
				this.glowImages = new Image[4];
				for (int i = 0; i < this.glowImages.length; ++i) {
					this.glowImages[i] = Util.loadImage(new StringBuffer()
							.append("/spr/guang").append(i).append(".png")
							.toString());
				}
			}
			// phase counts calls over a band drawn at level 100: calls 1 and 2 show the band only,
			// 3 and 4 add glow images 2 and 0, 5 and 6 add images 3 and 1, 7 and 8 fill white, and
			// the ninth resets phase, ends the effect and frees the images.
			phase++;
			bounceOffset = 100;
			drawFadeBand(graphics, 0, 0, 0, 240, 270);
			if (phase >= 2) {
				if (phase >= 3 && phase < 5) {
					graphics.drawImage(glowImages[2], offsetX + cueValues[1],
							offsetY + cueValues[2], graphics.VCENTER|graphics.HCENTER);
					graphics.drawImage(glowImages[0], offsetX + cueValues[1],
							offsetY + cueValues[2], graphics.VCENTER|graphics.HCENTER);
					break;
				}
				if (phase >= 5 && phase < 7) {
					graphics.drawImage(glowImages[3], offsetX + cueValues[1],
							offsetY + cueValues[2], graphics.VCENTER|graphics.HCENTER);
					graphics.drawImage(glowImages[1], offsetX + cueValues[1],
							offsetY + cueValues[2], graphics.VCENTER|graphics.HCENTER);
					break;
				}
				if (phase >= 7 && phase < 9) {
					graphics.setColor(0xffffff);
					graphics.fillRect(0, 0, 240, 270);
					break;
				}
				if (phase >= 9) {
					phase = 0;
					endEffect();
					glowImages = null;
				}
			}
			break;
		}
		case 22: {
			if (this.pendingEvent == null) {
				(this.pendingEvent = new Animation("/spr/shengqi.sprite", "/spr/shengqi.png")).setSequence(0);
			}
			this.pendingEvent.drawAt(graphics, this.offsetX + this.cueValues[1],
					this.offsetY + this.cueValues[2]);
			this.pendingEvent.advance();
			if (this.pendingEvent.finished) {
				this.endEffect();
				this.pendingEvent = null;
				break;
			}
			break;
		}
		}
	}

	/**
	 * Clears the background, the step counter and the cue flag, so the next sequence starts from
	 * step 0.
	 */
	private void resetAnim() {
		this.background = null;
		this.eventCount = 0;
		this.cuePending = false;
	}

	/**
	 * Acts on lastTileRow: 0 bumps stepCount and sets subState to 11; 1 returns the tile camera to
	 * 0, sets lastMode to 1 and switches to mode 48; other values do nothing.
	 */
	private void updateStage() {
		switch (this.lastTileRow) {
		case 0: {
			this.resetAnim();
			this.stepCount++;
			GameCanvas.subState = 11;
			break;
		}
		case 1: {
			this.cameraTileX = 0;
			this.lastMode = 1;
			this.resetAnim();
			setMode(48);
			break;
		}

		}
	}

	/**
	 * Returns the first unfinished Button whose position matches the current stage and slot n and
	 * whose rowIndex still lies inside its itemTable row, or -1 when actors2 is null or nothing
	 * matches.
	 */
	private int findUnitIndex(final int n) {
		if (actors2 == null) {
			return -1;
		}

		for (int i = 0; i < actors2.length; ++i) {
			if (actors2[i].completed) {
				continue;
			}

			// The ternary binds after ||: locked entries and kinds other than 5 match on stage and
			// slot, while unlocked kind 5 entries match on targetId and targetSlot.
			if (actors2[i].locked || actors2[i].kind != 5 ? (actors2[i].stage != stage || actors2[i].slot != n || actors2[i].rowIndex >= GameData.itemTable[actors2[i].tableIndex].length) : (actors2[i].targetId != stage || actors2[i].targetSlot != n || actors2[i].rowIndex >= GameData.itemTable[actors2[i].tableIndex].length)) {
				continue;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Precondition: animTable is non-null and any existing actors2 is at least as long as it,
	 * since the copy-back loop indexes actors2 by animTable's length.
	 */
	private void rebuildUnits() {
		for (int i = 0; i < animTable.length; ++i) {
			// Saves each old Button's count into column 2, so progress survives the rebuild.
			if (actors2 != null && actors2[i] != null) {
				animTable[i][2] = actors2[i].count;
			}
		}
		actors2 = new Button[animTable.length];
		for (int i = 0; i < animTable.length; ++i) {
			actors2[i] = new Button(i, animTable[i][0], animTable[i][2]);
			// The returned text is discarded; the call refreshes count for kinds 2 and 3 from
			// inventory.
			describeUnit(i);
		}
	}

	/**
	 * Upserts a row keyed by n: it updates the first row whose key matches, otherwise it grows the
	 * grid by one row. Example: {{3,7}} with setPair(3,9) gives {{3,9}}, then setPair(4,1) gives
	 * {{3,9},{4,1}}.
	 */
	private void setPair(final int n, final int n2) {
		if (collisionGrid == null) {
			collisionGrid = new int[1][2];
			collisionGrid[0][0] = n;
			collisionGrid[0][1] = n2;
			return;
		}
		boolean b = false;
		for (int i = 0; i < collisionGrid.length; ++i) {
			if (collisionGrid[i][0] == n) {
				collisionGrid[i][1] = n2;
				b = true;
				break;
			}
		}
		if (!b) {
			// Copies the rows into a temporary array, then into a new grid one row longer, so the
			// new pair can be appended at the end.
			final int[][] array = new int[collisionGrid.length][2];
			for (int j = 0; j < array.length; ++j) {
				System.arraycopy(collisionGrid[j], 0, array[j], 0,
						collisionGrid[j].length);
			}
			collisionGrid = new int[array.length + 1][2];
			for (int k = 0; k < array.length; ++k) {
				System.arraycopy(array[k], 0, collisionGrid[k], 0, array[k].length);
			}
			collisionGrid[array.length][0] = n;
			collisionGrid[array.length][1] = n2;
		}
	}

	/**
	 * Returns progress text wrapped at width 80 for Button n, or null for a kind not handled here;
	 * kinds 2 and 3 also overwrite the Button's count from current inventory before formatting.
	 */
	public final String[] describeUnit(final int n) {
		String[] array = null;
		if (!actors2[n].completed) {
			switch (actors2[n].kind) {
			case 0: {
				// Kind 0 shows the player's gold rather than the Button's count.
				array = Util.wrapText(new StringBuffer().append("已有").append(gameData.gold).append("钱").toString(), 80);
				break;
			}
			case 1: {
				array = Util.wrapText(new StringBuffer().append("已杀").append(actors2[n].count).append("个").toString(), 80);
				break;
			}
			case 2: {
				if (gameData.database.ownedItems != null) {
					// A missing owned-item list or no matching entry counts as 0.
					if (gameData.database.findOwnedIndex(actors2[n].targetId) >= 0) {
						actors2[n].count = gameData.database.ownedItems[gameData.database.findOwnedIndex(actors2[n].targetId)].count;
					} else {
						actors2[n].count = 0;
					}
				} else {
					actors2[n].count = 0;
				}
				array = Util.wrapText(new StringBuffer().append("已有").append(actors2[n].count).append("个").toString(), 80);
				break;
			}
			case 3: {
				if (gameData.database.equippedItems != null) {

					// Kind 3 reads amount from equippedItems at the index that findIndex returns
					// for targetId with second argument 0.
					if (gameData.database.findIndex(actors2[n].targetId, 0) >= 0) {
						actors2[n].count = gameData.database.equippedItems[gameData.database.findIndex(actors2[n].targetId, 0)].amount;
					} else {
						actors2[n].count = 0;
					}
				} else {
					actors2[n].count = 0;
				}
				array = Util.wrapText(new StringBuffer().append("已有").append(actors2[n].count).append("个").toString(), 80);
				break;
			}
			case 5: {
				array = Util.wrapText("未找到", 80);
				break;
			}
			}
		} else {
			array = Util.wrapText("已完成", 80);
		}
		return array;
	}

	// 淡入、等待确认、淡出，结束后调用 finishFade
	private void drawFadeTransition(Graphics graphics) {
		// Only eventCount 0 to 2 are handled; any other value makes the call do nothing.
		if (this.eventCount == 0 || this.eventCount == 1 || this.eventCount == 2) {
			this.drawFadeBand(graphics, 0, 0, 0, 240, 270);
			if (this.eventCount == 0) {
				if (bounceOffset < 255) {
					// Fade-in steps of 5: from 0 the level reaches 255 on the 51st call and the
					// 52nd call moves on.
					bounceOffset += 5;
				} else {
					bounceOffset = 255;
					pendingAction = 0;
					++this.eventCount;
				}
			}
			if (this.eventCount == 1) {
				// Style 2 also fades in a separate overlay alpha by 5 while waiting; the hold
				// lasts until advanceRequested is set.
				if (this.transitionStyle == 2) {
					this.overlayShown = true;
					if (!this.overlayFull) {
						this.alpha += 5;
						if (this.alpha >= 255) {
							this.alpha = 255;
							this.overlayFull = true;
						}
					}
				}
				if (this.advanceRequested) {
					++this.eventCount;
				}
			}
			if (this.eventCount == 2) {
				// Style 2 fades only the overlay out, by 15 per call, then drops bounceOffset
				// straight to 0; other styles fade bounceOffset by 15.
				if (this.transitionStyle == 2) {
					System.out.println("run in this place 11743");
					if (this.alpha > 0) {
						this.alpha -= 15;
						return;
					}
					this.alpha = 0;
					this.overlayShown = false;
					this.overlayFull = false;
				} else if (bounceOffset > 0) {
					bounceOffset -= 15;
					return;
				}
				// Resets the step counter and the request flag before finishFade, so a new
				// transition starts at step 0.
				bounceOffset = 0;
				this.eventCount = 0;
				this.advanceRequested = false;
				this.finishFade();
			}
		}
	}

	// 以给定透明度绘制图片，纵坐标固定为 50
	private static void drawTranslucent(Graphics graphics, Image image, int alphaValue, int x, int ignored) {
		// Reads the whole image into an int array on each call and replaces every pixel's top byte
		// with alphaValue; values above 255 lose their high bits in the shift.
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = pixels[i] & 0xffffff | alphaValue << 24;
		}
		graphics.drawRGB(pixels, 0, image.getWidth(), x, 50, image.getWidth(), image.getHeight(), true);
	}

	// 绘制队员头像、名字、等级和两条状态条，选中时加上选择框
	private void drawRoleStatus(Graphics graphics, int x, int y, int memberIndex, int roleId, String label) {
		// Requires loadStatusImages to have run; roleId indexes the four role icons and the four
		// rows of nameImage.
		Util.resetClip(graphics);
		graphics.setColor(4731974);
		graphics.fillRect(x, y, 35, 35);
		graphics.drawImage(this.roleIcons[roleId], x + 17, y, 17);
		graphics.setColor(14984493);
		graphics.fillRect(x + 35 + 2, y, 110, 18);
		// nameImage is split into four equal rows and row roleId is drawn; the name's x is fixed
		// at 125 whatever x is.
		Util.drawImageRegion(graphics, this.nameImage, 125, y + 1, 0, roleId * this.nameImage.getHeight() / 4,
				this.nameImage.getWidth(), this.nameImage.getHeight() / 4, 17);
		graphics.setColor(255);
		graphics.drawString(new StringBuffer(String.valueOf(gameData.roleLevel(roleId))).append("级").toString(), x + 110, y + 1, 0);
		// barImage holds five equal rows: row 0 is drawn full width as the track, then row 1 for
		// HP scaled by current over max HP. For example, a 100-pixel bar at 30 of 60 HP draws 50
		// pixels; max HP must not be 0.
		Util.drawImageRegion(graphics, this.barImage, x + 35 + 4, y + 18, 0, 0, this.barImage.getWidth(),
				this.barImage.getHeight() / 5, 20);
		Util.drawImageRegion(graphics, this.barImage, x + 35 + 4, y + 18, 0, this.barImage.getHeight() / 5,
				this.barImage.getWidth() * gameData.currentHp(gameData.partyMembers[memberIndex])
						/ gameData.maxHp(gameData.partyMembers[memberIndex]),
				this.barImage.getHeight() / 5, 20);
		Util.drawImageRegion(graphics, this.barImage, x + 35 + 4, y + 18 + 9, 0, 0, this.barImage.getWidth(),
				this.barImage.getHeight() / 5, 20);
		// The second bar, 9 pixels lower, uses row 2 scaled by current over max MP.
		Util.drawImageRegion(graphics, this.barImage, x + 35 + 4, y + 18 + 9, 0, (this.barImage.getHeight() << 1) / 5,
				this.barImage.getWidth() * gameData.currentMp(gameData.partyMembers[memberIndex])
						/ gameData.maxMp(gameData.partyMembers[memberIndex]),
				this.barImage.getHeight() / 5, 20);
		if (label != null) {
			graphics.setColor(16777215);
			graphics.drawString(new StringBuffer().append(label).toString(), x + 110, y + 18, 20);
			// Frame for the member at cursor: left corners are drawn plain, right corners through
			// drawTransformed with value 2 about 140 pixels across, plus a marker at x 120.
			if (this.cursor == memberIndex) {
				Util.resetClip(graphics);
				graphics.drawImage(this.selectorImages[1], x - 8, y - 8, 0);
				Util.drawTransformed(graphics, this.selectorImages[1], (byte) 2, x - 8 + 140, y - 8);
				graphics.drawImage(this.selectorImages[2], x - 8 + 2, y - 8 + 30, 0);
				Util.drawTransformed(graphics, this.selectorImages[2], (byte) 2, x - 8 + 140 + 3, y - 8 + 30);
				graphics.drawImage(this.selectorImages[0], 120, y - 8, 0);
			}
		}
	}

	/**
	 * Loads each image set only while its field is null, so repeated calls reuse the cached
	 * images.
	 */
	private void loadStatusImages() {
		if (this.roleIcons == null) {
			this.roleIcons = new Image[4];
			for (int i = 0; i < this.roleIcons.length; i++) {
				this.roleIcons[i] = Util.loadImage(new StringBuffer("/ui/role/").append(i).append(".png").toString());
			}
		}
		if (this.nameImage == null) {
			this.nameImage = Util.loadImage("/battle/b_name.png");
		}
		if (this.barImage == null) {
			this.barImage = Util.loadImage("/ui/shu_hm.png");
		}
		if (this.selectorImages == null) {
			this.selectorImages = new Image[3];
			this.selectorImages[0] = Util.loadImage("/battle/b_sel0.png");
			this.selectorImages[1] = Util.loadImage("/battle/b_sel1.png");
			this.selectorImages[2] = Util.loadImage("/battle/b_sel2.png");
		}
	}

}
