/*
 * Holds one enemy's stats at a given level. The constructor clears all state, loads 28 packed
 * integers and a name for the index, then applyLevel turns them into level-scaled stats. The byte
 * decoding uses a two-byte header and two bytes per value. A negative index or a failed read
 * leaves every value zero and the name null.
 */
import java.io.DataInputStream;
import java.io.InputStream;

// 敌人信息
// 敌人数据
public final class EnemyInfo {
	private String rawName = null;
	public String name = null;
	private int[] values = null;
	public int index, level;
	public int hp;
	public int mp;
	public int attack;
	public int defense;
	public int speed;
	public int exp;
	public int gold;
	public int drop;
	public int[] resistances = new int[4];
	
	private int baseHp;
	private int baseMp;
	private int baseAttack;
	private int baseDefense;
	private int baseSpeed;
	private int baseExp;
	private int baseGold;
	private int baseDrop;
	/**
	 * Copied straight from the record and not scaled by level.
	 */
	public int[] extras = new int[3];
	private int[] baseResist = new int[4];
	private int growthHp;
	private int growthMp;
	private int growthAttack;
	private int growthDefense;
	private int growthSpeed;
	private int growthExp;
	private int growthGold;
	private int growthDrop;
	private int[] growthResist = new int[4];
	
	EnemyInfo(int index, int level) {
		reset();
		
		this.index = index;
		this.level = level;
		if (index >= 0) loadData("/enemy_data.data", index);
		applyLevel(level);
	}
	
	private void reset() {
		// 28 slots: one skipped value, eight base stats, three extras, four base resistances,
		// eight growth stats and four growth resistances, which matches the reads in applyLevel.
		values = new int[28];
		rawName = null;
		name = null;
		index = 0;
		level = 0;
		hp = 0;
		mp = 0;
		attack = 0;
		defense = 0;
		speed = 0;
		exp = 0;
		gold = 0;
		drop = 0;
		for (int i = 0; i < resistances.length; i++) {
			resistances[i] = 0;
		}
		
		baseHp = 0;
		baseMp = 0;
		baseAttack = 0;
		baseDefense = 0;
		baseSpeed = 0;
		baseExp = 0;
		baseGold = 0;
		baseDrop = 0;
		for (int i = 0; i < extras.length; i++) {
			extras[i] = 0;
		}
		for (int i = 0; i < baseResist.length; i++) {
			baseResist[i] = 0;
		}
		
		growthHp = 0;
		growthMp = 0;
		growthAttack = 0;
		growthDefense = 0;
		growthSpeed = 0;
		growthExp = 0;
		growthGold = 0;
		growthDrop = 0;
		for (int i = 0; i < growthResist.length; i++) {
			growthResist[i] = 0;
		}
	}
	
	private void applyLevel(int EnemyLv) {
		int idx = 0;
		
		name = rawName;
		idx++; // 跳过第一个数值
		baseHp = values[idx++];
		baseMp = values[idx++];
		baseAttack = values[idx++];
		baseDefense = values[idx++];
		baseSpeed = values[idx++];
		baseExp = values[idx++];
		baseGold = values[idx++];
		baseDrop = values[idx++];
		for (int i = 0; i < extras.length; i++) {
			extras[i] = values[idx++];
		}
		for (int i = 0; i < baseResist.length; i++) {
			baseResist[i] = values[idx++];
		}
		growthHp = values[idx++];
		growthMp = values[idx++];
		growthAttack = values[idx++];
		growthDefense = values[idx++];
		growthSpeed = values[idx++];
		growthExp = values[idx++];
		growthGold = values[idx++];
		growthDrop = values[idx++];
		for (int i = 0; i < growthResist.length; i++) {
			growthResist[i] = values[idx++];
		}
		
		// Each derived stat is a base plus level times a growth value; for example, baseHp 50,
		// growthHp 10 and level 3 make both hp and mp 80.
		hp = mp = baseHp + EnemyLv * growthHp;
		attack = baseMp + EnemyLv * growthMp;
		defense = baseAttack + EnemyLv * growthAttack;
		speed = baseDefense + EnemyLv * growthDefense;
		exp = baseSpeed + EnemyLv * growthSpeed;
		gold = baseExp + EnemyLv * growthExp;
		drop = baseGold + EnemyLv * growthGold;
		for (int i = 0; i < resistances.length; i++) {
			// Each resistance pairs a base slot with the growth slot at the same position.
			resistances[i] = baseResist[i] + EnemyLv * growthResist[i];
		}
	}
	
	private void loadData(String filename, int ID) { // 从文件加载数据
		InputStream is = null;
		try {
			byte[] abyte = new byte[2];
			is = getClass().getResourceAsStream(filename);
			
			int idx = 0;
			
			// Loaded before the stream is read, so the name can survive a later data failure.
			rawName = DrawUtil.loadString("enemy_name.data", ID); // 敌人名称
			
			is.read(abyte); // 读取数据头（条目数、每条数值个数）
			
			// Every entry is read in turn so the stream moves past entry ID. An out-of-range ID
			// throws and leaves values zero.
			byte[][] ab = new byte[abyte[0]][abyte[1] << 1];
			for (int i = 0; i < ab.length; i++) {
				new DataInputStream(is).readFully(ab[i]);
			}
			
			int[] val = new int[ab[ID].length];
			for (int i = 0; i < val.length; i++) {
				val[i] = ab[ID][i];
			}
			
			// 每两个字节组成一个数值：高位左移7位加低位
			for (int i = 0; i < val.length; i++) {
				if (i % 2 == 0) {
					// The high byte is shifted left by 7 and the low byte is added: bytes 2 and 3
					// give 259.
					values[idx] = val[i] << 7;
				}
				if (i % 2 == 1) {
					values[idx] += val[i];
					idx++;
				}
			}
			
			is.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			// Closes the stream here as well when an exception skipped the close above.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
