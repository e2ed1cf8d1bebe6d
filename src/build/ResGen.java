/*
 * Compiles the plain data sources into resource group files. Each source is parsed into a byte
 * record stored under a numeric id in the shared records table, and main then joins the records,
 * each behind a varint length, into one file per group. The order of steps in main matters.
 * Font.init must run before any string table or glyph drawing. Images and sheets create and paint
 * the shared images map before levels checks backgrounds, patterns and sheet info, and images are
 * packed to PNG only after every sheet has drawn its frames; put keeps each id to one record, and
 * any bad input ends the run through fail with an IllegalStateException naming its source line.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds the game's data files "/0".."/10" from the plain sources in src/main/data.
 *
 * Usage: java -Djava.awt.headless=true src/build/ResGen.java <dataDir> <outDir>
 *
 * Each output file is one resource group: for every id of the group, in order, a record
 * "varint size, type byte, payload" as GameCanvas.loadResources reads it (type 3 string table,
 * type 5 packed PNG, type 0 raw bytes: sprite sheets, the level table, MIDI songs).
 */
public class ResGen {

    /** Ids per group file, as GameCanvas.initResources sets them (69 ids in all). */
    static final int[] GROUP_SIZES = {13, 1, 3, 3, 3, 3, 7, 8, 9, 17, 2};
    /**
     * Must equal the sum of GROUP_SIZES (13+1+3+3+3+3+7+8+9+17+2 = 69), because the writing loop
     * in main walks the ids 0..68 straight through the groups.
     */
    static final int ID_COUNT = 69;

    /** Letters the font has no glyph for; they are written without their accent. */
    static final String NO_GLYPH = "řšžťďýŘŠŽŤĎÝ", BASE = "rsztdyRSZTDY";
    /** Czech letters that have a glyph at their windows-1250 byte (the glyph table is Latin-1 shaped). */
    static final String CZ_GLYPH = "áčéěíňóúůÁČÉĚÍŇÓÚŮ";
    /**
     * If the runtime lacks windows-1250, Charset.forName throws while the class initialises,
     * before main runs.
     */
    static final Charset CP1250 = Charset.forName("windows-1250");

