/*
 * Sets up a battle, caches shared UI images, marks progress cells, starts sprites, counts scripted
 * steps and loads cartoon scripts. startBattle collects the hero's non-negative slot ids. It then
 * takes an enemy table, random per stage or fixed per chapter depending on cameraLocked. It hands
 * both to a new BattleScreen and steps it through image loading and unit building before switching
 * to mode 46. loadCartoon resets every sprite, clears step counting, then fills script from a
 * resource file. It turns counting back on at the end. While active2 is set, activateSprites,
 * endBossPhase and endCuePhase each add to stepCount, and deactivateSteps clears it.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	private int buildStage = 0;
	private int cursorSlot = 0;
	private int dragIndex;
	private String[] clearPendingB;
	public int stage;
	private int chapterIndex;
	static int currentMode = -1;
	public static int pendingAction = 0;
	static boolean actionPressed = false;
	static boolean flagK = false;
	static boolean audioReady = false;
	private int spriteCount;
	private Sprite[] sprites;
	public static int flagQ = 0;
	public static boolean bgmPlaying;
	private boolean dialogActive;
	private boolean flagBm;
	private Vector sceneNames;
	Hero gameData;
	private BattleScreen battle;
	private boolean flagBO;
	private boolean playerTurn;
	private boolean cameraFollow;
	private int combatTimer;
	/**
	 * Picks the fixed per-chapter enemy table and an enemy-first turn in startBattle; when false,
	 * the random per-stage table is used and the player acts first.
	 */
	static boolean cameraLocked;
	public static int activeIndex;
	/**
	 * The three static image arrays are filled once by loadButtonImages and then shared by every
	 * instance.
	 */
	private static Image[] buttonFrames;
	static Image[] spriteImages;
	static Image[] backgrounds;
	/**
	 * Rows are indexed by markCell's row argument and columns by how many type-65 sprites were
	 * counted, minus one; rows left null are skipped.
	 */
	private boolean[][] visited;
	/**
	 * Filled by loadCartoon as rows of four ints, one row per "~...|" record in the file.
	 */
	private int[][] script;
	private boolean bossPhase;
	private boolean flagCn;
	private int lastSpriteType;
	private boolean flagCq;
	private boolean active2;
	/**
	 * Counts scripted steps only while active2 is set; deactivateSteps and the end of loadCartoon
	 * reset it to zero.
	 */
	private int stepCount;
	private int eventCount;
	private boolean cuePending;
	public int chapter;
	Button[] actors2;

	/**
	 * Runs the whole setup inside one try, so any exception is printed and setMode(46) is never
	 * reached; loadingStep is called between phases.
	 */
	private void startBattle() {
		try {
			loadingStep();
			loadKkkImages();
			// Both branches skip negative slot ids, so slotIds keeps only ids of zero or more in
			// their original order; for example {3,-1,5} becomes {3,5}.
			int slotCount = 0;
			int slotIndex = 0;
			loadingStep();
			if (cameraLocked) {
				for (int index = 0; index < this.gameData.slotIds.length; index++) {
					if (this.gameData.slotIds[index] >= 0) {
						slotCount++;
					}
				}
			} else {
				for (int index = 0; index < this.gameData.slotIds.length; index++) {
					if (this.gameData.slotIds[index] >= 0) {
						slotCount++;
					}
				}
			}
			// Sized by the first pass so the second pass fills it exactly with no gaps.
			int[] slotIds = new int[slotCount];
			if (cameraLocked) {
				for (int index = 0; index < this.gameData.slotIds.length; index++) {
					if (this.gameData.slotIds[index] >= 0) {
						slotIds[slotIndex++] = this.gameData.slotIds[index];
					}
				}
			} else {
				for (int index = 0; index < this.gameData.slotIds.length; index++) {
					if (this.gameData.slotIds[index] >= 0) {
						slotIds[slotIndex++] = this.gameData.slotIds[index];
					}
				}
			}
			loadingStep();
			int[][] enemies;
			// Random encounters: each row is a pair whose column 0 comes from a range or a
			// two-entry choices array and column 1 from another range, with Math.abs applied to
			// every DrawUtil.randomInt result.
			if (!cameraLocked) {
				int[][] table = null;
				int count;
				int[] choices;
				switch (this.stage) {
					case 2:
						// Chapters 34 to 49 replace the usual stage 2 mix; the choices index must
						// come out as 0 or 1, since any other value throws and ends the method
						// through the catch.
						if (chapter >= 34 && chapter < 50) {
							table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
							choices = new int[]{14, 16};
							for (int index = 0; index < count; index++) {
								table[index][0] = choices[Math.abs(DrawUtil.randomInt(0, 1))];
								table[index][1] = Math.abs(DrawUtil.randomInt(56, 59));
							}
							break;
						}
						table = new int[count = Math.abs(DrawUtil.randomInt(2, 3))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(0, 1));
							if (table[index][0] == 1) {
								table[index][1] = Math.abs(DrawUtil.randomInt(2, 4));
							} else if (table[index][0] == 0) {
								table[index][1] = Math.abs(DrawUtil.randomInt(2, 4));
							}
						}
						break;
					case 3:
						if (chapter >= 34 && chapter < 50) {
							table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
							choices = new int[]{15, 16};
							for (int index = 0; index < count; index++) {
								table[index][0] = choices[Math.abs(DrawUtil.randomInt(0, 1))];
								table[index][1] = Math.abs(DrawUtil.randomInt(56, 59));
							}
							break;
						}
						table = new int[count = Math.abs(DrawUtil.randomInt(2, 3))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(0, 1));
							table[index][1] = Math.abs(DrawUtil.randomInt(4, 6));
						}
						break;
					case 5:
						table = new int[count = Math.abs(DrawUtil.randomInt(2, 3))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(1, 2));
							table[index][1] = Math.abs(DrawUtil.randomInt(6, 9));
						}
						break;
					case 6:
						table = new int[count = Math.abs(DrawUtil.randomInt(2, 3))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(3, 4));
							table[index][1] = Math.abs(DrawUtil.randomInt(9, 11));
						}
						break;
					case 7:
						table = new int[count = Math.abs(DrawUtil.randomInt(2, 3))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(4, 5));
							table[index][1] = Math.abs(DrawUtil.randomInt(11, 13));
						}
						break;
					case 8:
						table = new int[count = Math.abs(DrawUtil.randomInt(2, 4))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(3, 5));
							table[index][1] = Math.abs(DrawUtil.randomInt(12, 15));
						}
						break;
					case 13:
						table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(6, 7));
							table[index][1] = Math.abs(DrawUtil.randomInt(17, 19));
						}
						break;
					case 14:
						table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(7, 8));
							table[index][1] = Math.abs(DrawUtil.randomInt(19, 21));
						}
						break;
					case 16:
						table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(7, 8));
							table[index][1] = Math.abs(DrawUtil.randomInt(23, 25));
						}
						break;
					case 17:
						table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(9, 10));
							table[index][1] = Math.abs(DrawUtil.randomInt(25, 28));
						}
						break;
					case 19:
						table = new int[count = Math.abs(DrawUtil.randomInt(4, 5))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(10, 11));
							table[index][1] = Math.abs(DrawUtil.randomInt(31, 34));
						}
						break;
					case 20:
						table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(9, 11));
							table[index][1] = Math.abs(DrawUtil.randomInt(34, 37));
						}
						break;
					case 22:
						table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
						for (int index = 0; index < count; index++) {
							table[index][0] = Math.abs(DrawUtil.randomInt(12, 13));
							table[index][1] = Math.abs(DrawUtil.randomInt(42, 45));
						}
						break;
					case 23:
						table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
						for (int index = 0; index < count; index++) {
							choices = new int[]{13, 15};
							table[index][0] = choices[Math.abs(DrawUtil.randomInt(0, 1))];
							table[index][1] = Math.abs(DrawUtil.randomInt(45, 48));
						}
						break;
					case 27:
						table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
						for (int index = 0; index < count; index++) {
							choices = new int[]{16, 17};
							table[index][0] = choices[Math.abs(DrawUtil.randomInt(0, 1))];
							table[index][1] = Math.abs(DrawUtil.randomInt(63, 66));
						}
						break;
					case 28:
						table = new int[count = Math.abs(DrawUtil.randomInt(5, 5))][2];
						for (int index = 0; index < count; index++) {
							choices = new int[]{16, 17};
							table[index][0] = choices[Math.abs(DrawUtil.randomInt(0, 1))];
							table[index][1] = Math.abs(DrawUtil.randomInt(66, 69));
						}
						break;
					// Stages without a case leave enemies null, so enemies.length at initBattle
					// throws and the battle is not entered.
					default:
						break;
				}
				enemies = table;
			} else {
				// Scripted fights: each listed chapter gets a fixed set of pairs, and other
				// chapters leave enemies null, with the same result as an unlisted stage.
				int[][] table = null;
				switch (chapter) {
					case 3:
						table = new int[2][2];
						table[0][0] = 18;
						table[0][1] = 1;
						table[1][0] = 18;
						table[1][1] = 1;
						break;
					case 5:
						table = new int[1][2];
						// The loop body runs a single time and writes row 0 directly.
						for (int index = 0; index <= 0; index++) {
							table[0][0] = 0;
							table[0][1] = 2;
						}
						break;
					case 13:
						table = new int[1][2];
						for (int index = 0; index <= 0; index++) {
							table[0][0] = 19;
							table[0][1] = 16;
						}
						break;
					case 16:
						table = new int[1][2];
						for (int index = 0; index <= 0; index++) {
							table[0][0] = 20;
							table[0][1] = 18;
						}
						break;
					case 18:
						table = new int[1][2];
						for (int index = 0; index <= 0; index++) {
							table[0][0] = 21;
							table[0][1] = 19;
						}
						break;
					case 20:
						// Rows are written out of order; row 1 holds the pair that differs from
						// the two outer rows.
						table = new int[3][2];
						table[1][0] = 22;
						table[1][1] = 23;
						table[0][0] = 7;
						table[0][1] = 20;
						table[2][0] = 8;
						table[2][1] = 20;
						break;
					case 22:
						table = new int[2][2];
						table[0][0] = 23;
						table[0][1] = 30;
						table[1][0] = 24;
						table[1][1] = 30;
						break;
					case 25:
						table = new int[3][2];
						table[1][0] = 25;
						table[1][1] = 42;
						table[0][0] = 9;
						table[0][1] = 35;
						table[2][0] = 11;
						table[2][1] = 35;
						break;
					case 26:
						table = new int[1][2];
						for (int index = 0; index <= 0; index++) {
							table[0][0] = 26;
							table[0][1] = 80;
						}
						break;
					case 30:
						table = new int[3][2];
						table[1][0] = 27;
						table[1][1] = 50;
						table[0][0] = 10;
						table[0][1] = 40;
						table[2][0] = 11;
						table[2][1] = 40;
						break;
					case 35:
						table = new int[2][2];
						for (int index = 0; index < 2; index++) {
							table[0][0] = 29;
							table[0][1] = 63;
							table[1][0] = 30;
							table[1][1] = 63;
						}
						break;
					case 40:
						table = new int[1][2];
						for (int index = 0; index <= 0; index++) {
							table[0][0] = 31;
							table[0][1] = 72;
						}
						break;
					default:
						break;
				}
				enemies = table;
			}
			loadingStep();
			// A scripted fight gives the first turn away from the player, and a random one gives
			// it to the player.
			if (cameraLocked) {
				playerTurn = false;
			} else {
				playerTurn = true;
			}
			cameraFollow = true;
			battle = new BattleScreen(this, slotIds, enemies, playerTurn, cameraFollow);
			flagBO = false;
			combatTimer = 0;
			loadingStep();
			// Receives the party size and enemy row count derived above, so both arrays must be
			// built first.
			battle.initBattle(this.gameData, slotIds.length, enemies.length);
			loadingStep();
			// Stages 7, 8 and 9 take image set 3, stages 12 to 26 take set 2 and all others set 1;
			// for example stage 15 gives 2 and stage 8 gives 3.
			int imageSet = 1;
			DrawUtil.randomInt(0, 100);
			if (stage != 7 && stage != 8 && stage != 9) {
				if (stage > 11 && stage < 27) {
					imageSet = 2;
				}
			} else {
				imageSet = 3;
			}
			loadingStep();
			battle.loadBattleImages(imageSet);
			loadingStep();
			battle.buildUnits();
			loadingStep();
			battle.updateCanAct();
			battle.updateEnemyActive();
			loadingStep();
			// From chapter 6 on, bgmPlaying is cleared before the battle starts.
			if (chapter > 5) {
				bgmPlaying = false;
			}
			if (chapter == 5) {
				// Chapter 5 overwrites the static BattleScreen.colorTable, and the change stays
				// for later battles since no other branch here resets it.
				BattleScreen.colorTable = new int[]{1, 1, 1, 1, 1, 1, 1, 0, 0, 1};
			}
			// Fifty more loadingStep calls run before the switch to mode 46.
			for (int step = 0; step < 50; step++) {
				loadingStep();
			}
			setMode(46);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each array is loaded only while null, so repeated calls reuse the cached images; the files
	 * are /ui/k0 to k11, /ui/kkk0 to kkk3 and /ui/back0 to back1.
	 */
	private static void loadButtonImages() {
		if (buttonFrames == null) {
			buttonFrames = new Image[12];
			for (int index = 0; index < buttonFrames.length; index++) {
				buttonFrames[index] = DrawUtil.loadImage(new StringBuffer("/ui/k").append(index).append(".png").toString());
			}
		}

		if (spriteImages == null) {
			spriteImages = new Image[4];
			for (int index = 0; index < spriteImages.length; index++) {
				spriteImages[index] = DrawUtil.loadImage(new StringBuffer("/ui/kkk").append(index).append(".png").toString());
			}
		}

		if (backgrounds == null) {
			backgrounds = new Image[2];
			for (int index = 0; index < backgrounds.length; index++) {
				backgrounds[index] = DrawUtil.loadImage(new StringBuffer("/ui/back").append(index).append(".png").toString());
			}
		}
	}

	/**
	 * Counts type-65 sprites in indices 0 to lastSprite inclusive and marks that count, minus one,
	 * in the given row. For example, matches at 0 and 2 with lastSprite 2 mark column 1. A count
	 * of zero gives index -1 and throws.
	 */
	private void markCell(int row, int lastSprite) {
		int matchCount = 0;

		for (int index = 0; index < lastSprite + 1; index++) {
			if (sprites[index] != null && sprites[index].type == 65) {
				matchCount++;
			}
		}

		if (visited[row] != null) {
			visited[row][matchCount - 1] = true;
		}
	}

	/**
	 * Ends the boss phase, and while steps are active it counts one step and clears the static
	 * pendingAction.
	 */
	private void endBossPhase() {
		bossPhase = false;
		if (active2) {
			stepCount++;
			pendingAction = 0;
		}
	}

	/**
	 * Ends the cue phase, and while steps are active it counts one step and clears eventCount.
	 */
	private void endCuePhase() {
		cuePending = false;
		if (active2) {
			stepCount++;
			eventCount = 0;
		}
	}

	/**
	 * Starts each matching sprite once: the activated flag keeps a repeat call from restarting it.
	 * With three matches of which two are already active, only one start(param) runs. Each
	 * non-player sprite started while active2 is set adds a step.
	 */
	private void activateSprites(int type, int param, boolean playerOwned) {
		if (!flagCn) {
			flagCn = true;
		}

		for (int index = 0; index < spriteCount; index++) {
			if (sprites[index] != null && sprites[index].type == type && !sprites[index].activated) {
				sprites[index].activated = true;
				lastSpriteType = type;
				sprites[index].playerOwned = playerOwned;
				sprites[index].start(param);
				if (!playerOwned && active2) {
					stepCount++;
				}
			}
		}
	}

	/**
	 * Stops step counting; activateSprites and the phase-end methods then leave stepCount alone.
	 */
	private void deactivateSteps() {
		active2 = false;
		stepCount = 0;
	}

	/**
	 * Resets motion, timers and visibility on every sprite and stops step counting, then parses
	 * the script file; counting resumes at the end even if parsing failed.
	 */
	private void loadCartoon(int cartoonId) {
		dialogActive = true;
		resetDrag2();
		flagBm = false;

		for (int index = 0; index < spriteCount; index++) {
			if (sprites[index] != null) {
				sprites[index].moveX = 0;
				sprites[index].moveY = 0;
				sprites[index].moving = false;
				sprites[index].timer = 0;
				sprites[index].phase = 0;
				sprites[index].hidden = false;
				sprites[index].done = false;
			}
		}

		deactivateSteps();

		// Each byte is stored shifted by 10; "<n>" gives the row count,
		// then each row is "~a,b,c,d|".
		try {
			StringBuffer buffer = new StringBuffer();
			// A one-byte buffer that is swapped for a fresh zeroed array once a byte is used, so
			// later checks in the same pass see a zero byte instead of the delimiter.
			byte[] current = new byte[1];
			boolean inHeader = false;
			boolean inRow = false;
			boolean inBody = false;
			InputStream in = getClass().getResourceAsStream(new StringBuffer("/cartoon/cartoon").append(cartoonId).append("_data.data").toString());
			// available() is taken as the full byte count, and the loop reads one byte per pass.
			int available = in.available();
			int row = 0;
			int column = 0;
			int rows = 0;

			for (int position = 0; position < available; position++) {
				in.read(current);
				current[0] -= 10;
				// Checked before the header append, so the closing '>' itself never enters the
				// row-count text.
				if (new String(current).equals(">")) {
					inHeader = false;
					inBody = true;
					try {
						// If the count does not parse, rows stays 0 and script gets no rows; the
						// first '|' then throws into the outer catch.
						rows = Integer.parseInt(buffer.toString());
					} catch (Exception e) {
					}
					script = new int[rows][4];
					buffer = new StringBuffer();
					current = new byte[1];
				}

				if (inHeader) {
					buffer.append(new String(current));
					current = new byte[1];
				}

				// Checked after the append, so the opening '<' is not added to the buffer.
				if (new String(current).equals("<")) {
					inHeader = true;
					buffer = new StringBuffer();
					current = new byte[1];
				}

				if (inBody) {
					// '|' stores the pending field into the current column and ends the row. With
					// rows = 2, the second '|' finds row 1 >= 1 and stops reading.
					if (new String(current).equals("|")) {
						inRow = false;
						script[row][column] = Integer.parseInt(buffer.toString());
						buffer = new StringBuffer();
						column = 0;
						if (row >= rows - 1) {
							break;
						}
						row++;
					}

					// Runs after the '|' check has cleared inRow, so '|' is never appended. Each
					// ',' stores a field and advances column, leaving the last field for '|'. A
					// row with more than three commas overruns the four columns and throws.
					if (inRow) {
						if (new String(current).equals(",")) {
							script[row][column++] = Integer.parseInt(buffer.toString());
							buffer = new StringBuffer();
						} else {
							buffer.append(new String(current));
						}
					}

					// Checked after the inRow block, so '~' starts a new row without being added
					// to any field.
					if (new String(current).equals("~")) {
						inRow = true;
						column = 0;
						buffer = new StringBuffer();
					}

					current = new byte[1];
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Turns step counting back on, clears flagCq and starts stepCount from zero for the new
		// cartoon.
		active2 = true;
		flagCq = false;
		stepCount = 0;
	}
}
