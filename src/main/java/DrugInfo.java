/*
 * Builds one drug item's record. The constructor loads eleven integers and a name for the given
 * index from packed resources, copies them into named fields, then composes a readable Chinese
 * description from category, mode and the restore amounts. loadData must run before the field
 * copies, because it fills the private values array that the constructor reads. When the index is
 * negative or loading fails, every value stays zero and the name stays empty.
 */
import java.io.DataInputStream;
import java.io.InputStream;

// 药品信息
// 药品数据
public final class DrugInfo {
	private String drugName = ""; // 药品名称
	/**
	 * Filled in order by loadData, one decoded value per byte pair; slots without data stay zero.
	 */
	private int[] values = new int[11]; // 药品属性
	String description = ""; // 药品描述
	String name = ""; // 药品名称
	int category = 0; // 类型(0:生命/真气 1:怒气 2:状态 3:逃跑 5:任务 6:复活 7:宠物 10:特殊)
	int special = 0; // 特殊标记(1:特)
	int valueE = 0;
	int healPercent = 0; // 生命恢复百分比
	int curePercent = 0; // 真气恢复百分比
	int anger = 0; // 怒气恢复百分比（宠物物品为亲密度）
	int healFlat = 0; // 生命恢复固定值
	int cureFlat = 0; // 真气恢复固定值
	int angerFlat = 0; // 怒气恢复固定值
	int statusType = 0; // 状态类型(1:冰冻 2:毒 3:混乱 4:全部负面)
	int mode = 0; // 是否全体
	int count = 0; // 数量
	int id = 0; // 药品索引
	
	DrugInfo(int index, int count) {
		this.id = index; // 药品索引
		this.count = count; // 数量
		// A negative index skips loading, so all values stay zero, which gives category 0, mode 0
		// and a description of just 单体恢复：.
		if (index >= 0) {
			loadData("/drug_data.data", index);
		}
		name = this.drugName;
		category = this.values[0];
		special = this.values[1];
		valueE = this.values[2];
		healPercent = this.values[3];
		curePercent = this.values[4];
		anger = this.values[5];
		healFlat = this.values[6];
		cureFlat = this.values[7];
		angerFlat = this.values[8];
		statusType = this.values[9];
		mode = this.values[10];
		
		// 设置描述
		this.description = "";
		
		if (special == 1) {
			this.description += "（特）";
		}
		
		// Example: special 1, mode 0, category 0, healPercent 30, cureFlat 50 and the rest zero
		// give （特）单体恢复：+30%生命；+50真气；.
		if (mode == 0) {
			if (category == 0) {
				this.description += "单体恢复：";
				if (healPercent > 0) this.description += "+" + healPercent + "%";
				if (healFlat > 0) this.description += "+" + healFlat;
				if (healPercent > 0 || healFlat > 0) this.description += "生命；";
				if (curePercent > 0) this.description += "+" + curePercent + "%";
				if (cureFlat > 0) this.description += "+" + cureFlat;
				if (curePercent > 0 || cureFlat > 0) this.description += "真气；";
			} else if (category == 1) {
				this.description += "单体恢复：";
				if (anger > 0) this.description += "+" + anger + "%";
				if (angerFlat > 0) this.description += "+" + angerFlat;
				// Appended even when both anger amounts are zero, unlike the life and qi labels.
				this.description += "怒气；";
			} else if (category == 7) {
				// For pet items the flat values are ignored, and anger is shown without a percent
				// sign.
				this.description += "宠物物品：";
				if (healPercent > 0) this.description += "+" + healPercent + "%";
				if (healPercent > 0) this.description += "生命；";
				if (curePercent > 0) this.description += "+" + curePercent + "%";
				if (curePercent > 0) this.description += "真气；";
				if (anger > 0) this.description += "+" + anger;
				if (anger > 0) this.description += "亲密度；";
			} else if (category == 6) {
				this.description += "单体复活：";
				if (healPercent > 0) this.description += "+" + healPercent + "%";
				if (healFlat > 0) this.description += "+" + healFlat;
				if (healPercent > 0 || healFlat > 0) this.description += "生命；";
				if (curePercent > 0) this.description += "+" + curePercent + "%";
				if (cureFlat > 0) this.description += "+" + cureFlat;
				if (curePercent > 0 || cureFlat > 0) this.description += "真气；";
			} else if (category == 2) {
				// A statusType outside 1 to 4 adds no text.
				if (statusType == 1) {
					this.description += "解除单体冰冻状态";
				} else if (statusType == 2) {
					this.description += "解除单体毒状态";
				} else if (statusType == 3) {
					this.description += "解除单体混乱状态";
				} else if (statusType == 4) {
					this.description += "解除单体所有不良状态";
				}
			}
			
			// A separate chain that runs after the one above; categories 10, 3 and 5 match none of
			// its branches.
			if (category == 10) {
				this.description += "特殊物品";
			} else if (category == 3) {
				this.description += "全部逃跑";
			} else if (category == 5) {
				this.description += "任务物品";
			}
		} else {
			// Any nonzero mode takes this party-wide branch, where categories 5, 7 and 10 add no
			// text.
			if (category == 0) {
				this.description += "全体恢复：";
				if (healPercent > 0) this.description += "+" + healPercent + "%";
				if (healFlat > 0) this.description += "+" + healFlat;
				if (healPercent > 0 || healFlat > 0) this.description += "生命；";
				if (curePercent > 0) this.description += "+" + curePercent + "%";
				if (cureFlat > 0) this.description += "+" + cureFlat;
				if (curePercent > 0 || cureFlat > 0) this.description += "真气；";
			} else if (category == 1) {
				this.description += "全体恢复：";
				if (anger > 0) this.description += "+" + anger + "%";
				if (angerFlat > 0) this.description += "+" + angerFlat;
				this.description += "怒气；";
			} else if (category == 6) {
				this.description += "全体复活：";
				if (healPercent > 0) this.description += "+" + healPercent + "%";
				if (healFlat > 0) this.description += "+" + healFlat;
				if (healPercent > 0 || healFlat > 0) this.description += "生命；";
				if (curePercent > 0) this.description += "+" + curePercent + "%";
				if (cureFlat > 0) this.description += "+" + cureFlat;
				if (curePercent > 0 || cureFlat > 0) this.description += "真气；";
			} else if (category == 2) {
				if (statusType == 1) {
					this.description += "解除全体冰冻状态";
				} else if (statusType == 2) {
					this.description += "解除全体毒状态";
				} else if (statusType == 3) {
					this.description += "解除全体混乱状态";
				} else if (statusType == 4) {
					this.description += "解除全体所有不良状态";
				}
			} else if (category == 3) {
				this.description += "全部逃跑";
			}
		}
	}
	
