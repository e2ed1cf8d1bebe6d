import javax.microedition.lcdui.Graphics;

/**
 * Animation.
 */
public final class Animation {

	/**
	 * Link in the list that starts at head; link() only ever pushes at the front.
	 */
	private Animation next;	// Next Animation
	
	private SpriteSheet sheet;	// Sprite manager
	
	public int sheetKind;	// Sheet type

	public short offsetX, offsetY;	// Position
	public byte frameTimer;	// Current frame timer
	public short sequence;	// Current sequence
	
	/**
	 * -1 means no switch is pending; advance() applies any other value on its next call.
	 */
	public short pendingSequence = -1;	// Scheduled sequence
	public short frameIndex;	// Current frame index
	public byte frameDuration = 1;	// Duration of current frame
	public boolean looping = true;	// Loop sequence?
	
	public static boolean painting;
	public static Animation head;	// First item of the animation chain.
	
	/**
	 * Create a animation.
	 */
	public Animation(int index, int path, boolean load) {
		// Load the sprite sheet
		GameCanvas.acquireResource(index);
		GameCanvas.loadResources();
		this.sheet = SpriteSheet.loadCached(GameCanvas.getBytes(index), path, load);
		this.sheetKind = this.sheet.sheetKind;
		
		if (load) {
			GameCanvas.releaseResource(index);
			GameCanvas.loadResources();
		}
	}
	
	/**
	 * Create a animation.
	 */
	public Animation(int index, int path) {
		// Load the sprite sheet for the given index
		GameCanvas.acquireResource(index);
		GameCanvas.loadResources();
		this.sheet = SpriteSheet.load(GameCanvas.getBytes(index), path);
		this.sheetKind = this.sheet.sheetKind;
		GameCanvas.releaseResource(index);
		GameCanvas.loadResources();
	}

	/**
	 * Update the animation.
	 */
	private void advance() {
		// If it's time to change frames or animate the frame
		this.frameTimer++;

		// If a different sequence has been requested
		if (this.pendingSequence != -1) {
			this.sequence = this.pendingSequence;
			this.frameIndex = 0;
			this.frameTimer = 0;
			this.pendingSequence = -1;
		} else {
			if (this.frameTimer >= this.frameDuration) {
				this.frameTimer = 0;
				this.frameIndex++;

				// Do we should loop back to the beginning of the sequence?
				if (this.frameIndex >= SpriteSheet.boxCount(this.sheetKind, this.sequence)) {
					// If is looping, go to first frame. Otherwise, stick to current frame.
					if (this.looping) {
						this.frameIndex = 0;
					} else {
						// Undo the step so frameIndex stays at count - 1.
						this.frameIndex--;
					}
				}
			}
		} // End of if sequence advances

		// Set the duration to the duration of the current frame
		this.frameDuration = (byte) SpriteSheet.partImageIndex(this.sheetKind, SpriteSheet.boxEntry(this.sheetKind, this.sequence, this.frameIndex));
	}

	/**
	 * Sets the sequence.
	 */
	public final void queueSequence(int sequence) {
		this.pendingSequence = (short) sequence;
		this.looping = true;
	}

	/**
	 * Sets the position to the animation.
	 */
	public final void setPosition(int x, int y) {
		this.offsetX = (short) x;
		this.offsetY = (short) y;
	}

	/**
	 * Registers the animation.
	 */
	public final void register(boolean active) {
		link(this);
	}

	/**
	 *  Checks if animation has finished.
	 */
	public final boolean isAtEnd() {
		return (this.frameIndex == SpriteSheet.boxCount(this.sheetKind, this.sequence) - 1) || this.pendingSequence != -1;
	}

	/**
	 * Resets the animation.
	 */
	public final void restart() {
		this.frameIndex = 0;
		// The timer starts at the frame's full duration instead of zero.
		this.frameTimer = this.frameDuration;
	}
	
	/**
	 * Draw the given frame on the specified graphics.
	 */
	public final void paintFrame(int n, Graphics g) {
		// Draw each sprite that makes up this frame
		int parts = SpriteSheet.partCount(this.sheetKind, n);
		
		for (int i = 0; i < parts; i++) {
			// (dx, dy) - Pixel offset relative to the animation
			int dx, dy;
			int f;
	
			dx = SpriteSheet.partDx(this.sheetKind, n, i);
			dy = SpriteSheet.partDy(this.sheetKind, n, i);
			f = SpriteSheet.partFlags(this.sheetKind, n, i);
			dx = this.offsetX + dx;
			dy = this.offsetY + dy;
			
			SpriteSheet.drawFrame(this.sheetKind, f, dx, dy, 0, g);
			
		} // End of sprites
	}

	/**
	 * Reset Animation.
	 */
	public static void resetAll() {
		head = null;
		painting = false;
	}

	/**
	 * Add animation to the animation list.
	 */
	private static void link(Animation anim) {
		// A null argument is ignored.
		if (anim == null) {
			return;
		}
		// New animations go at the front, so the newest is painted first and sits under older
		// ones.
		anim.next = head;
		head = anim;
	}
	
	/**
	 * Paint every animation in the animation list.
	 */
	public static void paintAll(Graphics g) {
		// Ignore attempts to paint animations while already painting
		if (painting) {
			return;
		}
		
		// Paint each animation in the list
		for (Animation a = head; a != null; a = a.next) {
			// Without graphics, only advance the animation
			if (g == null) {
				a.advance();
			} else {
				painting = true;
				a.paintFrame(SpriteSheet.boxEntry(a.sheetKind, a.sequence, a.frameIndex), g);
			}
		} // End of animations
	}

	/**
	 * Release the animation.
	 */
	public final void release() {
		if (this.sheet != null) {
			SpriteSheet.unload(this.sheet.sheetKind);
			this.sheet = null;
		}
		
		// This clears the whole list, not just this animation.
		resetAll();
	}
}
