import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	
	/**
	 * Pointer to main game object
	 */
	public GameCanvas game;
	
	/**
	 * Sprite type
	 */
	public byte spriteType;
	
	/**
	 * Current position
	 */
	public short posX, posY;
	
	/**
	 * Position of the sprite anchor
	 */
	public short anchorX, anchorY;
	
	/**
	 * Direction
	 */
	public byte facing;
	
	/**
	 * Current state
	 */
	public byte state, previousState;
	
	/**
	 * Current frame
	 */
	public byte frame;
	
	/**
	 * Health the sprite starts the level with
	 */
	public byte maxHealth;
	
	/**
	 * Health
	 */
	public byte health;
	
	/**
	 * Knocked back by a hit, which is applied once the current sequence ends
	 */
	public boolean knockedBack;
	
	/**
	 * Keeps the sprite from becoming visible
	 */
	public boolean disabled;
	
	/**
	 * Has the sprite entered into the screen?
	 */
	public boolean onScreen;
	
	
	/**
	 * Constructor
	 * @param spriteType Sprite type
	 */
	public Sprite(GameCanvas gameCanvas, int spriteType) {
		this.game = gameCanvas;
		this.spriteType = (byte) spriteType;
	}
	
	/**
	 * Draw the sprite on screen
	 * @param g Graphics object
	 */
	public final void draw(Graphics g) {
		Animation animation = game.spriteSets[spriteType];
		byte[] sequence = animation.sequences[state];
		byte[] frames = animation.frames[sequence[frame]];
		short[] rectangles = new short[frames.length];
		// Frames hold groups of four bytes: a rectangle index, then x and y offsets at positions 2
		// and 3. Because j equals i at each group start, rectangles[i..i+3] is the source
		// rectangle of that group.
		for (int i = 0, j = 0; i < frames.length; i++) {
			if (i % 4 == 0) {
				rectangles[j] = animation.rects[frames[i]][0];
				rectangles[j + 1] = animation.rects[frames[i]][1];
				rectangles[j + 2] = animation.rects[frames[i]][2];
				rectangles[j + 3] = animation.rects[frames[i]][3];
				j += 4;
			}
		}
		if (this.spriteType == 0) {
			if (state == 6) {
				int offset = 6;
				byte[] offsets = {20, 29, 35, 38, 38, 35, 29, 20, 8};
				// GameCanvas.tick must stay within 0 to 8 here, since the shadow drop table has
				// nine entries.
				byte off = offsets[GameCanvas.tick];
				if (facing == GameCanvas.FACE_RIGHT) offset = 16;
				g.drawImage(game.shadow1, posX - offset, posY + off, Graphics.TOP | Graphics.LEFT);
			} else {
				int offset = 8;
				if (facing == GameCanvas.FACE_RIGHT) offset = 21;
				g.drawImage(game.shadow0, posX - offset, posY + 10, Graphics.TOP | Graphics.LEFT);
			}
		}
		for (int i = 0; i < frames.length ; i++) {
			if (i % 4 == 0) {
				// Type 0 draws unmirrored when facing right; other types draw unmirrored when
				// facing left.
				if ((this.spriteType == 0 && facing == GameCanvas.FACE_RIGHT) || (this.spriteType != 0 && facing == GameCanvas.FACE_LEFT)) {
					// Clip the part beyond the right screen edge
					if ((posX + frames[i + 2]) + rectangles[i + 2] > 128) {
						g.setClip(posX + frames[i + 2], posY + frames[i + 3], 128 - posX - frames[i + 2], rectangles[i + 3]);
					} else g.setClip(posX + frames[i + 2], posY + frames[i + 3], rectangles[i + 2], rectangles[i + 3]);
					// The offset places the rectangle's corner at the clip origin.
					g.drawImage(animation.image, posX + frames[i + 2] - rectangles[i], posY + frames[i + 3] - rectangles[i + 1], Graphics.TOP | Graphics.LEFT);
					// Resets the clip to the 128 by 110 play area for the next group.
					g.setClip(0, 0, 128, 110);
				} else drawAligned(g, animation.image, rectangles[i], rectangles[i + 1], rectangles[i + 2], rectangles[i + 3],
						posX - frames[i + 2] + 8, posY + frames[i + 3], Graphics.TOP | Graphics.RIGHT);
			}
		}
	}
	
	/**
	 * Draw an image region mirrored horizontally
	 * @param g Graphics
	 * @param src Source image
	 * @param x_src X coordinate of the source
	 * @param y_src Y coordinate of the source
	 * @param width Width of the area to be drawn
	 * @param height Height of the area to be drawn
	 * @param x_dest Destination x coordinate
	 * @param y_dest Destination y coordinate
	 * @param anchor Anchor flags
	 */
	private void drawAligned(Graphics g, Image src, int x_src, int y_src, int width, int height, int x_dest, int y_dest, int anchor) {
		if ((x_src < 0) || (y_src < 0) || (x_src + width > src.getWidth()) || (y_src + height > src.getHeight()))
			throw new IllegalArgumentException();
		int newX = 0, newY = 0;
		
		// A width of 10 with HCENTER shifts left by 5.
		if ((anchor & Graphics.RIGHT) > 0) newX = 0 - width;
		else if ((anchor & Graphics.HCENTER) > 0) {
			newX = 0 - (width >> 1);
		}
		
		if ((anchor & Graphics.BOTTOM) > 0) newY = 0 - height;
		else if ((anchor & Graphics.VCENTER) > 0) {
			newY = 0 - (height >> 1);
		}
		
		drawStrip(g, src, x_src, y_src, width, height, x_dest + newX, y_dest + newY);
		
		g.setClip(0, 0, 128, 110);
	}
	
	
	/**
	 * Draw the region column by column in mirrored order, used by drawAligned
	 */
	private static void drawStrip(Graphics g, Image src, int x_src, int y_src, int width, int height, int x_dest, int y_dest) {
		int prevClipWidth = g.getClipWidth();
		int prevClipHeight = g.getClipHeight();
		for (int i = 0; i < width; i++) {
			g.setClip(x_dest + i, y_dest, 1, height);
			// Column i shows source column x_src+width-1-i. With a width of 4, column 0 shows the
			// fourth source column.
			g.drawImage(src, (x_dest + i) - x_src - width + i + 1, y_dest - y_src, 0);
		}
		// Only the clip size is restored; the origin is set to 0,0.
		g.setClip(0, 0, prevClipWidth, prevClipHeight);
	}

	/**
	 * Handle the end of the current animation sequence
	 * @return false once the current sequence has ended
	 */
	public final boolean advance() {
		Animation animation = game.spriteSets[spriteType];
		byte[] sequence = animation.sequences[state];
		if (frame >= sequence.length) {
			if ((spriteType == 2 || spriteType == 4 || spriteType == 6 || spriteType == 8)
					&& (state == 6)) {
				state = 0;
			}
			// Apply the hit once
			if (knockedBack) {
				knockedBack = false;
				health--;
				if (game.actors[0].state == 3 || game.actors[0].state == 2 || game.actors[0].state == 10) {
					if (spriteType != 0) health -= 2;
				} else if ((game.actors[0].state == 8) && (spriteType != 0)) {
					health -= 10;
					if (game.actors[0].health > 10) game.actors[0].health -= 10;
					if ((spriteType == 2 || spriteType == 4 || spriteType == 6 || spriteType == 8)) {
						state = 6;
						frame = 0;
						if (facing == GameCanvas.FACE_RIGHT) { // pushed left
							// The knockback is 32 pixels, clamped at the map edges. With mapWidth
							// 10, the right limit is anchor 191; a clamped posX is anchorX - scrollX.
							if (anchorX - 32 > -16) {
								posX -= 32; anchorX -= 32;
							} else { posX = (short) (-15 - game.scrollX); anchorX = -15; }
						} else { // pushed right
							if (anchorX + 32 < (game.mapWidth + 2) * 16) {
								posX += 32; anchorX += 32;
							} else { anchorX = (short) ((game.mapWidth + 2) * 16 - 1); posX = (short) (anchorX - game.scrollX); }
						}
					}
				}
			}
			
			if (this.spriteType != 0) {
				// A strong attack costs the player 8 more health and pushes it 16 px away
				if (GameCanvas.strongHit && state == 5) {
					GameCanvas.strongHit = false;
					game.actors[0].health -= 8;
					if (facing == GameCanvas.FACE_RIGHT) game.moveCamera(GameCanvas.MOVE_RIGHT, 16, false);
					else game.moveCamera(GameCanvas.MOVE_LEFT, 16, false);
				}
			}
			if (state == 4 && this.spriteType != 0) {
				onScreen = false;
			}
			return false;
		} else return true;
	}
	
	/**
	 * Update the visibility flag
	 */
	public final void updateVisibility() {
		// Visible while the anchor is between 16 pixels left of the scroll position and 208 pixels
		// right of it.
		if (anchorX - game.scrollX + 16 >= 0 && anchorX - game.scrollX - 208 < 0 && !disabled) onScreen = true;
		else {
			if (spriteType != 0 && state != 4) onScreen = false;
		}
	}

	/**
	 * Set a new state for the sprite
	 * @param nextState State
	 */
	public final void setState(byte nextState) {
		previousState = this.state;
		this.state = nextState;
		// Restarts at frame 0 so draw never indexes past the new sequence.
		frame = 0;
	}

}
