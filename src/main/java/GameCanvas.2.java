import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
        implements Runnable, CommandListener {

    private Graphics graphics;
    private int width;
    private int height;
    private int[] keyQueue;
    private int keyQueueSize;
    private int scrollOffset;
    private int dealIndex;
    private int numCards;

    private static String[] labels = {"", "", "", ""};
    public boolean pauseRequested = false;
    private static int deckSize;
    public static int levelCount;

    private static Object[] resources;
    private static byte[] resourceFlags;
    private static int[] resourceCounts;
    private Player music = null;
    private boolean musicStarted = false;
    private int currentSong = -1;
    public static int keysHeld;
    public static int keysPressed;
    public static int savedScore;
    public static int gameTime;
    public static int actionFlags;
    public static int delay;
    public static int[] colorBuffer = new int[16];
    private static Image[] cardImages = {null, null, null, null};
    private static int currentFont;
    private static byte charSpacing;
    private static byte spaceWidth;
    private static byte lineSpacing;
    private static int blinkTimer3;
    private static int tokenStart;
    private static Random random;
    private static byte gameMode;
    private static byte cardFlags;
    private static byte cardCount;
    private static int[][] levelData;
    private static byte levelCount2;
    private static byte[] deck;
    private static int deckRemaining;
    private static byte cursor;
    private Graphics backGraphics;
    public static boolean drawingCredits;
    private static boolean confirmed;
    public Graphics canvasGraphics = null;
    private static int frameDelta;

    // Frees resources marked for release, then loads the requested ones from the
    // resource group files; packed images are rebuilt into PNG data first.
    public static void loadResources() {
        // levelCount is 3 while releasing, 4 while loading and 1 when done.
        levelCount = 3;
        int index = 0;
        for (int group = 0; group < 11; group++) {
            int remaining = resourceCounts[group];
            // resourceCounts holds three 11-entry blocks: entries per group, then pending loads
            // per group, then pending releases per group. Flag bit 0 marks an entry as wanted and
            // bit 1 as loaded, so 2 alone means loaded but no longer wanted.
            while (resourceCounts[group + 22] > 0) {
                if ((resourceFlags[index] & 3) == 2) {
                    resources[index] = null;
                    resourceFlags[index] &= ~2;
                    resourceCounts[group + 22]--;
                }
                index++;
                remaining--;
            }
            // The scan stops once the group's pending releases reach zero, so this skips its
            // unvisited entries. Entries are numbered consecutively across groups.
            index += remaining;
        }
        // Collection runs between the passes so freed entries can be reclaimed before new ones are
        // allocated.
        System.gc();
        levelCount = 4;
        int entry = 0;
        for (int group = 0; group < 11; group++) {
            int remaining = resourceCounts[group];
            if (resourceCounts[group + 11] > 0) {
                // A failed read abandons the rest of this group. Its pending count stays above
                // zero, so those entries are tried again on a later call.
                try {
                    // Each group is read from a resource named by its number, e.g. group 7 from
                    // "/7". Each record is a compressed size followed by that many bytes, the
                    // first being the type.
                    final DataInputStream dataInputStream = new DataInputStream(new Object().getClass().getResourceAsStream("/" + String.valueOf(group)));
                    while (resourceCounts[group + 11] > 0) {
                        int size = readCompressedInt(dataInputStream);
                        if ((resourceFlags[entry] & 0x3) == 0x1) {
                            int left = size;
                            int type = dataInputStream.readUnsignedByte();
                            left--;
                            switch (type) {
                                case 3: {
                                    // Stored as a count, then each string as a length and its
                                    // bytes, decoded with the platform's default encoding.
                                    final String[] strings = new String[readCompressedInt(dataInputStream)];
                                    for (int j = 0; j < strings.length; ++j) {
                                        byte[] bs = new byte[readCompressedInt(dataInputStream)];
                                        dataInputStream.read(bs);
                                        strings[j] = new String(bs);
                                    }
                                    resources[entry] = strings;
                                    break;
                                }
                                case 5: {
                                    int extraLength = readCompressedInt(dataInputStream);
                                    // left counts the record bytes still unread. extraLength is
                                    // how many bytes the rebuilt PNG needs beyond them, so the
                                    // buffer holds their sum.
                                    left -= countVarintBytes(extraLength);
                                    byte[] bs = new byte[left + extraLength];
                                    // PNG signature and IHDR header
                                    int pos = 0;
                                    pos += writeInt(bs, pos, -1991225785);
                                    pos += writeInt(bs, pos, 218765834);
                                    pos += writeInt(bs, pos, 13);
                                    pos += writeInt(bs, pos, 1229472850);
                                    int imageWidth = readCompressedInt(dataInputStream);
                                    left -= countVarintBytes(imageWidth);
                                    pos += writeInt(bs, pos, imageWidth);
                                    int imageHeight = readCompressedInt(dataInputStream);
                                    left -= countVarintBytes(imageHeight);
                                    pos += writeInt(bs, pos, imageHeight);
                                    int format = dataInputStream.readUnsignedByte();
                                    left--;
                                    // The high nibble of the format byte is the bit depth as a
                                    // power of two, e.g. 0x31 gives depth 8 and colour mode 1.
                                    // Mode 0 becomes greyscale colour type 0, and any other mode
                                    // becomes indexed type 3.
                                    bs[pos++] = (byte) (1 << (format >>> 4));
                                    int colorMode = format & 3;
                                    bs[pos++] = (byte) (colorMode == 0 ? 0 : 3);
                                    // Compression, filter and interlace bytes stay zero from the
                                    // array allocation. The header CRC comes from the stream
                                    // instead of being computed.
                                    pos += 3;
                                    writeInt(bs, pos, dataInputStream.readInt());
                                    left -= 4;
                                    pos += 4;
                                    // Mode 1 gets a fixed 9-byte chunk: five zero bytes followed
                                    // by the 4-byte constant, then a constant CRC.
                                    if (colorMode == 1) {
                                        pos += writeInt(bs, pos, 9);
                                        pos += writeInt(bs, pos, 1347179589);
                                        pos += 5;
                                        pos += writeInt(bs, pos, 16777215);
                                        writeInt(bs, pos, -2082615342);
                                        pos += 4;
                                    }
                                    if (colorMode == 2) {
                                        // palette stored as 4-bit RGB entries
                                        int paletteLength = dataInputStream.readUnsignedByte() * 3;
                                        left--;
                                        if (paletteLength == 0) {
                                            paletteLength = 768;
                                        }
                                        pos += writeInt(bs, pos, paletteLength);
                                        pos += writeInt(bs, pos, 1347179589);
                                        for (; paletteLength > 0; paletteLength -= 3) {
                                            int rgb = dataInputStream.readUnsignedShort();
                                            left -= 2;
                                            // Each 4-bit channel is scaled to 0..255: 0xF becomes
                                            // 255 and 0x8 becomes 136.
                                            bs[pos++] = (byte) ((rgb >>> 8) * 255 / 15);
                                            bs[pos++] = (byte) ((rgb >>> 4 & 0xF) * 255 / 15);
                                            bs[pos++] = (byte) ((rgb & 0xF) * 255 / 15);
                                        }
                                        writeInt(bs, pos, dataInputStream.readInt());
                                        left -= 4;
                                        pos += 4;
                                    }
                                    // Format bit 2 adds a 1-byte chunk holding a single zero byte,
                                    // with a constant CRC.
                                    if ((format & 0x4) != 0x0) {
                                        pos += writeInt(bs, pos, 1);
                                        pos += writeInt(bs, pos, 1951551059);
                                        pos++;
                                        writeInt(bs, pos, 1088870502);
                                        pos += 4;
                                    }
                                    // The last 4 record bytes are the data chunk's CRC, so they
                                    // are left out of its length.
                                    int dataLength = left - 4;
                                    pos += writeInt(bs, pos, dataLength);
                                    pos += writeInt(bs, pos, 1229209940);
                                    pos += dataInputStream.read(bs, pos, dataLength);
                                    writeInt(bs, pos, dataInputStream.readInt());
                                    pos += 4;
                                    pos += writeInt(bs, pos, 0);
                                    pos += writeInt(bs, pos, 1229278788);
                                    writeInt(bs, pos, -1371381630);
                                    pos += 4;
                                    // Only the first pos bytes are decoded, so any unused tail of
                                    // the buffer is ignored.
                                    resources[entry] = Image.createImage(bs, 0, pos);
                                    break;
                                }
                                default: {
                                    byte[] bs = new byte[left];
                                    dataInputStream.read(bs);
                                    resources[entry] = bs;
                                    break;
                                }
                            }
                            // Sets bit 1 (loaded) and bit 2 together.
                            resourceFlags[entry] |= 6;
                            resourceCounts[group + 11]--;
                            System.gc();
                            Thread.yield();
                        } else {
                            // Unwanted records are skipped by their size, because records can only
                            // be reached in order.
                            dataInputStream.skip(size);
                        }
                        entry++;
                        remaining--;
                    }
                    dataInputStream.close();
                    System.gc();
                } catch (Exception ex) {}
            }
            // remaining drops in step with entry, so entry plus remaining always lands on the next
            // group's first entry, even when an exception ended the group early.
            entry += remaining;
        }
        levelCount = 1;
    }

    private void clearPlaying() {
        musicStarted = false;
    }

    /**
     * Returns null when the MIDI player cannot be created.
     */
    private static Player createPlayer(final int id) {
        Player realize = null;
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(getBytes2(id));
        try {
            realize = Manager.createPlayer(byteArrayInputStream, "audio/midi");
            byteArrayInputStream.close();
        } catch (Exception ex) {}
        return realize;
    }

    private void playSong(final int track) {
        final int songIdFor = songIdFor(track);
        prepare: {
            // A track without a song id stops whatever is playing.
            if (songIdFor == -1) {
                break prepare;
            }
            // Asking for the song already loaded only stops it. The player stays prefetched, and a
            // later start resumes it.
            if (currentSong == songIdFor && music != null) {
                try {
                    music.stop();
                } catch (Exception ex) {
                    return;
                }
                return;
            }
            try {
                stopSong();
                // If createPlayer returns null, realize throws, the exception is swallowed and
                // music stays null, so nothing plays.
                if (music == null) {
                    music = createPlayer(songIdFor);
                    music.realize();
                    music.prefetch();
                    currentSong = songIdFor;
                }
                return;
            } catch (Exception ex2) {
                return;
            }
        }
        stopSong();
    }

    private void startSong(final int track, final boolean force) {
        // Music plays only once confirmed is set. Without force, a player already marked started
        // and still running is left alone.
        if (confirmed && track != -1) {
            if (music != null) {
                if (!force && musicStarted) {
                    final Player music = this.music;
                    // 400 is Player.STARTED.
                    if (music.getState() == 400) {
                        return;
                    }
                    musicStarted = false;
                }
                // The song for this track is already running, so there is nothing to do.
                if (this.music.getState() == 400 && currentSong == songIdFor(track)) {
                    return;
                }
            }
            try {
                playSong(track);
                if (music != null) {
                    musicStarted = true;
                    music.start();
                }
                return;
            } catch (Exception ex) {}
        }
    }

    private void stopSong() {
        try {
            if (music != null) {
                music.stop();
                music.close();
            }
            music = null;
            return;
        } catch (Exception ex) {}
    }

    /**
     * Requests every song songIdFor can return, including each level's song with a positive id,
     * then loads them in one pass.
     */
    private static void preloadSounds() {
        acquireResource(63);
        acquireResource(55);
        acquireResource(62);
        for (int i = 0; i < levelCount2; ++i) {
            if (levelData[i][20] > 0) {
                acquireResource(levelData[i][20]);
            }
        }
        acquireResource(64);
        acquireResource(60);
        acquireResource(65);
        acquireResource(61);
        loadResources();
    }

    /**
     * Maps a track to a resource id, or -1 for unknown tracks. Track 3 reads the level at cursor -
     * 1, so cursor must be at least 1.
     */
    private static int songIdFor(final int track) {
        int songId = -1;
        switch (track) {
            case 0: {
                songId = 63;
                break;
            }
            case 1: {
                songId = 62;
                break;
            }
            case 2: {
                songId = 55;
                break;
            }
            case 3: {
                songId = levelData[cursor - 1][20];
                break;
            }
            case 4: {
                songId = 64;
                break;
            }
            case 5: {
                songId = 60;
                break;
            }
            case 6: {
                songId = 65;
                break;
            }
            case 7: {
                songId = 61;
                break;
            }
        }
        return songId;
    }

    // Queues a key event; bit 31 of an entry marks a release.
    private static void enqueueNote(final int bits, final int release) {
        if (delay > 0) {
            return;
        }
        // Any new event restarts the auto-repeat timer, even one that is then dropped because the
        // queue is full.
        actionFlags = 0;
        // colorBuffer is a 16-entry ring with gameTime as the write index and savedScore as the
        // read index. The event is dropped when the write index sits one slot behind the read
        // index.
        if (gameTime == savedScore - 1) {
            return;
        }
        // 1 is what keyToBit returns for unmapped keys, so those are never queued. Values of 2^24
        // or more are refused, which keeps bit 31 free for the flag.
        if (bits > 1) {
            if (bits < 16777216) {
                colorBuffer[gameTime] = (release << 31 | bits);
                gameTime = (gameTime + 1 & 0xF);
                return;
            }
        }
    }

    /**
     * For this many ticks tickNotes discards all input and enqueueNote refuses events.
     */
    private static void setSuspendTicks(final int ticks) {
        delay = ticks;
    }

    // Applies the queued key events to the pressed state and flags auto-repeat.
    private static void tickNotes(final boolean force) {
        int toggled = 0;
        boolean stop = false;
        boolean repeat = false;
        // While suspended, the queue is emptied by moving the read index to the write index and
        // all key state is cleared, so events from the pause never surface.
        if (delay > 0) {
            --delay;
            savedScore = gameTime;
            keysPressed = 0;
            keysHeld = 0;
            actionFlags = 0;
            return;
        }
        // Auto-repeat timer: while any key is down, frame time accumulates and 400 units set a
        // repeat. Several units in one tick still give a single repeat. With frameDelta 150, the
        // third tick reaches 450, repeats and keeps 50.
        if (keysPressed != 0) {
            actionFlags += frameDelta;
            while (actionFlags >= 400) {
                actionFlags -= 400;
                repeat = true;
            }
        }
        // Events are consumed in order until the ring is empty or stop is set; stop leaves the
        // rest queued for the next tick.
        while (savedScore != gameTime && !stop) {
            int release = colorBuffer[savedScore] >>> 31;
            int bits = colorBuffer[savedScore] & 0x7FFFFFFF;
            // A later event for a key already toggled this tick bypasses the normal toggle below
            // unless force is set.
            if ((toggled & bits) != 0 && !force) {
                if (release == 1) {
                    if (((keysPressed ^ toggled) & bits) == 0) {
                        toggled ^= bits;
                    }
                    savedScore = (savedScore + 1 & 0xF);
                    continue;
                }
                int next;
                for (next = savedScore; next != gameTime && colorBuffer[next] != colorBuffer[savedScore]; next = (next + 1 & 0xF)) {
                }
                if (next == gameTime) {
                    stop = true;
                    continue;
                }
                savedScore = (savedScore + 1 & 0xF);
                continue;
            }
            // The normal path toggles a key only when its state after this tick differs from what
            // the entry asks for: bit 31 set asks for the key down, bit 31 clear asks for it up.
            // With keysPressed 0 and an entry of bit 31 plus 4, the state 0 differs from 4, so the
            // '1' key goes down.
            if (((keysPressed ^ toggled) & bits) != (release == 1 ? bits : 0)) {
                toggled ^= bits;
            }
            savedScore = (savedScore + 1 & 0xF);
        }
        // keysHeld keeps the state from before this tick, so a key is newly pressed exactly when
        // it is set in keysPressed and clear in keysHeld.
        keysHeld = keysPressed;
        keysPressed ^= toggled;
        if (repeat) {
            // On an auto-repeat tick every pressed key looks as if it was up last tick, so it
            // reads as a fresh press once.
            keysHeld = (~keysPressed);
        }
    }

    /**
     * Digits '0' to '9' map to 2 through 1024 (2 shifted left by the digit), '#' and '*' map to
     * 2048 and 4096, and the negative key codes map to higher bits. Anything else maps to 1, which
     * enqueueNote ignores.
     */
    private static int keyToBit(final int keyCode) {
        switch (keyCode) {
            default: {
                return 1;
            }
            case -1: {
                return 262144;
            }
            case -2: {
                return 2097152;
            }
            case -3: {
                return 524288;
            }
            case -4: {
                return 1048576;
            }
            case -5: {
                return 4194304;
            }
            case -6: {
                return 32768;
            }
            case -7: {
                return 65536;
            }
            case 42: {
                return 4096;
            }
            case 35: {
                return 2048;
            }
            case 57: {
                return 1024;
            }
            case 56: {
                return 512;
            }
            case 55: {
                return 256;
            }
            case 54: {
                return 128;
            }
            case 53: {
                return 64;
            }
            case 52: {
                return 32;
            }
            case 51: {
                return 16;
            }
            case 50: {
                return 8;
            }
            case 49: {
                return 4;
            }
            case 48: {
                return 2;
            }
        }
    }

    /**
     * Little-endian unsigned 16-bit: bytes 0x34, 0x12 read as 0x1234.
     */
    public static int readShortLe(final byte[] array, final int offset) {
        return ((array[offset] & 0xFF) << 0) + ((array[offset + 1] & 0xFF) << 8);
    }

    /**
     * Big-endian 32-bit; a first byte of 0x80 or more gives a negative result.
     */
    private static int readIntBe(final byte[] array, final int offset) {
        return ((array[offset] & 0xFF) << 24) + ((array[offset + 1] & 0xFF) << 16) + ((array[offset + 2] & 0xFF) << 8) + ((array[offset + 3] & 0xFF) << 0);
    }

    /**
     * A string with n separators splits into n + 1 pieces.
     */
    private static int countSeparators(final String s) {
        int count = 0;
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 124) {
                ++count;
            }
        }
        return count;
    }

    // Returns the next '|'-separated piece of s, or null after the last one.
    private static String nextToken(final String s) {
        // Parsing state lives in the static blinkTimer3 and tokenStart. Callers set blinkTimer3 to
        // 0 to start over, and only one string can be split at a time. Example: "a||b" gives "a",
        // "", "b", then null; "a|" gives "a", "", then null.
        if (blinkTimer3 == 0) {
            tokenStart = 0;
        }
        if (tokenStart == -1) {
            return null;
        }
        String substring = null;
        boolean found = false;
        final byte[] bytes = s.getBytes();
        blinkTimer3 = tokenStart;
        while (blinkTimer3 < bytes.length) {
            if (bytes[blinkTimer3] == 124) {
                found = true;
                break;
            }
            ++blinkTimer3;
        }
        if (found) {
            if (blinkTimer3 - tokenStart == 0) {
                substring = "";
                tokenStart = blinkTimer3 + 1;
                // With a leading '|', blinkTimer3 would otherwise stay 0, and the next call would
                // restart from the beginning and return the same empty piece forever.
                ++blinkTimer3;
            } else {
                substring = s.substring(tokenStart, blinkTimer3);
                tokenStart = blinkTimer3 + 1;
            }
        } else {
            substring = s.substring(tokenStart, bytes.length);
            tokenStart = -1;
        }
        return substring;
    }

    private int measureText(final String s) {
        int widest = 0;
        blinkTimer3 = 0;
        String nextToken;
        while ((nextToken = nextToken(s)) != null) {
            final int textWidth;
            if ((textWidth = textWidth(nextToken)) > widest) {
                widest = textWidth;
            }
        }
        return widest;
    }

    private int drawLines(final String s, int x, int y, int font) {
        int lines = 0;
        blinkTimer3 = 0;
        String nextToken;
        while ((nextToken = nextToken(s)) != null) {
            drawTextCentered(nextToken, x, y, font);
            // Font changes made by '_' codes carry over to the following lines.
            font = currentFont;
            // Lines advance by lineSpacing + 1, one pixel more than a '|' inside drawText.
            y += lineSpacing + 1;
            ++lines;
        }
        return lines;
    }

    private int drawTextCentered(final String s, final int x, final int y, final int font) {
        final int textWidth = textWidth(s);
        drawText(s, x - (textWidth >> 1), y, font);
        return textWidth;
    }

    /**
     * Cached, so repeating the same font does not reset the sprite image. Any value other than 0,
     * 1 or 2 uses cardImages[3].
     */
    private static void setFont(final int currentFont) {
        if (GameCanvas.currentFont == currentFont) {
            return;
        }
        GameCanvas.currentFont = currentFont;
        if (GameCanvas.currentFont == 0) {
            SpriteSheet.setImage(2, GameCanvas.cardImages[0]);
        } else if (GameCanvas.currentFont == 1) {
            SpriteSheet.setImage(2, GameCanvas.cardImages[1]);
        } else if (GameCanvas.currentFont == 2) {
            SpriteSheet.setImage(2, GameCanvas.cardImages[2]);
        } else {
            SpriteSheet.setImage(2, GameCanvas.cardImages[3]);
        }
    }

    // '_' followed by a digit switches the font, '|' starts a new line.
    private void drawText(final String s, final int x, final int y, final int font) {
        Graphics target;
        if (drawingCredits) {
            target = backGraphics;
        } else {
            target = canvasGraphics;
        }
        int offsetX = 0;
        int offsetY = 0;
        setFont(font);
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] < 128) {
                // '_' and the next byte form a font code: '1' to '3' select that font and any
                // other byte selects font 0. A trailing '_' ends drawing.
                if (bytes[i] == 95) {
                    if (++i >= bytes.length) {
                        return;
                    }
                    switch (bytes[i]) {
                        default: {
                            setFont(0);
                            break;
                        }
                        case 49: {
                            setFont(1);
                            break;
                        }
                        case 50: {
                            setFont(2);
                            break;
                        }
                        case 51: {
                            setFont(3);
                            break;
                        }
                    }
                } else if (bytes[i] == 124) {
                    offsetX = 0;
                    offsetY += lineSpacing;
                } else {
                    byte glyph;
                    // A table value of 99 means no glyph, and such bytes advance by spaceWidth.
                    if ((glyph = charWidthTable[bytes[i] & 0xFF]) != 99) {
                        int shift;
                        // These glyph indices are drawn one pixel higher.
                        if (glyph >= 36 && glyph < 39 || (glyph > 56 && glyph < 76) || glyph == 77 || glyph == 80 || glyph == 81) {
                            shift = -1;
                        } else {
                            shift = 0;
                        }
                        SpriteSheet.drawFrame(2, glyph, x + offsetX, y + offsetY + shift, 0, target);
                        offsetX += SpriteSheet.partX(2, glyph) + charSpacing;
                    } else {
                        offsetX += spaceWidth;
                    }
                }
            }
        }
    }

    /**
     * '_' and the byte after it take no width, matching drawText.
     */
    private static int textWidth(final String s) {
        int width = 0;
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] != 95) {
                byte glyph;
                if ((glyph = charWidthTable[bytes[i] & 0xFF]) != 99) {
                    width += SpriteSheet.partX(2, glyph) + charSpacing;
                } else {
                    width += spaceWidth;
                }
            } else {
                ++i;
            }
        }
        return width;
    }

    private static void setTextMetrics(final int spacing, final int space, final int line) {
        charSpacing = (byte)spacing;
        spaceWidth = (byte)space;
        lineSpacing = (byte)line;
    }

    /**
     * Defaults are no extra character spacing, 2-pixel spaces and 8-pixel lines. wrapText restores
     * these before every line and before returning.
     */
    private static void resetTextMetrics() {
        charSpacing = 0;
        spaceWidth = 2;
        lineSpacing = 8;
    }

    // Word-wraps s into lines drawn centred at x 64, skipping the first skipLines
    // lines; '#' forces a line break. Returns false when the text ran past maxHeight.
    private boolean wrapText(final String s, final int x, int y, final int maxWidth, final int maxHeight, final int skipLines, final int font) {
        final int bottom = y + maxHeight;
        int slots = 0;
        if (s.length() == 0) {
            return true;
        }
        final byte[] bytes;
        // Over-estimates the word table: a space or '|' can end one word, a '#' can end one and
        // add a break entry, and a last word without a trailing space needs one more slot. '|' is
        // turned into a space so this method does its own breaking.
        for (int i = (bytes = s.getBytes()).length - 1; i >= 0; --i) {
            if (bytes[i] == 124) {
                bytes[i] = 32;
                ++slots;
            } else if (bytes[i] == 32) {
                ++slots;
            } else if (bytes[i] == 35) {
                slots += 2;
            }
        }
        if (bytes[bytes.length - 1] != 32) {
            ++slots;
        }
        final String s2 = new String(bytes);
        if (slots == 0) {
            return true;
        }
        // three ints per word: first index (-1 for a forced break), last index, width
        final int[] words = new int[slots * 3];
        int inWord = 0;
        int pos = 0;
        int wordCount = 0;
        for (int j = 0; j < bytes.length; ++j) {
            if (bytes[j] != 32) {
                if (bytes[j] != 35) {
                    if (inWord == 0) {
                        words[pos] = j;
                        inWord = 1;
                    }
                    continue;
                }
            }
            if (inWord == 1) {
                words[pos + 1] = j - 1;
                pos += 3;
                ++wordCount;
                inWord = 0;
            }
            if (bytes[j] == 35) {
                words[pos] = -1;
                pos += 3;
                ++wordCount;
            }
        }
        if (inWord != 0) {
            words[pos + 1] = bytes.length - 1;
            ++wordCount;
        }
        for (int k = 0; k < wordCount; ++k) {
            final int base = k * 3;
            int wordWidth = 0;
            if (words[base] != -1) {
                for (int l = words[base]; l <= words[base + 1]; ++l) {
                    byte glyph;
                    if ((glyph = charWidthTable[bytes[l] & 0xFF]) != 99) {
                        // Word widths count glyphs only, without charSpacing.
                        wordWidth += SpriteSheet.partX(2, glyph);
                        wordWidth += 0;
                    } else {
                        wordWidth += 0;
                    }
                }
            }
            words[base + 2] = wordWidth;
        }
        String line = "";
        int lineWords = 0;
        int lineIndex = 0;
        int lineWidth = 0;
        int breaks = 0;
        int drawFont;
        if (font == -1) {
            drawFont = 0;
        } else {
            drawFont = font;
        }
        for (int w = 0; w < wordCount; ++w) {
            final int base = w * 3;
            if (words[base] == -1) {
                ++breaks;
                // A forced break pushes the width past maxWidth so the next word flushes the line.
                // Each extra consecutive break adds a blank 10-pixel row.
                lineWidth = maxWidth + 1;
            } else if (lineWidth + ((lineWords + 1) * 1 + 1) + words[base + 2] < maxWidth) {
                lineWidth += words[base + 2];
                String prefix;
                if (lineWords > 0) {
                    prefix = new StringBuffer().append(line).append(" ").toString();
                } else {
                    prefix = "";
                }
                line = new StringBuffer().append(prefix).append(s2.substring(words[base], words[base + 1] + 1)).toString();
                ++lineWords;
            } else {
                if (lineIndex >= skipLines) {
                    if (lineWords == 0) {
                        resetTextMetrics();
                        drawTextCentered(s2.substring(words[base], words[base + 1] + 1), 64, y, drawFont);
                    } else {
                        resetTextMetrics();
                        drawTextCentered(line, 64, y, drawFont);
                        // The word that did not fit is retried on the next line. A single word too
                        // wide for an empty line is drawn alone instead, so the loop always
                        // advances.
                        --w;
                    }
                    for (; breaks > 1; --breaks) {
                        y += 10;
                    }
                    y += 10;
                    // Rows are 10 pixels apart, and drawing stops once the next row's 7 pixels
                    // would reach bottom.
                    if (y + 7 >= bottom) {
                        resetTextMetrics();
                        return false;
                    }
                } else {
                    // Lines before skipLines consume their words without being drawn or moving y.
                    --w;
                }
                breaks = 0;
                lineWidth = 0;
                lineWords = 0;
                ++lineIndex;
            }
        }
        if (lineWidth > 0) {
            resetTextMetrics();
            drawTextCentered(line, 64, y, drawFont);
        }
        return true;
    }

    private void loadFonts() {
        // Runs once, with cardImages[0] as the loaded flag. Resources 34 and 2 are released
        // afterwards, but the image stays referenced by cardImages[0] and the sprite data was
        // already passed to SpriteSheet.load.
        if (cardImages[0] == null) {
            acquireResource(2);
            acquireResource(34);
            loadResources();
            cardImages[0] = getImage(34);
            SpriteSheet.load(getBytes2(2), -1);
            releaseResource(34);
            releaseResource(2);
            acquireResource(35);
            loadResources();
            cardImages[1] = getImage(35);
            acquireResource(37);
            loadResources();
            // cardImages[2] comes from resource 37 and cardImages[3] from 36.
            cardImages[2] = getImage(37);
            acquireResource(36);
            loadResources();
            cardImages[3] = getImage(36);
            resetTextMetrics();
        }
    }

    // Replaces spaces with '|' so that no line is wider than maxWidth.
    private static String wrapString(final String s, final int maxWidth) {
        // The appended space ends the last word so it is measured too; the result keeps that
        // space.
        final byte[] bytes = new StringBuffer().append(s).append(" ").toString().getBytes();
        int breakAt = -1;
        int lineWidth = 0;
        int wordWidth = 0;
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 124) {
                lineWidth = (wordWidth = 0);
                breakAt = -1;
            } else if (bytes[i] == 95) {
                ++i;
            } else {
                byte glyph;
                if ((glyph = charWidthTable[bytes[i] & 0xFF]) != 99) {
                    wordWidth += SpriteSheet.partX(2, glyph) + charSpacing;
                } else if (breakAt + 1 == i) {
                    ++breakAt;
                } else if (lineWidth + spaceWidth + wordWidth > maxWidth) {
                    // A first word wider than maxWidth is broken at the next space instead of
                    // being split.
                    if (breakAt < 0) {
                        while (bytes[i] != 32 && i < bytes.length) {
                            ++i;
                        }
                        if (i >= bytes.length) {
                            continue;
                        }
                        breakAt = i;
                    }
                    bytes[breakAt] = 124;
                    breakAt = -1;
                    // The new line starts with the word that caused the break.
                    lineWidth = spaceWidth + wordWidth;
                    wordWidth = 0;
                } else {
                    breakAt = i;
                    lineWidth += spaceWidth + wordWidth;
                    wordWidth = 0;
                }
            }
        }
        return new String(bytes);
    }

    /**
     * Only strings without '|' and longer than 15 characters are split, at the first space from
     * length / 2 - 3 on. Example: length 20 searches from index 7; with no space there or later,
     * the string is returned unchanged.
     */
    private static String insertLineBreak(final String s) {
        final int length = s.length();
        if (s.indexOf(124) == -1 && length > 15) {
            final int index;
            if ((index = s.indexOf(32, length / 2 - 3)) == -1) {
                return s;
            }
            return String.valueOf(new StringBuffer().append(s.substring(0, index)).append("|").toString()) + s.substring(index + 1);
        } else {
            return s;
        }
    }

    /**
     * Cards are 0..51 with card = suit * 13 + rank.
     */
    private static void initDeck() {
        deckRemaining = 52;
        for (int i = deckRemaining - 1; i >= 0; --i) {
            deck[i] = (byte)i;
        }
    }

    private static int drawCard() {
        // Draws without replacement: the last remaining card fills the taken slot. An empty deck
        // makes % 0 throw ArithmeticException.
        final int pick = Math.abs(GameCanvas.random.nextInt()) % deckRemaining;
        final byte card = GameCanvas.deck[pick];
        if (pick < deckRemaining - 1) {
            GameCanvas.deck[pick] = GameCanvas.deck[deckRemaining - 1];
        }
        --deckRemaining;
        return card;
    }

    /**
     * For example, card 27 has rank 1 and suit 2.
     */
    private static int rankOf(final int card) {
        return card % 13;
    }

    private static int suitOf(final int card) {
        return card / 13;
    }

    /**
     * Bubble sort that swaps only on a strictly higher rank, so equal ranks keep their order.
     */
    private void sortByRank(final int[] array) {
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            for (int i = 0; i < array.length - 1; ++i) {
                if (rankOf(array[i]) - rankOf(array[i + 1]) > 0) {
                    final int tmp = array[i];
                    array[i] = array[i + 1];
                    array[i + 1] = tmp;
                    swapped = true;
                }
            }
        }
    }

}
