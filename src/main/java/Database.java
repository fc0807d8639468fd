/**
 * The party's inventory: drugs and equipment. The two row tables are what a save keeps; items and
 * equips are rebuilt from them after every change. An empty table, array or list is null.
 */
public final class Database {
    // 药品行：{药品编号, 数量}
    int[][] primaryMap = null;
    // 装备行：{装备编号, 强化等级, 数量}
    int[][] secondaryMap = null;
    DrugInfo[] items = null;
    Equipment[] equips = null;
    // loadCategory 的结果，行格式同 secondaryMap
    int[][] entries = null;

    Database() {
    }

    /**
     * Rebuilds items and equips from the row tables, one object per row in row order.
     */
    public final void build() {
        this.items = null;
        if (this.primaryMap != null) {
            this.items = new DrugInfo[this.primaryMap.length];
            for (int i = 0; i < this.items.length; ++i) {
                this.items[i] = new DrugInfo(this.primaryMap[i][0], this.primaryMap[i][1]);
            }
        }

        this.equips = null;
        if (this.secondaryMap != null) {
            this.equips = new Equipment[this.secondaryMap.length];
            for (int i = 0; i < this.equips.length; ++i) {
                this.equips[i] = new Equipment(this.secondaryMap[i][0], this.secondaryMap[i][1], this.secondaryMap[i][2]);
            }
        }
    }

    public final int indexOf(int drugId) {
        if (this.primaryMap != null) {
            for (int i = 0; i < this.primaryMap.length; ++i) {
                if (this.primaryMap[i][0] == drugId) {
                    return i;
                }
            }
        }
        return -1;
    }

    public final int indexOf(int id, int level) {
        if (this.secondaryMap != null) {
            for (int i = 0; i < this.secondaryMap.length; ++i) {
                if (this.secondaryMap[i][0] == id && this.secondaryMap[i][1] == level) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Files n of the drug; an id below 0 is an empty slot of the caller's rows and adds nothing.
     */
    public final void addItem(int drugId, int n) {
        if (drugId < 0) {
            return;
        }
        int index = this.indexOf(drugId);
        if (index >= 0) {
            this.primaryMap[index][1] += n;
        } else {
            this.primaryMap = appendRow(this.primaryMap, new int[]{drugId, n});
        }
        this.build();
    }

    public final void addEquip(int id, int level, int n) {
        int index = this.indexOf(id, level);
        if (index >= 0) {
            this.secondaryMap[index][2] += n;
        } else {
            this.secondaryMap = appendRow(this.secondaryMap, new int[]{id, level, n});
        }
        this.build();
    }

    /**
     * Takes n of the drug at index; the row is dropped once its count reaches 0, so later indexes
     * move down by one.
     */
    public final void consumeItem(int index, int n) {
        this.primaryMap[index][1] -= n;
        if (this.primaryMap[index][1] <= 0) {
            this.primaryMap = removeRow(this.primaryMap, index);
        }
        this.build();
    }

    public final void consumeEquip(int index, int n) {
        this.secondaryMap[index][2] -= n;
        if (this.secondaryMap[index][2] <= 0) {
            this.secondaryMap = removeRow(this.secondaryMap, index);
        }
        this.build();
    }

    /**
     * Fills entries with the owned equipment rows of one kind: 0 gives the weapons (category 0),
     * any other kind every piece that is not a weapon.
     */
    public final void loadCategory(int kind) {
        this.entries = null;
        if (this.equips != null) {
            for (int i = 0; i < this.equips.length; ++i) {
                if ((this.equips[i].category == 0) == (kind == 0)) {
                    this.entries = appendRow(this.entries, new int[]{this.secondaryMap[i][0], this.secondaryMap[i][1], this.secondaryMap[i][2]});
                }
            }
        }
    }

    /**
     * One piece of (id, level) becomes one piece of (id, level + 1).
     */
    public final void upgradeEquip(int id, int level) {
        this.consumeEquip(this.indexOf(id, level), 1);
        this.addEquip(id, level + 1, 1);
    }

    private static int[][] appendRow(int[][] rows, int[] row) {
        int count = rows == null ? 0 : rows.length;
        int[][] result = new int[count + 1][];
        for (int i = 0; i < count; ++i) {
            result[i] = rows[i];
        }
        result[count] = row;
        return result;
    }

    private static int[][] removeRow(int[][] rows, int index) {
        if (rows.length == 1) {
            return null;
        }
        int[][] result = new int[rows.length - 1][];
        for (int i = 0, j = 0; i < rows.length; ++i) {
            if (i != index) {
                result[j++] = rows[i];
            }
        }
        return result;
    }
}
