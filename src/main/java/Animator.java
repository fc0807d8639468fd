/*
 * Works out what a box holds from one row of a bundled data file and describes each reward in
 * text. The constructor loads row id into counts. buildDrops then takes counts[0] as base gold and
 * every later positive slot as a drop of item slot-1. It looks up each item's type in
 * Hero.levelTable to write the line shown.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Animator {
   /**
    * Slot 0 is base gold; slots 1 onward are per-item quantities, where zero or negative means no
    * drop.
    */
   private int[] counts = new int[78];
   public int baseGold = 0;
   public int[][] drops = null;
   public String[] descriptions = null;

   Animator(int id) {
      this.baseGold = 0;
      this.drops = null;
      this.descriptions = null;
      if (id >= 0) {
         this.loadData("/box_data.data", id);
      }

      // With a negative id nothing is loaded, so gold is 0 and drops and descriptions are empty
      // arrays.
      this.buildDrops();
   }

   private void buildDrops() {
      int dropCount = 0;
      int dropIndex = 0;
      this.baseGold = this.counts[0];

      // Two passes: the first sizes drops exactly, and the second fills it in slot order.
      for(int slot = 1; slot < this.counts.length; ++slot) {
         if (this.counts[slot] > 0) {
            ++dropCount;
         }
      }

      this.drops = new int[dropCount][2];

      for(int slot = 1; slot < this.counts.length; ++slot) {
         if (this.counts[slot] > 0) {
            this.drops[dropIndex][0] = slot - 1;
            this.drops[dropIndex][1] = this.counts[slot];
            ++dropIndex;
         }
      }

      this.descriptions = new String[this.drops.length];

      for(int i = 0; i < this.drops.length; ++i) {
         // Money rewards pay 50, 150 or 200 per unit depending on subtype, e.g. 3 units of subtype
         // 1 give 450; other subtypes give 0. A reward type other than 0, 1 or 2 leaves its
         // description null.
         if (Hero.levelTable[this.drops[i][0]][0] == 0) {
            int gold = 0;
            if (Hero.levelTable[this.drops[i][0]][1] == 0) {
               gold = this.drops[i][1] * 50;
            } else if (Hero.levelTable[this.drops[i][0]][1] == 1) {
               gold = this.drops[i][1] * 150;
            } else if (Hero.levelTable[this.drops[i][0]][1] == 2) {
               gold = this.drops[i][1] * 200;
            }

            this.descriptions[i] = new StringBuffer("得到金钱：").append(gold).toString();
         } else if (Hero.levelTable[this.drops[i][0]][0] == 1) {
            // Subtype 15 always reads as a single piece, whatever the count.
            if (Hero.levelTable[this.drops[i][0]][1] == 15) {
               this.descriptions[i] = "得到血晶石：X1";
            } else {
               DrugInfo drug = new DrugInfo(Hero.levelTable[this.drops[i][0]][1], this.drops[i][1]);
               this.descriptions[i] = new StringBuffer("得到物品：").append(drug.name).append("X").append(this.drops[i][1]).toString();
            }
         } else if (Hero.levelTable[this.drops[i][0]][0] == 2) {
            Equipment equipment = new Equipment(Hero.levelTable[this.drops[i][0]][1], 0, this.drops[i][1]);
            this.descriptions[i] = new StringBuffer("得到装备：").append(equipment.name).append("X").append(this.drops[i][1]).toString();
         }
      }

   }

   private void loadData(String path, int id) {
      System.out.println(new StringBuffer("ID: ").append(id).toString());

      try {
         byte[] header = new byte[2];
         InputStream in = this.getClass().getResourceAsStream(path);
         int slot = 0;
         // header holds the row count and the row length
         in.read(header);
         // All rows are read in order, but only row id is kept; its bytes, taken as signed values,
         // are added into counts from slot 0.
         byte[][] rows = new byte[header[0]][header[1]];

         for(int row = 0; row < rows.length; ++row) {
            new DataInputStream(in).readFully(rows[row]);
         }

         int[] values = new int[rows[id].length];

         for(int i = 0; i < values.length; ++i) {
            values[i] = rows[id][i];
         }

         for(int i = 0; i < values.length; ++i) {
            this.counts[slot] += values[i];
            ++slot;
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
