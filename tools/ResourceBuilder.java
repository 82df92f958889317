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
        writeArchive(new File(out, "1"), new byte[][]{font(), uiSheet(), playerBank()});
        writeArchive(new File(out, "5"), stringTables());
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
        int header = 6 + 4 * (entries.length + 1);
        int[] offsets = new int[entries.length + 1];
        for (int i = 0; i < entries.length; i++) {
            offsets[i] = header + body.size();
            body.write(0);
            body.write(entries[i]);
        }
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
        out.write(value & 255);
        out.write(value >> 8 & 255);
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        writeShort(out, value & 0xFFFF);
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

    static byte[][] stringTables() throws IOException {
        byte[][] tables = new byte[9][];
        tables[0] = stringTable(TABLE_0);
        for (int level = 0; level < 8; level++) {
            tables[1 + level] = stringTable(levelStrings(level));
        }
        return tables;
    }

    static String[] levelStrings(int level) {
        return new String[]{LEVEL_TITLES[level]};
    }

    // Six bytes the reader skips, a big-endian count, then the strings as writeUTF.
    static byte[] stringTable(String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[6]);
        out.writeShort(strings.length);
        for (String text : strings) {
            out.writeUTF(text);
        }
        out.close();
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    static byte[][] sounds() {
        byte[][] clips = new byte[11][];
        for (int i = 0; i < clips.length; i++) {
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
            entries.add(new int[]{x, y, w, h});
            return entries.size() - 1;
        }

        // A frame of the given parts ({entry, x, y} each) and boxes ({x, y, w, h} each).
        int frame(int[][] frameParts, int[][] frameBoxes) {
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
            sequences.add(new int[]{cellFrames.length, cells.size()});
            for (int i = 0; i < cellFrames.length; i++) {
                cells.add(new int[]{cellFrames[i], durations[i]});
            }
        }

        byte[] toBytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int flags = 0x01 | 0x02 | 0x100 | 0x20000000;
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
                out.write(p[0] & 255);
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
                out.write(f[0]);
                out.write(0);
                writeShort(out, f[1]);
                out.write(f[2]);
            }
            if (!sequences.isEmpty()) {
                writeShort(out, cells.size());
                for (int[] c : cells) {
                    out.write(c[0] & 255);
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
            writeShort(out, png.length);
            out.write(png);
            int colors = palettes.get(0).length;
            out.write(palettes.size());
            out.write(colors & 255);
            for (int[] palette : palettes) {
                byte[] rgb = new byte[colors * 3];
                byte[] alpha = new byte[colors];
                for (int i = 0; i < colors; i++) {
                    rgb[i * 3] = (byte) (palette[i] >> 16);
                    rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
                    rgb[i * 3 + 2] = (byte) palette[i];
                    alpha[i] = (byte) (palette[i] >>> 24);
                }
                out.write(rgb);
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
            ihdr.write(new byte[]{8, 3, 0, 0, 0});
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "PLTE", new byte[colors * 3]);
            chunk(out, "tRNS", new byte[colors]);
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (byte[] row : pixels) {
                raw.write(0);
                raw.write(row);
            }
            byte[] rows = raw.toByteArray();
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            idat.write(0x78);
            idat.write(0x01);
            idat.write(1);
            writeShort(idat, rows.length);
            writeShort(idat, ~rows.length & 0xFFFF);
            idat.write(rows);
            long s1 = 1;
            long s2 = 0;
            for (byte b : rows) {
                s1 = (s1 + (b & 255)) % 65521;
                s2 = (s2 + s1) % 65521;
            }
            writeBigInt(idat, (int) (s2 << 16 | s1));
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        }
    }

    static void writeBigInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 255);
        out.write(value >>> 8 & 255);
        out.write(value & 255);
    }

    static void writeCrc(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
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
        bank.entry(0, 0, 1, 1, 0);
        bank.entry(0, 0, 3, 7, 0);
        int[][] parts = new int[FONT_CHARS.length()][];
        parts[0] = new int[]{0, 1, 0};
        for (int i = 1; i < FONT_CHARS.length(); i++) {
            String[] rows = glyph(FONT_CHARS.charAt(i));
            int x = (i % 21) * 6;
            int y = (i / 21) * 8;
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
        bank.palettes.add(new int[]{0, 0xFFFFFFFF});
        bank.palettes.add(new int[]{0, 0xFFFFE040});
        return bank.toBytes();
    }

    // Frame 0 the HUD drawn at 0,0, frame 1 the gauge drawn at 115,80, frame 2 the blinking mark drawn at 4,156.
    static byte[] uiSheet() throws IOException {
        Bank bank = new Bank(24, 52);
        int hud = bank.entry(0, 0, 12, 8, 1);
        int gauge = bank.entry(12, 0, 4, 52, 2);
        int mark = bank.entry(16, 0, 5, 5, 3);
        bank.frame(new int[][]{{hud, 3, 2}}, new int[0][]);
        bank.frame(new int[][]{{gauge, 0, -52}}, new int[0][]);
        bank.frame(new int[][]{{mark, 0, -6}}, new int[0][]);
        bank.palettes.add(new int[]{0, 0xFFA0A0A0, 0xFF404040, 0xFFFFFFFF});
        return bank.toBytes();
    }

    // ---------------------------------------------------------------- actors

    static byte[] playerBank() throws IOException {
        return actorBank(60, new int[0], 0xFF3060FF, 12, 24, 1);
    }

    /**
     * A bank with one ten-cell sequence per state: every cell shows a box of w x h with its origin
     * at the feet, centred. The states listed in hitStates use a frame whose second record is a
     * hit box reaching 16 px ahead. Palette count gives the number of palette records.
     */
    static byte[] actorBank(int states, int[] hitStates, int color, int w, int h, int paletteCount) throws IOException {
        Bank bank = new Bank(w, h);
        int body = bank.entry(0, 0, w, h, 1);
        int plain = bank.frame(new int[][]{{body, -w / 2, -h}}, new int[][]{{-w / 2, -h, w, h}});
        int hitting = bank.frame(new int[][]{{body, -w / 2, -h}}, new int[][]{{-w / 2, -h, w, h}, {w / 2, -h, 16, h}});
        for (int state = 0; state < states; state++) {
            int frame = plain;
            for (int hitState : hitStates) {
                if (hitState == state) {
                    frame = hitting;
                }
            }
            int[] cellFrames = new int[10];
            int[] durations = new int[10];
            for (int i = 0; i < 10; i++) {
                cellFrames[i] = frame;
                durations[i] = 1;
            }
            bank.sequence(cellFrames, durations);
        }
        for (int i = 0; i < paletteCount; i++) {
            bank.palettes.add(new int[]{0, color ^ i * 0x00303030});
        }
        return bank.toBytes();
    }
}
