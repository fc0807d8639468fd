/*
 * Builds one consumable item's stats from a packed resource table and turns them into a display
 * string. The constructor allocates the value buffer. fload fills it from row num of the table and
 * also looks up a name by the same index. The constructor then copies the eleven slots into named
 * fields and branches on aimTarget, effecty and cureaid to append labels and amounts into str. A
 * negative num skips loading, so every stat stays zero and the name stays empty.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class DrugItem
{
	private String data_name = "";
	DrugItem(int num, int n)
	{
		// Must be allocated before fload runs, because fload writes decoded values straight into
		// it and the field initializer leaves it null.
		data_value = new int[11];
		str = "";
		name = "";
		effecty = 0;
		ban = 0;
		cancelid = 0;
		recoverhp_p = 0;
		recovermp_p = 0;
		recoverrage_p = 0;
		recoverhp_n = 0;
		recovermp_n = 0;
		recoverrage_n = 0;
		cureaid = 0;
		aimTarget = 0;
		cate = num;
		number = n;

		// Without a load, data_value stays all zeros and data_name keeps its empty initial value.
		if (num >= 0)
		{
			fload("/drug_data.data", num);
		}

		name = data_name;
		// The slot order in each table row fixes these assignments: slot 0 selects the effect
		// branch below and slot 10 chooses between the two large branches.
		effecty = data_value[0];
		ban = data_value[1];
		cancelid = data_value[2];
		recoverhp_p = data_value[3];
		recovermp_p = data_value[4];
		recoverrage_p = data_value[5];
		recoverhp_n = data_value[6];
		recovermp_n = data_value[7];
		recoverrage_n = data_value[8];
		cureaid = data_value[9];
		aimTarget = data_value[10];
		str = "";

		// The optional prefix is appended first so the effect text always follows it.
		if (ban == 1)
		{
			str += "（特）";
		}
		// aimTarget 0 takes this branch and any other value takes the group branch, whose labels
		// are worded differently; effect types 7, 10 and 5 are handled only here.
		if (aimTarget == 0)
		{
			if (effecty == 0)
			{
				str += "单体恢复：";
				// Percentage and flat amounts are written side by side, and the unit label is
				// added only when at least one is positive; for example 20 and 50 give "+20%+50"
				// followed by the label.
				if (recoverhp_p > 0)
				{
					str += ("+" + recoverhp_p + "%");
				}
				if (recoverhp_n > 0)
				{
					str += ("+" + recoverhp_n);
				}
				if (recoverhp_p > 0 || recoverhp_n > 0)
				{
					str += "生命；";
				}
				if (recovermp_p > 0)
				{
					str += ("+" + recovermp_p + "%");
				}
				if (recovermp_n > 0)
				{
					str += ("+" + recovermp_n);
				}
				if (recovermp_p > 0 || recovermp_n > 0)
				{
					str += "真气；";
				}
			} else if (effecty == 1)
			{
				str += "单体恢复：";
				if (recoverrage_p > 0)
				{
					str += ("+" + recoverrage_p + "%");
				}
				if (recoverrage_n > 0)
				{
					str += ("+" + recoverrage_n);
				}
				// The label here is appended even when both amounts are zero.
				str += "怒气；";
			} else if (effecty == 7)
			{
				str += "宠物物品：";
				if (recoverhp_p > 0)
				{
					str += ("+" + recoverhp_p + "%");
				}
				if (recoverhp_p > 0)
				{
					str += "生命；";
				}
				if (recovermp_p > 0)
				{
					str += ("+" + recovermp_p + "%");
				}
				if (recovermp_p > 0)
				{
					str += "真气；";
				}
				if (recoverrage_p > 0)
				{
					str += ("+" + recoverrage_p);
				}
				if (recoverrage_p > 0)
				{
					str += "亲密度；";
				}
			} else if (effecty == 6)
			{
				str += "单体复活：";
				if (recoverhp_p > 0)
				{
					str += ("+" + recoverhp_p + "%");
				}
				if (recoverhp_n > 0)
				{
					str += ("+" + recoverhp_n);
				}
				if (recoverhp_p > 0 || recoverhp_n > 0)
				{
					str += "生命；";
				}
				if (recovermp_p > 0)
				{
					str += ("+" + recovermp_p + "%");
				}
				if (recovermp_n > 0)
				{
					str += ("+" + recovermp_n);
				}
				if (recovermp_p > 0 || recovermp_n > 0)
				{
					str += "真气；";
				}
			} else if (effecty == 2)
			{
				if (cureaid == 1)
				{
					str += "解除单体冰冻状态";
				} else if (cureaid == 2)
				{
					str += "解除单体毒状态";
				} else if (cureaid == 3)
				{
					str += "解除单体混乱状态";
				} else if (cureaid == 4)
				{
					str += "解除单体所有不良状态";
				}
			}

			// This is a separate chain from the one above, checked after effect types 0, 1, 7, 6
			// and 2 have been handled.
			if (effecty == 10)
			{
				str += "特殊物品";
			} else if (effecty == 3)
			{
				str += "全部逃跑";
			} else if (effecty == 5)
			{

				str += "任务物品";
			}

		} else {

			if (effecty == 0)
			{
				str += "全体恢复：";
				if (recoverhp_p > 0)
				{
					str += ("+" + recoverhp_p + "%");
				}
				if (recoverhp_n > 0)
				{
					str += ("+" + recoverhp_n);
				}
				if (recoverhp_p > 0 || recoverhp_n > 0)
				{
					str += "生命；";
				}
				if (recovermp_p > 0)
				{
					str += ("+" + recovermp_p + "%");
				}
				if (recovermp_n > 0)
				{
					str += ("+" + recovermp_n);
				}
				if (recovermp_p > 0 || recovermp_n > 0)
				{
					str += "真气；";
				}
			} else if (effecty == 1)
			{
				str += "全体恢复：";
				if (recoverrage_p > 0)
				{
					str += ("+" + recoverrage_p + "%");
				}
				if (recoverrage_n > 0)
				{
					str += ("+" + recoverrage_n);
				}
				str += "怒气；";
			} else if (effecty == 6)
			{
				str += "全体复活：";
				if (recoverhp_p > 0)
				{
					str += ("+" + recoverhp_p + "%");
				}
				if (recoverhp_n > 0)
				{
					str += ("+" + recoverhp_n);
				}
				if (recoverhp_p > 0 || recoverhp_n > 0)
				{
					str += "生命；";
				}
				if (recovermp_p > 0)
				{
					str += ("+" + recovermp_p + "%");
				}
				if (recovermp_n > 0)
				{
					str += ("+" + recovermp_n);
				}
				if (recovermp_p > 0 || recovermp_n > 0)
				{
					str += "真气；";
				}
			} else if (effecty == 2)
			{
				if (cureaid == 1)
				{
					str += "解除全体冰冻状态";
				} else if (cureaid == 2)
				{
					str += "解除全体毒状态";
				} else if (cureaid == 3)
				{
					str += "解除全体混乱状态";
				} else if (cureaid == 4)
				{
					str += "解除全体所有不良状态";
				}
			} else if (effecty == 3)
			{
				str += "全部逃跑";
			}

		}

	}
	private void fload(String dir, int index)
	{
		try {
			byte[] data = new byte[2];
			int[] temp;
			int num = 0;
			InputStream stream = this.getClass().getResourceAsStream(dir);


			// The name comes from a separate resource keyed by the same index and is set before
			// the stats are decoded.
			data_name = TextResource.readResourceString("drug_name.data", index);



			stream.read(data);
			// The two header bytes give the row count and the number of values per row; each value
			// takes two bytes, so a header of 5 and 11 means five rows of 22 bytes.
			byte[][] temp_byte = new byte[data[0]][data[1] << 1];
			for (int i = 0; i < temp_byte.length; i++)
			{
				// All rows are read into memory but only the row at index is used; an index at or
				// above the row count throws, and the exception is only printed.
				new DataInputStream(stream).readFully(temp_byte[i]);
			}
			temp = new int[temp_byte[index].length];
			for (int i = 0; i < temp.length; i++)
			{
				// Bytes are signed, so each copied value lies in -128..127.
				temp[i] = temp_byte[index][i];
			}
			// each value is stored as a pair of bytes: high part shifted by 7, plus low part
			for (int i = 0; i < temp.length; i++)
			{
				if (i % 2 == 0)
				{
					// Example: the pair 1, 44 yields (1 << 7) + 44 = 172; a row must hold at most
					// eleven pairs to fit the buffer.
					data_value[num] = temp[i] << 7;
				}
				if (i % 2 == 1)
				{
					data_value[num] += temp[i];
					num++;
				}
			}
			stream.close();


		} catch (Exception exc)
		{
			exc.printStackTrace();
		}
	}
	/**
	 * Holds the decoded row; it is read only during construction.
	 */
	private int[] data_value = null;
	/**
	 * Built once by the constructor; nothing in this class rebuilds it when the fields change.
	 */
	String str = "";
	String name = "";
	int effecty = 0; //category
	int ban = 0; // 1 特殊
	int cancelid = 0;
	int recoverhp_p = 0; // recover %
	int recovermp_p = 0; // recover %
	int recoverrage_p = 0; // recover %
	int recoverhp_n = 0; // recover normal
	int recovermp_n = 0; // recover normal
	int recoverrage_n = 0; // recover normal
	int cureaid = 0; // 是否有消除快状态
	int aimTarget = 0; // 是否做全体
	int cate = 0;
	int number = 0;
}
