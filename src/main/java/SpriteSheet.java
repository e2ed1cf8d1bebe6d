import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet data.
 */
public final class SpriteSheet {

	/**
	 * Indexed by sheet kind, which is the first data byte. The array grows on demand.
	 */
	public static SpriteSheet[] sheets = new SpriteSheet[10];	// SpriteSheet list

	public short sheetKind;           	// 00: Type
	public int imageKey;		  	  	// Image file key
	public short frameCount;      		// 02: Frame count (FC)
	public short sequenceCount;      	// 03: Sequence count (SC)
	public short boxTotal;      		// 04: Boxmap size (BC)

	public byte[][] frames;			  // Frame table (FC): 3 bytes each
	public byte[][] frameBounds;	  // Frame bounds (FC): 4 bytes each
	public byte[][] sequenceHeaders;	  // Sequence header (SC): 2 or 6 bytes each
	public byte[][][] parts;			  // Part table (N): 3 bytes each
	public byte[][] boxes;         	  // Boxmap data (M): N bytes each

	public Image image; 			  // Image
	public boolean cacheImage = true;     // Whether to cache image or not

	/**
	 * Loads the sprite data and returns the resulting sprite manager.
	 */
	public static SpriteSheet load(byte[] data, int fileKey) {
		return loadCached(data, fileKey, true);
	}
	
	/**
	 * Loads the sprite data and returns the resulting sprite manager.
	 */
	public static SpriteSheet loadCached(byte[] data, int fileKey, boolean cacheImage) {
		
		// Memory is collected before allocating a possibly large sheet.
		System.gc();
		
		// Take the sheet kind from the first byte of the sprite data
		int sheetKind = data[0] & 0xFF;
		
		// If more Sprite managers are needed
		if (sheetKind >= sheets.length) {
			// Doubling is usually enough. For example, with length 10 and kind 25, doubling gives
			// 20, so the length becomes 26.
			int n = sheets.length * 2;
			if (sheetKind >= n) {
				n = sheetKind + 1;
			}
			SpriteSheet[] sheetsCopy = new SpriteSheet[n];

			// Copy the list of sprite managers to the new array
			System.arraycopy(sheets, 0, sheetsCopy, 0, sheets.length);

			// Replace the old array
			sheets = sheetsCopy;
		}

		// If the manager doesn't exist, load the sprite sheet
		if (sheets[sheetKind] == null) {
			sheets[sheetKind] = new SpriteSheet();
			
			// Set whether the image is cached
			sheets[sheetKind].cacheImage = cacheImage;
			sheets[sheetKind].parse(data, fileKey);
		}

		return sheets[sheetKind];
	}
	
