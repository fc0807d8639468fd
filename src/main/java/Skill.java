/**
 * Builds a skill from one row of static tables and, once at construction, turns it into the
 * numbers and text the game shows. The constructor takes a table index and a level. computeDisplay
 * unpacks the fifteen-entry row and scales value and rate linearly with level. It then works out
 * the cost from the mode and writes a cost label and a description whose wording depends on kind,
 * mode, targets and status. The row is dropped afterwards, so computeDisplay cannot run a second
 * time.
 */
public final class Skill {
   /**
    * Digits zero to nine, followed by the characters for ten and hundred; indices 10 and 11 serve
    * as unit markers when the level is spelled out.
    */
   private static final String[] numerals = new String[]{"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "百"};
   private String name = null;
   /**
    * Row layout: kind, mode, status and targets, then base value, rate and cost, their three
    * growths, then base (unlock level), step, cap, bonusA and bonusB.
    */
   private int[] rawData = new int[15];
   private int level = 0;
   int kind = 0;
   int mode = 0;
   int status = 0;
   int targets = 0;
   private int baseValue = 0;
   private int baseRate = 0;
   private int baseCost = 0;
   private int valueGrowth = 0;
   private int rateGrowth = 0;
   private int costGrowth = 0;
   int base = 0;
   int step = 0;
   int cap = 0;
   int value = 0;
   int rate = 0;
   int cost = 0;
   int bonusA = 0;
   int bonusB = 0;
   String description = null;
   String displayName = null;
   String costText = null;

   /**
    * A negative index skips the table lookup, so the zeroed row gives an all-zero skill with a
    * null name at the given level.
    */
   Skill(int index, int level) {
      this.level = level;
      if (index >= 0) {
         this.name = GameConfigTables.skillNames[index];
         this.rawData = GameConfigTables.itemStatTables[index];
      }

      this.computeDisplay();
   }

   private void computeDisplay() {
      this.displayName = this.name;
      this.kind = this.rawData[0];
      this.mode = this.rawData[1];
      this.status = this.rawData[2];
      this.targets = this.rawData[3];
      // A levelled skill that hits two targets is promoted to three; at level 0 the table value is
      // kept.
      if (this.level > 0 && this.targets == 2) {
         this.targets = 3;
      }

      this.baseValue = this.rawData[4];
      this.baseRate = this.rawData[5];
      this.baseCost = this.rawData[6];
      this.valueGrowth = this.rawData[7];
      this.rateGrowth = this.rawData[8];
      this.costGrowth = this.rawData[9];
      this.base = this.rawData[10];
      this.step = this.rawData[11];
      this.cap = this.rawData[12];
      this.bonusA = this.rawData[13];
      this.bonusB = this.rawData[14];
      // Released after unpacking; a second call would fail on the null row.
      this.rawData = null;
      // Linear growth, e.g. base 50 with growth 5 at level 3 gives 65.
      this.value = this.baseValue + this.level * this.valueGrowth;
      this.rate = this.baseRate + this.level * this.rateGrowth;
      // Mode 0 charges the grown cost once per level plus one, rounding down each time: base 10,
      // growth 20, level 2 adds 12 three times for 36. Mode 1 charges the flat base cost, and
      // other modes leave cost at 0.
      if (this.mode == 0) {
         for(int i = 0; i < this.level + 1; ++i) {
            this.cost += this.baseCost * (100 + this.costGrowth) / 100;
         }
      } else if (this.mode == 1) {
         this.cost += this.baseCost;
      }

      // Only modes 0 and 1 get a cost label, each naming a different resource; any other mode
      // leaves it empty.
      this.costText = "";
      if (this.mode == 0) {
         this.costText = new StringBuffer(String.valueOf(this.costText)).append("消耗").append(this.cost).append("真气").toString();
      } else if (this.mode == 1) {
         this.costText = new StringBuffer(String.valueOf(this.costText)).append("消耗").append(this.cost).append("怒气").toString();
      }

      this.description = "";
      // Kinds 0, 1 and 4 read as prefix, target word, effect with value, optional rate or status
      // word, then level suffix. Kinds 2 and 3 put the level suffix first. Other kinds keep an
      // empty description.
      if (this.kind == 0 || this.kind == 1 || this.kind == 4) {
         if (this.mode == 1) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("绝技").toString();
         }

         // Targets of 1 or less read as single, 2 as two, 3 as three, and anything above as all.
         if (this.targets <= 1) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("单体").toString();
         } else if (this.targets == 2) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("双体").toString();
         } else if (this.targets == 3) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("三体").toString();
         } else {
            this.description = new StringBuffer(String.valueOf(this.description)).append("全体").toString();
         }

         if (this.kind == 0) {
            this.description = new StringBuffer(String.valueOf(this.description)).append(this.value).append("%伤害").toString();
         } else if (this.kind == 1) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("恢复").append(this.value).append("%生命").toString();
         } else if (this.kind == 4) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("复活恢复").append(this.value).append("%生命").toString();
         }

         // Status 4 shows the rate as a percentage; statuses 1 to 3 each add one status word
         // instead.
         if (this.status == 4) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("忽防").append(this.rate).append("%").toString();
         }

         if (this.status == 1) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("冰冻").toString();
         } else if (this.status == 2) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("毒").toString();
         } else if (this.status == 3) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("混乱").toString();
         }

         // The level is spelled in numerals: level 7 uses numerals[7], and level 23 becomes
         // numerals[2], the ten marker, then numerals[3].
         if (this.level < 10 && this.level >= 0) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("（").append(numerals[this.level]).append("重技能）").toString();
         } else if (this.level >= 10 && this.level < 100) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("（").append(numerals[this.level / 10]).append(numerals[10]).append(numerals[this.level % 10]).append("重技能）").toString();
         } else if (this.level / 10 >= 10 && this.level / 10 < 100) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("（").append(numerals[this.level / 100]).append(numerals[11]).append(numerals[this.level / 10 % 10]).append(numerals[10]).append(numerals[this.level % 10]).append("重技能）").toString();
         }
      } else if (this.kind == 2 || this.kind == 3) {
         if (this.level < 10 && this.level >= 0) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("（").append(numerals[this.level]).append("重技能）").toString();
         } else if (this.level >= 10 && this.level < 100) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("（").append(numerals[this.level / 10]).append(numerals[10]).append(numerals[this.level % 10]).append("重技能）").toString();
         } else if (this.level / 10 >= 10 && this.level / 10 < 100) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("（").append(numerals[this.level / 100]).append(numerals[11]).append(numerals[this.level / 10 % 10]).append(numerals[10]).append(numerals[this.level % 10]).append("重技能）").toString();
         }

         if (this.mode == 1) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("绝技").toString();
         }

         if (this.kind == 2) {
            // For these boosts, value is the percentage and rate is printed as the number of
            // rounds.
            this.description = new StringBuffer(String.valueOf(this.description)).append("攻击增加").append(this.value).append("%").append(this.rate).append("回合").toString();
         }

         if (this.kind == 3) {
            this.description = new StringBuffer(String.valueOf(this.description)).append("防御增加").append(this.value).append("%").append(this.rate).append("回合").toString();
         }
      }

   }
}
