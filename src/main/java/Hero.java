/*
 * Keeps party state for a hero roster. Each hero has a row in heroRows (id, level, current values
 * and the kind/tier of four gear slots), found by id through indexOfId, and gearGrid keeps a row
 * of Equipment objects in the same order. Stat getters add a base value and a per-level value from
 * baseStats, which loadTables fills by hero id, to what the equipped gear gives through
 * findGearIndex. Skill levels per group follow a hero's level through applyExperience, and
 * rebuildSkillList compacts them into slotStats. Bag items live as int[11] records in bagItems,
 * with a Pet cache that must be rebuilt after each change.
 */
import java.util.Vector;

public final class Hero {
    /**
     * One row per hero id, not per heroRows row. Getters read columns 1 to 7 as base values and 13
     * to 18 as per-level gains, column 8 in getGrowth, and columns stat+9 and stat+20 in getRoll.
     * Only ids 0 to 3 have rows.
     */
    int[][] baseStats = null;
    /**
     * Four skill groups of six entries each. Each entry is the first argument to the Skill
     * constructor, and skillLevels and rebuildSkillList index these rows in parallel.
     */
    public static final byte[][] growthTable = new byte[][]{{0, 1, 2, 3, 4, 5}, {6, 7, 8, 9, 10, 11}, {12, 13, 14, 15, 16, 17}, {18, 19, 20, 21, 22, 23}};
    /**
     * Same shape as growthTable. The value -1 marks a skill not yet learned, and 0 or more is its
     * current level.
     */
    public int[][] skillLevels;
    /**
     * Names by hero id, copied in from GameConfigTables.groupNames by loadTables.
     */
    String[] titles = null;
    // Per hero row: 0 id, 1 level, 2..5 current values, 6..13 kind/tier pairs of the four gear slots.
    int[][] heroRows = null;
    /**
     * Row i matches heroRows row i, with four slots each. addActiveId grows both arrays together,
     * and resetGearGrid rebuilds this from the kind/tier columns of heroRows.
     */
    public Equipment[][] gearGrid = null;
    /**
     * Candidate gear for the slot last passed to applyEffects. It is null when no equip qualifies.
     */
    public Equipment[] activeGear = null;
    /**
     * Distinct kind/tier pairs gathered by applyEffects through addPendingTarget. applyEffects
     * resets it to null at the start of each call.
     */
    public int[][] pendingTargets = null;
    public static final String[] messages = new String[]{" ", "华山剑宗大弟子，剑法精深，外表英俊潇洒，风度翩翩。", "华山气宗弟子，掌门陈若雨的独生女，虽为女子却在气宗中剑法超群，一般男儿都难以近身。", "铁剑帮帮主韩岳峰之女，善于用鞭，身法敏捷，武功自有独到之处。", "残剑养女，深得残剑武功精髓，武艺高强，剑法犀利。"};
    public Database database = null;
    /**
     * The constructor adds 500 on top of this starting value.
     */
    int gold = 0;
    int bloodCrystals = 10;
    /**
     * Flat bonuses added at the end of getMaxHp, getMaxMp, getBaseAttack and getLuck respectively.
     * The preview methods do not add them.
     */
    int bonusAttack = 0;
    int bonusDefense = 0;
    int bonusSpeed = 0;
    int bonusLuck = 0;
    /**
     * Three party slots holding hero ids, with -1 for an empty slot. initHeroData puts hero 0 in
     * slot 0. addActiveId and removeActiveId keep the slots filled from activeIds.
     */
    int[] slotIds = new int[]{-1, -1, -1};
    /**
     * Ids of the heroes in the roster, in the order they joined. applyUseItem picks its target as
     * activeIds[member].
     */
    int[] activeIds = null;
    /**
     * For each skill group, a Skill for each learned skill, packed with no gaps by
     * rebuildSkillList.
     */
    public Skill[][] slotStats = null;
    public static final int[][] levelTable = new int[][]{{0, 0}, {0, 0}, {1, 0}, {1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {1, 6}, {1, 7}, {1, 8}, {1, 9}, {1, 10}, {1, 11}, {1, 12}, {1, 13}, {1, 14}, {1, 15}, {1, 20}, {1, 21}, {1, 22}, {1, 23}, {1, 24}, {2, 0}, {2, 1}, {2, 2}, {2, 7}, {2, 8}, {2, 9}, {2, 11}, {2, 15}, {2, 16}, {2, 17}, {2, 18}, {2, 23}, {2, 24}, {2, 25}, {2, 26}, {2, 31}, {2, 32}, {2, 33}, {2, 34}, {2, 39}, {2, 40}, {2, 41}, {2, 42}, {2, 47}, {2, 48}, {2, 49}, {2, 50}, {2, 54}, {2, 55}, {2, 56}, {2, 60}, {2, 61}, {2, 62}, {2, 63}, {2, 68}, {2, 69}, {2, 70}, {2, 71}, {2, 76}, {0, 0}, {1, 25}, {1, 26}, {1, 27}, {1, 28}, {1, 29}, {1, 30}};
    public static int[] startEquip = new int[]{0, 0, 1};
    /**
     * For each group, a Vector of int[11] records. These are the stored form of the bag, and
     * itemGrid and pets are rebuilt from them.
     */
    Vector[] bagItems;
    /**
     * Pet objects rebuilt from bagItems, in the same index order. A group with no records has null
     * here.
     */
    Pet[][] itemGrid;
    /**
     * For each group, the Pet whose experience field is 1, or null if there is none.
     */
    Pet[] pets;

    /**
     * Puts pets[group] back at its index so the grid holds the same object that was modified.
     */
    public final void refreshItemCache(int group) {
        // Only the cell equal to pets[group].index is written. Nothing changes when pets[group] is
        // null or its index lies outside the grid.
        for (int index = 0; index < this.itemGrid[group].length; ++index) {
            if (this.pets[group] != null && this.pets[group].index == index) {
                this.itemGrid[group][index] = this.pets[group];
            }
        }
    }

    /**
     * Record layout: 0 petType, 1 level, 2 tier, 3 maxEnergy, 4 experience (1 = the pet in battle),
     * 5..7 abilities, 8 hp, 9 mood, 10 attack. A null item is ignored. itemGrid is not rebuilt here, so call
     * rebuildItemCache afterward to see the change.
     */
    public final void setBagItemAt(int group, Pet item, int index) {
        // Prints a debug line on every call, even when the method returns early.
        System.out.println(item == null ? "null" : "not null");
        if (item == null) {
            return;
        }
        // Fields are copied in the same order that rebuildItemCache reads them back.
        int[] record;
        (record = new int[11])[0] = item.petType;
        record[1] = item.level;
        record[2] = item.tier;
        record[3] = item.maxEnergy;
        record[4] = item.experience;
        record[5] = item.abilities[0];
        record[6] = item.abilities[1];
        record[7] = item.abilities[2];
        record[8] = item.hp;
        record[9] = item.mood;
        record[10] = item.attack;
        // Replaces the record at index. Vector.setElementAt throws ArrayIndexOutOfBoundsException
        // when index is not below the group's size.
        this.bagItems[group].setElementAt(record, index);
    }

    /**
     * Builds a new Pet from kind and id, stores it as a record at the end of the group and
     * refreshes the cache, so the new Pet sits at index size-1.
     */
    public final void addBagItem(int group, int itemKind, int itemId, GameHost canvas) {
        Pet item = new Pet(itemKind, itemId);
        int[] record;
        (record = new int[11])[0] = item.petType;
        record[1] = item.level;
        record[2] = item.tier;
        record[3] = item.maxEnergy;
        // When canvas.gameState holds no grid for this group yet, the new record gets experience
        // 1. rebuildItemCache then picks it as pets[group].
        if (canvas.gameState.itemGrid[group] == null) {
            record[4] = 1;
        } else {
            record[4] = item.experience;
        }

        record[5] = item.abilities[0];
        record[6] = item.abilities[1];
        record[7] = item.abilities[2];
        record[8] = item.hp;
        record[9] = item.mood;
        record[10] = item.attack;
        this.bagItems[group].addElement(record);
        // The rebuild makes itemGrid and pets show the new record at once.
        this.rebuildItemCache(group);
    }

    /**
     * Removing a record shifts each later one down by one index. The rebuild re-reads the indices,
     * and pets[group] becomes null when no record left has experience 1.
     */
    public final void removeBagItem(int group, int index) {
        this.bagItems[group].removeElementAt(index);
        this.rebuildItemCache(group);
    }

    /**
     * The int[11] records in bagItems are the source, and itemGrid is rebuilt from them, so
     * changes to a Pet last only if written back with setBagItemAt. pets[group] becomes the
     * last record with equipped == 1, with gridIndex set to its position. An empty group leaves
     * itemGrid[group] null.
     */
    public final void rebuildItemCache(int group) {
        this.itemGrid[group] = null;
        this.pets[group] = null;
        if (this.bagItems[group].size() > 0) {
            this.itemGrid[group] = new Pet[this.bagItems[group].size()];

            for (int index = 0; index < this.bagItems[group].size(); ++index) {
                int[] record = (int[]) this.bagItems[group].elementAt(index);
                Pet item;
                (item = new Pet(record[0], record[1], record[2], record[3], record[4])).abilities[0] = record[5];
                item.abilities[1] = record[6];
                item.abilities[2] = record[7];
                item.hp = record[8];
                item.mood = record[9];
                item.attack = record[10];
                // Called only after every field from the record has been set on the Pet.
                item.buildSkills();
                this.itemGrid[group][index] = item;
            }

            this.pets[group] = null;

            for (int index = 0; index < this.itemGrid[group].length; ++index) {
                if (this.itemGrid[group][index].experience == 1) {
                    this.pets[group] = this.itemGrid[group][index];
                    this.pets[group].index = index;
                }
            }
        }
    }

    /**
     * initHeroData has to run first because it creates database, which the four starting addItem
     * grants below need.
     */
    Hero() {
        this.initHeroData();
        this.gold += 500;
        this.database.addItem(0, 5);
        this.database.addItem(5, 5);
        this.database.addItem(20, 2);
        this.database.addItem(15, 1);
    }

    /**
     * Sets up a roster of one hero, id 0, at level 0 with no gear, the first skill of each group
     * learned and hero 0 in party slot 0.
     */
    private void initHeroData() {
        this.baseStats = new int[4][25];
        this.titles = new String[4];
        // The roster starts with one row. addActiveId grows it by one row per new hero.
        this.heroRows = new int[1][14];
        this.slotStats = new Skill[4][1];
        this.bagItems = new Vector[4];

        for (int group = 0; group < this.bagItems.length; ++group) {
            this.bagItems[group] = new Vector();
        }

        this.itemGrid = new Pet[4][];
        this.pets = new Pet[4];
        // Must come before getMaxHp and getMaxMp below, because they read baseStats[0].
        this.loadTables(0);
        this.skillLevels = new int[growthTable.length][];

        for (int group = 0; group < growthTable.length; ++group) {
            this.skillLevels[group] = new int[growthTable[group].length];
        }

        // Only the first skill of each group starts learned.
        for (int group = 0; group < growthTable.length; ++group) {
            for (int skill = 0; skill < growthTable[group].length; ++skill) {
                if (skill == 0) {
                    this.skillLevels[group][skill] = 0;
                } else {
                    this.skillLevels[group][skill] = -1;
                }
            }
        }

        // Fills slotStats so each group holds one Skill, its first entry.
        for (int group = 0; group < growthTable.length; ++group) {
            this.rebuildSkillList(group);
        }

        this.slotIds[0] = 0;
        // Must exist before getMaxHp below, because findGearIndex reads gearGrid. Each empty slot
        // has kind -1, so findGearIndex ignores it.
        this.gearGrid = new Equipment[1][4];

        for (int slot = 0; slot < this.gearGrid[0].length; ++slot) {
            this.gearGrid[0][slot] = new Equipment(-1, -1, 0);
        }

        this.heroRows[0][0] = 0;
        this.heroRows[0][1] = 0;
        // At level 0 with no gear this is baseStats[0][4] plus bonusAttack, and bonusAttack is
        // still 0.
        this.heroRows[0][2] = this.getMaxHp(0);
        this.heroRows[0][3] = this.getMaxMp(0);
        this.heroRows[0][4] = 0;
        this.heroRows[0][5] = 0;
        this.heroRows[0][6] = -1;
        this.heroRows[0][7] = -1;
        this.heroRows[0][8] = -1;
        this.heroRows[0][9] = -1;
        this.heroRows[0][10] = -1;
        this.heroRows[0][11] = -1;
        this.heroRows[0][12] = -1;
        this.heroRows[0][13] = -1;
        this.activeIds = new int[1];
        this.activeIds[0] = 0;
        // Created last. None of the getters called above use database.
        this.database = new Database();
    }

    public final void applyLevel(int heroId, int level) {
        int row = this.indexOfId(3);
        this.heroRows[row][1] = level;
        // Max HP and max MP depend on level, so current values are refilled only after the new
        // level is stored.
        this.setHp(3, this.getMaxHp(3));
        this.setMp(3, this.getMaxMp(3));
        // Passes the stored hero id on as a skill group. applyExperience also calls getLevel with
        // that same number.
        this.applyExperience(this.heroRows[row][0]);
    }

    /**
     * Brings one group's skill levels in line with the hero's level. For each skill, the Skill
     * built from its growthTable id supplies base, step and cap. Reaching base learns the skill,
     * and above base the level becomes (level - base) / step, capped at cap. It returns {result,
     * changedSkill}. result is -1 when nothing happened, 0 when a skill was newly learned and 1
     * when a step threshold was hit. changedSkill is the last skill index affected.
     */
    public final int[] applyExperience(int group) {
        int result = -1;
        int changedSkill = -1;
        int level = this.getLevel(group);

        for (int skillIndex = 0; skillIndex < this.skillLevels[group].length; ++skillIndex) {
            Skill skill = new Skill(growthTable[group][skillIndex], this.skillLevels[group][skillIndex]);
            if (level == skill.base) {
                if (this.skillLevels[group][skillIndex] == -1) {
                    result = 0;
                    changedSkill = skillIndex;
                    this.skillLevels[group][skillIndex] = 0;
                }
            } else if (level > skill.base) {
                if (this.skillLevels[group][skillIndex] == -1) {
                    result = 0;
                    changedSkill = skillIndex;
                    this.skillLevels[group][skillIndex] = 0;
                }

                // For example, with base 2, step 3 and stored level 1, hero level 8 equals 2 +
                // (1+1)*3, so result becomes 1. The line below then stores (8-2)/3 = 2.
                if (level == skill.base + (this.skillLevels[group][skillIndex] + 1) * skill.step) {
                    changedSkill = skillIndex;
                    result = 1;
                }

                this.skillLevels[group][skillIndex] = (level - skill.base) / skill.step;
                if (this.skillLevels[group][skillIndex] > skill.cap) {
                    this.skillLevels[group][skillIndex] = skill.cap;
                }
            }

            this.rebuildSkillList(group);
        }

        int[] outcome;
        (outcome = new int[2])[0] = result;
        outcome[1] = changedSkill;
        return outcome;
    }

    /**
     * Takes a hero out of activeIds while keeping the order of the rest, and clears the first
     * party slot holding the hero. It then fills empty slots from activeIds in order. The hero's
     * rows in heroRows and gearGrid stay in place.
     */
    public final void removeActiveId(int heroId) {
        if (this.activeIds != null) {
            int removeAt = 0;
            int found = 0;

            for (int index = 0; index < this.activeIds.length; ++index) {
                if (this.activeIds[index] == heroId) {
                    removeAt = index;
                    found = 1;
                    break;
                }
            }

            if (found != 0) {
                // Java arrays cannot shrink, so the rest is copied around the removed position. An
                // id that is not found leaves activeIds as it is.
                int[] remaining = new int[this.activeIds.length - 1];

                for (int index = 0; index < remaining.length; ++index) {
                    if (index < removeAt) {
                        remaining[index] = this.activeIds[index];
                    } else {
                        remaining[index] = this.activeIds[index + 1];
                    }
                }

                this.activeIds = null;
                this.activeIds = new int[remaining.length];

                for (int index = 0; index < remaining.length; ++index) {
                    this.activeIds[index] = remaining[index];
                }
            }

            for (int slot = 0; slot < this.slotIds.length; ++slot) {
                if (this.slotIds[slot] == heroId) {
                    this.slotIds[slot] = -1;
                    break;
                }
            }

            // Refill free slots with active heroes that are not slotted yet.
            for (int index = 0; index < this.activeIds.length; ++index) {
                int candidate = this.activeIds[index];
                int slotIndex = -1;

                for (int slot = 0; slot < this.slotIds.length; ++slot) {
                    if (this.slotIds[slot] == candidate) {
                        slotIndex = slot;
                        break;
                    }
                }

                // Recounted for each candidate, because the loop below may have filled a slot on
                // an earlier pass.
                int used = 0;

                for (int slot = 0; slot < this.slotIds.length; ++slot) {
                    if (this.slotIds[slot] >= 0) {
                        ++used;
                    }
                }

                if (slotIndex == -1 && used < 3) {
                    for (int slot = 0; slot < this.slotIds.length; ++slot) {
                        if (this.slotIds[slot] < 0) {
                            this.slotIds[slot] = this.activeIds[index];
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a hero. It appends one row to heroRows and one to gearGrid so the two stay parallel,
     * loads the hero's tables and sets up the new row at level 0 with empty gear. It then adds the
     * id to activeIds and to the first free party slot.
     */
    public final void addActiveId(int heroId) {
        // Java arrays cannot grow, so the old rows are copied out and back into a larger array.
        int[][] oldRows = new int[this.heroRows.length][this.heroRows[0].length];
        for (int row = 0; row < oldRows.length; ++row) {
            for (int column = 0; column < oldRows[0].length; ++column) {
                oldRows[row][column] = this.heroRows[row][column];
            }
        }

        this.heroRows = null;
        this.heroRows = new int[oldRows.length + 1][oldRows[0].length];

        for (int row = 0; row < oldRows.length; ++row) {
            for (int column = 0; column < oldRows[0].length; ++column) {
                this.heroRows[row][column] = oldRows[row][column];
            }
        }

        Equipment[][] oldGear = new Equipment[this.gearGrid.length][this.gearGrid[0].length];

        for (int row = 0; row < oldGear.length; ++row) {
            for (int slot = 0; slot < oldGear[0].length; ++slot) {
                oldGear[row][slot] = this.gearGrid[row][slot];
            }
        }

        this.gearGrid = null;
        this.gearGrid = new Equipment[oldGear.length + 1][oldGear[0].length];

        for (int row = 0; row < oldGear.length; ++row) {
            for (int slot = 0; slot < oldGear[0].length; ++slot) {
                this.gearGrid[row][slot] = oldGear[row][slot];
            }
        }

        // Empty slots get kind -1 and tier -1, which findGearIndex skips.
        for (int slot = 0; slot < this.gearGrid[0].length; ++slot) {
            this.gearGrid[oldGear.length][slot] = new Equipment(-1, -1, 0);
        }

        // Must come before getMaxHp and getMaxMp below, because they read baseStats[heroId].
        this.loadTables(heroId);
        this.heroRows[oldRows.length][0] = heroId;
        this.heroRows[oldRows.length][1] = 0;
        this.heroRows[oldRows.length][2] = this.getMaxHp(heroId);
        this.heroRows[oldRows.length][3] = this.getMaxMp(heroId);
        this.heroRows[oldRows.length][4] = 0;
        this.heroRows[oldRows.length][5] = 0;
        this.heroRows[oldRows.length][6] = -1;
        this.heroRows[oldRows.length][7] = -1;
        this.heroRows[oldRows.length][8] = -1;
        this.heroRows[oldRows.length][9] = -1;
        this.heroRows[oldRows.length][10] = -1;
        this.heroRows[oldRows.length][11] = -1;
        this.heroRows[oldRows.length][12] = -1;
        this.heroRows[oldRows.length][13] = -1;
        // When the id is already in activeIds, the method returns here, and the party slots are
        // not touched.
        if (this.activeIds != null) {
            for (int index = 0; index < this.activeIds.length; ++index) {
                if (this.activeIds[index] == heroId) {
                    System.gc();
                    return;
                }
            }

            int[] oldIds = new int[this.activeIds.length];

            for (int index = 0; index < this.activeIds.length; ++index) {
                oldIds[index] = this.activeIds[index];
            }

            this.activeIds = null;
            this.activeIds = new int[oldIds.length + 1];

            for (int index = 0; index < oldIds.length; ++index) {
                this.activeIds[index] = oldIds[index];
            }

            this.activeIds[oldIds.length] = heroId;
        } else {
            this.activeIds = new int[1];
            this.activeIds[0] = heroId;
        }

        // Stops at the first slot that already holds the hero or at the first free slot. With all
        // three slots taken by others, the hero is active but not in the party.
        for (int slot = 0; slot < this.slotIds.length; ++slot) {
            if (this.slotIds[slot] == heroId) {
                break;
            }

            if (this.slotIds[slot] == -1) {
                this.slotIds[slot] = heroId;
                break;
            }
        }

        System.gc();
    }

    /**
     * Recreates each gearGrid row from the kind/tier pairs stored in heroRows. For example, slot 2
     * reads columns 10 and 11. A stored -1 pair gives an empty slot that findGearIndex ignores.
     */
    public final void resetGearGrid() {
        this.gearGrid = null;
        this.gearGrid = new Equipment[this.heroRows.length][4];

        for (int row = 0; row < this.gearGrid.length; ++row) {
            for (int slot = 0; slot < 4; ++slot) {
                this.gearGrid[row][slot] = new Equipment(this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2], 0);
            }
        }

    }

    /**
     * Takes the new piece out of database stock, returns the piece it replaces to stock, then
     * writes the pair into heroRows and a new Equipment into gearGrid. A negative kind or tier
     * unequips the slot and consumes nothing. Slot s uses columns 6+2s and 7+2s, so slot 3 uses 12
     * and 13.
     */
    public final void equipGear(int heroId, int slot, int kind, int tier) {
        try {
            int row = this.indexOfId(heroId);
            if (kind >= 0 && tier >= 0) {
                this.database.consumeEquip(this.database.indexOf(kind, tier), 1);
            }

            if (this.heroRows[row][6 + slot * 2] >= 0 && this.heroRows[row][7 + slot * 2] >= 0) {
                this.database.addEquip(this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2], 1);
            }

            this.heroRows[row][6 + slot * 2] = kind;
            this.heroRows[row][7 + slot * 2] = tier;
            this.gearGrid[row][slot] = null;
            this.gearGrid[row][slot] = new Equipment(this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2], 0);
        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("主角类换装备函数出错").append(exception).toString());
        }

    }

    /**
     * Makes two passes: the first counts the learned skills so the array can be sized, and the
     * second fills it in growthTable order. For example, levels {0,-1,2,-1,-1,-1} give two Skills,
     * for positions 0 and 2, so a slotStats index need not equal a skill index.
     */
    public final void rebuildSkillList(int group) {
        int learned = 0;

        for (int skill = 0; skill < this.skillLevels[group].length; ++skill) {
            if (this.skillLevels[group][skill] >= 0) {
                ++learned;
            }
        }

        int next = 0;
        this.slotStats[group] = null;
        this.slotStats[group] = new Skill[learned];

        for (int skill = 0; skill < this.skillLevels[group].length; ++skill) {
            if (this.skillLevels[group][skill] >= 0) {
                this.slotStats[group][next++] = new Skill(growthTable[group][skill], this.skillLevels[group][skill]);
            }
        }

    }

    /**
     * Lists the equips in database.equips whose category equals slot and whose level is at most
     * the hero's level, leaving out the exact pair already in that slot. Slot 0 also needs quality
     * equal to getGrowth(heroId). Pairs are made unique in pendingTargets and turned into
     * Equipment objects in activeGear.
     */
    public final void applyEffects(int slot, int heroId) {
        // Cleared so that pairs from an earlier call are not carried over.
        this.pendingTargets = null;
        int row = this.indexOfId(heroId);
        if (this.database.equips != null) {
            for (int index = 0; index < this.database.equips.length; ++index) {
                if (slot == 0) {
                    if (this.database.equips[index].category == slot && this.database.equips[index].quality == this.getGrowth(heroId) && this.database.equips[index].level <= this.heroRows[row][1] && (this.database.equips[index].id != this.heroRows[row][6 + slot * 2] || this.database.equips[index].enhanceLevel != this.heroRows[row][7 + slot * 2])) {
                        this.addPendingTarget(this.database.equips[index].id, this.database.equips[index].enhanceLevel);
                    }
                } else if (this.database.equips[index].category == slot && this.database.equips[index].level <= this.heroRows[row][1] && (this.database.equips[index].id != this.heroRows[row][6 + slot * 2] || this.database.equips[index].enhanceLevel != this.heroRows[row][7 + slot * 2])) {
                    this.addPendingTarget(this.database.equips[index].id, this.database.equips[index].enhanceLevel);
                }
            }
        }

        if (this.pendingTargets != null) {
            this.activeGear = null;
            this.activeGear = new Equipment[this.pendingTargets.length];

            for (int index = 0; index < this.pendingTargets.length; ++index) {
                this.activeGear[index] = new Equipment(this.pendingTargets[index][0], this.pendingTargets[index][1], 0);
            }
        } else {
            this.activeGear = null;
        }

    }

    public final int getGrowth(int heroId) {
        // applyEffects matches this column against equip quality for slot 0.
        return this.baseStats[heroId][8];
    }

    /**
     * The item is database.items[page + offset], and the target is activeIds[member]. Category 0
     * restores HP and MP by a percentage of the max plus a flat amount, but only while HP is above
     * 0. Category 6 does the same without that check. Category 1 adds rage out of 100. Any other
     * category does nothing.
     */
    public final void applyUseItem(int member, int page, int offset) {
        if (this.database.items[page + offset].category == 0) {
            if (this.getHp(this.activeIds[member]) > 0) {
                // For example, with max HP 200, healPercent 25, healFlat 10 and HP 150, the new
                // value 150 + 60 = 210 is capped to 200.
                this.setHp(this.activeIds[member], clampTo(this.getHp(this.activeIds[member]), this.getMaxHp(this.activeIds[member]) * this.database.items[page + offset].healPercent / 100 + this.database.items[page + offset].healFlat, this.getMaxHp(this.activeIds[member])));
                this.setMp(this.activeIds[member], clampTo(this.getMp(this.activeIds[member]), this.getMaxMp(this.activeIds[member]) * this.database.items[page + offset].curePercent / 100 + this.database.items[page + offset].cureFlat, this.getMaxMp(this.activeIds[member])));
                return;
            }
        } else {
            if (this.database.items[page + offset].category == 1) {
                this.setRage(this.activeIds[member], clampTo(this.getRage(this.activeIds[member]), 100 * this.database.items[page + offset].anger / 100 + this.database.items[page + offset].angerFlat, 100));
                return;
            }

            if (this.database.items[page + offset].category == 6) {
                this.setHp(this.activeIds[member], clampTo(this.getHp(this.activeIds[member]), this.getMaxHp(this.activeIds[member]) * this.database.items[page + offset].healPercent / 100 + this.database.items[page + offset].healFlat, this.getMaxHp(this.activeIds[member])));
                this.setMp(this.activeIds[member], clampTo(this.getMp(this.activeIds[member]), this.getMaxMp(this.activeIds[member]) * this.database.items[page + offset].curePercent / 100 + this.database.items[page + offset].cureFlat, this.getMaxMp(this.activeIds[member])));
            }
        }

    }

    /**
     * Adds amount to value and caps the sum at max. There is no lower bound, so a negative amount
     * can give a result below zero.
     */
    private static int clampTo(int value, int amount, int max) {
        int result;
        if (value + amount >= max) {
            result = max;
        } else {
            result = value + amount;
        }

        return result;
    }

    /**
     * Appends the pair only when it is not already listed, growing the array by one through a
     * copy.
     */
    private void addPendingTarget(int kind, int tier) {
        boolean exists = false;
        if (this.pendingTargets == null) {
            this.pendingTargets = new int[1][2];
            this.pendingTargets[0][0] = kind;
            this.pendingTargets[0][1] = tier;
        } else {
            for (int index = 0; index < this.pendingTargets.length; ++index) {
                if (this.pendingTargets[index][0] == kind && this.pendingTargets[index][1] == tier) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                int[][] oldTargets = new int[this.pendingTargets.length][this.pendingTargets[0].length];

                for (int row = 0; row < oldTargets.length; ++row) {
                    for (int column = 0; column < oldTargets[0].length; ++column) {
                        oldTargets[row][column] = this.pendingTargets[row][column];
                    }
                }

                this.pendingTargets = null;
                this.pendingTargets = new int[oldTargets.length + 1][oldTargets[0].length];

                for (int row = 0; row < oldTargets.length; ++row) {
                    for (int column = 0; column < oldTargets[0].length; ++column) {
                        this.pendingTargets[row][column] = oldTargets[row][column];
                    }
                }

                this.pendingTargets[oldTargets.length][0] = kind;
                this.pendingTargets[oldTargets.length][1] = tier;
            }
        }

    }

    /**
     * Returns the first slot in the given gearGrid row that holds this exact pair, or -1. A
     * negative kind or tier, or a null grid, always gives -1, so empty slots add nothing to the
     * stat getters.
     */
    private int findGearIndex(int row, int kind, int tier) {
        int found = -1;
        if (this.gearGrid != null && kind >= 0 && tier >= 0) {
            for (int slot = 0; slot < this.gearGrid[row].length; ++slot) {
                if (this.gearGrid[row][slot].id == kind && this.gearGrid[row][slot].enhanceLevel == tier) {
                    found = slot;
                    break;
                }
            }

            return found;
        } else {
            return -1;
        }
    }

    /**
     * Returns the first row whose id column matches. When there is none it returns -1, and the
     * getters and setters that index heroRows with it then throw ArrayIndexOutOfBoundsException.
     */
    public final int indexOfId(int heroId) {
        for (int row = 0; row < this.heroRows.length; ++row) {
            if (this.heroRows[row][0] == heroId) {
                return row;
            }
        }

        return -1;
    }

    public final int getLevel(int heroId) {
        int row = this.indexOfId(heroId);
        return this.heroRows[row][1];
    }

    public final void setLevel(int heroId, int value) {
        int row = this.indexOfId(heroId);
        this.heroRows[row][1] = value;
    }

    public final int getHp(int heroId) {
        int row = this.indexOfId(heroId);
        return this.heroRows[row][2];
    }

    public final void setHp(int heroId, int value) {
        int row = this.indexOfId(heroId);
        this.heroRows[row][2] = value;
    }

    public final int getMp(int heroId) {
        int row = this.indexOfId(heroId);
        return this.heroRows[row][3];
    }

    public final void setMp(int heroId, int value) {
        int row = this.indexOfId(heroId);
        this.heroRows[row][3] = value;
    }

    public final int getRage(int heroId) {
        int row = this.indexOfId(heroId);
        return this.heroRows[row][4];
    }

    public final void setRage(int heroId, int value) {
        int row = this.indexOfId(heroId);
        this.heroRows[row][4] = value;
    }

    // Rage is shown and capped out of 100 (see applyUseItem).
    public final int getMaxRage(int heroId) {
        return 100;
    }

    public final int getExp(int heroId) {
        int row = this.indexOfId(heroId);
        return this.heroRows[row][5];
    }

    public final void setExp(int heroId, int value) {
        int row = this.indexOfId(heroId);
        this.heroRows[row][5] = value;
    }

    public final int getExpNeeded(int heroId) {
        int row = this.indexOfId(heroId);
        // Grows with the square of the next level: level 0 needs 4 and level 4 needs 4*5*5 = 100.
        return 4 * (this.heroRows[row][1] + 1) * (this.heroRows[row][1] + 1);
    }

    public final int getMaxHp(int heroId) {
        int row = this.indexOfId(heroId);
        // baseStats is indexed by hero id while heroRows is indexed by row. For example, base 120,
        // per-level gain 8 and level 5 give 160 before gear.
        int total = this.baseStats[heroId][4] + this.heroRows[row][1] * this.baseStats[heroId][15];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0) {
                total += this.gearGrid[row][gearIndex].getLife();
            }
        }

        return total + this.bonusAttack;
    }

    public final int getMaxMp(int heroId) {
        int row = this.indexOfId(heroId);
        // Base column 5 plus level times column 16, and then gear qi.
        int total = this.baseStats[heroId][5] + this.heroRows[row][1] * this.baseStats[heroId][16];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0) {
                total += this.gearGrid[row][gearIndex].getQi();
            }
        }

