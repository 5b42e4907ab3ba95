/*
 * Generates every file the game loads as simple synthetic data under OUT. PNGs are encoded by hand
 * as filtered scanlines, a zlib stream and CRC-checked chunks. The binary files use little-endian
 * helpers plus pad, which zero-fills up to fixed offsets so each table starts where the game seeks
 * it. main writes the sounds, D0, the sheets, the backgrounds and tiles, D13 and then the levels,
 * with objects and maps at listed offsets per file.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's placeholder resources into src/main/resources, in the byte layouts the game
 * reads: solid boxes for every image, one-note MIDI sounds, key tables, texts and fourteen short
 * levels. Run from the project root: java tools/Resources.java
 */
public class Resources {
    static final String OUT = "src/main/resources/";
    /**
     * Frame counts for sheets BS0 to BS10; a sheet has 8 frames of 16 pixels per row, so 41 frames
     * need 6 rows, 96 pixels high.
     */
    static final int[] FRAMES = {23, 28, 41, 15, 23, 1, 16, 6, 10, 28, 19};
    /**
     * Fill colour per sheet, by the same index as FRAMES.
     */
    static final int[] SHEET_COLORS = {0x2060E0, 0xE04080, 0xF0C020, 0x40A040, 0x8040C0, 0xC02020,
        0xFFFFFF, 0x20C0C0, 0xF08020, 0x3080F0, 0x806040};
    static final String[] LANGUAGES = {"English", "Deutsch", "Francais", "Espanol", "Italiano"};
    /**
     * Put before every text of the language at the same index, so a loaded language can be told
     * apart.
     */
    static final String[] PREFIX = {"", "DE ", "FR ", "ES ", "IT "};

    public static void main(String[] args) throws Exception {
        sounds();
        d0();
        for (int d = 0; d < FRAMES.length; d++) {
            // Adding 7 before dividing rounds the row count up.
            int rows = (FRAMES[d] + 7) / 8;
            write("Z/BS" + d + ".png", png(128, 16 * rows, SHEET_COLORS[d], 16, null));
        }
        int[] heights = {40, 48, 64, 40, 48};
        int[] backColors = {0x60A060, 0x308030, 0x7090C0, 0x806080, 0x504060};
        for (int n = 1; n <= 5; n++) {
            write("Z/D" + n, png(176, heights[n - 1], backColors[n - 1], 0, null));
        }
        // Tile 0 is never shown; 1 ground top, 2 ground fill, 3 wall.
        int[] tiles = {0xFF00FF, 0x40C040, 0x906030, 0x808080};
        // D6 to D8 hold the four 16-pixel tiles side by side, coloured from tiles by x / 16.
        for (int n = 6; n <= 8; n++) {
            write("Z/D" + n, png(64, 16, 0, 16, tiles));
        }
        d13();
        levels();
    }

    static void write(String name, byte[] data) throws Exception {
        File file = new File(OUT + name);
        // Missing directories below OUT are created first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    /**
     * Only the low 16 bits are written, low byte first.
     */
    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }

