/*
 * Models a game entity that owns its own SpriteData instance and moves it by pixel steps inside a
 * bounded area. The constructors seed different fields. The sprite-taking ones build a new
 * SpriteData from the source and reset it to animation 0, frame 0. Two of them also read hitbox
 * and body sizes from the sprite's rectangles 0 and 1. The kind-only one sets sizes and step
 * lengths itself. Per tick, a caller runs update, uses the move methods to change posX and posY,
 * and calls draw with a camera origin. Heading values and animation ids share the 0 up, 1 down, 2
 * left, 3 right numbering.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor {
	public int state = 0;
	public int facing = 0;
	public int animFrame = 0;
	public int type = 0;
	public int team = 0;
	public int hp = 0;
	public int maxHp = 0;
	public int mp = 0;
	public int attack = 0;
	public int defense = 0;
	public int speed = 0;
	public int level = 0;
	public int gridCol = 0;
	public int gridRow = 0;
	public boolean visible = false;
	public boolean dead = false;
	public boolean attacking = false;
	public boolean moving = false;
	public boolean stunned = false;
	public boolean poisoned = false;
	public boolean frozen = false;
	public boolean burning = false;
	public int offsetX = 0;
	public int offsetY = 0;
	public int moveX = 0;
	public int moveY = 0;
	boolean invincible = false;
	int targetX = 0;
	int targetY = 0;
	boolean flipped = false;
	int idleTimer = 0;
	int cooldown = 0;
	public static int DIR_UP = 0;
	public static int DIR_DOWN = 0;
	public static int DIR_LEFT = 0;
	public static int DIR_RIGHT = 0;
	public static int STATE_ATTACK = 0;
	public static int STATE_HURT = 0;
	public static int STATE_DEAD = 0;
	public static int STATE_IDLE = 0;
	public static int STATE_WALK = 0;
	public static int STATE_SKILL = 0;
	public static int STATE_CAST = 0;
	public static int STATE_ITEM = 0;
	public int hitOffsetX = 0;
	public int hitOffsetY = 0;
	public int stepX = 0;
	public int actionId = 0;
	/**
	 * Horizontal travel counter: moveIncrement and moveStepOne move left only while it is above 0
	 * and right only while it is below 240.
	 */
	public int stepY = 0;
	/**
	 * Vertical travel counter: moves go up only while it is above 0 and down only while it is
	 * below 320.
	 */
	public int stepCount = 0;
	public int posX = 0;
	public int posY = 0;
	public int hitboxW = 0;
	public int hitboxH = 0;
	public int bodyW = 0;
	public int bodyH = 0;
	public int animTicks = 0;
	public int kind = 0;
	public int moveStepX = 0;
	public int moveStepY = 0;
	public int heading = 0;
	public int frameIndex = 0;
	public boolean active = false;
	public SpriteData sprite = null;
	public int pauseTicks = 0;
	public boolean hidden = false;
	public int fxTicks = 0;
	public int fxFrame = 0;
	int spawnDelay = 0;
	int spawnCount = 0;
	int skillTicks = 0;
	int buffTicks = 0;
	int debuffTicks = 0;
	SpriteData effectSprite = null;
	public int[] valueTable = null;
	public int[] timerTable = null;

	static {
		int[] levelExpTable = new int[] { 
			10,20,40,80,160,320,520,780,1180,1580,2200,2700,3200,3700,4100,4500,4900,5300,5700,6100,
			6500,6900,7300,7800,8800,9800,11000,13500,18000 };
		// Directions take ids 0-3 and states take 4-11, so a direction and a state never share an
		// id.
		DIR_UP = 0;
		DIR_DOWN = 1;
		DIR_LEFT = 2;
		DIR_RIGHT = 3;
		STATE_ATTACK = 4;
		STATE_HURT = 5;
		STATE_DEAD = 6;
		STATE_IDLE = 7;
		STATE_WALK = 8;
		STATE_SKILL = 9;
		STATE_CAST = 10;
		STATE_ITEM = 11;
	}

	public Actor(SpriteData spriteSource, int row, int type, int startX, int startY) {
		new Vector<>();
		this.gridRow = row;
		this.type = type;
		this.active = true;
		this.posX = startX;
		this.posY = startY;
		this.facing = 0;
		this.animFrame = 0;
		this.state = 0;
		this.team = 0;
		this.sprite = null;
		// The setPosition, setAnimation and setFrame calls below act on this new instance, not on
		// the spriteSource object.
		this.sprite = new SpriteData(spriteSource);
		this.sprite.setPosition(0, 0);
		this.sprite.setAnimation(0);
		this.sprite.setFrame(0);
		this.animTicks = 0;
	}

	public Actor(SpriteData spriteSource, int type, int startX, int startY) {
		new Vector<>();
		this.targetX = -1;
		this.targetY = -1;
		this.cooldown = 0;
		this.flipped = false;
		this.idleTimer = 0;
		this.actionId = 0;
		this.type = type;
		this.active = true;
		this.posX = startX;
		this.posY = startY;
		this.facing = 0;
		this.animFrame = 0;
		this.state = 0;
		this.team = 0;
		this.sprite = null;
		this.sprite = new SpriteData(spriteSource);
		this.sprite.setPosition(0, 0);
		this.sprite.setAnimation(0);
		this.sprite.setFrame(0);
		this.animTicks = 0;
	}

	public Actor(SpriteData spriteSource) {
		new Vector<>();
		this.spawnCount = 0;
		this.kind = -1;
		this.actionId = 0;
		this.sprite = null;
		this.sprite = new SpriteData(spriteSource);
		this.sprite.setPosition(0, 0);
		this.sprite.setAnimation(0);
		this.sprite.setFrame(0);
		this.resetPosition(0, 0);
		// Rectangle 0 of animation 0, frame 0 gives the hitbox that other actors test against;
		// rectangle 1 gives the body size.
		this.hitboxW = this.sprite.getRectWidth(0);
		this.hitboxH = this.sprite.getRectHeight(0);
		this.bodyW = this.sprite.getRectWidth(1);
		this.bodyH = this.sprite.getRectHeight(1);
		this.animTicks = 0;
	}

	public Actor(int kind) {
		new Vector<>();
		this.valueTable = null;
		this.timerTable = null;
		this.valueTable = new int[12];
		this.timerTable = new int[12];
		this.hitOffsetX = 0;
		this.hitOffsetY = 0;
		this.sprite = null;
		// the layout is always set up for kind 0, whatever the argument
		int initialKind = 0;
		this.spawnDelay = 0;
		this.fxTicks = 0;
		this.fxFrame = 0;
		this.kind = initialKind;
		this.hidden = false;
		this.active = true;
		// Because initialKind is 0, this switch sets a 14x8 box, 4-pixel steps and heading 1
		// (down).
		switch (initialKind) {
		case 0:
			this.active = true;
			this.hitboxW = 14;
			this.hitboxH = 8;
			this.bodyW = 14;
			this.bodyH = 8;
			this.moveStepX = 4;
			this.moveStepY = 4;
			this.heading = 1;
			break;
		case 32:
			this.active = true;
			this.hitboxW = 16;
			this.hitboxH = 8;
			this.bodyW = 16;
			this.bodyH = 8;
			this.moveStepX = 4;
			this.moveStepY = 4;
			this.heading = 1;
			break;
		case 60:
			this.moveStepX = 2;
			this.moveStepY = 2;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			this.moveStepX = 4;
			this.moveStepY = 4;
			break;
		}
		this.resetPosition(0, 0);
		this.animTicks = 0;
	}

	public Actor(int kind, SpriteData spriteSource) {
		new Vector<>();
		this.hitOffsetX = 0;
		this.hitOffsetY = 0;
		this.actionId = 0;
		this.sprite = null;
		this.sprite = new SpriteData(spriteSource);
		this.sprite.setPosition(0, 0);
		this.sprite.setAnimation(0);
		this.sprite.setFrame(0);
		this.kind = kind;
		this.resetPosition(0, 0);
		this.hitboxW = this.sprite.getRectWidth(0);
		this.hitboxH = this.sprite.getRectHeight(0);
		this.bodyW = this.sprite.getRectWidth(1);
		this.bodyH = this.sprite.getRectHeight(1);
		this.effectSprite = null;
		this.animTicks = 0;
	}

	/**
	 * Axis-aligned box test between this sprite's rectangle for the given frame, shifted by
	 * posX/posY, and a box at (x, y) of size other.hitboxW by other.hitboxH. The comparisons are
	 * strict, so boxes that only touch do not collide. Example: a rectangle at 0 with width 10 and
	 * posX 5 spans 5 to 15; against x 15 with hitboxW 4, the check 15 > 15 fails, so the result is
	 * false.
	 */
	public final boolean collidesWith(int x, int y, Actor other, int frame) {
		try {
			int spriteX = this.sprite.getRectX(frame);
			int spriteY = this.sprite.getRectY(frame);
			int width = this.sprite.getRectWidth(frame);
			int height = this.sprite.getRectHeight(frame);
			// An inactive actor never collides; if reading the rectangle throws, the catch also
			// returns false.
			if (!this.active) {
				return false;
			} else if (spriteX + this.posX < x + other.hitboxW && spriteX + width + this.posX > x && spriteY + this.posY < y + other.hitboxH
					&& spriteY + height + this.posY > y) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public final void update() {
		if (this.active) {
			this.sprite.update();
			++this.animTicks;
			// animTicks counts 0 to 500 and wraps to 0 on the 501st tick.
			if (this.animTicks > 500) {
				this.animTicks = 0;
			}

			if (this.effectSprite != null) {
				this.effectSprite.update();
			}

			// Types 2, 3, 5, 6 and 7 deactivate themselves once their animation finishes. The
			// check follows sprite.update so that the tick which ends the animation is counted.
			if ((this.type == 2 || this.type == 5 || this.type == 3 || this.type == 6 || this.type == 7) && this.sprite.finished) {
				this.active = false;
			}
		}
	}

	public final void setDirection(byte direction) {
		this.heading = direction;
	}

	/**
	 * Zeroes posX, posY, stepY and stepCount, so the travel counters start at their lower bounds.
	 */
	private void resetPosition(int x, int y) {
		this.posX = 0;
		this.stepY = 0;
		this.posY = 0;
		this.stepCount = 0;
	}

	/**
	 * Does nothing when the action is already current, so calling it every tick does not restart a
	 * running animation; setActionForce always restarts.
	 */
	public final void setAction(int action) {
		if (this.actionId != action) {
			this.actionId = action;
			this.sprite.setAnimation(action);
			this.sprite.setFrame(0);
			this.sprite.frameTimer = 0;
			this.animTicks = 0;
		}
	}

	public final void setActionForce(int action) {
		this.actionId = action;
		this.sprite.setAnimation(action);
		this.sprite.setFrame(0);
		this.sprite.frameTimer = 0;
		this.animTicks = 0;
	}

	public final void moveIncrement(int direction, int field1, int field2, int field3, int field4) {
		switch (direction) {
		case 0:
			// Each case checks its counter's bound before moving, then shifts both the counter and
			// the position by the full step length.
			if (this.stepCount > 0) {
				this.stepCount -= this.moveStepY;
				this.shiftPosition(direction);
			}
			break;
		case 1:
			if (this.stepCount < 320) {
				this.stepCount += this.moveStepY;
				this.shiftPosition(direction);
			}
			break;
		case 2:
			if (this.stepY > 0) {
				this.stepY -= this.moveStepX;
				this.shiftPosition(direction);
			}
			break;
		case 3:
			if (this.stepY < 240) {
				this.stepY += this.moveStepX;
				this.shiftPosition(direction);
			}
		}

	}

	/**
	 * Same bounds as moveIncrement, but the counter and the position move by exactly 1 pixel.
	 */
	public final void moveStepOne(int direction, int field1, int field2, int field3, int field4) {
		switch (direction) {
		case 0:
			if (this.stepCount > 0) {
				--this.stepCount;
				this.nudge(direction);
			}
			break;
		case 1:
			if (this.stepCount < 320) {
				++this.stepCount;
				this.nudge(direction);
			}
			break;
		case 2:
			if (this.stepY > 0) {
				--this.stepY;
				this.nudge(direction);
			}
			break;
		case 3:
			if (this.stepY < 240) {
				++this.stepY;
				this.nudge(direction);
			}
		}

	}

	public final void shiftPosition(int direction) {
		switch (direction) {
		case 0:
			this.posY -= this.moveStepY;
			break;
		case 1:
			this.posY += this.moveStepY;
			break;
		case 2:
			this.posX -= this.moveStepX;
			break;
		case 3:
			this.posX += this.moveStepX;
		}

	}

	public final void nudge(int direction) {
		switch (direction) {
		case 0:
			--this.posY;
			break;
		case 1:
			++this.posY;
			break;
		case 2:
			--this.posX;
			break;
		case 3:
			++this.posX;
		}

	}

	/**
	 * Moves by one step along the stored heading, using the same direction mapping as
	 * shiftPosition.
	 */
	public final void applyHeading() {
		switch (this.heading) {
		case 0:
			this.posY -= this.moveStepY;
			break;
		case 1:
			this.posY += this.moveStepY;
			break;
		case 2:
			this.posX -= this.moveStepX;
			break;
		case 3:
			this.posX += this.moveStepX;
		}

	}

	/**
	 * posX/posY are added to the caller's origin, so (x, y) acts as the camera offset.
	 */
	public final void draw(Graphics graphics, int x, int y) {
		if (this.active) {
			int drawX = x + this.posX;
			int drawY = y + this.posY;
			this.sprite.draw(graphics, drawX, drawY);
		}
	}

	public final void setEffect(int effect) {
		if (this.effectSprite == null) {
			// The effect sprite is loaded only on the first call and then reused.
			this.effectSprite = new SpriteData("/spr/bq.sprite", "/spr/bq.png");
		}

		// Restarts only when the effect changes, so repeated calls with the same effect keep the
		// current frame.
		if (this.effectSprite.currentAnimation != effect) {
			this.effectSprite.setAnimation(effect);
			this.effectSprite.setFrame(0);
		}

	}

	public final void drawMarker(Graphics graphics, int x, int y) {
		// Draws at (x, y) exactly, with no posX/posY offset, and does nothing until setEffect has
		// been called.
		if (this.effectSprite != null) {
			this.effectSprite.draw(graphics, x, y);
		}
	}

	/**
	 * Turns toward the target along the axis with the larger distance, setting heading and action
	 * to the same id. Example: self at (0, 10) and target at (3, 0) give a vertical gap of 10
	 * against a horizontal gap of 3, so the result is 0 (up).
	 */
	public final void faceTarget(Actor target) {
		if (this.posY < target.posY) {
			if (Math.abs(this.posX - target.posX) < Math.abs(this.posY - target.posY)) {
				this.heading = 1;
				this.setAction(1);
				return;
			}

			// When the horizontal gap is equal to or greater than the vertical gap, the actor
			// faces sideways.
			if (Math.abs(this.posX - target.posX) >= Math.abs(this.posY - target.posY)) {
				if (this.posX < target.posX) {
					this.heading = 3;
					this.setAction(3);
				}

				if (this.posX > target.posX) {
					this.heading = 2;
					this.setAction(2);
					return;
				}
			}
		} else if (this.posY > target.posY) {
			if (Math.abs(this.posX - target.posX) < Math.abs(this.posY - target.posY)) {
				this.heading = 0;
				this.setAction(0);
				return;
			}

			if (Math.abs(this.posX - target.posX) >= Math.abs(this.posY - target.posY)) {
				if (this.posX < target.posX) {
					this.heading = 3;
					this.setAction(3);
				}

				if (this.posX > target.posX) {
					this.heading = 2;
					this.setAction(2);
					return;
				}
			}
		} else if (this.posY == target.posY) {
			if (this.posX < target.posX) {
				this.heading = 3;
				this.setAction(3);
			}

			if (this.posX > target.posX) {
				this.heading = 2;
				this.setAction(2);
			}
		}

	}
}