        return total + this.bonusDefense;
    }

    public final int getMinAttack(int heroId) {
        int row = this.indexOfId(heroId);
        // getMinAttack and getMaxAttack both use column 13 as their per-level gain.
        int total = this.baseStats[heroId][1] + this.heroRows[row][1] * this.baseStats[heroId][13];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0) {
                total += this.gearGrid[row][gearIndex].getMinAttack();
            }
        }

        return total;
    }

    public final int getMaxAttack(int heroId) {
        int row = this.indexOfId(heroId);
        int total = this.baseStats[heroId][2] + this.heroRows[row][1] * this.baseStats[heroId][13];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0) {
                total += this.gearGrid[row][gearIndex].getMaxAttack();
            }
        }

        return total;
    }

    public final int getBaseAttack(int heroId) {
        int row = this.indexOfId(heroId);
        // Base column 3 plus level times column 14, and then gear defense.
        int total = this.baseStats[heroId][3] + this.heroRows[row][1] * this.baseStats[heroId][14];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0) {
                total += this.gearGrid[row][gearIndex].getDefense();
            }
        }

        return total + this.bonusSpeed;
    }

    /**
     * Gear crit is burst plus enhance level times growth, and bonusLuck is added on top.
     */
    public final int getLuck(int heroId) {
        int row = this.indexOfId(heroId);
        // Base column 6 plus level times column 17.
        int total = this.baseStats[heroId][6] + this.heroRows[row][1] * this.baseStats[heroId][17];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0) {
                total += this.gearGrid[row][gearIndex].burst + this.gearGrid[row][gearIndex].enhanceLevel * this.gearGrid[row][gearIndex].burstGrowth;
            }
        }

        return total + this.bonusLuck;
    }

    public final int getBaseDefense(int heroId) {
        int row = this.indexOfId(heroId);
        // Base column 7 plus level times column 18. Gear adds flash plus enhance level times
        // flashGrowth.
        int total = this.baseStats[heroId][7] + this.heroRows[row][1] * this.baseStats[heroId][18];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0) {
                total += this.gearGrid[row][gearIndex].flash + this.gearGrid[row][gearIndex].enhanceLevel * this.gearGrid[row][gearIndex].flashGrowth;
            }
        }

        return total;
    }

    // The preview methods total a stat as if skipSlot held the gear kind/tier given instead.
    public final int previewAttack(int heroId, int skipSlot, int kind, int tier) {
        int row = this.indexOfId(heroId);
        // Uses the same columns and gear term as getMaxHp, but leaves out bonusAttack.
        int total = this.baseStats[heroId][4] + this.heroRows[row][1] * this.baseStats[heroId][15];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.gearGrid[row][gearIndex].getLife();
            }
        }

        // Only kind is checked. A negative kind shows the stat with skipSlot left empty.
        if (kind >= 0) {
            total += new Equipment(kind, tier, 1).getLife();
        }

        return total;
    }

    public final int previewDefense(int heroId, int skipSlot, int kind, int tier) {
        int row = this.indexOfId(heroId);
        // Uses the same columns and gear term as getMaxMp, but leaves out bonusDefense.
        int total = this.baseStats[heroId][5] + this.heroRows[row][1] * this.baseStats[heroId][16];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.gearGrid[row][gearIndex].getQi();
            }
        }

        if (kind >= 0) {
            total += new Equipment(kind, tier, 1).getQi();
        }

        return total;
    }

    public final int previewHp(int heroId, int skipSlot, int kind, int tier) {
        int row = this.indexOfId(heroId);
        // Uses the same columns and gear term as getMinAttack.
        int total = this.baseStats[heroId][1] + this.heroRows[row][1] * this.baseStats[heroId][13];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.gearGrid[row][gearIndex].getMinAttack();
            }
        }

        if (kind >= 0) {
            total += new Equipment(kind, tier, 1).getMinAttack();
        }

        return total;
    }

    public final int previewMp(int heroId, int skipSlot, int kind, int tier) {
        int row = this.indexOfId(heroId);
        // Uses the same columns and gear term as getMaxAttack.
        int total = this.baseStats[heroId][2] + this.heroRows[row][1] * this.baseStats[heroId][13];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.gearGrid[row][gearIndex].getMaxAttack();
            }
        }

        if (kind >= 0) {
            total += new Equipment(kind, tier, 1).getMaxAttack();
        }

        return total;
    }

    public final int previewSpeed(int heroId, int skipSlot, int kind, int tier) {
        int row = this.indexOfId(heroId);
        // Uses the same columns and gear term as getBaseAttack, but leaves out bonusSpeed.
        int total = this.baseStats[heroId][3] + this.heroRows[row][1] * this.baseStats[heroId][14];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.gearGrid[row][gearIndex].getDefense();
            }
        }

        if (kind >= 0) {
            total += new Equipment(kind, tier, 1).getDefense();
        }

        return total;
    }

    public final int previewCrit(int heroId, int skipSlot, int kind, int tier) {
        int row = this.indexOfId(heroId);
        // Uses the same columns and gear term as getLuck, but leaves out bonusLuck.
        int total = this.baseStats[heroId][6] + this.heroRows[row][1] * this.baseStats[heroId][17];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.gearGrid[row][gearIndex].burst + this.gearGrid[row][gearIndex].enhanceLevel * this.gearGrid[row][gearIndex].burstGrowth;
            }
        }

        if (kind >= 0) {
            Equipment gear = new Equipment(kind, tier, 1);
            total += gear.burst + gear.enhanceLevel * gear.burstGrowth;
        }

        return total;
    }

    public final int previewDodge(int heroId, int skipSlot, int kind, int tier) {
        int row = this.indexOfId(heroId);
        // Uses the same columns and gear term as getBaseDefense.
        int total = this.baseStats[heroId][7] + this.heroRows[row][1] * this.baseStats[heroId][18];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0 && slot != skipSlot) {
                total += this.gearGrid[row][gearIndex].flash + this.gearGrid[row][gearIndex].enhanceLevel * this.gearGrid[row][gearIndex].flashGrowth;
            }
        }

        if (kind >= 0) {
            Equipment gear = new Equipment(kind, tier, 1);
            total += gear.flash + gear.enhanceLevel * gear.flashGrowth;
        }

        return total;
    }

    /**
     * stat picks the base column stat+9, the per-level column stat+20 and gear entry stat in
     * resistances and resistGrowths. For example, stat 2 reads columns 11 and 22.
     */
    public final int getRoll(int heroId, int stat) {
        int row = this.indexOfId(heroId);
        int total = this.baseStats[heroId][stat + 9] + this.heroRows[row][1] * this.baseStats[heroId][stat + 20];

        for (int slot = 0; slot < 4; ++slot) {
            int gearIndex;
            if ((gearIndex = this.findGearIndex(row, this.heroRows[row][6 + slot * 2], this.heroRows[row][7 + slot * 2])) >= 0) {
                total += this.gearGrid[row][gearIndex].resistances[stat + 0] + this.gearGrid[row][gearIndex].enhanceLevel * this.gearGrid[row][gearIndex].resistGrowths[stat + 0];
            }
        }

        return total;
    }

    /**
     * Stores references to the table rows rather than copies, so writing to baseStats[heroId] also
     * changes GameConfigTables.characterStatTables.
     */
    public final void loadTables(int heroId) {
        this.titles[heroId] = GameConfigTables.groupNames[heroId];
        this.baseStats[heroId] = GameConfigTables.characterStatTables[heroId];
    }
}
