/*
 * Loads one equipment entry from bundled name and stat files, unpacks its packed stats and builds
 * a one-line description. The constructor calls reset, then loadData fills rawData with 27 values
 * for row id. buildDescription copies those values into fields in a fixed order before composing
 * the text. Attack, defense, life and qi grow with the enhance level through scaleValue. Burst,
 * flash, accuracy and resistances grow linearly by their growth values.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Equipment {
   private String baseName = "";
   private int[] rawData = null;
   String name = null;
   String description = "";
   int category = 0;
   int quality = 0;
   int level = 0;
   private int minAttack = 0;
   private int maxAttack = 0;
   private int defenseBase = 0;
   private int lifeBase = 0;
   private int qiBase = 0;
   int burst = 0;
   int flash = 0;
   int accuracy = 0;
   int[] resistances = new int[4];
   int burstGrowth = 0;
   int flashGrowth = 0;
   private int accuracyGrowth = 0;
   int[] resistGrowths = new int[4];
   // icon cell iconBase + iconOffset of /u_0.png, the forge's cost base and the shop price
   int iconBase = 0;
   int iconOffset = 0;
   int baseCost = 0;
   int price = 0;
   int id = 0;
   int enhanceLevel = 0;
   int count = 0;
   private int artifact = 0;

   /**
    * With a negative id no file is read, so every stat is 0 and the name is the empty base name.
    */
   Equipment(int id, int enhanceLevel, int count) {
      this.reset();
      this.id = id;
      this.enhanceLevel = enhanceLevel;
      this.count = count;
      if (id >= 0) {
         this.loadData("/zb_data.data", id);
      }

      this.buildDescription();
   }

   /**
    * Must run before loadData: it allocates the fresh 27-entry rawData that loadData fills and
    * buildDescription consumes.
    */
   private void reset() {
      this.rawData = new int[27];
      this.name = null;
      this.category = 0;
      this.description = "";
      this.quality = 0;
      this.level = 0;
      this.minAttack = 0;
      this.maxAttack = 0;
      this.defenseBase = 0;
      this.lifeBase = 0;
      this.qiBase = 0;
      this.burst = 0;
      this.flash = 0;
      this.accuracy = 0;

      for(int i = 0; i < this.resistances.length; ++i) {
         this.resistances[i] = 0;
      }

      this.burstGrowth = 0;
      this.flashGrowth = 0;
      this.accuracyGrowth = 0;

      for(int i = 0; i < this.resistGrowths.length; ++i) {
         this.resistGrowths[i] = 0;
      }

      this.artifact = 0;
   }

   /**
    * Field order must match the row layout: eleven scalars, four resistances, icon base, icon
    * offset, cost base and price, three growths, four resistance growths and the artifact flag, 27 in all.
    */
   private void buildDescription() {
      int index = 0;
      this.name = this.baseName;
      this.category = this.rawData[index++];
      this.quality = this.rawData[index++];
      // level is set here before any getter runs, because scaleValue picks its formula from it.
      this.level = this.rawData[index++];
      this.minAttack = this.rawData[index++];
      this.maxAttack = this.rawData[index++];
      this.defenseBase = this.rawData[index++];
      this.lifeBase = this.rawData[index++];
      this.qiBase = this.rawData[index++];
      this.burst = this.rawData[index++];
      this.flash = this.rawData[index++];
      this.accuracy = this.rawData[index++];

      for(int i = 0; i < this.resistances.length; ++i) {
         this.resistances[i] = this.rawData[index++];
      }

      this.iconBase = this.rawData[index++];
      this.iconOffset = this.rawData[index++];
      this.baseCost = this.rawData[index++];
      this.price = this.rawData[index++];
      this.burstGrowth = this.rawData[index++];
      this.flashGrowth = this.rawData[index++];
      this.accuracyGrowth = this.rawData[index++];

      for(int i = 0; i < this.resistGrowths.length; ++i) {
         this.resistGrowths[i] = this.rawData[index++];
      }

      this.artifact = this.rawData[index];
      // Released once copied, so buildDescription cannot run twice.
      this.rawData = null;
      this.description = "";
      if (this.artifact == 1) {
         this.description = new StringBuffer(String.valueOf(this.description)).append("神器").toString();
      }

      // Text starts with an optional artifact marker, then the level and name. Each stat is
      // appended only when its base is above 0, so growth on a zero base never shows.
      this.description = new StringBuffer(String.valueOf(this.description)).append("等级").append(this.level).toString();
      this.description = new StringBuffer(String.valueOf(this.description)).append(this.name).toString();
      if (this.maxAttack > 0) {
         this.description = new StringBuffer(String.valueOf(this.description)).append(",攻").append(this.getMinAttack()).append("-").append(this.getMaxAttack()).toString();
      }

      if (this.defenseBase > 0) {
         this.description = new StringBuffer(String.valueOf(this.description)).append(",防").append(this.getDefense()).toString();
      }

      if (this.lifeBase > 0) {
         this.description = new StringBuffer(String.valueOf(this.description)).append(",命+").append(this.getLife()).toString();
      }

      if (this.qiBase > 0) {
         this.description = new StringBuffer(String.valueOf(this.description)).append(",气").append(this.getQi()).toString();
      }

      if (this.burst > 0) {
         // Linear growth, e.g. burst 5 with growth 2 at enhance 3 shows 11.
         this.description = new StringBuffer(String.valueOf(this.description)).append(",暴").append(this.burst + this.burstGrowth * this.enhanceLevel).toString();
      }

      if (this.flash > 0) {
         this.description = new StringBuffer(String.valueOf(this.description)).append(",闪").append(this.flash + this.flashGrowth * this.enhanceLevel).toString();
      }

      if (this.accuracy > 0) {
         this.description = new StringBuffer(String.valueOf(this.description)).append(",准").append(this.accuracy + this.accuracyGrowth * this.enhanceLevel).toString();
      }

      // Each resistance index gets its own label; index 3 uses a general resistance label.
      for(int i = 0; i < this.resistances.length; ++i) {
         if (i == 0 && this.resistances[0] > 0) {
            this.description = new StringBuffer(String.valueOf(this.description)).append(",冰抗").append(this.resistances[0] + this.resistGrowths[0] * this.enhanceLevel).toString();
         }

         if (i == 1 && this.resistances[1] > 0) {
            this.description = new StringBuffer(String.valueOf(this.description)).append(",毒抗").append(this.resistances[1] + this.resistGrowths[1] * this.enhanceLevel).toString();
         }

         if (i == 2 && this.resistances[2] > 0) {
            this.description = new StringBuffer(String.valueOf(this.description)).append(",混乱抗").append(this.resistances[2] + this.resistGrowths[2] * this.enhanceLevel).toString();
         }

         if (i == 3 && this.resistances[3] > 0) {
            this.description = new StringBuffer(String.valueOf(this.description)).append(",抗").append(this.resistances[3] + this.resistGrowths[3] * this.enhanceLevel).toString();
         }
      }

   }

   /**
    * Starts at base and adds a bonus for each enhance step from 1 to enhance, rounding down per
    * step; enhance 0 returns base, and a negative enhance returns 0.
    */
   private int scaleValue(int base, int enhance) {
      int result = 0;
      // Up to level 50, each step adds 2% times step+1: base 100 at enhance 2 adds 4 and 6 for
      // 110.
      if (this.level <= 50) {
         for(int step = 0; step <= enhance; ++step) {
            if (step == 0) {
               result = base;
            } else {
               result += (base * (step + 1) << 1) / 100;
            }
         }
      } else {
         // Above level 50, the percentage depends on the total enhance rather than the step: 2% up
         // to 3, 3% at 4 or 5, 5% from 6. For example, base 100 at enhance 4 adds 6, 9, 12 and 15
         // for 142.
         for(int step = 0; step <= enhance; ++step) {
            if (step == 0) {
               result = base;
            } else {
               if (enhance <= 3) {
                  result += (base * (step + 1) << 1) / 100;
               }

               if (enhance == 4 || enhance == 5) {
                  result += base * (step + 1) * 3 / 100;
               }

               if (enhance >= 6) {
                  result += base * (step + 1) * 5 / 100;
               }
            }
         }
      }

      return result;
   }

   public final int getLife() {
      return this.scaleValue(this.lifeBase, this.enhanceLevel);
   }

   public final int getQi() {
      return this.scaleValue(this.qiBase, this.enhanceLevel);
   }

   public final int getMinAttack() {
      return this.scaleValue(this.minAttack, this.enhanceLevel);
   }

   public final int getMaxAttack() {
      return this.scaleValue(this.maxAttack, this.enhanceLevel);
   }

   public final int getDefense() {
      return this.scaleValue(this.defenseBase, this.enhanceLevel);
   }

   private void loadData(String path, int id) {
      try {
         byte[] header = new byte[2];
         InputStream in = this.getClass().getResourceAsStream(path);
         int slot = 0;
         this.baseName = GfxUtil.readResourceString("zb_name.data", id);
         // header holds the row count and the number of values per row
         in.read(header);
         // Each row holds two bytes per value, so its byte length is twice header[1].
         byte[][] rows = new byte[header[0]][header[1] << 1];

         for(int row = 0; row < rows.length; ++row) {
            new DataInputStream(in).readFully(rows[row]);
         }

         // Every row is read to walk the stream, but only row id is kept.
         int[] bytes = new int[rows[id].length];

         for(int i = 0; i < bytes.length; ++i) {
            bytes[i] = rows[id][i];
         }

         // each value is stored as a high and a low 7-bit part
         for(int i = 0; i < bytes.length; ++i) {
            if (i % 2 == 0) {
               // For example, bytes 3 and 20 give 3 * 128 + 20 = 404.
               this.rawData[slot] = bytes[i] << 7;
            }

            if (i % 2 == 1) {
               this.rawData[slot] += bytes[i];
               ++slot;
            }
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
