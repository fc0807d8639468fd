/*
 * Holds one battle buff's type, amount and duration, and loads an icon picked by type when
 * constructed.
 */
import javax.microedition.lcdui.Image;

//========================================
// 战斗产生的Buff
//========================================
public final class BuffEffect
{
	Image icon = null;
	int buffType = 0;
	int amount = 0;
	int duration = 0;
	boolean loaded = false;
	
	BuffEffect(int buffType, int amount, int duration)
	{
		this.buffType = buffType;
		// Types 1 and 2 share one icon; any type outside 1 to 8 matches no case, so icon stays
		// null.
		switch (buffType)
		{
		case 1:
			icon = GfxUtil.loadImage("/battle/buff/5.png");
			break;
		case 2:
			icon = GfxUtil.loadImage("/battle/buff/5.png");
			break;
		case 3:
			icon = GfxUtil.loadImage("/battle/buff/6.png");
			break;
		case 4:
			icon = GfxUtil.loadImage("/battle/buff/4.png");
			break;
		case 5:
			icon = GfxUtil.loadImage("/battle/buff/3.png");
			break;
		case 6:
			icon = GfxUtil.loadImage("/battle/buff/1.png");
			break;
		case 7:
			icon = GfxUtil.loadImage("/battle/buff/0.png");
			break;
		case 8:
			icon = GfxUtil.loadImage("/battle/buff/2.png");
			break;
		}
		this.amount = amount;
		this.duration = duration;
		// Set last, after the icon load call has returned and every field is assigned.
		loaded = true;
	}
}
