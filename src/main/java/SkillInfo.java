/**
 * Builds one skill description from fixed tables of 18 entries indexed by skillId, so valid ids
 * run from 0 to 17. The level picks one of three tiers in the value and chance tables. The text is
 * the effect phrase, then the numeric value, then the suffix phrase.
 */
public final class SkillInfo {
    String name;
    int value;
    int chance;
    int skillId;
    String description;
    int level;
    private String[] skillNames = new String[]{"致命一击", "吸血攻击", "乘胜追击", "混乱攻击", "防御状态", "灵敏闪动", "毒刺攻击", "吸收真气", "隐身术", "解放束缚", "抵抗", "激怒", "治愈", "冰冻攻击", "充能", "解咒", "沐浴", "复活"};
    private int[][] skillValues = new int[][]{{150, 200, 250}, {30, 40, 50}, {50, 70, 90}, {50, 75, 100}, {100, 200, 300}, {30, 40, 50}, {1, 2, 3}, {40, 60, 80}, {1, 2, 3}, {10, 20, 30}, {1, 2, 3}, {1, 2, 3}, {20, 30, 40}, {50, 75, 100}, {10, 20, 30}, {50, 75, 100}, {10, 20, 30}, {10, 20, 30}};
    private int[][] skillRates = new int[][]{{44, 83, 112}, {44, 83, 112}, {56, 104, 140}, {56, 104, 140}, {44, 83, 112}, {56, 104, 140}, {85, 169, 232}, {85, 169, 232}, {73, 149, 207}, {73, 149, 207}, {73, 149, 207}, {85, 169, 232}, {75, 147, 201}, {75, 147, 201}, {60, 118, 161}, {60, 118, 161}, {75, 147, 201}, {75, 147, 201}};
    private String[] skillEffects = new String[]{"宠物发动一次", "使主人的下次普通攻击附带吸血效果，回复所造成伤害", "使主人追加进行一次", "普通伤害，攻击有", "使主人的防御力提高", "使主人的闪避率提高", "普通伤害，外加持续", "主人受到伤害时，能够恢复伤害", "使主人进入隐身状态，持续", "为我方队员回复", "使主人能够免疫一切负面魔法，持续", "使主人的怒气增加值提高100%，持续", "为主人恢复", "普通伤害，攻击有", "为主人恢复", "解除我方人员异常状态，", "为全体队员恢复", "复活一名队友，并回复"};
    private String[] skillSuffixes = new String[]{"伤害的攻击。", "%的血量。", "%伤害的普通攻击。", "%的概率造成目标混乱，持续1回合。", "%，持续1回合。", "%，持续1回合。", "回合的毒性伤害。", "%的魔法值，持续1回合。", "回合。（隐身时不会被攻击）", "%的魔法值。", "回合。", "回合。", "%的生命值。", "%的概率使目标冰冻，持续1回合。", "%的魔法值。", "%的成功率。", "%的生命值。", "%的生命值。"};

    SkillInfo(int skillId, int level) {
        this.skillId = skillId;
        this.level = level;
        this.name = this.skillNames[skillId];
        // level / 15 gives tier 0 for levels 0-14, 1 for 15-29 and 2 for 30-44; level 45 and above
        // stays at tier 2. Example: skill 0 at level 20 gives value 200 and chance 83.
        if (level < 45) {
            this.value = this.skillValues[skillId][level / 15];
            this.chance = this.skillRates[skillId][level / 15];
        } else {
            this.value = this.skillValues[skillId][2];
            this.chance = this.skillRates[skillId][2];
        }
        this.description = new StringBuffer().append(this.skillEffects[skillId]).append(this.value).append(this.skillSuffixes[skillId]).toString();
    }
}