    /**
     * Set once in main from the first argument; every source reader resolves its file name against
     * it.
     */
    static Path dataDir;
    /**
     * Indexed by id; an entry stays null until put fills it, and main refuses to write while any
     * entry is still null.
     */
    static final byte[][] records = new byte[ID_COUNT][];
    /**
     * Names the source of each filled id, only so that a second put for the same id can report
     * both sources.
     */
    static final String[] recordWhat = new String[ID_COUNT];
    /**
     * Holds every image made by newImage, from images.txt and from image-backed sheets; a TreeMap
     * so main packs them in ascending id order. Font atlas images never enter it, as they are
     * packed at once.
     */
    static final Map<Integer, BufferedImage> images = new TreeMap<>();
    /**
     * Image ids declared opaque: they were filled black when created and are packed without the
     * transparent palette slot.
     */
    static final Set<Integer> opaque = new HashSet<>();

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are needed; anything else prints the usage and exits with status
        // 2.
        if (args.length != 2) {
            System.err.println("usage: ResGen <dataDir> <outDir>");
            System.exit(2);
        }
        dataDir = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        // Must come first: encode checks characters against Font.glyphs, and fontimage lines, font
        // sheets, glyphs drawing and card faces read Font.bitmaps and Font.frames built here.
        Font.init(lines("font.txt"));
        // Table t is stored under id t, so the string tables occupy ids 50..53.
        for (int t = 50; t <= 53; t++) {
            put(t, strings(t), "strings" + t + ".txt");
        }
        images("images.txt");
        Map<Integer, int[]> sheetInfo = sheets("sheets.txt");
        // The level table is id 66; levels reads sheetInfo and the images map, so it must follow
        // both images and sheets.
        put(66, levels("levels.txt", sheetInfo), "levels.txt");
        songs("songs.txt");
        // Packing waits until here because sheet frame and draw lines keep painting into their
        // images while sheets.txt is read; each image is packed with a transparent index unless
        // its id was marked opaque.
        for (Map.Entry<Integer, BufferedImage> e : images.entrySet()) {
            int id = e.getKey();
            put(id, Png.record(e.getValue(), !opaque.contains(id)), "image " + id);
        }
        // Collects every id still without a record, so one failure reports all the gaps, and the
        // write loop below never meets a null record.
        List<String> missing = new ArrayList<>();
        for (int id = 0; id < ID_COUNT; id++) {
            if (records[id] == null) missing.add(String.valueOf(id));
        }
        if (!missing.isEmpty()) fail("no data for ids " + missing);
        Files.createDirectories(out);
        // The id runs on across groups: group 0 takes ids 0..12, group 1 id 13, group 2 ids
        // 14..16, and so on up to group 10 with ids 67 and 68.
        int id = 0;
        for (int g = 0; g < GROUP_SIZES.length; g++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int i = 0; i < GROUP_SIZES[g]; i++, id++) {
                // Each record is written behind its byte length as a varint; the record's own
                // first byte is its type.
                file.write(varint(records[id].length));
                file.write(records[id]);
            }
            // The file name is the bare group number, with no extension.
            Files.write(out.resolve(String.valueOf(g)), file.toByteArray());
        }
        System.out.println("ResGen: wrote " + out.resolve("0") + " .. " + out.resolve("10"));
    }

    /**
     * Rejects ids outside 0..68 and any id filled twice, whatever kinds of source the two fills
     * came from, such as an image and a song given the same id.
     */
    static void put(int id, byte[] record, String what) {
        if (id < 0 || id >= ID_COUNT) fail(what + ": id " + id + " out of range");
        if (records[id] != null) fail("id " + id + " given twice: " + recordWhat[id] + " and " + what);
        records[id] = record;
        recordWhat[id] = what;
    }

    /**
     * Always throws, so every check in the class stops the run at the first bad value; where a
     * method must still return, a dummy return follows the call only to satisfy Java.
     */
    static void fail(String msg) {
        throw new IllegalStateException("ResGen: " + msg);
    }

    // ---------------------------------------------------------------------------------------
    // Source parsing

    /** The tokens of each line of a data file, without comments (a leading '#' or " # ") and blank lines. */
    static List<String[]> lines(String name) throws IOException {
        // Element 0 of each result array is "file:line" for error messages, so the parsed tokens
        // start at index 1; n counts skipped lines too, so it is the true 1-based line number.
        List<String[]> result = new ArrayList<>();
        int n = 0;
        for (String line : Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            n++;
            String s = line.trim();
            // A comment line is one whose first non-blank character is '#'.
            if (s.isEmpty() || s.startsWith("#")) continue;
            List<String> tok = tokens(s);
            if (tok.isEmpty()) continue;
            // Shifts the tokens right by one, which is why callers read the keyword at l[1] and
            // values from l[2] on.
            tok.add(0, name + ":" + n);
            result.add(tok.toArray(new String[0]));
        }
        return result;
    }

    /** Splits on blanks; "..." is one token; a lone '#' starts a comment. */
    static List<String> tokens(String s) {
        List<String> tok = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t') { i++; continue; }
            if (c == '"') {
                // The quote ends at the very next '"', with no escapes, so a quoted token may hold
                // blanks or '#' but never a quote, and "" gives an empty token.
                int j = s.indexOf('"', i + 1);
                if (j < 0) fail("unclosed quote in: " + s);
                tok.add(s.substring(i + 1, j));
                i = j + 1;
                continue;
            }
            // An unquoted token runs to the next blank, so a '"' inside it stays part of that
            // token.
            int j = i;
            while (j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '\t') j++;
            String t = s.substring(i, j);
            // Only a bare token that is exactly "#" ends the line; a colour such as #ff0000 stays
            // a token because it is longer.
            if (t.equals("#")) break;    // " # " starts a comment
            tok.add(t);
            i = j;
        }
        return tok;
    }

    /**
     * Reads token i as an int, failing with the line's location when the token is absent or not a
     * decimal integer; the return after fail is never reached.
     */
    static int num(String[] l, int i) {
        if (i >= l.length) fail(l[0] + ": value missing");
        try {
            return Integer.parseInt(l[i]);
        } catch (NumberFormatException e) {
            fail(l[0] + ": not a number: " + l[i]);
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------
    // String tables (type 3)

    /**
     * strings<T>.txt: "index = text". The text is taken as written, except that a text wrapped in
     * "..." loses the quotes (to keep spaces at its ends). "@size N" sets the entry count;
     * "@ascii i ..." lists entries drawn with the phone's own font, which must be plain ASCII.
     */
    static byte[] strings(int table) throws IOException {
        // Read line by line rather than through lines(), so the text after " = " keeps its blanks
        // and any '#' it contains.
        String name = "strings" + table + ".txt";
        Map<Integer, String> texts = new TreeMap<>();
        Set<Integer> ascii = new HashSet<>();
        int size = -1, n = 0;
        for (String line : Files.readAllLines(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            n++;
            // Only a '#' in the very first column makes a comment here.
            if (line.isBlank() || line.startsWith("#")) continue;
            String where = name + ":" + n;
            if (line.startsWith("@size")) {
                // The count goes through Integer.parseInt directly, so a bad number throws
                // NumberFormatException rather than a located failure.
                size = Integer.parseInt(line.substring(5).trim());
            } else if (line.startsWith("@ascii")) {
                for (String t : line.substring(6).trim().split("\\s+")) ascii.add(Integer.parseInt(t));
            } else {
                // Splits at the first " = ". A trimmed line ending in " =", such as "7 =", has
                // trimmed length 3, so eq is 1, the index is "7" and, since eq+3 lies past the
                // end, the text is empty.
                int eq = line.indexOf(" = ");
                if (eq < 0 && line.trim().endsWith(" =")) eq = line.trim().length() - 2;
                if (eq < 0) fail(where + ": expected 'index = text'");
                int index = Integer.parseInt(line.substring(0, eq).trim());
                // Everything after the separator is kept, trailing blanks included.
                String text = eq + 3 <= line.length() ? line.substring(eq + 3) : "";
                // Quotes are removed only when the text both starts and ends with one, and only
                // those two; quotes inside the text stay.
                if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                    text = text.substring(1, text.length() - 1);
                }
                if (texts.put(index, text) != null) fail(where + ": index " + index + " given twice");
            }
        }
        if (size < 0) fail(name + ": @size missing");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Layout: type byte 3, the entry count as a varint, then each entry as a varint length and
        // its windows-1250 bytes. Indices below @size that are left out become empty entries of
        // length 0.
        b.write(3);
        b.write(varint(size));
        for (int i = 0; i < size; i++) {
            String text = texts.getOrDefault(i, "");
            byte[] bytes = encode(text, name + " entry " + i);
            // Checked on the encoded bytes: every windows-1250 byte of 128 or more is a non-ASCII
            // character, so any accented letter or © in such an entry fails.
            if (ascii.contains(i)) {
                for (byte x : bytes) {
                    if ((x & 255) >= 128) fail(name + " entry " + i + " must be plain ASCII: " + text);
                }
            }
            b.write(varint(bytes.length));
            b.write(bytes, 0, bytes.length);
        }
        // Runs after the entries are written but before the record is returned, so an index at or
        // above @size still fails the build instead of being dropped.
        for (int i : texts.keySet()) {
            if (i >= size) fail(name + ": index " + i + " beyond @size " + size);
        }
        return b.toByteArray();
    }

    /** Czech text to the bytes the glyph table draws: windows-1250, letters without a glyph unaccented. */
    static byte[] encode(String text, String where) {
        // Each character passes these steps in order: the letters of NO_GLYPH become their plain
        // forms (Ř becomes R), non-ASCII must then be in CZ_GLYPH or be ©, control characters
        // fail, and ASCII other than space, '_' and '|' must have a glyph under its upper-case
        // form.
        StringBuilder s = new StringBuilder();
        for (char c : text.toCharArray()) {
            int k = NO_GLYPH.indexOf(c);
            if (k >= 0) c = BASE.charAt(k);
            // Runs after the replacement, so ř, š and the rest pass as plain letters; the CZ_GLYPH
            // letters are not looked up in Font.glyphs at all.
            if (c >= 128 && CZ_GLYPH.indexOf(c) < 0 && c != '©') {
                fail(where + ": character '" + c + "' has no glyph");
            }
            if (c < 32) fail(where + ": control character");
            // A lower-case letter passes when its capital has a glyph, matching Font.glyph, which
            // also looks characters up in upper case.
            if (c < 128 && " _|".indexOf(c) < 0 && Font.glyphs.indexOf(Character.toUpperCase(c)) < 0) {
                fail(where + ": character '" + c + "' has no glyph");
            }
            s.append(c);
        }
        // Every character left is ASCII, a CZ_GLYPH letter or ©, each of which windows-1250
        // encodes as one byte.
        return s.toString().getBytes(CP1250);
    }

    // ---------------------------------------------------------------------------------------
    // Images described by drawing commands

    /** images.txt: "image <id> <w> <h> [opaque]" followed by "draw <x> <y> <w> <h> <op> <args>" lines. */
    static void images(String name) throws IOException {
        // The graphics of the image opened by the latest image line; every later draw line paints
        // into it until the next image line.
        Graphics2D g = null;
        for (String[] l : lines(name)) {
            if (l[1].equals("image")) {
                // The optional token "opaque" after the height marks the image for black fill and
                // packing without transparency.
                g = newImage(num(l, 2), num(l, 3), num(l, 4), l.length > 5 && l[5].equals("opaque"), l[0]);
            } else if (l[1].equals("draw")) {
                if (g == null) fail(l[0] + ": draw before image");
                // Tokens from index 6 are the command name and its arguments, handed to Draw.op
                // with the rectangle.
                Draw.op(g, num(l, 2), num(l, 3), num(l, 4), num(l, 5), Arrays.copyOfRange(l, 6, l.length), l[0]);
            } else if (l[1].equals("fontimage")) {
                int id = num(l, 2);
                // A font atlas is packed and stored at once with transparency; it never enters the
                // images map, so main does not pack it again and levels cannot use it as a
                // background or pattern.
                put(id, Png.record(Font.atlasImage(num(l, 3)), true), "font image " + id);
            } else {
                fail(l[0] + ": unknown line " + l[1]);
            }
        }
    }

    /**
     * Shared by images.txt and sheets.txt, so an image id may be claimed by only one of them; the
     * check covers drawn images only, while a clash with another record kind is caught later by
     * put.
     */
    static Graphics2D newImage(int id, int w, int h, boolean isOpaque, String where) {
        if (images.containsKey(id)) fail(where + ": image " + id + " given twice");
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        images.put(id, im);
        if (isOpaque) opaque.add(id);
        Graphics2D g = im.createGraphics();
        // Anti-aliasing is off so shapes and text keep hard edges; blended edge pixels would add
        // palette entries, and Png.record fails above 256 colours.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // A new ARGB image starts fully transparent; opaque images are filled black instead, so
        // undrawn areas pack as black.
        if (isOpaque) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, w, h);
        }
        return g;
    }

    // ---------------------------------------------------------------------------------------
    // Sprite sheets (raw records read by SpriteSheet.parse)

    /**
     * sheets.txt: "sheet <id> kind <k> image <imgId> <w> <h>" (or "sheet <id> kind <k> font" for the
     * font frames), then "frame <n> <w> <h> <x> <y> [op args]" (the op draws the frame into the
     * image), "comp <n> <ticks> <dx> <dy> <frame> ...", "box <n> <comp> ..." and
     * "draw <x> <y> <w> <h> <op> <args>". Returns, per sheet id, {kind, image id, composites, boxes}.
     */
    static Map<Integer, int[]> sheets(String name) throws IOException {
        // Splits the lines into blocks, each starting at a "sheet" line and running to the next; a
        // block goes to sheet when the next one begins, the last after the loop. Lines before the
        // first sheet line form a block whose header check fails.
        Map<Integer, int[]> info = new TreeMap<>();
        List<String[]> block = new ArrayList<>();
        for (String[] l : lines(name)) {
            if (l[1].equals("sheet") && !block.isEmpty()) {
                sheet(block, info);
                block.clear();
            }
            block.add(l);
        }
        if (!block.isEmpty()) sheet(block, info);
        return info;
    }

    static void sheet(List<String[]> block, Map<Integer, int[]> info) {
        String[] h = block.get(0);
        if (!h[1].equals("sheet") || !h[3].equals("kind")) fail(h[0] + ": expected 'sheet <id> kind <k> ...'");
        int id = num(h, 2), kind = num(h, 4), imageId = -1;
        // Keyed by the numbers in the file; TreeMaps so that, once checkDense has shown the keys
        // are 0..n-1, iteration writes each entry at the position its number names.
        TreeMap<Integer, int[]> frames = new TreeMap<>();
        TreeMap<Integer, int[]> comps = new TreeMap<>();
        TreeMap<Integer, int[]> boxes = new TreeMap<>();
        Graphics2D g = null;
        // A font sheet takes its frames from the font atlas layout and has no image of its own, so
        // imageId stays -1 and there is no drawing target.
        if (h[5].equals("font")) {
            int[][] f = Font.frames;
            for (int i = 0; i < f.length; i++) frames.put(i, f[i]);
        } else if (h[5].equals("image")) {
            imageId = num(h, 6);
            // An image sheet creates its own transparent image under imageId, which its frame and
            // draw lines then paint.
            g = newImage(imageId, num(h, 7), num(h, 8), false, h[0]);
        } else {
            fail(h[0] + ": expected 'image' or 'font'");
        }
        for (String[] l : block.subList(1, block.size())) {
            switch (l[1]) {
                case "frame": {
                    // Frame values are stored as {w, h, x, y}, the same order Font.frames uses.
                    int n = num(l, 2), w = num(l, 3), ht = num(l, 4), x = num(l, 5), y = num(l, 6);
                    if (frames.put(n, new int[]{w, ht, x, y}) != null) fail(l[0] + ": frame " + n + " twice");
                    // Width and height are each written as one byte below, hence the 255 limit.
                    if (w > 255 || ht > 255) fail(l[0] + ": frame larger than 255");
                    BufferedImage im = images.get(imageId);
                    if (x + w > im.getWidth() || y + ht > im.getHeight()) fail(l[0] + ": frame outside the image");
                    // Any tokens after y form a drawing command clipped to the frame's own
                    // rectangle.
                    if (l.length > 7) Draw.op(g, x, y, w, ht, Arrays.copyOfRange(l, 7, l.length), l[0]);
                    break;
                }
                case "comp": {
                    int n = num(l, 2);
                    // c holds the ticks followed by dx, dy, frame triples: "comp 0 4 0 0 1 2 -3 2"
                    // gives {4, 0, 0, 1, 2, -3, 2}, ticks 4 and two parts.
                    int[] c = new int[l.length - 3];
                    for (int i = 0; i < c.length; i++) c[i] = num(l, 3 + i);
                    // A comp line with no values gives length 0, and (0 - 1) % 3 is -1 in Java, so
                    // it fails too.
                    if ((c.length - 1) % 3 != 0) fail(l[0] + ": comp needs <ticks> then dx dy frame triples");
                    if (comps.put(n, c) != null) fail(l[0] + ": comp " + n + " twice");
                    break;
                }
                case "box": {
                    int n = num(l, 2);
                    // A box is a non-empty list of composite numbers.
                    int[] c = new int[l.length - 3];
                    for (int i = 0; i < c.length; i++) c[i] = num(l, 3 + i);
                    if (c.length == 0) fail(l[0] + ": empty box");
                    if (boxes.put(n, c) != null) fail(l[0] + ": box " + n + " twice");
                    break;
                }
                case "draw":
                    Draw.op(g, num(l, 2), num(l, 3), num(l, 4), num(l, 5), Arrays.copyOfRange(l, 6, l.length), l[0]);
                    break;
                default:
                    fail(l[0] + ": unknown line " + l[1]);
            }
        }
        // Entries are written in key order and referred to by position, so each table must be
        // numbered without gaps.
        checkDense(frames, "frames", h[0]);
        checkDense(comps, "comps", h[0]);
        checkDense(boxes, "boxes", h[0]);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Header: type 0, kind, a zero byte, then the frame, composite and box counts, one byte
        // each.
        b.write(0);                      // record type: raw
        b.write(kind);
        b.write(0);
        b.write(frames.size());
        b.write(comps.size());
        b.write(boxes.size());
        // Each frame takes 7 bytes: a zero, width, height, then x and y as little-endian 16-bit
        // values, so x = 300 is written 44, 1.
        for (int[] f : frames.values()) {
            b.write(0);
            b.write(f[0]);
            b.write(f[1]);
            b.write(f[2] & 255);
            b.write(f[2] >> 8);
            b.write(f[3] & 255);
            b.write(f[3] >> 8);
        }
        for (Map.Entry<Integer, int[]> e : comps.entrySet()) {
            int[] c = e.getValue();
            // A c of length 7 gives (7 - 1) / 3 = 2 parts.
            int parts = (c.length - 1) / 3;
            // Ticks and the part count each take one byte; the limits hold them to 1..127 and
            // 0..127.
            if (c[0] < 1 || c[0] > 127 || parts > 127) fail(h[0] + ": comp " + e.getKey() + " ticks 1..127, parts <= 127");
            b.write(c[0]);
            b.write(parts);
            for (int p = 0; p < parts; p++) {
                int dx = c[1 + 3 * p], dy = c[2 + 3 * p], f = c[3 + 3 * p];
                if (dx < -128 || dx > 127 || dy < -128 || dy > 127) fail(h[0] + ": offset out of byte range");
                if (!frames.containsKey(f)) fail(h[0] + ": comp " + e.getKey() + " uses missing frame " + f);
                // write keeps only the low 8 bits, so a negative offset goes out in two's
                // complement: dy = -3 is the byte 253.
                b.write(dx);
                b.write(dy);
                b.write(f);
            }
        }
        for (Map.Entry<Integer, int[]> e : boxes.entrySet()) {
            // Each box is its length and then one byte per composite number, each checked to
            // exist.
            b.write(e.getValue().length);
            for (int c : e.getValue()) {
                if (!comps.containsKey(c)) fail(h[0] + ": box " + e.getKey() + " uses missing comp " + c);
                b.write(c);
            }
        }
        // The counts were already written as single bytes, which would wrap above 255; this check
        // fails before the record reaches put.
        if (frames.size() > 255 || comps.size() > 255 || boxes.size() > 255) fail(h[0] + ": too many entries");
        put(id, b.toByteArray(), "sheet " + id);
        // Per sheet: kind, image id (-1 for a font sheet), composite count and box count, which
        // levels checks the level rows against.
        info.put(id, new int[]{kind, imageId, comps.size(), boxes.size()});
    }

    static void checkDense(TreeMap<Integer, int[]> m, String what, String where) {
        // TreeMap keys are distinct, so a first key of 0 and a last key of size-1 together prove
        // the keys are exactly 0..size-1; keys {0, 1, 3} give size 3 but last key 3, so they fail.
        // An empty map passes.
        if (!m.isEmpty() && (m.firstKey() != 0 || m.lastKey() != m.size() - 1)) {
            fail(where + ": " + what + " must be numbered 0.." + (m.size() - 1) + " without gaps");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Level table (resource 66, read by acquireLevelData)

    static final String[] LEVEL_COLUMNS = {"bg", "deck", "deckimg", "deckx", "decky", "char", "charimg",
            "charx", "chary", "bubblex", "bubbley", "side", "top", "age", "bluff", "fold", "raise", "stars",
            "pattern", "song"};
    /** Which columns acquireLevelData reads as 4-byte ints (the rest are single bytes). */
    static final boolean[] LEVEL_INT = {true, true, true, false, false, true, true, false, false, false,
            false, false, false, false, false, false, false, false, true, true};

    /**
     * The first row names the columns and each further row is one level: its number, then the 20
     * values in LEVEL_COLUMNS order. The record is type 0, the level count, then per level seven
     * 4-byte big-endian ints and thirteen single bytes, 41 bytes, so four levels make 2 + 164 =
     * 166 bytes.
     */
    static byte[] levels(String name, Map<Integer, int[]> sheets) throws IOException {
        List<String[]> rows = lines(name);
        String[] head = rows.get(0);
        if (!head[1].equals("level")) fail(name + ": first line must name the columns");
        for (int i = 0; i < LEVEL_COLUMNS.length; i++) {
            // Names must match LEVEL_COLUMNS exactly and in order, since values are read by
            // position.
            if (!LEVEL_COLUMNS[i].equals(head[2 + i])) fail(name + ": column " + (i + 1) + " must be " + LEVEL_COLUMNS[i]);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0);                      // record type: raw
        int count = rows.size() - 1;
        if (count != 4) fail(name + ": the carousel code needs exactly 4 levels");
        b.write(count);
        Set<Integer> kinds = new HashSet<>();
        int lastTop = 0;
        for (int r = 1; r <= count; r++) {
            String[] l = rows.get(r);
            // Levels must appear in file order, numbered 0, 1, 2, 3.
            if (num(l, 1) != r - 1) fail(l[0] + ": levels must be numbered 0.." + (count - 1));
            int[] v = new int[LEVEL_COLUMNS.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = num(l, 2 + i);
                if (LEVEL_INT[i]) {
                    // Big-endian: >>> brings each byte down and write keeps the low 8 bits, so 300
                    // is written 0, 0, 1, 44.
                    b.write(v[i] >>> 24);
                    b.write(v[i] >>> 16);
                    b.write(v[i] >>> 8);
                    b.write(v[i]);
                } else {
                    if (v[i] < 0 || v[i] > 255) fail(l[0] + ": " + LEVEL_COLUMNS[i] + " must be 0..255");
                    b.write(v[i]);
                }
            }
            // Column positions used below: 0 bg, 1 deck sheet, 2 deck image, 5 character sheet, 6
            // character image, 12 top, 17 stars, 18 pattern.
            int top = v[12];
            int[] deck = sheets.get(v[1]), face = sheets.get(v[5]);
            // The deck sheet must exist and be drawn on the image named in the deckimg column;
            // fail throws at once, so deck is non-null below.
            if (deck == null || deck[1] != v[2]) fail(l[0] + ": deck sheet " + v[1] + " with image " + v[2] + " not in sheets.txt");
            // The deck needs composites numbered at least up to top, that is top + 1 of them, and
            // at least one box.
            if (deck[2] < top + 1 || deck[3] < 1) fail(l[0] + ": deck sheet needs composites 0.." + top + " and box 0");
            // A character sheet id of 0 means the level has none, and its checks are skipped.
            if (v[5] != 0 && (face == null || face[1] != v[6] || face[2] < 8 || face[3] < 1)) {
                fail(l[0] + ": character sheet " + v[5] + " needs image " + v[6] + ", composites 0..7 and box 0");
            }
            // kinds spans the whole table, so every deck and character sheet kind may occur only
            // once across all four levels; Set.add returns false on a repeat.
            if (!kinds.add(deck[0]) || (v[5] != 0 && !kinds.add(face[0]))) fail(l[0] + ": sheet kinds must differ");
            if (v[17] < 2 || v[17] > 4) fail(l[0] + ": stars must be 2..4 (1 gives a zero poker bet limit)");
            // top may stay level or rise; lastTop starts at 0, and the first level's top is
            // already known to be 0..255.
            if (top < lastTop) fail(l[0] + ": top must not fall from level to level");
            lastTop = top;
            BufferedImage bg = images.get(v[0]);
            // Backgrounds and patterns must be drawn images from the images map; font atlases are
            // not in it.
            if (bg == null || bg.getWidth() != 128 || bg.getHeight() != 160) fail(l[0] + ": background must be a 128x160 image");
            BufferedImage pat = images.get(v[18]);
            if (pat == null || pat.getWidth() < 128) fail(l[0] + ": pattern must be an image at least 128 wide");
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Songs (raw MIDI files, played through javax.microedition.media)

    /**
     * songs.txt: "song <id> <tempo> <program> <notes...>". A note is NAME[#]OCTAVE:LENGTH (C4:4,
     * F#5:2) or R:LENGTH for a rest, the length in sixteenths.
     */
    static void songs(String name) throws IOException {
        // Each line becomes one standard MIDI file, format 0 with a single track and 96 ticks per
        // quarter note, stored as a raw record under the line's id.
        for (String[] l : lines(name)) {
            if (!l[1].equals("song")) fail(l[0] + ": expected 'song'");
            int id = num(l, 2), tempo = num(l, 3), program = num(l, 4);
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Microseconds per quarter note for a tempo in beats per minute: 120 gives 500000. A
            // tempo of 0 throws ArithmeticException.
            int us = 60000000 / tempo;
            // Tempo meta event FF 51 03 at delta 0 with the three low bytes of us, then a program
            // change on channel 0, also at delta 0.
            track.write(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (us >> 16), (byte) (us >> 8), (byte) us});
            track.write(new byte[]{0, (byte) 0xC0, (byte) program});
            int wait = 0;
            for (int i = 5; i < l.length; i++) {
                String[] p = l[i].split(":");
                // A length counts sixteenths, and a sixteenth is 96 / 4 = 24 ticks, so C4:4 lasts
                // 96 ticks.
                int ticks = Integer.parseInt(p[1]) * 24;   // 96 ticks per quarter
                if (p[0].equals("R")) {
                    // Rests emit nothing; their ticks pile up as the delta before the next note or
                    // the end of the track.
                    wait += ticks;
                    continue;
                }
                // The index in this string is the semitone above C: C 0, D 2, E 4, F 5, G 7, A 9,
                // B 11; the blanks hold the places of the black keys.
                int note = "C D EF G A B".indexOf(p[0].charAt(0));
                if (note < 0) fail(l[0] + ": bad note " + l[i]);
                int k = 1;
                if (p[0].charAt(1) == '#') { note++; k++; }
                // Octave o adds 12 times (o + 1), so C4 is 0 + 60 = 60 and F#5 is 5 + 1 + 72 = 78.
                note += 12 * (Integer.parseInt(p[0].substring(k)) + 1);
                track.write(varint(wait));
                // Note-on at velocity 100 after the pending rest, then note-off at velocity 64
                // after the note's length, so notes never overlap.
                track.write(new byte[]{(byte) 0x90, (byte) note, 100});
                track.write(varint(ticks));
                track.write(new byte[]{(byte) 0x80, (byte) note, 64});
                wait = 0;
            }
            // A trailing rest becomes the delta of the end-of-track meta event FF 2F 00.
            track.write(varint(wait));
            track.write(new byte[]{(byte) 0xFF, 0x2F, 0});
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(0);                  // record type: raw
            // Header chunk: length 6, format 0, one track, division 96 ticks per quarter.
            b.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
            b.write(new byte[]{'M', 'T', 'r', 'k'});
            b.write(int32(track.size()));
            b.write(track.toByteArray());
            put(id, b.toByteArray(), "song " + id);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Byte helpers

    /** Big-endian base-128, high bit set on every byte but the last (readCompressedInt). */
    static byte[] varint(int v) {
        // MIDI delta times use this same encoding, so it serves both record lengths and song
        // tracks. n is the number of 7-bit groups, filled from the last byte, which alone lacks
        // the high bit: for 300, 300 >>> 7 = 2, so n = 2, giving 2|128 = 130 then 300 & 127 = 44.
        // Zero gives the single byte 0.
        if (v < 0) fail("negative varint");
        int n = 1;
        for (int x = v >>> 7; x > 0; x >>>= 7) n++;
        byte[] b = new byte[n];
        for (int i = n - 1; i >= 0; i--, v >>>= 7) b[i] = (byte) ((v & 127) | (i == n - 1 ? 0 : 128));
        return b;
    }

    /**
     * Big-endian, used for PNG sizes and CRCs and for the MIDI track length.
     */
    static byte[] int32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    /**
     * A PNG chunk CRC covers the chunk type and then its data, so the tag is fed first; the 32-bit
     * value is returned big-endian.
     */
    static byte[] crc(String tag, byte[] data) {
        CRC32 c = new CRC32();
        c.update(tag.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return int32((int) c.getValue());
    }

    static Color color(String s, String where) {
        // Only '#' and exactly six hex digits are accepted; the Color is built from RGB alone and
        // so is fully opaque.
        if (!s.matches("#[0-9a-fA-F]{6}")) fail(where + ": bad colour " + s);
        return new Color(Integer.parseInt(s.substring(1), 16));
    }

    // ---------------------------------------------------------------------------------------

    /** The packed PNG of record type 5 (GameCanvas.loadResources rebuilds the chunks around it). */
    static class Png {
        /** Indexed colour with a stored 12-bit palette; with alpha, index 0 is the transparent one. */
        static byte[] record(BufferedImage im, boolean alpha) throws IOException {
            // The first pass maps each pixel to a palette index and the second packs the indices
            // as PNG scanlines; the palette grows in order of first appearance, scanning rows top
            // to bottom.
            int w = im.getWidth(), h = im.getHeight();
            List<Integer> palette = new ArrayList<>();
            Map<Integer, Integer> index = new HashMap<>();
            // With alpha, slot 0 is taken before any pixel is seen, so transparent pixels always
            // get index 0.
            if (alpha) palette.add(0);
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = im.getRGB(x, y);
                    int i;
                    // Pixels with alpha below 128 count as transparent; with alpha off, the alpha
                    // byte is ignored.
                    if (alpha && (argb >>> 24) < 128) {
                        i = 0;
                    } else {
                        // Keeps the top 4 bits of red, green and blue as one 12-bit value:
                        // 0xFFCC00 becomes 0xFC0. Colours that differ only in lower bits share an
                        // entry.
                        int c = ((argb >> 12) & 0xF00) | ((argb >> 8) & 0xF0) | ((argb >> 4) & 0xF);
                        Integer k = index.get(c);
                        if (k == null) {
                            k = palette.size();
                            palette.add(c);
                            index.put(c, k);
                        }
                        i = k;
                    }
                    px[y * w + x] = i;
                }
            }
            int n = palette.size();
            if (n > 256) fail("image with more than 256 colours");
            // The smallest PNG bit depth that holds every index, k being its log2: 2 colours take
            // 1 bit, 5 colours take 4 bits (k = 2), 17 take 8.
            int k = n <= 2 ? 0 : n <= 4 ? 1 : n <= 16 ? 2 : 3, depth = 1 << k;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                // Each scanline is filter byte 0 then the indices packed from the high bit down;
                // depth always divides 8, so bits reaches exactly 8.
                raw.write(0);            // filter: none
                int acc = 0, bits = 0;
                for (int x = 0; x < w; x++) {
                    acc = (acc << depth) | px[y * w + x];
                    bits += depth;
                    if (bits == 8) {
                        raw.write(acc);
                        acc = 0;
                        bits = 0;
                    }
                }
                // A part byte at a row's end is padded on the right: width 5 at depth 4 leaves one
                // index in acc, written as acc << 4.
                if (bits > 0) raw.write(acc << (8 - bits));
            }
            // Deflater uses the zlib wrapper by default, which is the form PNG image data takes;
            // level 9 is the strongest.
            Deflater d = new Deflater(9);
            d.setInput(raw.toByteArray());
            d.finish();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) idat.write(buf, 0, d.deflate(buf));
            d.end();
            // k in the high nibble, bit value 2 always set, and 4 added when the image has a
            // transparent index.
            int format = k << 4 | 2 | (alpha ? 4 : 0);
            // IHDR data as the PNG standard lays it out, colour type 3 (indexed) at the chosen
            // depth; only its CRC goes into the record.
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            ihdr.write(int32(w));
            ihdr.write(int32(h));
            ihdr.write(new byte[]{(byte) depth, 3, 0, 0, 0});
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(varint(w));
            body.write(varint(h));
            body.write(format);
            body.write(crc("IHDR", ihdr.toByteArray()));
            // The palette count takes one byte, so 256 colours are stored as 0.
            body.write(n & 255);
            byte[] plte = new byte[3 * n];
            for (int i = 0; i < n; i++) {
                int c = palette.get(i);
                // Each entry takes two bytes, red nibble then green and blue nibbles: 0xFC0 gives
                // 0x0F, 0xC0. plte expands each nibble times 17 (0xF to 0xFF) only to compute the
                // PLTE CRC.
                body.write(c >> 8);
                body.write(c);
                plte[3 * i] = (byte) ((c >> 8) * 17);
                plte[3 * i + 1] = (byte) ((c >> 4 & 15) * 17);
                plte[3 * i + 2] = (byte) ((c & 15) * 17);
            }
            body.write(crc("PLTE", plte));
            body.write(idat.toByteArray());
            // The compressed data is stored in full, followed by its CRC.
            body.write(crc("IDAT", idat.toByteArray()));
            // Extra buffer bytes the loader needs to rebuild the full PNG: exactly what is missing.
            int extra = 48 - varint(w).length - varint(h).length + 7 + n + (alpha ? 13 : 0);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Record layout: type 5, extra as a varint, then sizes, format, IHDR CRC, palette,
            // PLTE CRC, image data and its CRC.
            b.write(5);
            b.write(varint(extra));
            b.write(body.toByteArray());
            return b.toByteArray();
        }
    }

    // ---------------------------------------------------------------------------------------

    /** Drawing commands of images.txt and sheets.txt, each filling the rectangle it is given. */
    static class Draw {
        /**
         * Clips to the rectangle so no command paints outside it, and clears the clip afterwards;
         * a[0] names the command and the following tokens are its arguments, read by position.
         */
        static void op(Graphics2D g, int x, int y, int w, int h, String[] a, String where) {
            if (a.length == 0) fail(where + ": drawing command missing");
            g.setClip(x, y, w, h);
            switch (a[0]) {
                case "fill":
                    g.setColor(color(a[1], where));
                    g.fillRect(x, y, w, h);
                    break;
                case "box":              // fill and 1-pixel border
                    // a[1] is the fill and a[2] the border: the whole rectangle is painted in the
                    // border colour, then its inside, one pixel in, in the fill colour.
                    g.setColor(color(a[2], where));
                    g.fillRect(x, y, w, h);
                    g.setColor(color(a[1], where));
                    g.fillRect(x + 1, y + 1, w - 2, h - 2);
                    break;
                case "rbox":             // the same with rounded corners
                    g.setColor(color(a[2], where));
                    g.fillRoundRect(x, y, w, h, 6, 6);
                    g.setColor(color(a[1], where));
                    g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 4, 4);
                    break;
                case "oval":
                    g.setColor(color(a[1], where));
                    g.fillOval(x, y, w, h);
                    break;
                case "text":             // centred text, the largest standard-font size that fits
                    // A fourth token "plain" selects a plain face; anything else, or none, draws
                    // bold.
                    text(g, x, y, w, h, color(a[1], where), a[2], a.length > 3 ? a[3] : "");
                    break;
                case "tri": {            // triangle pointing l, r, u or d, optional border colour
                    // a[1] is the direction, a[2] the fill, and an optional a[3] the outline
                    // colour.
                    Polygon p = triangle(a[1], x, y, w, h);
                    g.setColor(color(a[2], where));
                    g.fillPolygon(p);
                    if (a.length > 3) {
                        g.setColor(color(a[3], where));
                        g.drawPolygon(p);
                    }
                    break;
                }
                case "star": {
                    Polygon p = new Polygon();
                    for (int i = 0; i < 10; i++) {
                        // Ten points alternate an outer radius of 0.55 and an inner one of 0.3
                        // times the shorter side, 36 degrees apart, starting straight up at t =
                        // -π/2; the centre sits 0.4 pixel low.
                        double r = (i % 2 == 0 ? 0.55 : 0.3) * Math.min(w, h), t = Math.PI * i / 5 - Math.PI / 2;
                        p.addPoint((int) Math.round(x + (w - 1) / 2.0 + r * Math.cos(t)), (int) Math.round(y + (h - 1) / 2.0 + 0.4 + r * Math.sin(t)));
                    }
                    g.setColor(color(a[1], where));
                    g.fillPolygon(p);
                    break;
                }
                case "glyphs": {         // text in the game's bitmap font: body and edge colour
                    int[][] bits = Font.render(a[3]);
                    // The rendered text is 7 rows high from row 1, body plus edge; for h = 11, ty
                    // = y + 1 puts row 1 at y + 2, leaving two free rows above and below.
                    // Horizontal centring uses the render width.
                    int tx = x + (w - bits[0].length) / 2, ty = y - 1 + (h - 7) / 2;   // render row 1 = text top
                    // a[1] is the body colour and a[2] the edge colour.
                    paint(g, bits, tx, ty, color(a[1], where), color(a[2], where));
                    break;
                }
                case "face":             // a placeholder face: skin colour, mouth shape
                    face(g, x, y, w, h, color(a[1], where), a[2]);
                    break;
                case "portrait": {       // opponent placeholder: colour, initial, progress k of n
                    g.setColor(Color.BLACK);
                    g.fillRect(x, y, w, h);
                    g.setColor(color(a[1], where));
                    g.fillRect(x + 1, y + 1, w - 2, h - 2);
                    text(g, x, y + 2, w, h - 12, Color.WHITE, a[2], "");
                    // k and n go through Integer.parseInt, so non-numbers throw
                    // NumberFormatException. n pips share w - 6 pixels, the first k gold and the
                    // rest dark: w = 30 and n = 4 give pips 5 wide every 6 pixels.
                    int k = Integer.parseInt(a[3]), n = Integer.parseInt(a[4]);
                    for (int i = 0; i < n; i++) {
                        g.setColor(i < k ? new Color(0xFFCC00) : new Color(0x333333));
                        g.fillRect(x + 3 + i * (w - 6) / n, y + h - 8, (w - 6) / n - 1, 5);
                    }
                    break;
                }
                case "cards":
                    // Draws the whole card sheet from the rectangle's corner; Cards.face sets its
                    // own clip per card and clears it when done.
                    Cards.draw(g, x, y);
                    break;
                default:
                    fail(where + ": unknown drawing command " + a[0]);
            }
            g.setClip(null);
        }

        static Polygon triangle(String dir, int x, int y, int w, int h) {
            // r and b are the last pixel column and row, cx and cy the centre; the apex touches
            // the side named by dir and the base spans the opposite side.
            int r = x + w - 1, b = y + h - 1, cx = x + (w - 1) / 2, cy = y + (h - 1) / 2;
            switch (dir) {
                case "l": return new Polygon(new int[]{r, x, r}, new int[]{y, cy, b}, 3);
                case "r": return new Polygon(new int[]{x, r, x}, new int[]{y, cy, b}, 3);
                case "u": return new Polygon(new int[]{x, cx, r}, new int[]{b, y, b}, 3);
                case "d": return new Polygon(new int[]{x, cx, r}, new int[]{y, b, y}, 3);
                // fail throws, so the null is never returned.
                default: fail("triangle direction must be l, r, u or d"); return null;
            }
        }

        static void text(Graphics2D g, int x, int y, int w, int h, Color c, String s, String style) {
            int bold = style.equals("plain") ? java.awt.Font.PLAIN : java.awt.Font.BOLD;
            java.awt.Font f = null;
            Rectangle r = null;
            // Tries sizes from h + 6 down to 4 and keeps the first whose inked pixel bounds fit w
            // by h; if none fits, size 4 is used anyway.
            for (int size = h + 6; size >= 4; size--) {   // fit the inked pixels, accents included
                f = new java.awt.Font(java.awt.Font.SANS_SERIF, bold, size);
                r = f.createGlyphVector(g.getFontRenderContext(), s).getPixelBounds(null, 0, 0);
                if (r.width <= w && r.height <= h) break;
            }
            g.setFont(f);
            g.setColor(c);
            // The pixel bounds are relative to the baseline origin, so subtracting r.x and r.y
            // centres the ink itself rather than the font's line box.
            g.drawString(s, x + (w - r.width) / 2 - r.x, y + (h - r.height) / 2 - r.y);
        }

        static void face(Graphics2D g, int x, int y, int w, int h, Color skin, String mouth) {
            // Black oval with the skin oval one pixel in; eyes are 2-pixel squares a third down
            // and a quarter in from each side, and the mouth sits two thirds down across the
            // middle half of the width.
            g.setColor(Color.BLACK);
            g.fillOval(x, y, w, h);
            g.setColor(skin);
            g.fillOval(x + 1, y + 1, w - 2, h - 2);
            g.setColor(Color.BLACK);
            int ey = y + h / 3, ex = w / 4;
            g.fillRect(x + ex, ey, 2, 2);
            g.fillRect(x + w - ex - 2, ey, 2, 2);
            int my = y + h * 2 / 3, mx = x + w / 4, mw = w - 2 * (w / 4);
            // Unknown mouth names get the straight mouth of the default branch; "angry" also draws
            // slanted brows above the eyes.
            switch (mouth) {
                case "smile": g.drawLine(mx, my - 1, mx + 1, my); g.drawLine(mx + 1, my, mx + mw - 2, my); g.drawLine(mx + mw - 2, my, mx + mw - 1, my - 1); break;
                case "frown": g.drawLine(mx, my + 1, mx + 1, my); g.drawLine(mx + 1, my, mx + mw - 2, my); g.drawLine(mx + mw - 2, my, mx + mw - 1, my + 1); break;
                case "open": g.fillOval(x + w / 2 - 2, my - 2, 4, 4); break;
                case "angry": g.drawLine(mx, my, mx + mw - 1, my); g.drawLine(x + ex - 1, ey - 2, x + ex + 2, ey - 1); g.drawLine(x + w - ex - 3, ey - 1, x + w - ex, ey - 2); break;
                case "wry": g.drawLine(mx, my, mx + mw - 1, my - 1); break;
                default: g.drawLine(mx, my, mx + mw - 1, my);
            }
        }

        /**
         * Draws pixel by pixel: 2 in the body colour, 1 in the edge colour, and 0 left untouched
         * so the background shows through.
         */
        static void paint(Graphics2D g, int[][] bits, int x, int y, Color body, Color edge) {
            for (int r = 0; r < bits.length; r++) {
                for (int c = 0; c < bits[r].length; c++) {
                    if (bits[r][c] == 0) continue;
                    g.setColor(bits[r][c] == 2 ? body : edge);
                    g.fillRect(x + c, y + r, 1, 1);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------

    /** The card sheet (image 13): 15x21 faces, suit s in rows 42s (A, 2..8) and 42s+21 (9..K). */
    static class Cards {
        /**
         * Index 12 is the ace, and T stands for ten.
         */
        static final String RANKS = "23456789TJQKA";

        static void draw(Graphics2D g, int ox, int oy) {
            for (int suit = 0; suit < 4; suit++) {
                for (int rank = 0; rank < 13; rank++) {
                    // Columns run 1..14, with the ace in column 1 and rank r in column r + 2, so
                    // the 2 is column 2 and the K column 13.
                    int column = rank == 12 ? 1 : rank + 2;
                    // Columns 1..8 fill a suit's first row and 9..14 wrap to a second row 21
                    // lower: the 8 (column 8) lands at x 105, the 9 back at x 0, the K at x 60.
                    // Each suit takes 42 rows, so the sheet spans 120 by 168.
                    int x = ox + (column - 1) % 8 * 15, y = oy + suit * 42 + column / 9 * 21;
                    face(g, x, y, rank, suit);
                }
            }
        }

        static void face(Graphics2D g, int x, int y, int rank, int suit) {
            // Clipped to the 15 by 21 card, then a dark rounded frame and a white inside one pixel
            // in.
            g.setClip(x, y, 15, 21);
            g.setColor(new Color(0x222222));
            g.fillRoundRect(x, y, 15, 21, 4, 4);
            g.setColor(Color.WHITE);
            g.fillRoundRect(x + 1, y + 1, 13, 19, 3, 3);
            // Suits 2 and 3, heart and diamond in the symbol string below, are red.
            Color ink = suit >= 2 ? new Color(0xDD0000) : Color.BLACK;
            char r = RANKS.charAt(rank);
            int[][] bits = Font.render(r == 'T' ? "10" : String.valueOf(r));
            int cx = x + 2;
            // Edge pixels are cleared so only the glyph body is inked, in the suit colour; render
            // builds a new array each call, so Font.bitmaps is untouched.
            for (int[] row : bits) for (int i = 0; i < row.length; i++) if (row[i] == 1) row[i] = 0;
            Draw.paint(g, bits, cx - 1, y, ink, ink);
            g.setColor(ink);
            String sym = String.valueOf("\u2660\u2663\u2665\u2666".charAt(suit));
            g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 11));
            FontMetrics m = g.getFontMetrics();
            // The suit symbol at 11 points, centred across the card with its baseline 18 pixels
            // down.
            g.drawString(sym, x + (15 - m.stringWidth(sym)) / 2, y + 18);
            g.setClip(null);
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * The bitmap font: glyphs drawn from a standard font at build time, reduced to a 5-pixel-high
     * body with a 1-pixel edge. One atlas layout serves all four font images (34-37) and the frame
     * table of sheet 2.
     */
    static class Font {
        /**
         * The characters the font covers; a character's position in this string is its glyph index
         * in bitmaps, frames and the atlas.
         */
        static String glyphs;
        /**
         * Glyph indices, not characters, whose body gains a row above (raised) or below (deep).
         */
        static Set<Integer> raised = new HashSet<>(), deep = new HashSet<>();
        /**
         * Fixed column counts per character, overriding the width sample would choose.
         */
        static Map<Character, Integer> widths = new HashMap<>();
        /**
         * Per character, what to draw instead: its first character is sampled, and a "+bar" ending
         * adds strokes above and below.
         */
        static Map<Character, String> drawAs = new HashMap<>();
        /**
         * Per font number, the body colour then the edge colour, used by atlasImage.
         */
        static Map<Integer, Color[]> colours = new HashMap<>();
        static String face = "Monospaced";
        /**
         * Minimum mean coverage, 0..1, for a sampled cell to become a body pixel; thresholds
         * overrides it per character.
         */
        static double threshold = 0.3;
        static Map<Character, Double> thresholds = new HashMap<>();
        /**
         * Per character, a font family used by sample instead of face.
         */
        static Map<Character, String> faces = new HashMap<>();
        static int[][] frames;           // per glyph: w, h, srcX, srcY
        static int[][][] bitmaps;        // per glyph: 0 clear, 1 edge, 2 body
        /**
         * The atlas is 128 wide; init sets atlasH from the packed rows.
         */
        static int atlasW = 128, atlasH;

        /**
         * Reads every spec line first and only then renders each glyph in glyphs order and packs
         * it into the atlas, so all settings apply whatever their line order.
         */
        static void init(List<String[]> spec) {
            for (String[] l : spec) {
                switch (l[1]) {
                    case "face": {
                        List<String> have = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
                        // Tokens are joined again with blanks so family names may contain spaces,
                        // then split at '|'. The first installed family wins; if none is installed
                        // the last one listed is used.
                        String[] names = String.join(" ", Arrays.copyOfRange(l, 2, l.length)).split("\\|");
                        face = names[names.length - 1];
                        for (String n : names) {
                            if (have.contains(n)) { face = n; break; }
                        }
                        break;
                    }
                    case "facefor":          // facefor <char> <family>: one glyph from another font
                        faces.put(l[2].charAt(0), String.join(" ", Arrays.copyOfRange(l, 3, l.length)));
                        break;
                    case "threshold":
                        threshold = Double.parseDouble(l[2]);
                        // After the default, each token is a character followed by its threshold:
                        // "A0.45" sets A to 0.45.
                        for (int i = 3; i < l.length; i++) thresholds.put(l[i].charAt(0), Double.parseDouble(l[i].substring(1)));
                        break;
                    case "glyphs": glyphs = l[2]; break;
                    case "raised": case "deep":
                        for (int i = 2; i < l.length; i++) {
                            String[] r = l[i].split("-");
                            // A token is a single index or a range a-b: "3-6" adds 3, 4, 5 and 6,
                            // while "7" adds only 7.
                            int a = Integer.parseInt(r[0]), b = Integer.parseInt(r[r.length - 1]);
                            for (int k = a; k <= b; k++) (l[1].equals("raised") ? raised : deep).add(k);
                        }
                        break;
                    case "width":
                        // Each token is the character followed by its column count, such as "M5".
                        for (int i = 2; i < l.length; i++) widths.put(l[i].charAt(0), Integer.parseInt(l[i].substring(1)));
                        break;
                    case "as":
                        // Each token is the character, one separator character, then the spec from
                        // the third character on.
                        for (int i = 2; i < l.length; i++) drawAs.put(l[i].charAt(0), l[i].substring(2));
                        break;
                    case "colour":
                        colours.put(num(l, 2), new Color[]{color(l[3], l[0]), color(l[4], l[0])});
                        break;
                    default: fail(l[0] + ": unknown font line " + l[1]);
                }
            }
            if (glyphs == null) fail("font.txt: glyphs missing");
            bitmaps = new int[glyphs.length()][][];
            frames = new int[glyphs.length()][];
            int x = 0, y = 0;
            for (int i = 0; i < glyphs.length(); i++) {
                // Body rows are 0..4, plus row -1 for raised and row 5 for deep glyphs, so with an
                // edge row on each side a glyph is 7, 8 or 9 pixels high.
                int top = raised.contains(i) ? -1 : 0, bottom = deep.contains(i) ? 5 : 4;
                int[][] body = body(glyphs.charAt(i), top, bottom);
                int[][] b = edge(body);
                bitmaps[i] = b;
                int w = b[0].length, h = b.length;
                // Glyphs pack left to right on rows 10 pixels apart, more than the tallest glyph's
                // 9, and wrap when the next would pass 128.
                if (x + w > atlasW) { x = 0; y += 10; }
                frames[i] = new int[]{w, h, x, y};
                x += w;
            }
            // The height takes in the last row.
            atlasH = y + 10;
        }

        /**
         * The glyph body: rows top..bottom of a 5-row cap height (row -1 above, 5 below). An
         * accented capital is its base letter squeezed into rows 1..4 under a 1-row accent at row -1.
         */
        static int[][] body(char ch, int top, int bottom) {
            String as = drawAs.getOrDefault(ch, String.valueOf(ch));
            char c = as.charAt(0);
            // For "+bar" the sampled top and bottom rows are replaced by one pixel in the middle
            // column; width 3 puts it in column 1.
            if (as.endsWith("+bar")) {             // the letter with a stroke above and below ($ = S+bar)
                int[][] out = sample(c, top, bottom, 5, widths.get(ch));
                int w = out[0].length;
                out[0] = new int[w];
                out[out.length - 1] = new int[w];
                out[0][w / 2] = out[out.length - 1][w / 2] = 1;
                return out;
            }
            // Canonical decomposition splits an accented letter into its base letter and one
            // combining mark, giving length 2.
            String nfd = java.text.Normalizer.normalize(String.valueOf(c), java.text.Normalizer.Form.NFD);
            // Only raised glyphs get the squeezed form, because the accent needs row -1.
            if (top < 0 && nfd.length() == 2 && Character.isLetter(c)) {
                // The base letter is sampled at a 4-row cap height into rows 0..3 and placed in
                // out rows 2..5, that is glyph rows 1..4; glyph row 0 stays blank as a gap under
                // the accent.
                int[][] base = sample(nfd.charAt(0), 0, 3, 4, widths.get(ch));
                int w = base[0].length;
                int[][] out = new int[bottom + 2][w];
                for (int r = 0; r < base.length; r++) out[r + 2] = base[r];
                String mark;
                switch (nfd.charAt(1)) {
                    case '\u0301': mark = "..#"; break;     // acute
                    case '\u0300': mark = "#.."; break;     // grave
                    case '\u030C': mark = "#.#"; break;     // caron
                    case '\u0308': mark = "#.#"; break;     // diaeresis
                    case '\u030A': mark = ".#."; break;     // ring
                    case '\u0302': mark = ".#."; break;     // circumflex
                    default: mark = "###";                   // tilde
                }
                // The 3-column mark is stretched over the width: column col uses mark position col
                // times 3 / w.
                for (int col = 0; col < w; col++) out[0][col] = mark.charAt(col * 3 / w) == '#' ? 1 : 0;
                // For w = 5 the acute pattern sets only column 4 (4 times 3 / 5 = 2); this moves
                // it to column 3.
                if (w > 3 && mark.equals("..#")) { out[0][w - 2] = 1; out[0][w - 1] = 0; }
                return out;
            }
            return sample(c, top, bottom, 5, widths.get(ch));
        }

        /** Rows top..bottom of character c drawn with a cap height of capRows rows (extra rows below). */
        static int[][] sample(char c, int top, int bottom, int capRows, Integer fixed) {
            // Renders at 100 points with anti-aliasing on a 300 by 300 grey canvas at baseline
            // 200, so grey levels measure how much of each cell is inked.
            java.awt.Font f = new java.awt.Font(faces.getOrDefault(c, face), java.awt.Font.PLAIN, 100);
            BufferedImage im = new BufferedImage(300, 300, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(f);
            g.setColor(Color.WHITE);
            int base = 200;
            g.drawString(String.valueOf(c), 50, base);
            // The cap height of "H" sets the cell size: an H whose ink starts at y 130, with 5 cap
            // rows, gives cell = (200 - 130) / 5 = 14 pixels.
            Rectangle cap = f.createGlyphVector(g.getFontRenderContext(), "H").getPixelBounds(null, 50, base);
            double cell = (base - cap.y) / (double) capRows, capTop = cap.y;
            // horizontal extent of the ink (within the cap-height band for letters and digits)
            int x0 = 300, x1 = -1, y0 = 300, y1 = -1;
            // For letters and digits only ink inside the cap band, widened by 0.3 cell up and
            // down, sets the horizontal extent, so accents and tails do not widen the glyph,
            // except in deep glyphs where all ink counts.
            boolean band = Character.isLetterOrDigit(c);
            for (int yy = 0; yy < 300; yy++) {
                for (int xx = 0; xx < 300; xx++) {
                    // A sample below 128 counts as no ink.
                    if (im.getRaster().getSample(xx, yy, 0) < 128) continue;
                    y0 = Math.min(y0, yy);
                    y1 = Math.max(y1, yy);
                    if (!band || yy >= capTop - cell * 0.3 && yy < base + cell * 0.3 || bottom >= capRows) {
                        x0 = Math.min(x0, xx);
                        x1 = Math.max(x1, xx);
                    }
                }
            }
            int rows = bottom - top + 1;
            // A character with no ink, such as a space, gives a blank glyph one column wide.
            if (x1 < 0) return new int[rows][1];
            // Width is the fixed value if given, else 3 for letters and digits, else the ink width
            // in cells, rounded and held to 1..5.
            int w = fixed != null ? fixed : band ? 3 : Math.max(1, Math.min(5, (int) Math.round((x1 - x0 + 1) / cell)));
            double colW = (x1 - x0 + 1) / (double) w;
            int[][] out = new int[rows][w];
            for (int r = top; r <= bottom; r++) {
                // Row r covers cell r of the cap height counted from the top of the H, so row -1
                // lies one cell above it.
                double ya = capTop + r * cell, yb = ya + cell, th = thresholds.getOrDefault(c, threshold);
                if (r >= capRows && Character.isLetter(c)) {  // a cedilla or tail: all below the baseline
                    // Such a row spans from the baseline to the lowest ink, at least one cell, and
                    // the lower threshold of 0.12 lets thin tails through.
                    ya = base;
                    yb = Math.max(y1 + 1, base + cell);
                    th = 0.12;
                }
                for (int col = 0; col < w; col++) {
                    // Each output pixel takes the mean brightness over its rectangle, weighting
                    // border source pixels by the fraction covered, and is set when that mean
                    // exceeds the threshold.
                    double xa = x0 + col * colW, xb = xa + colW, sum = 0, area = 0;
                    for (int yy = (int) Math.floor(ya); yy < Math.ceil(yb); yy++) {
                        for (int xx = (int) Math.floor(xa); xx < Math.ceil(xb); xx++) {
                            double wy = Math.min(yy + 1, yb) - Math.max(yy, ya), wx = Math.min(xx + 1, xb) - Math.max(xx, xa);
                            if (wy <= 0 || wx <= 0) continue;
                            sum += wx * wy * im.getRaster().getSample(xx, yy, 0) / 255.0;
                            area += wx * wy;
                        }
                    }
                    out[r - top][col] = area > 0 && sum / area > th ? 1 : 0;
                }
            }
            return out;
        }

        /** Adds the 1-pixel edge all round: 2 marks the body, 1 the edge. */
        static int[][] edge(int[][] body) {
            // The result is two larger each way so the edge fits around the body. The first pass
            // marks the 3 by 3 block around each body pixel, shifted by one, and the second writes
            // 2 over the body itself; a single body pixel gives a 3 by 3 block with 2 in the
            // centre and 1 around it.
            int h = body.length + 2, w = body[0].length + 2;
            int[][] out = new int[h][w];
            for (int r = 0; r < body.length; r++) {
                for (int c = 0; c < body[0].length; c++) {
                    if (body[r][c] == 0) continue;
                    for (int dr = 0; dr <= 2; dr++) {
                        for (int dc = 0; dc <= 2; dc++) {
                            if (out[r + dr][c + dc] == 0) out[r + dr][c + dc] = 1;
                        }
                    }
                }
            }
            for (int r = 0; r < body.length; r++) {
                for (int c = 0; c < body[0].length; c++) {
                    if (body[r][c] != 0) out[r + 1][c + 1] = 2;
                }
            }
            return out;
        }

        /** A string in the bitmap font as the game draws it (row 1 = text y; 2-pixel spaces). */
        static int[][] render(String s) {
            // The width sums glyph widths, edges included, plus 2 per space; glyphs sit edge to
            // edge with no gap, and an empty string gives width 0.
            int w = 0;
            for (char c : s.toCharArray()) w += c == ' ' ? 2 : bitmaps[glyph(c)][0].length;
            // Nine rows: raised glyphs start at row 0 and the rest at row 1, so row 1 is the cap
            // top for all.
            int[][] out = new int[9][w];
            int x = 0;
            for (char c : s.toCharArray()) {
                if (c == ' ') { x += 2; continue; }
                int[][] b = bitmaps[glyph(c)];
                int dy = raised.contains(glyph(c)) ? 0 : 1;
                for (int r = 0; r < b.length; r++) {
                    for (int k = 0; k < b[0].length; k++) {
                        // Only non-zero pixels are copied, leaving the rest 0.
                        if (b[r][k] != 0) out[r + dy][x + k] = b[r][k];
                    }
                }
                x += b[0].length;
            }
            return out;
        }

        static int glyph(char c) {
            // The lookup is in upper case, so lower-case letters draw as their capitals.
            int i = glyphs.indexOf(Character.toUpperCase(c));
            if (i < 0) fail("no glyph for '" + c + "'");
            return i;
        }

        static BufferedImage atlasImage(int font) {
            Color[] c = colours.get(font);
            if (c == null) fail("font.txt: no colour for font " + font);
            BufferedImage im = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            // Every glyph is painted at its frame's position in the font's colours; the layout is
            // shared, so the font images differ only in colour.
            for (int i = 0; i < bitmaps.length; i++) Draw.paint(g, bitmaps[i], frames[i][2], frames[i][3], c[0], c[1]);
            return im;
        }
    }
}
