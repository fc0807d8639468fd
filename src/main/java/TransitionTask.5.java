/*
 * Runs a state machine for a party screen. enterState resets the fields each state needs, always
 * zeroes stateTimer, and then records gameState. updateUnitStatus advances that timer every frame
 * and, after more than ten ticks, records which units are alive and returns to state 0. State 15
 * loads icons and copies the selected hero's skills into parallel arrays. The two methods share
 * all fields, so battle, cursor, partyIds, enemies and unitAlive must be set before either runs.
 */
import javax.microedition.lcdui.Image;

public final class TransitionTask {

    /**
     * Bounds the loops over partyIds, enemies and unitAlive, which are all indexed by the same
     * party position.
     */
    private int unitCount = 0;
    private int enemyCount = 0;
    private int selectedIndex = 0;
    private int menuIndex = 0;
    private int cursorIndex = 0;
    private int scrollOffset = 0;
    private int menuState = 0;
    private int battleMode = 0;
    private int subState = 0;
    private int goldEarned = 0;
    private int[][] assignments = null;
    private boolean resetPending = false;
    private int gameState = -1;
    private CommandText battle = null;
    /**
     * Each entry is the sprite of the party member at the same index in partyIds.
     */
    private Actor[] enemies = null;
    private Actor[] petSprites = null;
    private Actor cursor = null;
    private int[] partyIds = null;
    private boolean[] unitAlive = null;
    private int stateTimer;
    private int approachOffset;
    // [0] and [1] are fixed icons, [2+] are the selected hero's skill icons
    private Image[] slotIcons = null;
    private Image[] iconImages = null;
    private int loadIndex = 0;
    private int imageCount = 0;
    private String[] nameTexts = null;
    private String[] descTexts = null;
    private int[] actionKinds = null;
    private int[] actionPower = null;
    private int[] actionCosts = null;
    private int animPhase = 0;



    /**
     * The timer reset at the end applies to every state, including ones without a case.
     */
    private void enterState(int state) {
        switch (state) {
            case 0:
                cursor.setAction(7);
                break;

            case 1:
                subState = 0;
                menuState = 0;
                scrollOffset = 0;
                battleMode = 0;
                resetPending = true;
                menuIndex = 0;
                cursor.setAction(0);

                break;

            case 8:
                approachOffset = 0;
                break;

            case 15:
                loadIndex = 0;
                iconImages = new Image[2];
                iconImages[0] = GfxUtil.loadImage("/ui/iconk0.png");
                iconImages[1] = GfxUtil.loadImage("/ui/iconk1.png");
                // Slots 0 and 1 hold fixed icons, so skills start at slot 2 and there is room for
                // three of them.
                slotIcons = new Image[5];
                slotIcons[0] = GfxUtil.loadImage("/ps/ps_a.png");
                slotIcons[1] = GfxUtil.loadImage("/ps/ps_w.png");
                menuIndex = 0;
                if(battle.heroes[partyIds[selectedIndex]].valueTable.size()>0){
                for(int z = 0 ;z<battle.heroes[partyIds[selectedIndex]].valueTable.size();z++){
			SkillInfo k = (SkillInfo)battle.heroes[partyIds[selectedIndex]].valueTable.elementAt(z);
        slotIcons[z+2] = GfxUtil.loadImage("/ps/ps" + k.skillId + ".png");
			}
                }
                // With both fixed icons and two skill icons loaded, this counts 4, and the text
                // arrays below get 4 - 2 = 2 entries.
                imageCount = 0;
                for (int i = 0; i < slotIcons.length; i++) {
                    if (slotIcons[i] != null) imageCount++;
                } 
                                            // Cleared first so that a hero with no skills leaves
                                            // all five arrays null.
                                            nameTexts = null;
                        descTexts = null;
                        actionKinds = null;
                        actionPower = null;
                        actionCosts = null;
                
                if(battle.heroes[partyIds[selectedIndex]].valueTable.size()>0){
					// The arrays are sized from the loaded icon count, which matches the skill
					// count only when every skill icon loaded.
					nameTexts = new String[imageCount-2];
					descTexts = new String[imageCount-2];
					actionKinds = new int[imageCount-2];
					actionPower = new int[imageCount-2];
					actionCosts = new int[imageCount-2];
					for(int z = 0 ;z<battle.heroes[partyIds[selectedIndex]].valueTable.size();z++){
						SkillInfo k = (SkillInfo)battle.heroes[partyIds[selectedIndex]].valueTable.elementAt(z);
						// nameTexts pairs each name with its description, while descTexts keeps
						// the bare name.
						nameTexts[z] = k.name+"："+k.description;
						descTexts[z] = k.name;
						actionKinds[z] = k.skillId;
						actionPower[z] = k.value;
						actionCosts[z] = k.chance;
					}
                }
                animPhase = 0;
                break;

            default:
                break;
        }
        stateTimer = 0;
        gameState = state;
    }


    private void updateUnitStatus() {

        stateTimer++;
        // Each frame shows pose 4 for units at or below zero hp and pose 5 for the others.
        for (int i = 0; i < unitCount; i++) {
            if (battle.getHp(partyIds[i]) <= 0) {
                enemies[i].setAction(4);
            } else {
                enemies[i].setAction(5);
            }
            // This shift happens on exactly the fifth tick, and the timer resets after ten, so it
            // runs once per cycle.
            if (stateTimer == 5) {
                enemies[i].posX = enemies[i].posX - 100;
            }
        }

        // after 10 frames, refresh each unit's pose and alive flag
        if (stateTimer > 10) {
            stateTimer = 0;

            for (int i = 0; i < unitCount; i++) {
                if (battle.getHp(partyIds[i]) <= 0) {
                    enemies[i].setAction(4);
                    unitAlive[i] = false;
                } else {
                    // The threshold is 30% by integer division. With max 95, 95*3/10 = 28, so hp
                    // 28 gets pose 3 and hp 29 gets pose 0.
                    if (battle.getHp(partyIds[i]) <= (battle.getMaxHp(partyIds[i]) * 3 / 10)) {
                        enemies[i].setAction(3);
                    } else {
                        enemies[i].setAction(0);
                    }
                    unitAlive[i] = true;
                }
            }
            // The replacement is chosen from the flags that were just refreshed, so the selection
            // follows deaths.
            selectedIndex = findNextAvailable(unitAlive, selectedIndex, unitCount);
            if (petSprites != null) {
                for (int i = 0; i < petSprites.length; i++) {
                    petSprites[i].active = true;
                }
            }

            // Also sets the cursor to action 7 and zeroes stateTimer again.
            enterState(0);
        }
    }

}
