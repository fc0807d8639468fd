/**
 * Wraps its own SpriteData set to a chosen animation, with its size read from rectangle 1. It
 * offers a box-overlap test against an Actor's hitbox, placed by offsetX/offsetY.
 */
public final class SpriteEntity {
	int offsetX;
	int offsetY;
	int width;
	int height;
	boolean active;
	SpriteData sprite;

	public SpriteEntity(SpriteData spriteSource, int frame) {
		this.sprite = new SpriteData(spriteSource);
		this.sprite.setPosition(0, 0);
		this.sprite.setAnimation(frame);
		this.sprite.setFrame(0);
		this.sprite.getRectWidth(0);
		this.sprite.getRectHeight(0);
		this.width = this.sprite.getRectWidth(1);
		this.height = this.sprite.getRectHeight(1);
		this.active = true;
	}

	/**
	 * Switches animation only when it differs from the current one, and restarts it at frame 0.
	 */
	public final void setFrame(int frame) {
		if (this.sprite.currentAnimation != frame) {
			this.sprite.setAnimation(frame);
			this.sprite.setFrame(0);
		}

	}

	/**
	 * Same strict-overlap rule as Actor.collidesWith, but this entity's rectangle is shifted by
	 * offsetX/offsetY; any exception gives false.
	 */
	public final boolean collidesWith(int x, int y, Actor target, int frame) {
		try {
			int spriteX = this.sprite.getRectX(frame);
			int spriteY = this.sprite.getRectY(frame);
			int width = this.sprite.getRectWidth(frame);
			int height = this.sprite.getRectHeight(frame);
			if (!this.active) {
				return false;
			} else if (spriteX + this.offsetX < x + target.hitboxW && spriteX + width + this.offsetX > x && spriteY + this.offsetY < y + target.hitboxH
					&& spriteY + height + this.offsetY > y) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
