/*
 * 任务记录：GameHost 为六个任务各建一个。行取自 GameData.eventTable[eventId]，每行为
 * {接任务地图, 状态, 接任务NPC, 对话脚本号, 类型, 目标, 目标数}；当前状态所在的行给出
 * 本记录的地点、目标和要运行的脚本。
 */
public final class ChapterScript {
	int eventId = 0; // 任务号
	int stage = 0; // 状态(0:未接 1:已接 2:达成)
	int step = 0; // 当前状态所在行
	int finalStep = 0; // 完成后的状态
	int kind = 0; // 类型(0:银两 1:击杀 2:药品 3:装备 4:无 5:寻找)
	int spawnMap = 0; // 接任务地图
	int spawnX = 0; // 接任务NPC
	int gateMap = 0; // 目标(地图、物品或怪物)
	int target = 0; // 目标NPC或目标数
	int count = 0; // 已有数
	int[][] steps = null; // 对话脚本
	int[][] entries = null; // 奖励 {类型, 编号, 数量}
	boolean finished = false; // 已完成
	boolean fixed = false; // 在接任务处触发
	boolean bossFlag = false; // 可接

	ChapterScript(int id, int stage, int count) {
		int[][] rows = GameData.eventTable[id];
		this.eventId = id;
		this.stage = stage;
		this.count = count;
		// A state that no row holds is past the last one: the quest is done.
		this.finalStep = rows[rows.length - 1][1] + 1;
		this.step = rows.length;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i][1] == stage) {
				this.step = i;
				break;
			}
		}
		this.finished = this.step >= rows.length;
		int[] row = rows[this.finished ? rows.length - 1 : this.step];
		this.spawnMap = row[0];
		this.spawnX = row[2];
		this.steps = GameData.dialogScripts[row[3]];
		this.kind = row[4];
		this.gateMap = row[5];
		this.target = row[6];
		this.entries = GameData.battleRewardTable[id];
		this.fixed = stage != 1;
		this.bossFlag = stage == 0;
	}
}
