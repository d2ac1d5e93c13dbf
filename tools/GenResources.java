import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources into src/main/resources: sprite sets 0-5 (N.png and N.bin
 * as GameScreen.loadSpriteSet and Frame.read read them), levels 0 and 1 (N.lvl.bin as
 * GameScreen.loadLevel reads them), backgrounds, screen images and silent sounds. Every picture is a
 * flat-coloured box with a 1px darker border. Run from the project root: java tools/GenResources.java
 */
public class GenResources {
    static final Path OUT = Path.of("src/main/resources");

    /** A frame: anchor (attach point) and its steps; a step is a list of parts {dx, dy, w, h, rgb}. */
    record Fr(int ax, int ay, int[][][] steps) {}

    static TreeMap<Integer, Fr> set = new TreeMap<>();

    static int[] at(int dx, int dy, int w, int h, int c) { return new int[] {dx, dy, w, h, c}; }
    static int[] tl(int w, int h, int c) { return at(0, 0, w, h, c); }        // anchor top-left
    static int[] bc(int w, int h, int c) { return at(-w / 2, -h, w, h, c); }  // anchor bottom-centre
    static int[] cc(int w, int h, int c) { return at(-w / 2, -h / 2, w, h, c); } // anchor centre

    /** One-step frame made of parts. */
    static void f(int i, int ax, int ay, int[]... parts) { set.put(i, new Fr(ax, ay, new int[][][] {parts})); }

    /** Animation with one part per step. */
    static void a(int i, int ax, int ay, int[]... steps) {
        int[][][] s = new int[steps.length][][];
        for (int k = 0; k < s.length; k++) s[k] = new int[][] {steps[k]};
        set.put(i, new Fr(ax, ay, s));
    }

    /** Animation with several parts per step. */
    static void m(int i, int ax, int ay, int[][]... steps) { set.put(i, new Fr(ax, ay, steps)); }

    /** Actor direction steps: 0 left, 2 up, 4 right, 6 down, odd ones the diagonals. */
    static final int[][] DIRS = {{-1, 0}, {-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}};

    /** A body plus a 3x3 muzzle len pixels from the pivot toward dir; the attach point is 3 further. */
    static void gun(int i, int[] body, int px, int py, int len, int dir) {
        int[] d = DIRS[dir];
        f(i, px + d[0] * (len + 3), py + d[1] * (len + 3), body,
                at(px + d[0] * len - 1, py + d[1] * len - 1, 3, 3, body[4]));
    }

