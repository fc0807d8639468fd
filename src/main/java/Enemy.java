/*
 * Loads an enemy template row from a packed resource table and scales its stats by a level. The
 * constructor resets every field through refresh and then loads the name and 28 decoded values
 * with fload. updata reads those values in a fixed order into base and growth fields. It then
 * computes the live stats as base plus level times growth. A negative index skips loading, so all
 * stats end up zero.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class Enemy
{
	Enemy(int num, int n)
	{
		// refresh must run before fload because it allocates the buffer that fload writes into.
		refresh();
		index = num;
		level = n;
		if (num >= 0)
		{
			fload("/enemy_data.data", num);
		}
		// Runs even when nothing was loaded, reading the zero-filled buffer.
		updata(n);
	}
	private void refresh()
	{
		// 28 values: 1 skipped, 8 base (hp, attack, defence, speed, exp, gold, luck, one unused),
		// 3 skills, 4 base defences, 8 growth and 4 defence growth.
		data_value = new int[28];
		data_name = null;
		name = null;
		index = 0;
		level = 0;
		maxHp = 0;
		hp = 0;
		attack = 0;
		defence = 0;
		speed = 0;
		baseExp = 0;
		goldDrop = 0;
		luck = 0;
		for (int i = 0; i < defence2.length; i++)
		{
			defence2[i] = 0;
		}
		hp_b = 0;
		attack_b = 0;
		defence_b = 0;
		speed_b = 0;
		exp_b = 0;
		gold_b = 0;
		luck_b = 0;
		defence_b2 = 0;


		for (int i = 0; i < skills.length; i++)
		{
			skills[i] = 0;
		}
		for (int i = 0; i < defence2_b.length; i++)
		{
			defence2_b[i] = 0;
		}
		hp_gr = 0;
		attack_gr = 0;
		defence_gr = 0;
		speed_gr = 0;
		exp_gr = 0;
		gold_gr = 0;
		luck_gr = 0;
		defence_gr2 = 0;
		for (int i = 0; i < defence2_gr.length; i++)
		{
			defence2_gr[i] = 0;
		}

	}
	private void updata(int num)
	{
		int i = 0;
		// The read order must match the layout of a table row; a row shorter than 28 values leaves
		// the remaining fields zero.
		name = data_name;
		i++; // the first stored value is not used
		hp_b = data_value[i++];
		attack_b = data_value[i++];
		defence_b = data_value[i++];
		speed_b = data_value[i++];
		exp_b = data_value[i++];
		gold_b = data_value[i++];
		luck_b = data_value[i++];
		defence_b2 = data_value[i++];

		for (int j = 0; j < skills.length; j++)
		{
			skills[j] = data_value[i++];
		}
		for (int j = 0; j < defence2_b.length; j++)
		{
			defence2_b[j] = data_value[i++];
		}
		hp_gr = data_value[i++];
		attack_gr = data_value[i++];
		defence_gr = data_value[i++];
		speed_gr = data_value[i++];
		exp_gr = data_value[i++];
		gold_gr = data_value[i++];
		luck_gr = data_value[i++];
		defence_gr2 = data_value[i++];

		for (int j = 0; j < defence2_gr.length; j++)
		{
			defence2_gr[j] = data_value[i++];
		}

		// stats grow linearly with the level value
		maxHp = hp = hp_b + num * hp_gr;
		attack = attack_b + num * attack_gr;
		defence = defence_b + num * defence_gr;
		speed = speed_b + num * speed_gr;
		baseExp = exp_b + num * exp_gr;
		goldDrop = gold_b + num * gold_gr;
		luck = luck_b + num * luck_gr;
		for (int j = 0; j < defence2.length; j++)
		{
			defence2[j] = defence2_b[j] + num * defence2_gr[j];
		}

	}
	private void fload(String dir, int index)
	{
		InputStream stream = null;
		try {
			byte[] data = new byte[2];
			int[] temp;
			int num = 0;
			stream = this.getClass().getResourceAsStream(dir);
			data_name = GfxUtil.readResourceString("enemy_name.data", index);
			stream.read(data);
			// Same header and two-byte encoding as the drug table: the first byte is the row count
			// and the second the values per row, with each row twice as many bytes.
			byte[][] temp_byte = new byte[data[0]][data[1] << 1];
			for (int i = 0; i < temp_byte.length; i++)
			{
				new DataInputStream(stream).readFully(temp_byte[i]);
			}
			temp = new int[temp_byte[index].length];
			for (int i = 0; i < temp.length; i++)
			{
				temp[i] = temp_byte[index][i];
			}
			// each value is stored as a pair of bytes: high part shifted by 7, plus low part
			for (int i = 0; i < temp.length; i++)
			{
				if (i % 2 == 0)
				{
					// The pair 1, 44 decodes to 172, and signed bytes allow negative parts; a row
					// with more than 28 pairs overflows the buffer and the exception is only
					// printed.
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
		} finally
		{
			// Closes the stream on the failure path as well; errors on close are ignored.
			if (stream != null)
			{
				try
				{
					stream.close();
				} catch (Exception e)
				{
				}
			}
		}
	}
	private String data_name = null;
	private int[] data_value = null;
	public String name = null;
	public int index, level;
	public int maxHp;
	public int hp;
	public int attack;
	public int defence;
	public int speed; // 暴击率（%）
	public int baseExp;
	public int goldDrop;
	public int luck; // 闪避率（%）
	/**
	 * Four derived values, each computed from the matching entries of defence2_b and defence2_gr.
	 */
	public int defence2[] = new int[]
			{
			0, 0, 0, 0};
	private int hp_b, attack_b, defence_b, speed_b, exp_b, gold_b, luck_b, defence_b2;
	public int[] skills = new int[]
			{
			0, 0, 0};
	private int defence2_b[] = new int[]
			{
			0, 0, 0, 0};
	private int hp_gr, attack_gr, defence_gr, speed_gr, exp_gr, gold_gr, luck_gr, defence_gr2;
	private int defence2_gr[] = new int[]
			{
			0, 0, 0, 0};
}