	/**
	 * Clip and draw image.
	 */
	private static void clipAndDraw(int sheetKind, int x, int y, int srcX, int srcY, int boxWidth, int boxHeight, int flags, Graphics g) {
		int clipHeight;
		boolean flipX = (flags & 0x01) == 0x01;
		boolean flipY = (flags & 0x02) == 0x02;

		// Cut off the part that lies left of or above the origin
		if (x < 0) {
			boxWidth += x;
			if ((boxWidth) <= 0) {
				return;
			}
			
			if (!flipX) {
				srcX -= x;
			}
			x = 0;
		}
		if (y < 0) {
			boxHeight += y;
			if ((boxHeight) <= 0) {
				return;
			}
			if (!flipY) {
				srcY -= y;
			}
			y = 0;
		}
		
		if (GameCanvas.drawToBuffer) {
			clipHeight = g.getClipHeight();

			// The box height is capped at the current clip height.
			if (clipHeight < boxHeight) {
				boxHeight = clipHeight;
			}

			g.setClip(x, y, boxWidth, boxHeight);
		} else {
			g.setClip(x, y, boxWidth, boxHeight);
		}
		g.drawImage(SpriteSheet.getImage(sheetKind), x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Draw the frame.
	 */
	public static void drawFrame(int sheetKind, int frameIndex, int dx, int dy, int flags, Graphics g) {
		int width, height;
		
		int offsetX, offsetY;
		offsetX = SpriteSheet.frameOffsetX(sheetKind, frameIndex);
		offsetY = SpriteSheet.frameOffsetY(sheetKind, frameIndex);
		width = SpriteSheet.partX(sheetKind, frameIndex);
		height = SpriteSheet.partY(sheetKind, frameIndex);
		clipAndDraw(sheetKind, dx, dy, offsetX, offsetY, width, height, flags, g);
	}
	
	/**
	 * Read sprite sheet data.
	 */
	private void parse(byte[] data, int fileKey) {

		this.imageKey = fileKey;
		// A fileKey of -1 means the sheet has no image.
		if (fileKey != -1) {
			GameCanvas.acquireResource(fileKey);
			GameCanvas.loadResources();
			this.image = GameCanvas.getImage(fileKey);
			
			// A cached image is kept in this sheet, so the loader's copy is released.
			if (cacheImage) {
				GameCanvas.releaseResource(fileKey);
				GameCanvas.loadResources();
			}
		}

			
		// Read manager type (part of header)
		this.sheetKind = (short) (data[0] & 0xFF);
		
		// Read header data
		this.frameCount = (short) (data[2] & 0xFF);
		this.sequenceCount = (short) (data[3] & 0xFF);
		this.boxTotal = (short) (data[4] & 0xFF);
		
		// Start of the frame table
		int pos = 5;
		
		// Read the frame table (7 bytes each)
		this.frames = new byte[this.frameCount][];
		this.frameBounds = new byte[this.frameCount][];
		for (int i = 0; i < this.frameCount; i++) {
			this.frames[i] = new byte[3];
			this.frames[i][0] = data[pos++];
			this.frames[i][1] = data[pos++];
			this.frames[i][2] = data[pos++];
			this.frameBounds[i] = new byte[4];
			
			System.arraycopy(data, pos, this.frameBounds[i], 0, 4);
			pos += 4;
		}
		
		// Allocate storage for SC sequence data
		this.parts = new byte[this.sequenceCount][][];
		this.sequenceHeaders = new byte[this.sequenceCount][];

		// Read all sequence data (2/6 bytes each)
		for (int i = 0; i < this.sequenceCount; i++) {
			// Check for an extended sequence
			byte headerByte = data[pos];
			// The high bit of the first header byte marks a 6-byte extended header.
			if ((headerByte & 0x80) != 0) {
				// Allocate space for extra partData
				this.sequenceHeaders[i] = new byte[6];
			} else {
				// Allocate space for standard sequence data
				this.sequenceHeaders[i] = new byte[2];
			}
			this.sequenceHeaders[i][0] = data[pos++];
			this.sequenceHeaders[i][1] = data[pos++];						// Part count
			
			// Read extended sequence data
			if ((headerByte & 0x80) != 0) {
				// Read the extended partData (4 bytes)
				for (int j = 0; j < 4; j++) {
					this.sequenceHeaders[i][2 + j] = data[pos++];
				}
			}

			// Allocate storage for the sequence's parts
			this.parts[i] = new byte[SpriteSheet.partCount(this.sheetKind, i)][];

			// Load each of the sequence's parts (N)
			int part = this.sequenceHeaders[i][1] & 0xFF;
			for (int j = 0; j < part; j++) {
				// Dynamic allocate
				this.parts[i][j] = new byte[3];
				System.arraycopy(data, pos, this.parts[i][j], 0, 3);
				pos += 3;
			} // End part data of sequence
		} // End of sequence
		
		// Start of boxmap data
		int boxStart = pos;

		// Allocate storage for boxmap data (M)
		this.boxes = new byte[this.boxTotal][];

		// Read each box entry (length byte followed by its entries)
		for (int i = 0; i < this.boxTotal; i++) {
			// Get the length of the box
			int len = (data[boxStart] & 0xFF);
			// The length byte is stored too. For example, len 3 takes 4 bytes, with entries at 1
			// to 3.
			this.boxes[i] = new byte[len + 1];

			// Read box data from buffer
			System.arraycopy(data, boxStart, this.boxes[i], 0, (len + 1));

			// Next box
			boxStart += len + 1;
		}
	}
	
	/**
	 * Constructor.
	 */
	private SpriteSheet() {
	}
	
	/**
	 * Reads bound bytes from 0; offsetY reads from 2.
	 */
	private static int frameOffsetX(int sheetKind, int frameIndex) {
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return GameCanvas.readShortLe(m.frameBounds[frameIndex], 0);
	}
	
	private static int frameOffsetY(int sheetKind, int frameIndex) {
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return GameCanvas.readShortLe(m.frameBounds[frameIndex], 2);
	}
	
	public static int partX(int sheetKind, int frameIndex) {
		// Get the data for the specified frame
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return m.frames[frameIndex][1] & 0xFF;
	}
	
	public static int partY(int sheetKind, int frameIndex) {
		// Get the data for the specified frame
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return m.frames[frameIndex][2] & 0xFF;
	}
	
	/**
	 * The high bit is masked off because it only flags the extended header.
	 */
	public static int partImageIndex(int sheetKind, int sequence) {
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return m.sequenceHeaders[sequence][0] & 0x7F;
	}
	
	public static int partCount(int sheetKind, int sequence) {
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return m.sequenceHeaders[sequence][1] & 0xFF;
	}
	
	public static int partDx(int sheetKind, int sequence, int part) {
		// Get the current part's data
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return m.parts[sequence][part][0];
	}
	
	public static int partDy(int sheetKind, int sequence, int part) {
		// Get the current part's data
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return m.parts[sequence][part][1];
	}

	public static int partFlags(int sheetKind, int sequence, int part) {
		// Get the current part's data
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return (m.parts[sequence][part][2]) & 0xFF;
	}
	
	/**
	 * The first byte of each box is its entry count.
	 */
	public static int boxCount(int sheetKind, int sequence) {
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		return (m.boxes[sequence][0]) & 0xFF;
	}
	
	public static int boxEntry(int sheetKind, int sequence, int boxIndex) {
		SpriteSheet m = SpriteSheet.sheets[sheetKind];
		// Offset by 1 to skip the count byte.
		return m.boxes[sequence][1 + boxIndex] & 0xFF;
	}

	/**
	 * Gets the image.
	 */
	private static Image getImage(int kind) {
		SpriteSheet m = SpriteSheet.sheets[kind];
		return m.image;
	}

	/**
	 * Sets the image.
	 */
	public static void setImage(int kind, Image image) {
		SpriteSheet m = SpriteSheet.sheets[kind];
		m.image = image;
	}
	
	/**
	 * Unload the sprite manager list of the sheet kind.
	 */
	public static void unload(int sheetKind) {
		// Remove the sprite manager at the appropriate index of the array
		if (SpriteSheet.sheets[sheetKind] != null) {
			SpriteSheet.sheets[sheetKind].frames = null;
			SpriteSheet.sheets[sheetKind].frameBounds = null;
			SpriteSheet.sheets[sheetKind].sequenceHeaders = null;
			SpriteSheet.sheets[sheetKind].parts = null;
			SpriteSheet.sheets[sheetKind].boxes = null;
			SpriteSheet.sheets[sheetKind].image = null;
			SpriteSheet.sheets[sheetKind] = null;
			System.gc();
		}
	}
}
