/*
 * Draws the pieces of a 240 by 320 battle screen and queues floating numbers for it: enemy health,
 * party platforms, portraits and bars, the victory, reward and level-up panels, and the item menu.
 * The methods take little beyond a Graphics and an index and read shared fields instead. memberIds
 * maps a party slot to a member id that indexes portraits, faces, nameplates, side icons and
 * playerData. slideOffset moves result panels in from the left, and panelOpen decides whether
 * their text is drawn. subIndex picks the reward page or the item cursor row. Images and
 * playerData must be set before any drawing method runs.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransitionTask {

	/**
	 * Number of slots drawn by drawPartyStatus and by the all-target loop of the item menu; it
	 * must not exceed the length of memberIds or memberPositions.
	 */
	private int partyCount = 0;

	private int enemyCount = 0;

	private int targetIndex = 0;

	private int selectedMember = 0;

	/**
	 * Page of the reward panel (0 drops, 1 one levelUps row, 2 level-up summary), and in the item
	 * menu the highlighted on-screen row, 0 to 2.
	 */
	private int subIndex = 0;

	private int turnCount = 0;

	private int actionIndex = 0;

	private int commandIndex = 0;

	private int skillIndex = 0;

	/**
	 * Index of the first item in the visible item window; the selected item is always subIndex +
	 * listOffset.
	 */
	private int listOffset = 0;

	/**
	 * Item-menu screen: 0 is the item list, 1 the target choice, 4 and 5 a one-line panel; other
	 * values draw only the frame.
	 */
	private int menuState = 0;

	private int attackerIndex = 0;

	private int damage = 0;

	private int delayCounter = 0;

	private byte battleResult = 0;

	// Each row: item id, amount
	private int[][] droppedItems = null;

	/**
	 * Number of droppedItems rows drawn; the drop panel grows 22 pixels per row.
	 */
	private int droppedCount = 0;

	private int goldReward = 0;

	/**
	 * Row of levelUps shown on reward page 1.
	 */
	private int levelUpIndex = 0;

	// Each row: party slot, kind (0 = skill learned, 1 = skill improved), skill index
	private int[][] levelUps = null;

	private int[] turnOrder = null;

	private boolean busy = false;

	private Image background = null;

	/**
	 * Horizontal offset of a long item description, advanced one pixel on each drawItemMenu call.
	 */
	private int scrollX = 0;

	private CommandText playerData = null;

	private GameHost host = null;

	private Enemy[] enemies = null;

	private Actor[] heroActors = null;

	private Actor[] resultActors = null;

	/**
	 * Holds FloatingText entries; addFloatingText keeps at most one not-yet-shown entry per type.
	 */
	private Vector floatingTexts = null;

	private Actor targetMarker = null;

	/**
	 * Per party slot, the x and y where the target marker is drawn.
	 */
	private int[][] memberPositions = null;

	private int[] memberIds = null;

	private Image[] uiImages;

	private Image[] platformImages;

	private Image specialNumberFont;

	private Image[] statusFonts;

	private Image nameplates;

	private Image[] numberFonts;

	private Image[] panelFrame;

	private Image[] portraits;

	private Image[] faceIcons;

	private Image[] levelImages;

	private Image[] statusBarImages;

	private DrugItem[] usableItems;

	private Image[] sideIcons = null;

	/**
	 * Indexed by member id, then by buff slot; a slot's icon position comes from buffIconX and
	 * buffIconY at the same index.
	 */
	private BuffEffect[][] buffs = null;

	/**
	 * Pixel x of each of the four buff icon slots on the status bar, paired by index with
	 * buffIconY.
	 */
	private int[] buffIconX = { 3, 24, 46, 60 };

	private int[] buffIconY = { 56, 60, 55, 36 };

	/**
	 * Added to a negative base x so result panels slide in from the left; the victory panel at
	 * -205 reaches x 35 when this is 240, centring its 170-pixel width on the 240-pixel screen.
	 */
	private int slideOffset = 0;

	/**
	 * While false, result panels draw only their frame and no text.
	 */
	private boolean panelOpen = false;

	private boolean showResult = false;

	private int expReward = 0;

	/**
	 * Counter rebuilt on every drawLevelUpPanel call to place each entry in its own 44-pixel row.
	 */
	private int levelUpLine = 0;

	/**
	 * Number of level-up entries; sets the summary panel height to 8 plus 44 per entry.
	 */
	private int levelUpCount = 0;

	/**
	 * Builds a text at x j, y k in the font chosen by type i. Types 0 and 2 get a minus sign, 3 a
	 * plus sign, 1 uses specialNumberFont unchanged, and 10 and 11 use statusFonts; any other type
	 * leaves the image null.
	 */
	private void addFloatingText(String s, int i, int j, int k) {
		Image img = null;
		if (i == 0) {
			s = "-" + s;
			img = this.numberFonts[0];
		}
		if (i == 1) {
			img = this.specialNumberFont;
		}
		if (i == 2) {
			s = "-" + s;
			img = this.numberFonts[1];
		}
		if (i == 3) {
			s = "+" + s;
			img = this.numberFonts[2];
		}
		if (i == 10) {
			img = this.statusFonts[0];
		}
		if (i == 11) {
			img = this.statusFonts[1];
		}

		FloatingText k1 = new FloatingText(s, img, j, k);
		k1.type = i;
		// A text of the same type that is not shown yet is replaced, otherwise the new one is appended
		boolean flag = false;
		// Only the first matching entry is replaced, so two type 0 hits before the first is shown
		// leave only the second in the list.
		for (int l = 0; l < this.floatingTexts.size(); l++) {
			FloatingText k2 = (FloatingText) this.floatingTexts.elementAt(l);
			if (k2.type == i && !k2.shown) {
				this.floatingTexts.setElementAt(k1, l);
				flag = true;
				break;
			}
		}

		if (!flag) {
			this.floatingTexts.addElement(k1);
		}
	}

	/**
	 * Draws enemy i's name and level right-aligned at x 238 (anchor 24 is TOP|RIGHT), hp/maxHp one
	 * font line below, and a 40-pixel health bar under that.
	 */
	private void drawEnemyInfo(Graphics g, int i) {
		GfxUtil.resetClip(g);
		GfxUtil.drawShadowText(g, new StringBuffer().append(
				new StringBuffer()
						.append(this.enemies[i].name)
						.append(" ")
						.append(this.enemies[i].level)
						.append("\u7ea7")
						.toString()).toString(), 238, 2, 0x0, 0xffffff, 24);

		GfxUtil.drawAlignedNumbers(g, new StringBuffer().append(
				new StringBuffer().append(this.enemies[i].hp).append("/").append(
						this.enemies[i].maxHp).toString()).toString(), this.uiImages[6],
				238, 2 + GameHost.font.getHeight() + 1, 24);

		g.setColor(0xffffff);
		// The frame spans x 198 to 238, and the red fill starts one pixel in and scales to 38
		// pixels; hp 50 of 200 gives 38*50/200 = 9. Multiplying before dividing keeps integer
		// division from rounding small ratios to zero.
		g.fillRect(198, 2 + GameHost.font.getHeight() + 1 + 7, 40, 5);
		g.setColor(0xff0000);
		g.fillRect(199, 2 + GameHost.font.getHeight() + 1 + 7 + 1, 38
				* this.enemies[i].hp / this.enemies[i].maxHp, 3);
	}

	/**
	 * Each slot owns an 80-pixel column starting at i*80. Both platform pieces are drawn plain on
	 * the left and through drawImageTransformed with mode 2 on the right.
	 */
	private void drawMemberPlatform(Graphics g, int i) {
		GfxUtil.resetClip(g);
		g.drawImage(this.platformImages[1], i * 80 - 2, 265, 0);
		GfxUtil.drawImageTransformed(g, this.platformImages[1], (byte) 2, 80 * (i + 1)
				- 20, 265);
		g.drawImage(this.platformImages[2], i * 80, 303, 0);
		GfxUtil.drawImageTransformed(g, this.platformImages[2], (byte) 2, 80 * (i + 1)
				- 17, 303);
		g.drawImage(this.platformImages[0], i * 80 - 8 + 40, 256, 0);
		// Nameplates is a vertical strip of four equal rows picked by member id; for an
		// 80-pixel-high image, id 2 takes source rows 40 to 60.
		GfxUtil.drawAnchored(g, this.nameplates, i * 80 - 22 + 40, 242, 0,
				this.memberIds[i] * this.nameplates.getHeight() / 4, this.nameplates.getWidth(),
				this.nameplates.getHeight() / 4, 20);
	}

	/**
	 * Draws the top-left bar for slot i: background and face, then, only when the member has a
	 * side icon, an extra piece plus HP and MP bars; active buff icons come last.
	 */
	private void drawStatusBar(Graphics g, int i) {
		GfxUtil.resetClip(g);
		g.drawImage(this.statusBarImages[0], 0, 0, 0);
		if (this.sideIcons[this.memberIds[i]] != null) {
			g.drawImage(this.statusBarImages[1], 41, 0, 0);
		}
		g.drawImage(this.faceIcons[this.memberIds[i]], 3, 4, 0);
		if (this.sideIcons[this.memberIds[i]] != null) {
			GfxUtil.drawImageTransformed(g, this.sideIcons[this.memberIds[i]],
					(byte) 2, 57, 6);
			// Both bars scale to 58 pixels; hp 30 of 120 gives 58*30/120 = 14.
			g.setColor(0xff0000);
			g
					.fillRect(
							80,
							4,
							58
									* this.playerData.members[this.memberIds[i]].hp
									/ this.playerData.members[this.memberIds[i]].maxHp,
							3);
			// 255 in 0xRRGGBB is pure blue, used for the MP bar.
			g.setColor(255);
			g
					.fillRect(
							80,
							10,
							58
									* this.playerData.members[this.memberIds[i]].mp
									/ this.playerData.members[this.memberIds[i]].maxMp,
							3);
		}

		int memberId = this.memberIds[i];
		// A member with no buff array draws no icons.
		if (buffs[memberId] != null) {
			for (int slot = 0; slot < buffs[memberId].length; slot++) {
				if (buffs[memberId][slot].active) {
					BuffEffect k5 = buffs[memberId][slot];
					int l5 = buffIconX[slot];
					int i6 = buffIconY[slot];

					BuffEffect mEffects = k5;
					int x = l5;
					if (k5.active) {
						g.drawImage(mEffects.icon, x, i6, 0);
					}
				}
			}
		}

	}

	/**
	 * Draws the bottom strip: the frame image anchored BOTTOM|LEFT (36) at y 320, then per slot a
	 * clipped portrait, and right-aligned level, HP, MP and rage numbers, each with a 38-pixel
	 * bar.
	 */
	private void drawPartyStatus(Graphics g) {
		GfxUtil.resetClip(g);
		g.drawImage(this.uiImages[2], 0, 320, 36);
		for (int j = 0; j < partyCount; j++) {
			// The clip keeps a portrait drawn 13 pixels left of its column from spilling into the
			// neighbouring 80 by 52 column.
			g.setClip(j * 80, 268, 80, 52);
			g.drawImage(this.portraits[this.memberIds[j]], j * 80 - 13, 268, 0);
		}

		// The clip must be reset after the portrait loop, or every number and bar would be cut to
		// the last column.
		GfxUtil.resetClip(g);
		for (int l = 0; l < partyCount; l++) {
			g.drawImage(this.levelImages[1], 80 * (l + 1) - 2, 270, 24);
			GfxUtil
					.drawSmallAlignedNumbers(g, new StringBuffer()
							.append("").append(playerData.getLevel(memberIds[l])).toString(),
							levelImages[0], 80 * (l + 1) - 2 - 13 - 5, 272, 24);

			GfxUtil
					.drawAlignedNumbers(g, new StringBuffer().append(
							new StringBuffer().append(
									playerData.getHp(this.memberIds[l])).append("/").append(
									playerData.getMaxHp(this.memberIds[l])).toString()).toString(),
							this.uiImages[6], 80 * (l + 1) - 1, 284, 24);

			g.setColor(0);
			g.fillRect(80 * (l + 1) - 1 - 40, 291, 40, 5);
			g.setColor(65283);
			g.fillRect(80 * (l + 1) - 1 - 40 + 1, 292, 38
					* playerData.getHp(this.memberIds[l])
					/ playerData.getMaxHp(this.memberIds[l]), 3);

			GfxUtil.drawAlignedNumbers(g, new StringBuffer().append(
					new StringBuffer().append(playerData.getMp(this.memberIds[l])).append("/")
							.append(playerData.getMaxMp(this.memberIds[l])).toString()).toString(),
					this.uiImages[6], 80 * (l + 1) - 1, 296, 24);

			g.setColor(0);
			g.fillRect(80 * (l + 1) - 1 - 40, 303, 40, 5);
			g.setColor(4430845);
			g.fillRect(80 * (l + 1) - 1 - 40 + 1, 304, 38
					* playerData.getMp(this.memberIds[l])
					/ playerData.getMaxMp(this.memberIds[l]), 3);

			// Rage is shown and scaled against a fixed maximum of 100; rage 25 fills 38*25/100 = 9
			// pixels.
			GfxUtil.drawAlignedNumbers(g, new StringBuffer().append(
					new StringBuffer().append(
							playerData.getRage(this.memberIds[l])).append("/").append(100)
							.toString()).toString(), this.uiImages[6], 80
							* (l + 1) - 1, 308, 24);

			g.setColor(0);
			g.fillRect(80 * (l + 1) - 1 - 40, 315, 40, 5);
			g.setColor(16729536);
			g.fillRect(80 * (l + 1) - 1 - 40 + 1, 316, 38
					* playerData.getRage(this.memberIds[l]) / 100, 3);
		}

	}

	/**
	 * Panel height starts at 74 and grows 22 per result actor that gained experience, and the
	 * panel is vertically centred. Two such actors give height 118 and top (320-118)/2 = 101.
	 */
	private void drawVictoryPanel(Graphics g) {
		int i = -205 + slideOffset;
		int j = 74;
		if (resultActors != null) {
			for (int n = 0; n < resultActors.length; n++) {
				if (resultActors[n].gainedExp) {
					j += 22;
				}
			}
		}
		int k = (320 - j) / 2;
		if (showResult) {
			GfxUtil.resetClip(g);
			GfxUtil.drawPanelColored(g, panelFrame, 14984493, i, k, 170, j);
			if (panelOpen) {
				g.setColor(4466728);
				// Anchor 0x11 is HCENTER|TOP, so every line is centred at x 120.
				g.drawString("\u6218\u6597\u80dc\u5229", 240 / 2, k + 8, 0x11);
				g.drawString(new StringBuffer().append("\u83b7\u5f97").append(
						goldReward).append("\u91d1\u94b1").toString(), 240 / 2, k + 22
						+ 4, 0x11);
				g.drawString(new StringBuffer().append("\u4eba\u7269\u83b7\u5f97")
						.append(expReward).append("\u7ecf\u9a8c").toString(),
						240 / 2, k + 22 + 22 + 4, 0x11);
				if (resultActors != null) {
					// Rows are placed by array index n, not by a count of drawn rows, so an actor
					// that gained nothing leaves a gap.
					for (int n = 0; n < resultActors.length; n++) {
						if (resultActors[n].gainedExp) {
							String s = playerData.members[resultActors[n].memberId].name;
							g
									.drawString(
											new StringBuffer().append(s).append(
													"\u83b7\u5f97").append(
													resultActors[n].expGained).append("\u7ecf\u9a8c")
													.toString(), 240 / 2, k + 22
													+ 22 + 22 + n * 22
													+ 4, 0x11);
						}
					}

				}
			}
		}
	}

	/**
	 * Draws the page chosen by subIndex: 0 lists dropped items, 1 details one levelUps row, and 2
	 * hands off to drawLevelUpPanel.
	 */
	private void drawRewardPanel(Graphics g) {
		int i = -200 + slideOffset;
		switch (subIndex) {
		case 0: // '\0'
			int j = 80;
			// 获得物品
			GfxUtil.drawPanelColored(g, panelFrame, 14984493, i, j, 160, 52
					+ droppedCount * 22);
			if (panelOpen) {
				g.setColor(4466728);
				g.drawString("\u83b7\u5f97\u7269\u54c1", 240 / 2, j + 8, 0x11);
				g.drawLine(i + 12, j + 27, (i + 160) - 12, j + 27);
				// With no drops a single line is drawn and the switch is left before the item
				// loop.
				if (droppedCount == 0) {
					g.drawString("\u65e0", 240 / 2, j + 28, 0x11);
					break;
				}
				for (int row = 0; row < droppedCount; row++) {
					DrugItem item = new DrugItem(droppedItems[row][0], 0);
					g.setColor(2189293);
					// Item id 15 gets its own fixed label instead of a DrugItem name, and its
					// amount is added to host.player.bloodStones.
					if (droppedItems[row][0] == 15) {
						host.player.bloodStones += droppedItems[row][1];
						g.drawString(new StringBuffer().append("\u8840\u6676\u77f3x")
								.append(droppedItems[row][1]).toString(), 240 / 2, j
								+ 28 + row * 22, 0x11);
					} else {
						g.drawString(new StringBuffer().append("").append(
								item.name).append("x").append(droppedItems[row][1])
								.toString(), 240 / 2, j + 28 + row * 22, 0x11);
					}
				}

				break;
			}
			break;

		case 1: // '\001'
			// Column 0 of the levelUps row is a party slot; it goes through memberIds for player
			// data but indexes heroActors directly.
			int k1 = levelUpIndex;
			GfxUtil.drawPanelColored(g, panelFrame, 14984493, i, 78, 160, 164);
			if (panelOpen) {
				g.setColor(4466728);
				g.drawString(new StringBuffer().append(
						playerData.memberNames[memberIds[levelUps[k1][0]]]).append("\u5347\u7ea7")
						.toString(), 240 / 2, 88, 0x11);

				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append(
								heroActors[levelUps[k1][0]].levelBefore)
								.append("\u7ea7->").append(
										playerData.getLevel(memberIds[levelUps[k1][0]])).append(
										"\u7ea7").toString()).toString(), 240 / 2,
						110, 0, 3138906, 17);

				// Each stat line multiplies the levels gained by a per-member growth column; going
				// from level 5 to 7 with growth 3 shows +6.
				int gain = playerData.getLevel(memberIds[levelUps[k1][0]])
						- heroActors[levelUps[k1][0]].levelBefore;
				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append("\u653b\u51fb+").append(
								gain * playerData.growth[memberIds[levelUps[k1][0]]][13]).toString())
						.toString(), 240 / 2, 128, 7546642, 0xffffff,
						17);
				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append("\u751f\u547d+").append(
								gain * playerData.growth[memberIds[levelUps[k1][0]]][15]).toString())
						.toString(), 240 / 2, 150, 7546642, 0xffffff,
						17);
				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append("\u771f\u6c14+").append(
								gain * playerData.growth[memberIds[levelUps[k1][0]]][16]).toString())
						.toString(), 240 / 2, 172, 7546642, 0xffffff,
						17);

				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append("\u9632\u5fa1+").append(
								gain * playerData.growth[memberIds[levelUps[k1][0]]][14]).toString())
						.toString(), 240 / 2, 194, 7546642, 0xffffff,
						17);

				// Kind 0 names a newly learned technique and kind 1 an improved one; any other
				// kind shows no skill line.
				if (levelUps[k1][1] == 0) {
					Technique learned = new Technique(
							CommandText.skillIds[memberIds[levelUps[k1][0]]][levelUps[k1][2]],
							playerData.skillLevels[memberIds[levelUps[k1][0]]][levelUps[k1][2]]);
					g.setColor(4466728);
					g.drawString(new StringBuffer().append("\u4e60\u5f97").append(
							learned.name).toString(), 240 / 2, 216,
							0x11);
					break;
				}
				if (levelUps[k1][1] != 1) {
					break;
				}
				Technique improved = new Technique(
						CommandText.skillIds[memberIds[levelUps[k1][0]]][levelUps[k1][2]],
						playerData.skillLevels[memberIds[levelUps[k1][0]]][levelUps[k1][2]]);
				g.setColor(4466728);
				g.drawString(new StringBuffer().append(improved.name).append(
						"\u7b49\u7ea7\u63d0\u5347").toString(), 240 / 2, 216, 0x11);
			}
			break;

		case 2: // '\002'
			drawLevelUpPanel(g, 160);
			break;

		default:
			break;
		}
	}

	private void drawLevelUpPanel(Graphics g, int i) {
		// Height is 8 plus 44 per levelUpCount, since each entry takes two 22-pixel lines; 2
		// entries give 96.
		int j = -200 + slideOffset;
		// 提示升级
		GfxUtil.drawPanelColored(g, panelFrame, 14984493, j, 80, 160, 8 + (22 * levelUpCount << 1));
		if (panelOpen) {
			g.setColor(4466728);
			levelUpLine = 0;
			if (resultActors != null) {
				for (int l = 0; l < resultActors.length; l++) {
					if (resultActors[l].gainedExp && resultActors[l].leveledUp) {
						g.drawString(new StringBuffer().append(
								playerData.members[resultActors[l].memberId].name).append("\u5347\u7ea7").toString(),
								240 / 2, 88 + 44 * levelUpLine, 0x11);
						g.drawString(new StringBuffer()
										.append(resultActors[l].previousLevel).append("\u7ea7->")
										.append(
												playerData.members[resultActors[l].memberId].level).append(
												"\u7ea7").toString(), 240 / 2,
								106 + 44 * levelUpLine, 0x11);
						levelUpLine++;
					}
				}

			}
		}
	}

	/**
	 * Draws the frame image at the top and bottom of the screen, then the screen chosen by
	 * menuState.
	 */
	private void drawItemMenu(Graphics g) {
		GfxUtil.resetClip(g);
		g.drawImage(uiImages[2], 0, 320, 36);
		g.drawImage(uiImages[2], 0, 0, 0);
		switch (menuState) {
		default:
			break;

		case 0: // '\0'
			g.setColor(0xffffff);
			g.drawString("\u4f7f\u7528\u836f\u54c1", 240 / 2, 15, 0x11);
			GfxUtil.resetClip(g);
			g.setColor(14984493);
			g.fillRect(40, 100, 160, 123);

			// The usable list is rebuilt from the inventory on every draw, so it follows inventory
			// changes between frames.
			if (playerData.inventory.items != null) {
				// Items of kind 7 are not offered here
				int count = 0;
				for (int n = 0; n < playerData.inventory.items.length; n++) {
					if (playerData.inventory.items[n].kind == 7) {
						continue;
					}
					count++;
				}

				usableItems = new DrugItem[count];
				int filled = 0;
				for (int y = 0; y < playerData.inventory.items.length; y++) {
					if (playerData.inventory.items[y].kind == 7) {
						continue;
					}
					usableItems[filled] = playerData.inventory.items[y];
					filled++;
				}

				// An inventory of only kind 7 items leaves usableItems null and draws just the
				// empty frame.
				if (filled == 0) {
					usableItems = null;
				} else if (usableItems.length <= 3) {
					for (int x = 0; x < usableItems.length; x++) {
						g.setColor(6045739);
						g.drawString(usableItems[x].name, 240 / 2, 110 + x * 30, 0x11);
					}

					g.setColor(14984493);
					// The selected row is repainted as a 30-pixel band at y 107 + 30*subIndex,
					// with its name in another colour and its count below.
					g.fillRect(40, 110 + subIndex * 30 - 3, 160, 30);
					g.setColor(116001);
					g.drawString(usableItems[subIndex + listOffset].name, 240 / 2, 110 + subIndex * 30,
							0x11);
					g.setColor(13534542);
					g.fillRect(40, 192, 160, 30);
					g.setColor(787094);
					g.drawString(new StringBuffer().append(usableItems[subIndex + listOffset].count)
							.append("\u4e2a").toString(), 240 / 2,
							195, 0x11);
					g.setClip(23, 270, 194, 50);
					// Long descriptions scroll horizontally
					if (usableItems[subIndex + listOffset].description.length() * GameHost.charWidth > 180) {
						// Moves one pixel per frame; past the text width minus four characters it
						// jumps to -210, so the text re-enters from x 230. A 20-character
						// description with charWidth 12 is 240 wide, exceeds 180, and wraps once
						// scrollX passes 192.
						scrollX++;
						if (scrollX > (usableItems[subIndex + listOffset].description.length() - 4)
								* GameHost.charWidth) {
							scrollX = -210;
						}
						g.setColor(0xffffff);
						g.drawString(usableItems[subIndex + listOffset].description, 20 - scrollX, 290, 20);
					} else {
						g.setColor(0xffffff);
						g.drawString(usableItems[subIndex + listOffset].description, 240 / 2, 290, 0x11);
					}
					// Restores the full 240 by 320 clip for the frame drawn after it.
					g.setClip(0, 0, 240, 320);
				} else {
					for (int i1 = 0; i1 < 3; i1++) {
						g.setColor(6045739);
						g.drawString(usableItems[i1 + listOffset].name, 240 / 2, 110 + i1 * 30, 0x11);
					}

					g.setColor(14984493);
					g.fillRect(40, 110 + subIndex * 30 - 3, 160, 30);
					g.setColor(116001);
					g.drawString(usableItems[subIndex + listOffset].name, 240 / 2, 110 + subIndex * 30,
							0x11);
					g.setColor(13534542);
					g.fillRect(40, 192, 160, 30);
					g.setColor(787094);
					g.drawString(new StringBuffer().append(usableItems[subIndex + listOffset].count)
							.append("\u4e2a").toString(), 240 / 2,
							195, 0x11);
					g.setClip(23, 270, 194, 50);
					if (usableItems[subIndex + listOffset].description.length() * GameHost.charWidth > 180) {
						scrollX++;
						if (scrollX > (usableItems[subIndex + listOffset].description.length() - 4)
								* GameHost.charWidth) {
							scrollX = -210;
						}
						g.setColor(0xffffff);
						g.drawString(usableItems[subIndex + listOffset].description, 20 - scrollX, 290, 20);
					} else {
						g.setColor(0xffffff);
						g.drawString(usableItems[subIndex + listOffset].description, 240 / 2, 290, 0x11);
					}
					g.setClip(0, 0, 240, 320);
				}
			}
			// The frame is drawn last so it sits over the fill and the list.
			GfxUtil.drawPanelWide(g, panelFrame, 40, 100, 160, 123);
			break;

		case 1: // '\001'
			// Target type 0 marks only the member at selectedMember; any other type marks every
			// party slot.
			if (playerData.inventory.items[subIndex + listOffset].targetType == 0) {
				targetMarker.setAction(0);
				targetMarker.draw(g, memberPositions[selectedMember][0],
						memberPositions[selectedMember][1]);
				drawMemberPlatform(g, selectedMember);
				drawPartyStatus(g);
			} else {
				for (int j = 0; j < partyCount; j++) {
					targetMarker.setAction(0);
					targetMarker.draw(g, memberPositions[j][0], memberPositions[j][1]);
					drawMemberPlatform(g, j);
				}

				drawPartyStatus(g);
			}
			break;

		// Screens 4 and 5 each draw one fixed line in a small centred panel at y 145.
		case 4: // '\004'
			GfxUtil.resetClip(g);
			GfxUtil.drawPanelColored(g, panelFrame, 14984493, 40, 145, 160, 33);
			g.setColor(4466728);
			g.drawString("\u9003\u8dd1\u6210\u529f", 120, 150, 0x11);
			break;

		case 5: // '\005'
			GfxUtil.resetClip(g);
			GfxUtil.drawPanelColored(g, panelFrame, 14984493, 40, 145, 160, 35);
			g.setColor(4466728);
			g.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 0x11);
			break;
		}
	}

}