    static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v);
        le16(out, v >> 16);
    }

    /**
     * Fills with zeros up to an absolute offset; if out is already at or past it, nothing is
     * written.
     */
    static void pad(ByteArrayOutputStream out, int size) {
        while (out.size() < size) {
            out.write(0);
        }
    }

    /** An RGB PNG filled with boxes of size box (or one box when 0), each with a dark border. */
    static byte[] png(int w, int h, int color, int box, int[] boxColors) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter byte 0 (none), followed by 3 bytes per pixel.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                // With boxColors, the box column x / box picks the colour, so box must then be
                // nonzero.
                int c = boxColors == null ? color : boxColors[x / box];
                // Pixels on the first or last row or column of a box are darkened by halving each
                // channel. The 0x7F7F7F mask keeps bits from crossing into the next channel, so
                // 0x40C040 becomes 0x206020.
                boolean edge = box > 0 && (x % box == 0 || y % box == 0 || x % box == box - 1 || y % box == box - 1);
                if (edge) {
                    c = (c >> 1) & 0x7F7F7F;
                }
                // ByteArrayOutputStream.write keeps only the low 8 bits, so c >> 16 yields red.
                raw.write(c >> 16);
                raw.write((c >> 8) & 0xFF);
                raw.write(c & 0xFF);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // DeflaterOutputStream produces the zlib stream that an IDAT chunk holds.
        DeflaterOutputStream deflater = new DeflaterOutputStream(zipped);
        deflater.write(raw.toByteArray());
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        be32(header, w);
        be32(header, h);
        // Bit depth 8, colour type 2 (RGB), then compression, filter and interlace methods all 0.
        header.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", zipped.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void be32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    /**
     * A chunk is length, type, data, and a CRC-32 computed over type and data only.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        be32(out, data.length);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.write(type.getBytes("ISO-8859-1"));
        out.write(data);
        be32(out, (int) crc.getValue());
    }

    /** SB: banks 0 (sound 0) and 1 (sounds 1, 2); S0: three one-note MIDI files of 34 bytes. */
    static void sounds() throws Exception {
        // SB holds a byte 2, a 16-bit 9 and nine bytes, then a byte 3 with three zero bytes. Next
        // come each sound's offset and length in S0, and a closing 0.
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        sb.write(2);
        le16(sb, 9);
        sb.write(new byte[] {4, 0, 6, 0, 1, 0, 2, 1, 2});
        sb.write(3);
        sb.write(new byte[3]);
        ByteArrayOutputStream s0 = new ByteArrayOutputStream();
        int[] notes = {72, 48, 84};
        for (int id = 0; id < 3; id++) {
            // Each sound's offset is S0's size before it is appended, so 0, 34 and 68.
            le16(sb, s0.size());
            le16(sb, 34);
            // A format-0 MIDI file with one track and 96 ticks per quarter. The 12-byte track
            // holds note on, note off 96 ticks later, and end of track, so 14 + 8 + 12 = 34 bytes.
            s0.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
                'M', 'T', 'r', 'k', 0, 0, 0, 12,
                0, (byte) 0x90, (byte) notes[id], 0x40, 0x60, (byte) 0x80, (byte) notes[id], 0x40,
                0, (byte) 0xFF, 0x2F, 0});
        }
        sb.write(0);
        write("game2/SB", sb.toByteArray());
        write("game2/S0", s0.toByteArray());
    }

    /** D0: frame counts, 16x16 frame records, then the menu, game and name-entry key tables. */
    static void d0() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The 16-bit frame counts start at byte 656.
        pad(out, 656);
        for (int d = 0; d < FRAMES.length; d++) {
            le16(out, FRAMES[d]);
        }
        for (int d = 0; d < FRAMES.length; d++) {
            for (int k = 0; k < FRAMES[d]; k++) {
                // Game sprites stand on their point, UI sprites are centred on it; the HUD and
                // panel icons of sheet 2 (3..8, 11) hang from it, the shot (9) is centred.
                boolean hud = d == 2 && (k >= 3 && k <= 8 || k == 11);
                // Each frame record has six 16-bit values: x and y in the sheet, width, height and
                // two anchor offsets. Frame 10, for example, sits at (32, 16).
                le16(out, 16 * (k % 8));
                le16(out, 16 * (k / 8));
                le16(out, 16);
                le16(out, 16);
                le16(out, hud ? 0 : 8);
                le16(out, hud ? 0 : d >= 6 && d <= 8 || d == 2 && k == 9 ? 8 : 16);
            }
        }
        // The 210 frame records end at byte 3198, so 24 zeros lead to the key tables at 3222.
        pad(out, 3222);
        // Key indices: 0-9 digits, 15/16 soft keys, 14 clear, 18-21 raw arrows up/down/left/right,
        // 23-26 game actions up/down/left/right, 27 fire.
        int[] menu = new int[35];
        // Up, down, left and right give 4, 8, 1 and 2 from the raw arrow, the game action and
        // digits 2, 8, 4 and 6. Fire, soft key 15 and 5 give 0x10; soft key 16 and clear give
        // 0x80.
        menu[18] = menu[23] = menu[2] = 4;
        menu[19] = menu[24] = menu[8] = 8;
        menu[20] = menu[25] = menu[4] = 1;
        menu[21] = menu[26] = menu[6] = 2;
        menu[27] = menu[15] = menu[5] = 0x10;
        menu[16] = menu[14] = 0x80;
        int[] name = (int[]) menu.clone();
        // In name entry every digit gives 0x100 instead, so 2, 4, 5, 6 and 8 lose their menu
        // meanings.
        for (int i = 0; i < 10; i++) {
            name[i] = 0x100;
        }
        int[][] tables = {menu, menu, name};
        for (int t = 0; t < 3; t++) {
            for (int i = 0; i < 35; i++) {
                le32(out, tables[t][i]);
            }
        }
        write("game2/D0", out.toByteArray());
    }

    static final String[][] BLOCKS = {
        {"Pause", "Start", "Menu", "Select", "Back"},
        {"Play", "Help", "Options", "Exit", "Controls", "Goal", "Language", "Sound",
            "World 1 - Level &1", "World 2 - Level &1", "World 3 - Level &1", "Select a level", "About", "&1",
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", "0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6",
            "PQRS7", "TUV8", "WXYZ9", "&2", "&3", "&4", "Enable sound?", "&5", "No", "Yes",
            "Continue", "New game", "This level is locked.",
            "Walk with left and right, jump with up, fire with select, pause with back.",
            "Level complete!", "Collect coins and gems and reach the exit.", "You finished the game!",
            "&1", "Sound off", "Sound on", "A MIDP 2.0 platform game."},
        {"Continue", "Quit level", "Game over"},
        {"World 2: a new hero takes over.", "World 3: a new hero takes over.", "Level 13 is open!",
            "Find all twelve gems to open level 13."},
        {"Three friends set out to cross the three worlds."},
        {"Jump on the flyer or walk past it."},
        {"Coins: eleven give a life."},
        {"Gems open the last level."},
        {"A new world, a new hero."},
        {"The last world."},
        {"The last level."}};

    /** D13: hit shapes, language names, text blocks per language, text index and menu groups. */
    static void d13() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fifteen identical 4-byte hit shapes.
        for (int s = 0; s < 15; s++) {
            out.write(new byte[] {-8, -16, 16, 16});
        }
        for (int l = 0; l < 5; l++) {
            // Each language name ends with a 0 byte.
            out.write(LANGUAGES[l].getBytes("ISO-8859-1"));
            out.write(0);
        }
        int[][] offsets = new int[BLOCKS.length][5];
        // All blocks of one language are written together, then the next language, and
        // offsets[b][l] records where each block starts.
        for (int l = 0; l < 5; l++) {
            for (int b = 0; b < BLOCKS.length; b++) {
                offsets[b][l] = out.size();
                for (int i = 0; i < BLOCKS[b].length; i++) {
                    // The name-entry character sets (1:14..1:24) are the same in every language.
                    boolean chars = b == 1 && i >= 14 && i <= 24;
                    // A line's bytes are its language prefix plus its text and a 0, so Select in
                    // language 1 is stored as DE Select.
                    out.write(((chars ? "" : PREFIX[l]) + BLOCKS[b][i]).getBytes("ISO-8859-1"));
                    out.write(0);
                }
            }
        }
        // The text data must end before byte 12645.
        pad(out, 12645);
        out.write(13);
        for (int b = 0; b < BLOCKS.length; b++) {
            // Each block gets its line count, then for each language a byte 13 and the block's
            // 16-bit start.
            out.write(BLOCKS[b].length);
            for (int l = 0; l < 5; l++) {
                out.write(13);
                le16(out, offsets[b][l]);
            }
        }
        // Entries are (block << 10) | line.
        int[][] groups = {
            {1024, 1025, 1026, 1027}, {1028, 1029}, {1030, 1031, 1036}, {1054, 1055}, {1056, 1057},
            {1058}, {4096}, {1059}, {1061}, {1066}, {1064, 1065}, {2048, 2049}, {2050},
            {1037, 1049, 1050, 1051, 1053}};
        for (int g = 0; g < groups.length; g++) {
            le16(out, groups[g].length);
            for (int i = 0; i < groups[g].length; i++) {
                le16(out, groups[g][i]);
            }
        }
        write("game2/D13", out.toByteArray());
    }

    /** D6..D8 tiles, D9..D12 objects and maps at the offsets the game reads them from. */
    static void levels() throws Exception {
        // Shared tile data: a byte 3 and three 16-byte blocks of 4x4 tile indices (empty, ground
        // top over fill, and a right-hand wall column), then a byte 4 and four more bytes.
        ByteArrayOutputStream tiles = new ByteArrayOutputStream();
        tiles.write(3);
        tiles.write(new byte[16]);
        tiles.write(new byte[] {1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2});
        tiles.write(new byte[] {0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3, 0, 0, 0, 3});
        tiles.write(4);
        tiles.write(new byte[] {0, 1, 1, 8});
        // The same bytes go to a different offset in each of D6 to D8.
        int[] tileOffsets = {9036, 7925, 8211};
        for (int n = 0; n < 3; n++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pad(out, tileOffsets[n]);
            out.write(tiles.toByteArray());
            write("game2/D" + (6 + n), out.toByteArray());
        }
        // Per file: object and map offsets of its levels, in order.
        int[][] files = {{0, 250, 360, 762, 904, 1602, 1808, 2718}, {0, 294, 512, 950, 1216, 1816, 2130, 2906},
            {0, 414, 691, 1445, 1951, 2879, 3361, 4373}, {0, 150, 192, 586}};
        // Levels are numbered across files, so D9 holds 1 to 4, D10 5 to 8, D11 9 to 12, and D12
        // 13 and 14.
        int level = 1;
        for (int f = 0; f < files.length; f++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < files[f].length; i += 2) {
                // Each listed offset must be at or past what is already written, since pad never
                // moves backwards.
                pad(out, files[f][i]);
                out.write(objects(level++));
                pad(out, files[f][i + 1]);
                // 8 x 4 blocks: air with the wall column at the right, then a floor row.
                out.write(new byte[] {8, 4, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 2,
                    0, 0, 0, 0, 0, 0, 0, 2, 1, 1, 1, 1, 1, 1, 1, 1});
            }
            write("game2/D" + (9 + f), out.toByteArray());
        }
    }

    static byte[] objects(int level) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        int n = 0;
        // Object 0 (type -1) sits where the player appears, at x 32; every object call writes 12
        // bytes and adds 1 to n.
        n += object(list, 32, 192, -1, 2);
        n += object(list, 100, 192, 0x20015, 2);
        n += object(list, 130, 192, 0x20015, 2);
        n += object(list, 160, 192, 0x20010, 2);
        n += object(list, 220, 188, 0x2000C, 2);
        // patroller is 5, the index of whichever object is written next.
        int patroller = n;
        if (level == 3) {
            n += object(list, 250, 192, 0x30005, 2);
        } else if (level == 7) {
            n += object(list, 250, 192, 0xA0000, 1);
        } else if (level == 11) {
            n += object(list, 250, 192, 0x40010, 2);
        }
        if (level <= 12) {
            n += object(list, 280, 176, 0x20027, 2);
        }
        // The exit floats above the floor, so it takes a jump and the player can walk on to the wall.
        n += object(list, 400, 120, 0x20028, 2);
        boolean message = level == 1 || level == 2 || level == 3 || level == 5 || level == 9 || level == 13;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header: the object count, then two zero words.
        le16(out, n);
        le16(out, 0);
        le16(out, 0);
        out.write(list.toByteArray(), 0, list.size());
        // Item count: the checkpoint, plus the trigger on message levels.
        le16(out, message ? 2 : 1);
        // Item 0 is a checkpoint (type 1 = index + 1) on the floor, respawning at (x, y + h).
        item(out, 300, 152, 20, 40, 1, 0xFF);
        if (message) {
            // A trigger (type 14) showing message 1 of the level, once per save game (bit by level).
            int bit = level == 13 ? 5 : level == 9 ? 4 : level == 5 ? 3 : level - 1;
            item(out, 320, 130, 30, 60, 14, 0x10 | bit);
        }
        // One patrol entry: the patroller's index and the x range 230 to 330.
        le16(out, 1);
        le16(out, patroller);
        le16(out, 230);
        le16(out, 330);
        return out.toByteArray();
    }

    static int object(ByteArrayOutputStream out, int x, int y, int type, int shape) {
        le16(out, x);
        le16(out, y);
        // The type's low byte goes to byte 2 and bits 16 to 23 to byte 7, so 0x2000C gives 0x0C
        // and 0x02, and -1 gives 0xFF and 0.
        byte[] bytes = {0, 0, (byte) type, 0, 0, 0, (byte) shape, (byte) (type == -1 ? 0 : type >> 16)};
        out.write(bytes, 0, 8);
        return 1;
    }

    static void item(ByteArrayOutputStream out, int x, int y, int w, int h, int type, int packed) {
        le16(out, x);
        le16(out, y);
        // Width, height, type and packed each keep only their low byte.
        byte[] bytes = {(byte) w, (byte) h, (byte) type, (byte) packed};
        out.write(bytes, 0, 4);
    }
}
