/*
 * Builds a shop's stock once, at construction, by scanning every row of the drug or equipment
 * table and keeping priced rows that suit the shop type. Drug shops keep one group of Goods;
 * equipment shops keep one group of Equipment per category, in ascending category order, with
 * empty categories left out. categories points to whichever array was filled, so callers can page
 * through groups without checking kind.
 */
import java.io.InputStream;
import java.util.Vector;

/*
 * 商店货物。shopType：0 药店，1 防具店，2 武器店，3 战斗中的超级商店。
 * 货物取自药品表和装备表中有价格的行（药品价格在药品表第 2 列，装备价格为 Equipment.price）。
 * 药店卖普通药品，超级商店卖特药（药品表第 1 列为 1），都只有一类；
 * 武器店卖类别 0 的装备，防具店卖其他类别，按装备类别分类。
 */
public final class ShopData {
	// 药品一行
	static final class Goods {
		String name = null;
		String description = null;
		int id = 0; // 药品编号
		int iconType = 0; // 药品类型
		int price = 0;
	}

	int kind = 0; // 0:药品 1:装备
	Goods[][] items = null;
	Equipment[][] equips = null;
	Object[][] categories = null; // 当前种类的各类货物

	ShopData(int shopType) {
		if (shopType == 0 || shopType == 3) {
			this.kind = 0;
			Vector stock = new Vector();
			int rows = rowCount("/drug_data.data");
			for (int id = 0; id < rows; id++) {
				DrugInfo drug = new DrugInfo(id, 0);
				// valueE above 0 marks a priced row; the special flag splits the stock between the
				// drug shop and the super shop.
				if (drug.valueE > 0 && (drug.special == 1) == (shopType == 3)) {
					Goods goods = new Goods();
					goods.name = drug.name;
					goods.description = drug.description;
					goods.id = drug.id;
					goods.iconType = drug.category;
					goods.price = drug.valueE;
					stock.addElement(goods);
				}
			}
			this.items = new Goods[1][stock.size()];
			stock.copyInto(this.items[0]);
			this.categories = this.items;
		} else {
			this.kind = 1;
			// 按类别收集：类别 c 的货物在 byCategory[c]
			Vector[] byCategory = new Vector[16];
			int groups = 0;
			int rows = rowCount("/zb_data.data");
			for (int id = 0; id < rows; id++) {
				Equipment equipment = new Equipment(id, 0, 1);
				if (equipment.price > 0 && (equipment.category == 0) == (shopType == 2) && equipment.category < byCategory.length) {
					if (byCategory[equipment.category] == null) {
						byCategory[equipment.category] = new Vector();
						groups++;
					}
					byCategory[equipment.category].addElement(equipment);
				}
			}
			// groups counts only the categories that got goods, so the result has no null groups.
			this.equips = new Equipment[groups][];
			int group = 0;
			for (int c = 0; c < byCategory.length; c++) {
				if (byCategory[c] != null) {
					this.equips[group] = new Equipment[byCategory[c].size()];
					byCategory[c].copyInto(this.equips[group]);
					group++;
				}
			}
			this.categories = this.equips;
		}
	}

	// 表的行数：表头第一个字节
	private static int rowCount(String path) {
		int rows = 0;
		try {
			InputStream in = ShopData.class.getResourceAsStream(path);
			// The first byte is the row count, so at most 255 rows are read; a missing file or a
			// failed read leaves 0, and -1 at end of stream also gives no rows, so the shop is
			// empty.
			rows = in.read();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}
}