	private void loadData(String filename, int ID) { // 从文件加载数据
		try {
			byte[] abyte = new byte[2];
			InputStream is = getClass().getResourceAsStream(filename);
			
			int idx = 0;
			
			// The name is read before the stream is used, so it can still be set when the data
			// read fails.
			this.drugName = GfxUtil.readResourceString("drug_name.data", ID); // 加载药品名称
			
			// Header byte 0 is the entry count and byte 1 is the number of values per entry. Each
			// entry then takes twice that many bytes; for example, 11 values take 22 bytes.
			is.read(abyte); // 读取数据头（条目数、每条数值个数）
			
			// Every entry is read in turn so the stream moves past entry ID. An ID at or beyond
			// the count throws, is caught below, and leaves values zero.
			byte[][] ab = new byte[abyte[0]][abyte[1] << 1];
			for (int i = 0; i < ab.length; i++) {
				new DataInputStream(is).readFully(ab[i]);
			}
			
			int[] val = new int[ab[ID].length];
			for (int i = 0; i < val.length; i++) {
				// Bytes widen as signed, so a stored byte above 127 becomes negative.
				val[i] = ab[ID][i];
			}
			
			// 每两个字节组成一个数值：高位左移7位加低位
			for (int i = 0; i < val.length; i++) {
				if (i % 2 == 0) {
					// Example: bytes 1 then 5 decode to 1 shifted left by 7 plus 5, which is 133.
					values[idx] = val[i] << 7;
				}
				if (i % 2 == 1) {
					values[idx] += val[i];
					idx++;
				}
			}
			
			is.close();
		} catch (Exception exception) {
			// Any failure, including a missing resource whose stream is null, is only printed; the
			// constructor goes on with whatever values were decoded.
			exception.printStackTrace();
		}
	}
}
