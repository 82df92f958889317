import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the build output: the packed archives "/1" to "/7" in the
 * layout that GameCanvas.openResource and SpriteSheet.loadData read, and the four PNGs. Art is
 * placeholder: plain boxes, and a plain 5 x 7 pixel font. Run as: java ResourceBuilder.java OUTDIR
 */
public class ResourceBuilder {

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        // The order sets the sheet numbers: the player's bank must stay third, as sheet 2.
        writeArchive(new File(out, "1"), new byte[][]{font(), uiSheet(), playerBank()});
        writeArchive(new File(out, "2"), actorBanks());
        // "/3" and "/4" get the same bytes, since every level shares one layout.
        writeArchive(new File(out, "3"), levelFile());
        writeArchive(new File(out, "4"), levelFile());
        writeArchive(new File(out, "5"), stringTables());
        writeArchive(new File(out, "6"), tileBanks());
        writeArchive(new File(out, "7"), sounds());
        writePng(new File(out, "logo.png"), 96, 48, 0xC0C0C0);
        writePng(new File(out, "new.png"), 20, 9, 0xFF0000);
        writePng(new File(out, "splash.png"), 112, 80, 0x305070);
        writePng(new File(out, "u.png"), 64, 32, 0x808080);
    }

    // ---------------------------------------------------------------- archives

    /**
     * Entry count, one segment starting at entry 0, then count + 1 absolute offsets; each entry
     * starts with one byte the reader skips. All little-endian.
     */
    static void writeArchive(File file, byte[][] entries) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Three shorts, then count + 1 ints: three entries give 6 + 16 = 22 bytes, the first
        // entry's offset.
        int header = 6 + 4 * (entries.length + 1);
        int[] offsets = new int[entries.length + 1];
        for (int i = 0; i < entries.length; i++) {
            offsets[i] = header + body.size();
            // Each offset points at this skipped byte, so entry i is offsets[i + 1] - offsets[i] -
            // 1 bytes long.
            body.write(0);
            body.write(entries[i]);
        }
        // The last offset marks the end of the file, which gives the final entry its length.
        offsets[entries.length] = header + body.size();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeShort(data, entries.length);
        writeShort(data, 1);
        writeShort(data, 0);
        for (int offset : offsets) {
            writeInt(data, offset);
        }
        body.writeTo(data);
        FileOutputStream stream = new FileOutputStream(file);
        data.writeTo(stream);
        stream.close();
    }

    static void writeShort(ByteArrayOutputStream out, int value) {
        // Only the low 16 bits are written, low byte first: 300 gives 44, then 1.
        out.write(value & 255);
        out.write(value >> 8 & 255);
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xFFFF);
        // Low half first, so the int is little-endian as a whole.
        writeShort(out, value >>> 16);
    }

    static void writePng(File file, int width, int height, int color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "png", file);
    }

    // ---------------------------------------------------------------- strings

    static final String[] TABLE_0 = {
            /* 0 */ "Night has fallen on the old fortress on the hill.^^A spy holds the plans that can save the city, and he will hand them to the enemy at dawn.^^"
                    + "Slip past the guards, take the plans back and get out alive.^^Eight levels lie between you and the way out. Move in the shadows, and strike only when you must.",
            /* 1 */ "The plans are safe.^The fortress falls silent behind you.",
            /* 2 */ "At dawn the city reads what you brought back, and the attack never comes.",
            /* 3 */ "Your name stays a secret, as it must.",
            /* 4 */ "The end.^Thank you for playing.",
            /* 5 */ "More games",
            /* 6 */ "Thank you for playing!",
            /* 7 */ "Welcome, agent.",
            /* 8 */ "Your mission starts now.",
            /* 9 */ "Start a new game? Your progress will be lost.",
            /* 10 */ "A mobile game",
            /* 11 */ "Enable sound?",
            /* 12 */ "Main menu",
            /* 13 */ "New game",
            /* 14 */ "Continue",
            /* 15 */ "Select level",
            /* 16 */ "High scores",
            /* 17 */ "Help",
            /* 18 */ "About",
            /* 19 */ "Exit",
            /* 20 */ "Press 5",
            /* 21 */ "Level",
            /* 22 */ "Resume",
            /* 23 */ "Restart",
            /* 24 */ "Are you sure?",
            /* 25 */ "Yes",
            /* 26 */ "No",
            /* 27 */ "OK",
            /* 28 */ "Back",
            /* 29 */ "",
            /* 30 */ "On",
            /* 31 */ "Off",
            /* 32 */ "Sound",
            /* 33 */ "Total",
            /* 34 */ "Find more games at:",
            /* 35 */ "Try again from the last checkpoint?",
            /* 36 */ "Easy",
            /* 37 */ "Normal",
            /* 38 */ "Hard",
            /* 39 */ "Version X.X.X^^A side-scrolling action game for 128 x 160 phones.",
            /* 40 */ "Takedowns",
            /* 41 */ "Retries",
            /* 42 */ "Hits taken",
            /* 43 */ "Time",
            /* 44 */ "Score",
            /* 45 */ "Left and right or 4 and 6: walk, turn, push a block you hold.^Up or 2: jump, climb a step or a rope, open a door, hang on.^"
                    + "Down or 8: crouch, drop from a ledge, slide down a slope.^5: attack, grab a guard from behind, take hold of a block or a lever.^"
                    + "1 and 3: jump left or right.^Left soft key: pause.^*: switch the camera.^^Find the exit of each level. A checkpoint saves where you are.",
            /* 46 */ "Game over",
            /* 47 */ "Level complete",
            /* 48 */ "",
            /* 49 */ "Ally: ",
            /* 50 */ "Agent: "};

    static final String[] LEVEL_TITLES = {"Level 1^The gate", "Level 2^The yard", "Level 3^The walls", "Level 4^The cellars",
            "Level 5^The wells", "Level 6^The vaults", "Level 7^The tower", "Level 8^The escape"};

    static final String[] LEVEL_MESSAGES = {"3The guards change shifts at midnight. Keep to the shadows.",
            "0The yard is open ground. Wait for the guard to turn his back.", "3The walls are high, but the edges can be grabbed.",
            "0Down here the air is thin. Find fresh air before it runs out.", "3The wells are deep. Keep an eye on your air.",
            "0The vaults hold the plans. Air is short here too.", "3The tower stairs are watched. Breathe where you can.",
            "0The way out is ahead. Do not stop now."};

    static byte[][] stringTables() throws IOException {
        // Entry 0 is the common table, then entry 1 + l for level l: level 0's strings are table
        // 1.
        byte[][] tables = new byte[9][];
        tables[0] = stringTable(TABLE_0);
        for (int level = 0; level < 8; level++) {
            tables[1 + level] = stringTable(levelStrings(level));
        }
        return tables;
    }

    // Index 0 the title, 1 the message the level's trigger shows; its first character picks the
    // speaker, '3' label 49 and anything else label 50.
    static String[] levelStrings(int level) {
        return new String[]{LEVEL_TITLES[level], LEVEL_MESSAGES[level]};
    }

    // Six bytes the reader skips, a big-endian count, then the strings as writeUTF.
    static byte[] stringTable(String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Six zero bytes; the count after them is big-endian, unlike the archive header.
        out.write(new byte[6]);
        out.writeShort(strings.length);
        for (String text : strings) {
            // writeUTF puts a big-endian length first and throws UTFDataFormatException above
            // 65535 encoded bytes.
            out.writeUTF(text);
        }
        out.close();
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    static byte[][] sounds() {
        byte[][] clips = new byte[11][];
        for (int i = 0; i < clips.length; i++) {
            // Only the fourth byte changes, 64 to 74, so the eleven clips all differ.
            clips[i] = new byte[]{2, 74, 58, (byte) (64 + i), 4, 0};
        }
        return clips;
    }

    // ---------------------------------------------------------------- sprite banks

    /**
     * One bank as SpriteSheet.loadData reads it: entries placed in a sheet image (flags 0x01 and
     * 0x02), parts, boxes and frames (0x100), cells and sequences (0x10000, when there are any),
     * and the sheet as an 8-bit indexed PNG with one palette record per palette (0x20000000).
     */
    static class Bank {
        final List<int[]> entries = new ArrayList<>();
        final List<int[]> parts = new ArrayList<>();
        final List<int[]> boxes = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> cells = new ArrayList<>();
        final List<int[]> sequences = new ArrayList<>();
        final List<int[]> palettes = new ArrayList<>();
        byte[][] pixels;

        Bank(int width, int height) {
            pixels = new byte[height][width];
        }

        // An entry at x, y of the sheet, filled with one colour index.
        int entry(int x, int y, int w, int h, int color) {
            for (int row = y; row < y + h; row++) {
                for (int col = x; col < x + w; col++) {
                    pixels[row][col] = (byte) color;
                }
            }
            // x, y, w and h go out as one byte each, so an entry must lie within 255 px; the
            // pixels array throws first if it passes the sheet's size.
            entries.add(new int[]{x, y, w, h});
            // The returned index is what parts refer to.
            return entries.size() - 1;
        }

        // A frame of the given parts ({entry, x, y} each) and boxes ({x, y, w, h} each).
        int frame(int[][] frameParts, int[][] frameBoxes) {
            // Frames store only where their parts start; their boxes follow those of the frames
            // before, in the order frame() appends them.
            frames.add(new int[]{frameParts.length, parts.size(), frameBoxes.length});
            for (int[] part : frameParts) {
                parts.add(part);
            }
            for (int[] box : frameBoxes) {
                boxes.add(box);
            }
            return frames.size() - 1;
        }

        // A sequence of cells, each showing frame for duration ticks.
        void sequence(int[] cellFrames, int[] durations) {
            // durations must have at least as many items as cellFrames.
            sequences.add(new int[]{cellFrames.length, cells.size()});
            for (int i = 0; i < cellFrames.length; i++) {
                cells.add(new int[]{cellFrames[i], durations[i]});
            }
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int flags = 0x01 | 0x02 | 0x100 | 0x20000000;
            // The cells and sequences block and its flag go only into banks with sequences; the
            // font, UI and tile banks have none.
            if (!sequences.isEmpty()) {
                flags |= 0x10000;
            }
            out.write(0);
            out.write(0);
            writeInt(out, flags);
            writeShort(out, entries.size());
            for (int[] e : entries) {
                out.write(e[0]);
                out.write(e[1]);
                out.write(e[2]);
                out.write(e[3]);
            }
            writeShort(out, parts.size());
            for (int[] p : parts) {
                // Entry index in 10 bits: low 8 here, high 2 in bits 6-7 of the fourth byte; entry
                // 300 gives 44 and 64.
                out.write(p[0] & 255);
                // Offsets go out as one byte each: -52 is written as 0xCC, so they must lie within
                // -128 to 127.
                out.write(p[1]);
                out.write(p[2]);
                out.write(p[0] >> 8 << 6);
            }
            writeShort(out, boxes.size());
            for (int[] b : boxes) {
                out.write(b[0]);
                out.write(b[1]);
                out.write(b[2]);
                out.write(b[3]);
            }
            writeShort(out, frames.size());
            for (int[] f : frames) {
                // Part and box counts are one byte each, 255 at most.
                out.write(f[0]);
                out.write(0);
                writeShort(out, f[1]);
                out.write(f[2]);
            }
            if (!sequences.isEmpty()) {
                writeShort(out, cells.size());
                for (int[] c : cells) {
                    out.write(c[0] & 255);
                    // Duration is one byte; the frame index splits into 10 bits like a part's
                    // entry.
                    out.write(c[1]);
                    out.write(0);
                    out.write(0);
                    out.write(c[0] >> 8 << 6);
                }
                writeShort(out, sequences.size());
                for (int[] s : sequences) {
                    out.write(s[0]);
                    out.write(0);
                    writeShort(out, s[1]);
                }
            }
            byte[] png = png();
            // The PNG length is a short, so a sheet's PNG must stay under 65536 bytes.
            writeShort(out, png.length);
            out.write(png);
            // Every bank needs at least one palette, and all palettes must be as long as the
            // first: longer ones are cut, shorter ones throw.
            int colors = palettes.get(0).length;
            // Palette count and colour count are one byte each; 256 colours would go out as 0.
            out.write(palettes.size());
            out.write(colors & 255);
            for (int[] palette : palettes) {
                byte[] rgb = new byte[colors * 3];
                byte[] alpha = new byte[colors];
                for (int i = 0; i < colors; i++) {
                    rgb[i * 3] = (byte) (palette[i] >> 16);
                    rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
                    rgb[i * 3 + 2] = (byte) palette[i];
                    // Alpha is the top byte, so colour 0, given as 0 in every palette here, is
                    // fully transparent.
                    alpha[i] = (byte) (palette[i] >>> 24);
                }
                out.write(rgb);
                // Each record carries the CRC a PNG chunk of that type and data would have.
                writeCrc(out, "PLTE", rgb);
                out.write(alpha);
                writeCrc(out, "tRNS", alpha);
            }
            return out.toByteArray();
        }

        // The sheet with the first palette; the IDAT is one stored deflate block, as the mirror code needs.
        byte[] png() throws IOException {
            int w = pixels[0].length;
            int h = pixels.length;
            int colors = palettes.get(0).length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            writeBigInt(ihdr, w);
            writeBigInt(ihdr, h);
            // Bit depth 8, colour type 3 (indexed), then compression, filter and interlace all 0.
            ihdr.write(new byte[]{8, 3, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            // PLTE and tRNS are zero-filled, with the lengths each palette record's data has:
            // colors * 3 and colors bytes.
            chunk(out, "PLTE", new byte[colors * 3]);
            chunk(out, "tRNS", new byte[colors]);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (byte[] row : pixels) {
                // Filter type 0 before each row, as PNG requires.
                raw.write(0);
                raw.write(row);
            }
            byte[] rows = raw.toByteArray();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            // A zlib header, then one final stored block: BFINAL 1, no compression.
            idat.write(0x78);
            idat.write(0x01);
            idat.write(1);
            // LEN and its complement NLEN, little-endian; a stored block holds at most 65535
            // bytes, so h * (w + 1) must stay below that: 64 x 64 gives 4160.
            writeShort(idat, rows.length);
            writeShort(idat, ~rows.length & 0xFFFF);
            idat.write(rows);
            // Adler-32 of the uncompressed rows, written big-endian after them.
            long s1 = 1;
            long s2 = 0;
            for (byte b : rows) {
                s1 = (s1 + (b & 255)) % 65521;
                s2 = (s2 + s1) % 65521;
            }
            // s2 in the high half, s1 in the low.
            writeBigInt(idat, (int) (s2 << 16 | s1));
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }
    }

    static void writeBigInt(ByteArrayOutputStream out, int value) {
        // Big-endian, as PNG chunks and the zlib checksum use.
        out.write(value >>> 24);
        out.write(value >>> 16 & 255);
        out.write(value >>> 8 & 255);
        out.write(value & 255);
    }

    static void writeCrc(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and data, not the length.
        crc.update(type.getBytes());
        crc.update(data);
        writeBigInt(out, (int) crc.getValue());
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeBigInt(out, data.length);
        out.write(type.getBytes());
        out.write(data);
        writeCrc(out, type, data);
    }

    // ---------------------------------------------------------------- font

    static final String FONT_CHARS = " !\"#$%&'*+,_./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ()-"
            + "\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00cc\u00a9";
    // The accented letters and the last few signs are drawn as these plain ones.
    static final String FONT_PLAIN = "AOUB!?AAAEEEIIIOOOUUNCOAIC";

    /**
     * Each line is the character, then seven rows of pixels with '#' lit; the first row sets the
     * width.
     */
    static final String[] GLYPHS = {
            "! # # # # # . #",
            "\" #.# #.# ... ... ... ... ...",
            "# .#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.",
            "$ ..#.. .#### #.#.. .###. ..#.# ####. ..#..",
            "% ##..# ##.#. ...#. ..#.. .#... .#.## #..##",
            "& .##.. #..#. #.#.. .#... #.#.# #..#. .##.#",
            "' # # . . . . .",
            "* ..... #.#.# .###. ##### .###. #.#.# .....",
            "+ ..... ..#.. ..#.. ##### ..#.. ..#.. .....",
            ", .. .. .. .. .. .# #.",
            "_ ..... ..... ..... ..... ..... ..... #####",
            ". . . . . . . #",
            "/ ....# ....# ...#. ..#.. .#... #.... #....",
            "0 .###. #...# #..## #.#.# ##..# #...# .###.",
            "1 ..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
            "2 .###. #...# ....# ...#. ..#.. .#... #####",
            "3 ####. ....# ....# .###. ....# ....# ####.",
            "4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.",
            "5 ##### #.... ####. ....# ....# #...# .###.",
            "6 .###. #.... #.... ####. #...# #...# .###.",
            "7 ##### ....# ...#. ..#.. .#... .#... .#...",
            "8 .###. #...# #...# .###. #...# #...# .###.",
            "9 .###. #...# #...# .#### ....# ....# .###.",
            ": . # . . . # .",
            "; .. .# .. .. .. .# #.",
            "< ...#. ..#.. .#... #.... .#... ..#.. ...#.",
            "= ..... ..... ##### ..... ##### ..... .....",
            "> .#... ..#.. ...#. ....# ...#. ..#.. .#...",
            "? .###. #...# ....# ...#. ..#.. ..... ..#..",
            "@ .###. #...# #.### #.#.# #.### #.... .###.",
            "A .###. #...# #...# ##### #...# #...# #...#",
            "B ####. #...# #...# ####. #...# #...# ####.",
            "C .###. #...# #.... #.... #.... #...# .###.",
            "D ####. #...# #...# #...# #...# #...# ####.",
            "E ##### #.... #.... ####. #.... #.... #####",
            "F ##### #.... #.... ####. #.... #.... #....",
            "G .###. #...# #.... #.### #...# #...# .####",
            "H #...# #...# #...# ##### #...# #...# #...#",
            "I ### .#. .#. .#. .#. .#. ###",
            "J ..### ...#. ...#. ...#. #..#. #..#. .##..",
            "K #...# #..#. #.#.. ##... #.#.. #..#. #...#",
            "L #.... #.... #.... #.... #.... #.... #####",
            "M #...# ##.## #.#.# #.#.# #...# #...# #...#",
            "N #...# ##..# #.#.# #..## #...# #...# #...#",
            "O .###. #...# #...# #...# #...# #...# .###.",
            "P ####. #...# #...# ####. #.... #.... #....",
            "Q .###. #...# #...# #...# #.#.# #..#. .##.#",
            "R ####. #...# #...# ####. #.#.. #..#. #...#",
            "S .#### #.... #.... .###. ....# ....# ####.",
            "T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
            "U #...# #...# #...# #...# #...# #...# .###.",
            "V #...# #...# #...# #...# #...# .#.#. ..#..",
            "W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
            "X #...# #...# .#.#. ..#.. .#.#. #...# #...#",
            "Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
            "Z ##### ....# ...#. ..#.. .#... #.... #####",
            "( ..# .#. #.. #.. #.. .#. ..#",
            ") #.. .#. ..# ..# ..# .#. #..",
            "- ..... ..... ..... ##### ..... ..... ....."};

    static String[] glyph(char ch) {
        // Characters from Ä on map by position to FONT_PLAIN, so both strings must keep the same
        // order and length: ß, third from Ä, draws as B. Any other character gives a negative
        // value.
        int plain = FONT_CHARS.indexOf(ch) - FONT_CHARS.indexOf('\u00c4');
        if (plain >= 0) {
            ch = FONT_PLAIN.charAt(plain);
        }
        for (String line : GLYPHS) {
            if (line.charAt(0) == ch) {
                return line.substring(2).split(" ");
            }
        }
        throw new IllegalArgumentException("no glyph for " + ch);
    }

    /**
     * Frame 0 holds one part per FONT_CHARS character, part 0's x being the letter spacing. Entry 1
     * gives the space width and the line height; entry i + 1 is the glyph of character i. Palette
     * 0 is plain white and palette 1 the highlight.
     */
    static byte[] font() throws IOException {
        Bank bank = new Bank(128, 40);
        // Glyphs start at i = 1, so cell 0 of the sheet stays free for these two blank entries.
        bank.entry(0, 0, 1, 1, 0);
        bank.entry(0, 0, 3, 7, 0);
        int[][] parts = new int[FONT_CHARS.length()][];
        parts[0] = new int[]{0, 1, 0};
        for (int i = 1; i < FONT_CHARS.length(); i++) {
            String[] rows = glyph(FONT_CHARS.charAt(i));
            // 21 cells of 6 x 8 px a row: the last character, 85, lands at x 6, y 32, inside 128 x
            // 40.
            int x = (i % 21) * 6;
            int y = (i / 21) * 8;
            // The entry is as wide as the glyph's first row, 1 to 5 px.
            int entry = bank.entry(x, y, rows[0].length(), 7, 0);
            for (int row = 0; row < 7; row++) {
                for (int col = 0; col < rows[row].length(); col++) {
                    if (rows[row].charAt(col) == '#') {
                        bank.pixels[y + row][x + col] = 1;
                    }
                }
            }
            parts[i] = new int[]{entry, 0, 0};
        }
        bank.frame(parts, new int[0][]);
        // Colour 0 is transparent and colour 1 the lit pixel in both palettes.
        bank.palettes.add(new int[]{0, 0xFFFFFFFF});
        bank.palettes.add(new int[]{0, 0xFFFFE040});
        return bank.toBytes();
    }

    // Frame 0 the HUD drawn at 0,0, frame 1 the gauge drawn at 115,80, frame 2 the blinking mark drawn at 4,156.
    static byte[] uiSheet() throws IOException {
        Bank bank = new Bank(24, 52);
        // Colour indices 1 to 3 pick the three opaque colours of the palette below.
        int hud = bank.entry(0, 0, 12, 8, 1);
        int gauge = bank.entry(12, 0, 4, 52, 2);
        int mark = bank.entry(16, 0, 5, 5, 3);
        bank.frame(new int[][]{{hud, 3, 2}}, new int[0][]);
        // The part sits above the draw point: the gauge drawn at 115,80 covers rows 28 to 79.
        bank.frame(new int[][]{{gauge, 0, -52}}, new int[0][]);
        bank.frame(new int[][]{{mark, 0, -6}}, new int[0][]);
        bank.palettes.add(new int[]{0, 0xFFA0A0A0, 0xFF404040, 0xFFFFFFFF});
        return bank.toBytes();
    }

    // ---------------------------------------------------------------- actors

    // The player's bank, sheet 2: attack states 33, 34, 35 and 41 reach ahead.
    static byte[] playerBank() throws IOException {
        return actorBank(0xFF3060FF, 1, 10, 24, new int[]{33, 34, 35, 41}, new int[0][]);
    }

    /**
     * "/2" entries 0-6 are sheets 3-9, for sprite types 1-8 (7 and 8 share sheet 9). Types 2 and
     * 5 load with altSpriteFlag, so they carry a second palette, the censored one.
     */
    static byte[][] actorBanks() throws IOException {
        return new byte[][]{
                // doors and gates 16 x 32, the crumbling floor (4-6) 16 x 8, the lever (8-14) 8 x 16
                actorBank(0xFF8B5A2B, 1, 16, 32, new int[0], new int[][]{{4, 6, 16, 8}, {8, 14, 8, 16}}),
                // the guard: attacks in states 10 and 32
                actorBank(0xFFE03030, 2, 10, 24, new int[]{10, 32}, new int[0][]),
                // the block 16 x 16, the rope (3, 7) 4 x 64, the pressure plate (9, 10) 16 x 4
                actorBank(0xFFC0A060, 1, 16, 16, new int[0], new int[][]{{3, 3, 4, 64}, {7, 7, 4, 64}, {9, 10, 16, 4}}),
                // the trap and the gauge refill
                actorBank(0xFF909090, 1, 16, 16, new int[0], new int[0][]),
                // the health item 8 x 8, the hazard (1-3) 8 x 16, which reaches out in state 1; this
                // bank's art faces left, as the hazard turns to the player by facingLeft = x < player x
                actorBank(0xFF30E030, 2, 8, 8, new int[]{-1}, new int[][]{{1, 3, 8, 16}}),
                // the marks spawned over levers and guards
                actorBank(0xFFFFFF00, 1, 6, 6, new int[0], new int[0][]),
                // the checkpoint
                actorBank(0xFF00C0C0, 1, 8, 32, new int[0], new int[0][])};
    }

    /**
     * A bank with a sequence for each of the 60 states, ten cells long but for the jumps: every cell shows a box of w x h
     * (or the size given for its state in sized, {first, last, w, h} each) with its origin at the
     * feet, a pixel ahead of the centre, so that a climb of half the width lands past a step's
     * edge. Record 0 of each frame is that box; in hitStates a record 1 reaches 16 px ahead, or
     * behind for a state listed negated.
     */
    static byte[] actorBank(int color, int paletteCount, int w, int h, int[] hitStates, int[][] sized) throws IOException {
        Bank bank = new Bank(64, 64);
        // frameOf[s] holds the plain frame, the ahead one shifted by 16, and the size key width *
        // 256 + height, which needs heights below 256.
        int[][] frameOf = new int[60][2];
        int x = 0;
        for (int state = 0; state < 60; state++) {
            int width = w;
            int height = h;
            for (int[] size : sized) {
                if (state >= size[0] && state <= size[1]) {
                    width = size[2];
                    height = size[3];
                }
            }
            int found = -1;
            // States of one size share the three frames made for the first of them.
            for (int other = 0; other < state; other++) {
                if (frameOf[other][1] == width * 256 + height) {
                    found = other;
                }
            }
            int plain;
            int hitting;
            if (found >= 0) {
                plain = frameOf[found][0] & 0xFFFF;
                hitting = frameOf[found][0] >> 16;
            } else {
                // Each new size takes the next columns of the 64 x 64 sheet: widths must sum to 64
                // at most and no height may pass 64; the door bank uses 16 + 16 + 8 = 40.
                int body = bank.entry(x, 0, width, height, 1);
                x += width;
                // For w 10, h 24: part and box at -6, -24; the ahead record starts at 5, the
                // behind one at -21.
                int[][] parts = {{body, -width / 2 - 1, -height}};
                int[] box = {-width / 2 - 1, -height, width, height};
                plain = bank.frame(parts, new int[][]{box});
                hitting = bank.frame(parts, new int[][]{box, {width / 2, -height, 16, height}});
                // Made right after the ahead frame, so it is always hitting + 1, which the negated
                // states pick.
                bank.frame(parts, new int[][]{box, {-width / 2 - 16, -height, 16, height}});
            }
            frameOf[state][0] = plain | hitting << 16;
            frameOf[state][1] = width * 256 + height;
            int frame = plain;
            for (int hitState : hitStates) {
                if (hitState == state) {
                    frame = hitting;
                } else if (hitState == -state) {
                    frame = hitting + 1;
                }
            }
            // The jumps end near the top, so that the fall that follows measures its height from there.
            int cells = state == 10 || state == 12 ? 5 : state == 11 ? 3 : 10;
            int[] cellFrames = new int[cells];
            int[] durations = new int[cells];
            for (int i = 0; i < cells; i++) {
                cellFrames[i] = frame;
                durations[i] = 1;
            }
            bank.sequence(cellFrames, durations);
        }
        for (int i = 0; i < paletteCount; i++) {
            // The second palette keeps alpha and only the top bit of each channel: 0xFFE03030
            // becomes 0xFF800000.
            bank.palettes.add(new int[]{0, i == 0 ? color : color & 0xFF808080});
        }
        return bank.toBytes();
    }

    // ---------------------------------------------------------------- tiles and levels

    // Grid values, as Sprite reads them.
    static final int EMPTY = 0;
    static final int DEADLY = 2;
    static final int WALL = 20;
    static final int EDGE = 19;
    static final int UP_1 = 14;
    static final int UP_2 = 15;
    static final int DOWN_1 = 16;
    static final int DOWN_2 = 17;

    /**
     * chunk writes width and height as one byte each, so neither may pass 255; 192 goes out as
     * 0xC0.
     */
    static final int WIDTH = 192;
    static final int HEIGHT = 20;
    // The floor's top row; a sprite standing on it has its feet at y 135.
    static final int FLOOR = 17;
    /**
     * 17 * 8 - 1 = 135, the last pixel row above the floor.
     */
    static final int FEET = FLOOR * 8 - 1;

    /**
     * "/6": four tile banks, front layer A and back layer B for levels 0-2 and 7, then for levels
     * 3-6. A front bank has one 8 x 8 tile per grid kind it shows, a back bank one plain tile.
     */
    static byte[][] tileBanks() throws IOException {
        return new byte[][]{frontTiles(0xFF707070), backTiles(0xFF182848), frontTiles(0xFF706050), backTiles(0xFF281818)};
    }

    static byte[] frontTiles(int color) throws IOException {
        Bank bank = new Bank(40, 8);
        for (int i = 0; i < 5; i++) {
            // Tile i takes colour 1 + i, so front tile 0 is the colour passed in.
            bank.entry(i * 8, 0, 8, 8, 1 + i);
        }
        bank.frame(new int[0][], new int[0][]);
        // Slopes up show color | 0x202020 and slopes down color | 0x404040.
        bank.palettes.add(new int[]{0, color, 0xFFB0B0B0, 0xFFFF2020, color | 0x202020, color | 0x404040});
        return bank.toBytes();
    }

    static byte[] backTiles(int color) throws IOException {
        Bank bank = new Bank(8, 8);
        bank.entry(0, 0, 8, 8, 1);
        bank.frame(new int[0][], new int[0][]);
        bank.palettes.add(new int[]{0, color});
        return bank.toBytes();
    }

    // The front tile that shows a grid value: 0 wall, 1 edge, 2 deadly, 3 and 4 slopes up, 5 down.
    static int frontTile(int value) {
        switch (value) {
            case WALL:
                return 0;
            case EDGE:
                return 1;
            case DEADLY:
                return 2;
            case UP_1:
            case UP_2:
                return 3;
            case DOWN_1:
            case DOWN_2:
                return 4;
            default:
                // Any other value, EMPTY included, gives 255, which front() stores as byte -1.
                return 255;
        }
    }

    /**
     * The one layout every level uses, left to right: the start, a message, the health item, a
     * hazard, a step, a ledge on a wall, a slope, a deadly pit, a checkpoint, a guard, a door
     * pair, a timed door pair, a lever and its gate, a pressure plate, a block and their gate, a
     * rope, a trap, a crumbling floor, a gauge refill, a camera trigger and the exit.
     */
    static byte[] grid() {
        byte[] grid = new byte[WIDTH * HEIGHT];
        // Later calls overwrite earlier ones: the EDGE row, the pit and the gap are cut into walls
        // laid down before.
        fill(grid, 0, FLOOR, WIDTH - 1, HEIGHT - 1, WALL);
        // Two wall columns on each side.
        fill(grid, 0, 0, 1, HEIGHT - 1, WALL);
        fill(grid, WIDTH - 2, 0, WIDTH - 1, HEIGHT - 1, WALL);
        // the step, two tiles high
        fill(grid, 32, FLOOR - 2, 35, FLOOR - 1, WALL);
        // the ledge: a wall five tiles high with a grabbable edge on top
        fill(grid, 44, FLOOR - 5, 47, FLOOR - 1, WALL);
        fill(grid, 44, FLOOR - 5, 47, FLOOR - 5, EDGE);
        // the slope: up two tiles, a flat top, down two tiles
        set(grid, 56, FLOOR - 1, UP_1);
        set(grid, 57, FLOOR - 1, UP_2);
        fill(grid, 58, FLOOR - 1, 59, FLOOR - 1, WALL);
        set(grid, 60, FLOOR - 1, DOWN_1);
        set(grid, 61, FLOOR - 1, DOWN_2);
        // the pit: two columns open to a deadly bottom row
        fill(grid, 68, FLOOR, 69, HEIGHT - 2, EMPTY);
        fill(grid, 68, HEIGHT - 1, 69, HEIGHT - 1, DEADLY);
        // the crumbling floor's gap, one row deep; the floor object fills it while it holds
        fill(grid, 164, FLOOR, 165, FLOOR, EMPTY);
        return grid;
    }

    static void fill(byte[] grid, int left, int top, int right, int bottom, int value) {
        for (int row = top; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                set(grid, col, row, value);
            }
        }
    }

    static void set(byte[] grid, int col, int row, int value) {
        // Row-major: cell (col, row) is col + row * 192, so (4, 17) is 3268.
        grid[col + row * WIDTH] = (byte) value;
    }

    // A tile chunk: width and height bytes, then the cells.
    static byte[] chunk(byte[] cells) {
        byte[] chunk = new byte[cells.length + 2];
        chunk[0] = (byte) WIDTH;
        chunk[1] = (byte) HEIGHT;
        System.arraycopy(cells, 0, chunk, 2, cells.length);
        return chunk;
    }

    static byte[] front(byte[] grid) {
        byte[] front = new byte[grid.length];
        for (int i = 0; i < grid.length; i++) {
            front[i] = (byte) frontTile(grid[i]);
        }
        return front;
    }

    // Kinds, which findSprite links by.
    static final int PLAYER = 1;
    static final int DOOR_A = 10;
    static final int DOOR_B = 11;
    static final int TIMED_C = 12;
    static final int TIMED_D = 13;
    static final int LEVER = 14;
    static final int LEVER_GATE = 15;
    static final int LEVER_EXIT = 16;
    static final int PLATE = 17;
    static final int PLATE_GATE = 18;
    static final int PLATE_EXIT = 19;
    static final int TRAP = 20;

    static int x(int col) {
        // The centre of a tile column: x(4) is 36.
        return col * 8 + 4;
    }

    /**
     * The sprite records: a count byte, then that many little-endian shorts for Sprite(short[]):
     * type, kind, x, y, unused, state, flags, then the type's own fields.
     */
    static byte[] sprites() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record(out, 0, PLAYER, x(4), FEET, 0, 0);
        // a message trigger showing level string 1, one message
        record(out, 6, 2, x(12), FEET, 13, 0, -8, -40, 16, 40, 1, 1);
        record(out, 5, 3, x(16), FEET, 0, 0);
        record(out, 5, 4, x(20), FEET, 1, 0);
        record(out, 8, 5, x(74), FEET, 0, 0);
        record(out, 2, 6, x(82), FEET, 2, 0, 0);
        // door A leads to B and back; the timed doors C and D close the bars while they lead
        record(out, 1, DOOR_A, x(96), FEET, 0, 0, DOOR_B, -1, 0);
        record(out, 1, DOOR_B, x(102), FEET, 0, 0, DOOR_A, -1, 0);
        record(out, 1, TIMED_C, x(108), FEET, 0, 0, TIMED_D, -1, 1);
        record(out, 1, TIMED_D, x(114), FEET, 0, 0, TIMED_C, -1, 1);
        // the lever opens its gate for 100 ticks; the gate leads to the door beyond it
        record(out, 1, LEVER, x(120), FEET, 8, 0, LEVER_GATE, -1, 100);
        record(out, 1, LEVER_GATE, x(124), FEET, 1, 0, LEVER_EXIT, -1, 0);
        record(out, 1, LEVER_EXIT, x(128), FEET, 0, 0, LEVER_GATE, -1, 0);
        // the plate opens its gate while the player or the block rests on it
        record(out, 3, 21, x(130), FEET, 0, 0, 0, 0, -1, -1);
        record(out, 3, PLATE, x(134), FEET, 9, 0, 0, 0, PLATE_GATE, -1);
        record(out, 1, PLATE_GATE, x(138), FEET, 1, 0, PLATE_EXIT, -1, 0);
        record(out, 1, PLATE_EXIT, x(144), FEET, 0, 0, PLATE_GATE, -1, 0);
        record(out, 3, 22, x(150), FEET - 8, 3, 0, 0, 0, -1, -1);
        // the trap hangs over its trigger
        record(out, 4, TRAP, x(157), 40, 0, 0, 0, 0, -1);
        record(out, 6, 23, x(157), FEET, 14, 0, -8, -24, 16, 24, -1, TRAP);
        // 164 * 8 + 8 = 1320, the middle of the gap at columns 164-165; y 143 is the floor row's
        // bottom pixel.
        record(out, 1, 24, 164 * 8 + 8, FLOOR * 8 + 7, 4, 0, -1, -1, 5);
        record(out, 4, 25, x(170), FEET, 7, 0, 0, 0, -1);
        // a camera trigger that holds the player 64 px from the left edge while inside it
        record(out, 38, 26, x(176), FEET, 0, 0, -16, -40, 32, 40, 64, 100, 0, -1);
        // the exit
        record(out, 7, 27, x(186), FEET - 39, 4, 0, -1, -1, 0, 0, 0, 16, 40);
        // Records follow one another with no total count in front.
        return out.toByteArray();
    }

    // The fields leave out the unused fifth short, which is written here as 0.
    static void record(ByteArrayOutputStream out, int... fields) {
        // The count includes the unused short: six fields give 7 shorts.
        out.write(fields.length + 1);
        for (int i = 0; i < fields.length; i++) {
            // Written ahead of field 4, so fields[4] becomes the state: (0, 1, 36, 135, 0, 0)
            // gives 0, 1, 36, 135, 0, 0, 0.
            if (i == 4) {
                writeShort(out, 0);
            }
            // Only the low 16 bits: -1 goes out as 0xFFFF.
            writeShort(out, fields[i] & 0xFFFF);
        }
    }

    /**
     * "/3" holds levels 0-2 and 7 and "/4" levels 3-6: entry 0 the back layer, then for set s
     * entries 1 + 3s sprites, 2 + 3s grid and 3 + 3s front layer.
     */
    static byte[][] levelFile() {
        byte[] grid = grid();
        byte[] back = new byte[grid.length];
        // 1 back layer + 4 sets x 3 entries = 13.
        byte[][] entries = new byte[13][];
        // Every back cell is 0, and all four sets share this one back layer.
        entries[0] = chunk(back);
        for (int set = 0; set < 4; set++) {
            entries[1 + set * 3] = sprites();
            entries[2 + set * 3] = chunk(grid);
            entries[3 + set * 3] = chunk(front(grid));
        }
        return entries;
    }
}
