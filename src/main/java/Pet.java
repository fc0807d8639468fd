/*
 * Builds a pet, either with a freshly rolled tier or from a saved tier, energy and experience, and
 * fills its stats from a packed resource table. Both constructors call reset, set their fields,
 * run loadData and then initStats. That order matters: initStats reads the stats array and rawName
 * that loadData fills, so with a negative petType or a failed read the stats stay zero. initStats
 * derives combat values from tier and level, rolls up to two abilities and hands them to
 * buildSkills, which wraps each in a SkillInfo.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

// 宠物/伙伴数据
public final class Pet {
    int index = 0;

    /**
     * Indexes 0 to 4 follow the order in the trailing comments; reordering the array changes which
     * label each index yields.
     */
    public static String[] actionNames = {
        "\u6280\u80fd",   // 0: skill
        "\u5582\u517b",   // 1: feed
        "\u51fa\u6218",   // 2: battle
        "\u4f11\u606f",   // 3: rest
        "\u653e\u751f",   // 4: release
    };

    /**
     * Name read by loadData and copied into petName by initStats.
     */
    private String rawName = null;
    /**
     * Nine values unpacked by loadData from one row of the pet table, then read by initStats into
     * the base and growth fields below.
     */
    private int[] stats = null;

    public int petType;
    public int level;
    /**
     * Ability ids; reset sets each to -1 for none, and buildSkills skips any entry not above 0.
     */
    public int[] abilities = new int[]{0, 0, 0};
    public int tier; // 品阶
    public int maxEnergy;
    public int experience = 0;
    public int mood = 0; // 心情

    public Vector skills; // 技能列表
    public int maxHp;
    public int hp;
    public int attack;
    public int defense;
    public int speed;
    public int luck;
    public String petName = null;

    // 以下字段由 initStats 从 loadData 读取的 stats 展开
    private int abilityGroup;  // stats[0]
    private int baseHp;        // stats[1]
    private int hpGrowth;      // stats[2]
    private int baseDefense;   // stats[3]
    private int defenseGrowth; // stats[4]
    private int baseSpeed;     // stats[5]
    private int speedGrowth;   // stats[6]
    private int baseLuck;      // stats[7]
    private int luckGrowth;    // stats[8]

    // 创建新宠物
    Pet(int petType, int level) {
        reset();
        this.petType = petType;
        this.level = level;

        // Higher rolls raise the tier ceiling: below 50 the tier comes from randomInt(1, 2), 50 to
        // 74 from randomInt(1, 3), 75 to 89 from randomInt(1, 4), and 90 or more from randomInt(1,
        // 5).
        int roll = GfxUtil.randomInt(0, 100);
        int tier = 0;
        if (roll < 50) tier = GfxUtil.randomInt(1, 2);
        if (roll >= 50 && roll < 75) tier = GfxUtil.randomInt(1, 3);
        if (roll >= 75 && roll < 90) tier = GfxUtil.randomInt(1, 4);
        if (roll >= 90) tier = GfxUtil.randomInt(1, 5);

        this.tier = tier;
        this.maxEnergy = 20;
        this.experience = 0;
        this.mood = 0;
        experience = 0;
        // A negative type skips the table read, leaving every stat at the zeros reset gave it.
        if (petType >= 0) {
            loadData("/pet_data.data", petType);
        }
        initStats(level);
    }

    // 从存档恢复宠物
    Pet(int petType, int level, int tier, int energy, int exp) {
        // Takes tier, energy and experience as given instead of rolling them; the remaining steps
        // match the other constructor.
        reset();
        this.petType = petType;
        this.level = level;
        this.tier = tier;
        this.maxEnergy = energy;
        this.experience = exp;
        this.mood = 0;
        if (petType >= 0) {
            loadData("/pet_data.data", petType);
        }
        initStats(level);
    }

    // 计算升级所需经验
    public final int expForNextLevel() {
        int needed;
        // Grows with the square of the next level: at level 3 it is 4 * 4 * 4 = 64.
        needed = 4 * (level + 1) * (level + 1);
        return needed;
    }

    /**
     * Sets index to -1 and clears what the constructors rebuild; tier, maxEnergy, experience and
     * mood are left for the constructors to assign.
     */
    private void reset() {
        index = -1;
        skills = new Vector();
        stats = new int[9];
        rawName = null;
        petType = 0;
        level = 0;
        maxHp = 0;
        hp = 0;
        attack = 0;
        defense = 0;
        speed = 0;
        luck = 0;
        for (int j = 0; j < abilities.length; j++) {
            abilities[j] = -1;
        }
        petName = null;
        abilityGroup = 0;
        baseHp = 0;
        hpGrowth = 0;
        baseDefense = 0;
        defenseGrowth = 0;
        baseSpeed = 0;
        speedGrowth = 0;
        baseLuck = 0;
        luckGrowth = 0;
    }

    private void initStats(int level) {
        petName = rawName;
        // 展开 stats 到命名字段
        abilityGroup = stats[0];
        baseHp = stats[1];
        hpGrowth = stats[2];
        baseDefense = stats[3];
        defenseGrowth = stats[4];
        baseSpeed = stats[5];
        speedGrowth = stats[6];
        baseLuck = stats[7];
        luckGrowth = stats[8];

        // 基础属性计算
        maxHp = baseHp + 10 * this.tier + level * (hpGrowth + (this.tier - 5));
        hp = maxHp;
        // attack and defense get one shared value built from stats[3] and stats[4], with tier 4 as
        // the growth midpoint.
        attack = baseDefense + 3 * this.tier + level * (defenseGrowth + (this.tier - 4));
        defense = attack;

        // Tier shifts speed once rather than per level; luck ignores tier.
        speed = baseSpeed + (this.tier - 5) + level * speedGrowth;
        luck = baseLuck + level * luckGrowth;

        // 随机分配技能
        int roll = GfxUtil.randomInt(0, 100);
        GfxUtil.randomInt(0, 100);
        // Below 75 a first ability comes from the group's block of six ids, e.g. group 2 gives
        // randomInt(12, 17); a second is drawn only if the first is above 0 and the roll is below
        // 40.
        if (roll < 75) {
            abilities[0] = GfxUtil.randomInt(abilityGroup * 6, abilityGroup * 6 + 5);
        }
        if (abilities[0] > 0 && roll < 40) {
            abilities[1] = GfxUtil.randomInt(abilityGroup * 6, abilityGroup * 6 + 5);
        }
        // A second ability equal to the first is dropped; when neither was drawn both are -1 and
        // this leaves them so.
        if (abilities[1] == abilities[0]) {
            abilities[1] = -1;
        }

        buildSkills();
    }

    /**
     * Recomputes the stat from the current level and tier; calcHp writes hp, not maxHp.
     */
    public final int calcHp() {
        hp = baseHp + 10 * tier + level * (hpGrowth + (tier - 5));
        return hp;
    }

    public final int calcDefense() {
        defense = baseDefense + 3 * tier + level * (defenseGrowth + (tier - 4));
        return defense;
    }

    public final int calcSpeed() {
        speed = baseSpeed + (tier - 5) + level * speedGrowth;
        return speed;
    }

    public final int calcLuck() {
        luck = baseLuck + level * luckGrowth;
        return luck;
    }

    /**
     * Rebuilds the list from scratch each call, so it holds zero, one or two SkillInfo entries
     * made at the current level.
     */
    public final void buildSkills() {
        skills = new Vector();
        if (abilities[0] > 0) {
            SkillInfo s = new SkillInfo(abilities[0], level);
            skills.addElement(s);
        }
        if (abilities[1] > 0) {
            SkillInfo s = new SkillInfo(abilities[1], level);
            skills.addElement(s);
        }
    }

    /**
     * Table layout: a two-byte header gives the row count and values per row, each row stores two
     * bytes per value, and only the row for the given type is kept.
     */
    private void loadData(String path, int type) {
        try {
            byte[] head = new byte[2];
            InputStream in = getClass().getResourceAsStream(path);
            int idx = 0;
            rawName = GfxUtil.readResourceString("pet_name.data", type);
            in.read(head);
            // Each row is head[1] << 1 bytes because values are pairs; all rows are read, and a
            // type past the row count or more than nine values per row throws into the catch.
            byte[][] raw = new byte[head[0]][head[1] << 1];
            for (int i = 0; i < raw.length; i++) {
                new DataInputStream(in).readFully(raw[i]);
            }
            int[] row = new int[raw[type].length];
            for (int k = 0; k < row.length; k++) {
                row[k] = raw[type][k];
            }
            // Pairs combine as high * 128 + low: bytes 1 and 20 give 148. Java bytes are signed,
            // so a byte above 127 enters as a negative number.
            for (int n = 0; n < row.length; n++) {
                if (n % 2 == 0) {
                    stats[idx] = row[n] << 7;
                }
                if (n % 2 == 1) {
                    stats[idx] += row[n];
                    idx++;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