    // ---- sprite set 0: actors, player, effects, HUD ----
    static void set0() {
        int wreck = 0x4A4A4A, flash = 0xFFF080, boom = 0xFF7020, fire = 0xE03000, dead = 0xA02020;
        f(0, 0, 0, cc(10, 10, 0xFFC800));                       // kind 20 fuel pickup
        f(1, 0, 0, cc(10, 10, 0x8080FF));                       // kind 21 bomb pickup
        int[] tank = bc(24, 10, 0x6B6B2A);                      // kind 2 tank, poses by dir 0-4
        for (int d = 0; d < 5; d++) gun(2 + d, tank, 0, -10, 6, d);
        for (int i = 7; i <= 11; i++) gun(i, tank, 0, -10, 6, 0); // 11 start pose, 7-10 unused
        f(12, 0, 0, bc(24, 5, wreck));
        int[] turret = bc(12, 8, 0x8A6A40);                     // kind 8 gun, poses by dir 0-4
        for (int d = 0; d < 5; d++) gun(13 + d, turret, 0, -8, 5, d);
        f(18, 0, 0, bc(12, 4, wreck));
        f(19, 0, 0, cc(4, 6, 0x202020));                        // bomb (kinds 26, 27)
        f(20, 0, 0, cc(3, 3, 0xFFFF40));                        // shot (kind 25)
        a(21, 0, 0, cc(5, 5, flash), cc(7, 7, flash), cc(3, 3, flash)); // shot impact
        a(22, 0, 0, cc(8, 8, boom), cc(14, 14, boom), cc(20, 20, boom), cc(12, 12, boom)); // air blast
        a(23, 0, 0, bc(10, 8, fire), bc(16, 14, fire), bc(22, 22, fire), bc(26, 26, fire), bc(16, 12, fire));
        int nuke = 0xFF40FF;                                    // kind 3 missile in the water
        f(24, 0, 0, bc(6, 20, nuke));
        m(25, 0, 0, new int[][] {bc(6, 20, nuke), at(-2, 0, 4, 6, nuke)}, new int[][] {bc(6, 20, nuke), at(-2, 0, 4, 3, nuke)});
        f(26, 0, 0, bc(10, 10, 0x303070));                      // kind 9 mine, resting / jumping
        f(27, 0, 0, bc(10, 10, 0x5050B0));
        int[] rocketDir = {2, 3, 4, 5, 6, 7, 0, 1};             // 28-35: rockets (kinds 28, 29)
        for (int k = 0; k < 8; k++) {
            int d = rocketDir[k] % 4;
            f(28 + k, 0, 0, d == 0 ? cc(8, 3, 0xFF8020) : d == 2 ? cc(3, 8, 0xFF8020) : cc(5, 5, 0xFF8020));
        }
        a(36, 0, 0, bc(8, 4, 0xA0E0FF), bc(14, 8, 0xA0E0FF), bc(10, 5, 0xA0E0FF), bc(6, 3, 0xA0E0FF)); // splash
        for (int k = 0; k < 3; k++) f(37 + k, 0, 0, tl(40 - 10 * k, 12 - 2 * k, 0xF4F4F4)); // clouds
        int[] launcher = bc(20, 10, 0x708090);                  // kind 13: 40-42 dir 0-2, 46 dir 3, 45 dir 4
        int[] l13 = {0, 1, 2, 0, 0, 4, 3, 4, 4, 4};
        for (int k = 0; k < 10; k++) gun(40 + k, launcher, 0, -10, 6, l13[k]);
        f(50, 0, 0, bc(20, 5, wreck));
        f(52, 0, 0, bc(32, 20, 0xA08060));                      // kind 4 barracks
        f(53, 0, 0, bc(32, 8, wreck));
        int[] s10 = bc(6, 12, 0x3F6030);                        // kind 10 soldier
        f(54, 0, -9, s10); // idle right, 55 idle left
        f(55, 0, -9, s10);
        int[] aim10 = {3, 1, 2, 4, 0};                          // 56-60
        for (int k = 0; k < 5; k++) gun(56 + k, s10, 0, -9, 4, aim10[k]);
        int[] heli = {0x40C040, 0x50D050, 0x38A838, 0x707030};  // 61 level, 62 forward, 63 back, 64 falling
        for (int k = 0; k < 4; k++) {
            int c = heli[k];
            m(61 + k, 24, 12, new int[][] {at(2, 0, 28, 2, c), at(0, 3, 32, 13, c)},
                    new int[][] {at(8, 0, 16, 2, c), at(0, 3, 32, 13, c)});
        }
        int g = 0x383838;                                       // cannons; the anchor is the muzzle
        int[] muzzleY = {13, 14, 12};
        for (int k = 0; k < 3; k++) {
            m(65 + k, 34, muzzleY[k], new int[][] {at(26, 12, 8, 3, g)}, new int[][] {at(24, 12, 8, 3, g)});
            m(68 + k, 34, 12, new int[][] {at(26, 9, 8, 2, g), at(26, 14, 8, 2, g)},
                    new int[][] {at(24, 9, 8, 2, g), at(24, 14, 8, 2, g)});
            m(71 + k, 30, 20, new int[][] {at(24, 14, 5, 5, g)}, new int[][] {at(23, 13, 5, 5, g)});
        }
        int[] b12 = cc(14, 10, 0x9040A0);                       // kind 12 hanging gun: idle 75-79, firing 80-84
        int[] d12 = {0, 7, 6, 5, 4};
        for (int k = 0; k < 5; k++) {
            gun(75 + k, b12, 0, 0, 7, d12[k]);
            Fr idle = set.get(75 + k);
            int[] d = DIRS[d12[k]];
            m(80 + k, idle.ax(), idle.ay(), new int[][] {b12, at(d[0] * 7 - 2, d[1] * 7 - 2, 5, 5, b12[4])}, idle.steps()[0]);
        }
        f(85, 0, 0, cc(14, 6, wreck));
        int sub = 0x303030;                                     // kind 7 submarine
        f(86, 0, -16, at(-12, -8, 24, 8, sub), at(-3, -16, 6, 8, sub));
        a(87, 0, 0, cc(4, 4, flash), cc(2, 2, flash));
        a(88, 0, 0, bc(12, 10, boom), bc(18, 16, boom), bc(24, 20, boom), bc(14, 10, boom));
        int[] s5 = bc(6, 12, 0x8A6030);                         // kind 5 soldier: aim 89-93, idle 94-95, walk 96-97
        int[] aim5 = {4, 3, 2, 1, 0};
        for (int k = 0; k < 5; k++) gun(89 + k, s5, 0, -9, 4, aim5[k]);
        for (int k = 94; k < 98; k++) a(k, 0, -9, s5, bc(6, k < 96 ? 12 : 11, s5[4]));
        a(98, 0, 0, bc(6, 12, dead), bc(10, 6, dead), bc(12, 3, dead)); // soldier deaths
        a(99, 0, 0, bc(6, 10, dead), bc(8, 5, dead), bc(12, 2, dead));
        a(100, 0, 0, cc(3, 5, flash), cc(3, 3, flash));         // kind 1 muzzle flash
        int[][] jeep = {bc(20, 10, 0xC0A000), at(-1, -14, 3, 4, 0xC0A000)};
        for (int k = 101; k < 103; k++) m(k, 0, -15, jeep);     // kind 1 AA jeep right / left
        f(103, 0, 0, bc(20, 5, wreck));
        int[] b11 = bc(16, 12, 0x4080A0);                       // kind 11 gun, poses by dir 0-4
        for (int d = 0; d < 5; d++) gun(104 + d, b11, 0, -12, 6, d);
        f(109, 0, 0, bc(16, 5, wreck));
        f(110, -14, 0, cc(24, 10, 0xC04040));                   // kind 6 plane, falling, flash, marker
        a(111, 0, 0, cc(24, 10, 0x702020), cc(22, 12, 0x702020));
        a(112, 0, 0, cc(4, 4, flash), cc(2, 2, flash));
        f(113, 0, 0, bc(24, 28, 0xB0B0B0));                     // kind 14 building
        f(114, 0, 0, bc(24, 10, wreck));
        a(115, 0, 0, tl(6, 6, 0xFF2020), tl(4, 4, 0xFF2020));
        f(121, 0, 0, at(0, -12, 10, 12, 0x00C0C0));             // kind 15 (left edge at the anchor)
        f(122, 0, 0, bc(40, 16, 0x2040FF));                     // kind 16, and 124 once boarded
        f(124, 0, 0, bc(40, 16, 0x60A0FF));
        f(125, 0, 0, tl(10, 10, 0xC0C0C0));                     // pause icon
        f(126, 0, 0, tl(12, 8, nuke));                          // super bomb owned
        f(127, 0, 0, tl(60, 5, 0x40C0FF));                      // fuel bar
        f(128, 0, 0, tl(64, 4, 0x40FF40));                      // health bar
        f(129, 0, 0, tl(240, 48, 0x303848));                    // bottom bar and side (touch HUD)
        f(130, 0, 0, tl(8, 48, 0x252A35));
        f(131, 0, 0, tl(80, 18, 0x303848));                     // top score bar
        f(132, 0, 0, tl(240, 40, 0x303848));                    // bottom bar and side (radar HUD)
        f(133, 0, 0, tl(8, 40, 0x252A35));
        a(134, 0, 0, tl(56, 20, 0x505868), tl(56, 20, 0x8090A0)); // missile, bomb, super bomb icons
        a(135, 0, 0, tl(56, 20, 0x505868), tl(56, 20, 0x8090A0));
        a(136, 0, 0, tl(40, 20, 0x505868), tl(40, 20, 0x8090A0));
    }

    // ---- sprite set 1: shop helicopter and its parts, price bar ----
    static void set1() {
        f(0, 0, 0, at(-60, -24, 120, 48, 0x3C7A3C));            // helicopter, anchored at its centre
        a(1, 0, 0, at(30, -20, 12, 8, 0xC0C0C0), at(32, -20, 8, 8, 0xC0C0C0)); // radar
        a(2, 0, 0, at(-56, -30, 112, 3, 0x202020), at(-36, -30, 72, 3, 0x202020)); // rotor
        f(3, 0, 0, at(-20, 24, 16, 6, 0x8080FF));               // extra bombs
        f(4, 0, 0, at(-50, 4, 20, 10, 0xFFC800));               // extra fuel
        f(5, 0, 0, at(-8, 14, 16, 8, 0xFF40FF));                // super bomb
        f(6, 0, 0, at(48, 16, 10, 10, 0x383838));               // 45 degree cannon
        f(7, 0, 0, at(50, 10, 18, 4, 0x383838));                // cannon, second barrel
        f(8, 0, 0, at(50, 16, 18, 4, 0x383838));
        f(9, 0, 0, at(4, 24, 16, 6, 0x8080FF));                 // extra bombs, second rack
        f(10, 0, 0, at(20, -16, 30, 16, 0x80C0E0));             // cockpit, always drawn
        f(11, 0, 0, at(-40, -20, 40, 6, 0x909090));             // armor 1, armor 2
        f(12, 0, 0, at(-40, -20, 40, 12, 0x909090));
        f(13, 0, 0, at(-30, 14, 24, 5, 0xFF8020));              // missiles, homing missiles
        f(14, 0, 0, at(-30, 14, 24, 5, 0xFF2060));
        f(15, 0, 0, tl(240, 48, 0x303848));                     // price bar and its side filler
        f(16, 0, 0, tl(8, 48, 0x252A35));
    }

    /** A set of top-left anchored boxes; sizes {w, h} with one colour each. */
    static void boxes(int[][] sizes, int[] colours) {
        for (int i = 0; i < sizes.length; i++) f(i, 0, 0, tl(sizes[i][0], sizes[i][1], colours[i]));
    }

    /** Tile set: frame 0 the water (2 steps), frame 2 animated when sky is set. */
    static void tiles(int water, int[] solid, int[] sky) {
        a(0, 0, 0, tl(24, 24, water), tl(24, 24, water + 0x080808));
        for (int i = 0; i < solid.length; i++) f(i + 1, 0, 0, tl(24, 24, solid[i]));
        if (sky != null) a(2, 0, 0, tl(24, 24, sky[0]), tl(24, 24, sky[1]), tl(24, 24, sky[2]));
    }

    static int argb(int c) { return (c >>> 24) == 0 ? c | 0xFF000000 : c; }

    static int darker(int c) {
        int r = (c >> 16 & 255) * 7 / 10, g = (c >> 8 & 255) * 7 / 10, b = (c & 255) * 7 / 10;
        return (c & 0xFF000000) | r << 16 | g << 8 | b;
    }

    static void fillBox(BufferedImage img, int x, int y, int w, int h, int c) {
        c = argb(c);
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++)
                img.setRGB(x + i, y + j, w >= 4 && h >= 4 && (i == 0 || j == 0 || i == w - 1 || j == h - 1) ? darker(c) : c);
    }

    /** Writes the current set as N.png (shelf-packed boxes, shared by size and colour) and N.bin. */
    static void writeSet(int n) throws IOException {
        Map<List<Integer>, Integer> rects = new LinkedHashMap<>();
        int count = set.lastKey() + 1;
        for (int i = 0; i < count; i++) {
            if (!set.containsKey(i)) f(i, 0, 0, tl(4, 4, 0x808080)); // unused index
            for (int[][] step : set.get(i).steps())
                for (int[] p : step) rects.putIfAbsent(List.of(p[2], p[3], p[4]), rects.size());
        }
        List<int[]> pos = new ArrayList<>();
        int x = 0, y = 0, rowH = 0;
        for (List<Integer> r : rects.keySet()) {
            if (x + r.get(0) > 256) { x = 0; y += rowH; rowH = 0; }
            pos.add(new int[] {x, y});
            x += r.get(0);
            rowH = Math.max(rowH, r.get(1));
        }
        BufferedImage img = new BufferedImage(256, y + rowH, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(rects.size());
        int k = 0;
        for (List<Integer> r : rects.keySet()) {
            int[] p = pos.get(k++);
            fillBox(img, p[0], p[1], r.get(0), r.get(1), r.get(2));
            for (int v : new int[] {p[0], p[1]}) out.writeShort(v);
            for (int v : new int[] {r.get(0), r.get(1)}) out.writeByte(v);
        }
        out.writeShort(count);
        for (Fr fr : set.values()) {
            for (int v : new int[] {fr.ax(), fr.ay(), fr.steps().length}) out.writeByte(v);
            for (int[][] step : fr.steps()) {
                out.writeByte(step.length);
                for (int[] p : step)
                    for (int v : new int[] {p[0], p[1], rects.get(List.of(p[2], p[3], p[4]))}) out.writeShort(v);
            }
        }
        ImageIO.write(img, "png", OUT.resolve(n + ".png").toFile());
        Files.write(OUT.resolve(n + ".bin"), bytes.toByteArray());
        set = new TreeMap<>();
    }

    /**
     * Level of 9 rows, one profile letter per column: a ground in row 8, b ground from row 7,
     * h from row 6, w water in row 7 over ground, f as a plus a floating rock in row 3, c as a plus
     * a ceiling in rows 0-2. Actors are {kind, x, y} in pixels (the anchor), written sorted by x.
     */
    static void level(int n, int bg, String runs, int[][] actors) throws IOException {
        StringBuilder sb = new StringBuilder(); // runs like "14a4b": count then profile letter
        for (Matcher r = Pattern.compile("(\\d+)(\\w)").matcher(runs); r.find(); )
            sb.append(r.group(2).repeat(Integer.parseInt(r.group(1))));
        String profile = sb.toString();
        int w = profile.length(), h = 9, under = bg == 2 ? 3 : 2;
        short[][] t = new short[h][w];
        for (short[] row : t) Arrays.fill(row, (short) 16383);
        for (int c = 0; c < w; c++) {
            char p = profile.charAt(c);
            int top = p == 'b' || p == 'w' ? 7 : p == 'h' ? 6 : 8;
            for (int r = top; r < h; r++) t[r][c] = (short) (0x4000 | (r == top ? 1 : under));
            if (p == 'w') t[7][c] = 0x4000;
            if (p == 'f') t[3][c] = 0x4000 | 3;
            for (int r = 0; p == 'c' && r < 3; r++) t[r][c] = 0x4000 | 3;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(bg);
        out.writeShort(w);
        out.writeShort(h);
        for (short[] row : t) { // runs alternate: empty cells first, then stored tiles
            for (int c = 0; c < w; ) {
                int e = 0;
                while (c + e < w && row[c + e] == 16383 && e < 255) e++;
                out.writeByte(e);
                c += e;
                if (c == w) break;
                int s = 0;
                while (c + s < w && row[c + s] != 16383 && s < 255) s++;
                out.writeByte(s);
                for (int i = 0; i < s; i++) out.writeShort(row[c + i]);
                c += s;
            }
        }
        Arrays.sort(actors, Comparator.comparingInt(e -> e[1]));
        out.writeShort(actors.length);
        for (int[] e : actors) {
            out.writeByte(e[0]);
            for (int v : new int[] {e[1], e[2]}) out.writeShort(v);
        }
        Files.write(OUT.resolve(n + ".lvl.bin"), bytes.toByteArray());
    }

    /** 0.2 s of silence: 8 kHz mono 8-bit PCM WAV. */
    static byte[] silentWav() {
        int n = 1600;
        byte[] b = new byte[44 + n];
        int[][] fields = {{4, 36 + n, 4}, {16, 16, 4}, {20, 1, 2}, {22, 1, 2}, {24, 8000, 4}, {28, 8000, 4},
                {32, 1, 2}, {34, 8, 2}, {40, n, 4}};
        System.arraycopy("RIFF....WAVEfmt ".getBytes(), 0, b, 0, 16);
        System.arraycopy("data".getBytes(), 0, b, 36, 4);
        for (int[] fl : fields)
            for (int i = 0; i < fl[2]; i++) b[fl[0] + i] = (byte) (fl[1] >> (8 * i));
        Arrays.fill(b, 44, b.length, (byte) 0x80);
        return b;
    }

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT.resolve("sound"));
        set0();
        writeSet(0);
        set1();
        writeSet(1);
        tiles(0xA02060D0, new int[] {0x5A8C2A, 0x7A5A3A, 0x808080, 0x707880}, null);  // 1 grass, 2 dirt, 3 rock, 4 metal
        writeSet(2);
        tiles(0xA0104080, new int[] {0x6A5A4A, 0, 0x4A3A2A, 0x707880}, new int[] {0x182850, 0x203058, 0x283860});
        writeSet(3);                                            // 1 rock top, 2 sky, 3 rock, 4 metal
        // set 4, menu skin: 0 bottom strip, 1 bottom banner, 2 bottom panel, 3-4 side panels, 5 top
        // panel, 6-9 corners, 10-12 scroll bar track, caps and thumb, 13 scroll marker, 14 back
        // button, 15 OK, 16 No, 17 unused, 18 buy, 19 play, 20 delete
        boxes(new int[][] {{16, 10}, {80, 16}, {16, 12}, {4, 16}, {4, 16}, {16, 12}, {8, 8}, {8, 8}, {8, 12}, {8, 12},
                {4, 4}, {10, 4}, {4, 12}, {12, 12}, {16, 12}, {36, 16}, {36, 16}, {8, 8}, {36, 16}, {36, 16}, {36, 16}},
                new int[] {0x22405E, 0x2E5A82, 0x1A3350, 0x2A4A6A, 0x2A4A6A, 0x1A3350, 0x3A6A92, 0x3A6A92, 0x3A6A92,
                        0x3A6A92, 0x506070, 0x8090A0, 0xC0D0E0, 0xE0E0E0, 0x909090, 0x30A030, 0xA03030, 0x808080,
                        0x30A030, 0x3060C0, 0xD08020});
        writeSet(4);
        // set 5, menu rows: 0 middle, 1 left cap (its height sets the row height), 2 middle mark,
        // 3 right cap, 4-5 selection arrows, 6 scroll down, 7 scroll up
        boxes(new int[][] {{8, 24}, {6, 24}, {8, 2}, {6, 24}, {6, 12}, {6, 12}, {16, 8}, {16, 8}},
                new int[] {0x1E3C64, 0x142846, 0x3A6A92, 0x142846, 0xFFD040, 0xFFD040, 0xFFFFFF, 0xFFFFFF});
        writeSet(5);

        level(0, 0, "14a4b4w2b6a4f12a1b4w1b7a4h17a", new int[][] {
                {10, 204, 192}, {2, 300, 192}, {8, 372, 168}, {21, 420, 110}, {7, 468, 208}, {9, 516, 190},
                {14, 648, 192}, {20, 684, 110}, {12, 780, 101}, {4, 984, 192}, {3, 1176, 190}, {1, 1284, 192},
                {5, 1356, 192}, {20, 1428, 100}, {13, 1452, 144}, {21, 1548, 100}, {11, 1596, 192},
                {6, 1680, 80}, {10, 1740, 192}, {6, 1812, 72},
                {6, 480, 120}, {6, 760, 120}, {6, 1000, 120}, {6, 1500, 120}, // in the line of fire: enough score for the shop
                {20, 1960, 100}}); // out of reach past the right edge: keeps an actor active at the end
        level(1, 2, "10a6c6a4b3a1b3w1b12a6c4h24a", new int[][] {
                {10, 180, 192}, {12, 300, 77}, {12, 348, 77}, {21, 420, 120}, {2, 468, 192}, {8, 564, 168},
                {20, 684, 110}, {4, 984, 192}, {12, 1164, 77}, {6, 1212, 110}, {20, 1260, 100}, {13, 1284, 144},
                {1, 1404, 192}, {5, 1452, 192}, {11, 1524, 192}, {14, 1596, 192}, {6, 1620, 70},
                {15, 1780, 192}, {16, 1860, 192}}); // the end: kind 15 drives to kind 16, which flies off

        // Backgrounds: back0 is indexed; back0.pal / back1.pal are raw PLTE bodies for it.
        int[][] pals = {{0xAEACE9, 0x6E9A6E, 0x4D6C4D, 0xFFFFFF}, {0x000000, 0x1E2A3A, 0x151D29, 0xFFFF80}};
        for (int p = 0; p < 2; p++) {
            byte[] pal = new byte[12];
            for (int i = 0; i < 12; i++) pal[i] = (byte) (pals[p][i / 3] >> (16 - 8 * (i % 3)));
            Files.write(OUT.resolve("back" + p + ".pal"), pal);
            if (p == 0) {
                byte[] r = new byte[4], g = new byte[4], b = new byte[4];
                for (int i = 0; i < 4; i++) { r[i] = pal[3 * i]; g[i] = pal[3 * i + 1]; b[i] = pal[3 * i + 2]; }
                BufferedImage img = new BufferedImage(96, 48, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 4, r, g, b));
                for (int y = 0; y < 48; y++)
                    for (int x = 0; x < 96; x++) img.getRaster().setSample(x, y, 0, y == 0 ? 2 : 1);
                ImageIO.write(img, "png", OUT.resolve("back0.png").toFile());
            }
        }
        Object[][] images = {{"back2", 64, 64, 0x2A2420}, {"logo", 120, 60, 0x2060A0}, {"heli", 120, 60, 0x3C7A3C},
                {"logosmall", 64, 16, 0x2060A0}, {"loader_frame", 120, 19, 0x303848}, {"losder", 4, 11, 0x40C0FF},
                {"scorebar", 80, 18, 0x303848}, {"name", 160, 30, 0xD0A030}, {"back", 240, 80, 0x4C7A4C},
                {"victory", 160, 100, 0x3080C0}, {"failed", 160, 100, 0x803030}, {"gameover", 160, 100, 0x602020},
                {"noflip", 120, 40, 0x808080}, {"osb0", 28, 28, 0x506070}, {"osb1", 28, 28, 0x506070},
                {"osb2", 28, 28, 0x607080}, {"osb3", 28, 28, 0x607080}, {"osb4", 28, 28, 0x8080FF},
                {"osb5", 28, 28, 0xFF40FF}, {"osb6", 28, 28, 0xFF8020}, {"osb7", 28, 28, 0xA03030}};
        for (Object[] im : images) {
            BufferedImage img = new BufferedImage((int) im[1], (int) im[2], BufferedImage.TYPE_INT_ARGB);
            fillBox(img, 0, 0, (int) im[1], (int) im[2], (int) im[3]);
            ImageIO.write(img, "png", OUT.resolve(im[0] + ".png").toFile());
        }
        for (String s : new String[] {"intro", "game_over", "level_complete", "level_lose", "bomb", "gun", "tank",
                "rocket", "impact", "boom", "superbomb", "win_game", "atomic"})
            Files.write(OUT.resolve("sound/" + s + ".wav"), silentWav());
    }
}
