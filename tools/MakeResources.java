import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the placeholder resources of the 240x320 build into src/main/resources.
 * Run from the project root: java tools/MakeResources.java
 * Art is one-colour PNGs, text names its bank and index, tables hold real values,
 * sound is silent, and the collision maps hold only walls, launch lane and drain.
 */
public class MakeResources {
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        OUT.mkdirs();
        write("SPRITE.pak", pak(spriteEntries()));
        write("ANIM.pak", pak(animEntries()));
        write("TEXT.pak", pak(textBanks()));
        write("FONT.pak", pak(one(fonts())));
        write("MATH.pak", pak(mathTables()));
        writeVideos();
        write("BGM.pak", pak(silentMidis(21)));
        write("SFX.pak", pak(silentMidis(14)));
        write("splash.png", png(240, 294, 0x202020));
        write("int_240x.png", png(185, 53, 0xC00000));
        // The menu of other games (GameMenu): glyph and arrow sheets, two backgrounds, three splashes.
        write("ig_spr", png(256, 128, 0xFFFFFF));
        write("ig_r", png(256, 96, 0xFFFF00));
        write("lo_b", png(240, 320, 0x430073));
        write("lo_c", png(240, 320, 0x000080));
        for (int i = 0; i < 3; i++) {
            write("ig_" + i, png(128, 100, 0x606060));
        }
        String[] wavs = {"s_franky", "s_laughlow", "s_laughtreble", "s_scream", "s_flipper"};
        for (int i = 0; i < wavs.length; i++) {
            write(wavs[i] + ".wav", silentWav());
        }
    }

    // ---- little-endian byte writer ----
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v & 0xFF); return this; }
        Out u16(int v) { u8(v); return u8(v >> 8); }
        Out u32(int v) { u16(v); return u16(v >> 16); }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(OUT, name));
        f.write(data);
        f.close();
    }

    static List<byte[]> one(byte[] b) {
        List<byte[]> l = new ArrayList<byte[]>();
        l.add(b);
        return l;
    }

    // Pak container: u16 count, count x u32 offset (relative to the end of the table), data.
    // The reader sizes entry i as off[i+1]-off[i], so the last entry has size 0 there.
    static byte[] pak(List<byte[]> entries) {
        Out o = new Out();
        o.u16(entries.size());
        int off = 0;
        for (byte[] e : entries) { o.u32(off); off += e.length; }
        for (byte[] e : entries) o.bytes(e);
        return o.toByteArray();
    }

    // One-colour PNG, 1-bit palette image.
    static byte[] png(int w, int h, int rgb) {
        Out raw = new Out();
        int rowBytes = (w + 7) / 8;
        for (int y = 0; y < h; y++) {
            raw.u8(0);
            for (int x = 0; x < rowBytes; x++) raw.u8(0);
        }
        Deflater d = new Deflater(9);
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[raw.size() + 64];
        int n = d.deflate(buf);
        byte[] idat = new byte[n];
        System.arraycopy(buf, 0, idat, 0, n);
        Out o = new Out();
        o.bytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        Out ihdr = new Out();
        be32(ihdr, w);
        be32(ihdr, h);
        ihdr.u8(1).u8(3).u8(0).u8(0).u8(0); // bit depth 1, palette, no interlace
        chunk(o, "IHDR", ihdr.toByteArray());
        chunk(o, "PLTE", new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        chunk(o, "IDAT", idat);
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void be32(Out o, int v) {
        o.u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v);
    }

    static void chunk(Out o, String type, byte[] data) {
        be32(o, data.length);
        byte[] t = type.getBytes();
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.bytes(t).bytes(data);
        be32(o, (int) crc.getValue());
    }

    // ---- SPRITE.pak: 15 entries; all but entry 4 are images ----
    // Image entry: u16 headLen, u16 tailLen, u16 midLen, head, tail, u16 variantCount, variants.
    // Here head is the whole PNG, no tail, zero-length variants, count 0xFFFF (any variant index).
    static byte[] imageEntry(byte[] png) {
        return new Out().u16(png.length).u16(0).u16(0).bytes(png).u16(0xFFFF).toByteArray();
    }

    static List<byte[]> spriteEntries() {
        List<byte[]> l = new ArrayList<byte[]>();
        l.add(imageEntry(png(214, 359, 0x203048))); // 0 playfield, view 214x250, scrolls 0..109
        for (int i = 1; i <= 14; i++) {
            if (i == 4) {
                // Entry 4: lamp paths. u8 pathCount, per path u8 phaseCount, per phase u8 len +
                // len x s8 lamp index. 40 paths (ids up to 34 are used), one empty phase each.
                Out o = new Out().u8(40);
                for (int p = 0; p < 40; p++) o.u8(1).u8(0);
                l.add(o.toByteArray());
            } else if (i == 5) {
                l.add(imageEntry(png(FONT_W, FONT_H, 0xFFFFFF))); // font image, variants 0-2 = colours 5-7
            } else if (i == 13) {
                l.add(imageEntry(png(160, 100, 0x404040))); // loading screen, drawn at (120,73) top-centre
            } else if (i == 14) {
                l.add(imageEntry(png(100, 80, 0x404040))); // loading screen, drawn at (220,190) top-right
            } else {
                l.add(imageEntry(png(SPR, SPR, 0x808080))); // images of the sprite sheets
            }
        }
        return l;
    }

    static final int SPR = 8, FONT_W = 5, FONT_H = 8;

    // ---- ANIM.pak: 12 entries; entry 1 = collision maps, the others sprite sheets ----
    // Sheets 0, 2, 11 use wide records (s16 coordinates); entry index = load type.
    static List<byte[]> animEntries() {
        List<byte[]> l = new ArrayList<byte[]>();
        for (int i = 0; i < 12; i++) {
            if (i == 1) l.add(collisionMaps());
            else if (i == 5) l.add(sheet(false, FONT_W, FONT_H));
            else l.add(sheet(i == 0 || i == 2 || i == 11, SPR, SPR));
        }
        return l;
    }

    // Sheet: one drawable w x h record at (0,0), one tile, one group, 128 animations of two
    // frames (hold 1, so every animation ends) plus 256 spare frames for frame offsets
    // (font glyph i = frame i of animation 0-2).
    static byte[] sheet(boolean wide, int w, int h) {
        Out o = new Out();
        o.u16(1).u8(0x80);
        if (wide) o.u16(0).u16(0); else o.u8(0).u8(0);
        o.u8(w).u8(h).u8(0);
        o.u16(1).u16(0);
        if (wide) o.u16(0).u16(0); else o.u8(0).u8(0);
        o.u16(1).u8(1);
        int anims = 128, frames = anims * 2 + 256;
        o.u16(frames);
        for (int f = 0; f < frames; f++) {
            o.u16(0).u8(1);
            if (wide) o.u16(0).u16(0); else o.u8(0).u8(0);
        }
        o.u16(anims);
        for (int a = 0; a < anims; a++) o.u8(2);
        return o.toByteArray();
    }

    // Collision maps: 4 layers, identical. Map: s16 offX, s16 offY, u16 w, u16 h, u16 rowCount,
    // u16 dataLen, rowCount x u16 row start, data. A row is u8 pairCount then (u8 L, s8 value)
    // pairs; the first run covers L+2 pixels, later runs L+1. Pixel rows -64..361 (y >= 362 reads
    // open). The ball is a point (its rounded pixel). Values used by GameEngine.checkTile:
    // 0 open, 1 wall, 2/3/4 left flipper at rest / raised / swept area, 5/6/7 the same for the
    // right flipper, 12 drain (runScript command 12), 50 plunger (command 50 launches on release).
    static final int TOP = -64, ROWS = 362 - TOP, W = 256;
    // Flipper pivots = GameEngine.table25 points 0 and 2 (66,324), (135,324); rest angles 22 and
    // 106 (of 256) as in projectOnPath; raised = mirrored about the horizontal.
    static final double FL = 30, FW = 3;

    static int cell(int x, int y) {
        if (y < 4 || x < 4 || x >= 208) return 1;               // outer walls, lane right wall
        if (x - y > 146) return 1;                              // top-right deflector over the lane
        if (x >= 206) return y >= 339 ? 1 : x == 206 && y == 337 ? 50 : 0; // lane, plunger (206,337)
        if (x >= 180 && y >= 318 && y < 333 + Math.max(0, x - 191) * 6 / 14) return 0; // ball start (191,331), slopes into the lane
        if (x >= 200 && y >= 90) return 1;                      // lane divider
        if (y >= 353) return 1;                                 // floor under the drain
        if (x < 66 && y > 270 + (x - 4) * 52 / 62) return 1;   // left inlane slope to the left pivot
        if (x > 135 && y > 270 + (204 - x) * 52 / 69) return 1; // right inlane slope to the right pivot
        int f = flipper(x - 66, y - 324, 1);
        if (f == 0) f = flipper(135 - x, y - 324, 4);
        if (f != 0) return f;
        return y >= 345 ? 12 : 0;                               // drain below and between the flippers
    }

    // Flipper in local coordinates (dx pointing from the pivot toward the table centre); base is
    // 1 (left: values 2,3,4) or 4 (right: 5,6,7). Pivot disc is wall.
    static int flipper(int dx, int dy, int base) {
        double c = Math.cos(2 * Math.PI * 22 / 256), s = Math.sin(2 * Math.PI * 22 / 256);
        double r = Math.hypot(dx, dy);
        if (r <= FW) return 1;
        // rest line along (c, s), raised line along (c, -s), swept sector between them
        if (dx >= 0 && Math.abs(dx * s - dy * c) <= FW && dx * c + dy * s <= FL) return base + 1;
        if (dx >= 0 && Math.abs(dx * s + dy * c) <= FW && dx * c - dy * s <= FL) return base + 2;
        if (dx > 0 && r <= FL + FW && Math.abs(dy) * c <= dx * s) return base + 3;
        return 0;
    }

    static byte[] row(int y) {
        Out pairs = new Out();
        int n = 0, x = 0;
        while (x < W) {
            int v = cell(x, y), len = 1;
            while (x + len < W && cell(x + len, y) == v) len++;
            int max = n == 0 ? 257 : 256;
            if (len > max) len = max;
            if (n == 0 && len < 2) len = 2;                     // first run is at least 2 px
            pairs.u8(len - (n == 0 ? 2 : 1)).u8(v);
            n++;
            x += len;
        }
        pairs.u8(255).u8(1);                                    // wall past the right edge
        n++;
        return new Out().u8(n).bytes(pairs.toByteArray()).toByteArray();
    }

    static byte[] collisionMaps() {
        Out data = new Out();
        int[] start = new int[ROWS];
        List<String> seen = new ArrayList<String>();
        List<Integer> at = new ArrayList<Integer>();
        for (int r = 0; r < ROWS; r++) {
            byte[] b = row(r + TOP);
            String key = java.util.Arrays.toString(b);
            int k = seen.indexOf(key);
            if (k < 0) { seen.add(key); at.add(data.size()); data.bytes(b); k = seen.size() - 1; }
            start[r] = at.get(k);
        }
        Out o = new Out().u16(4);
        for (int m = 0; m < 4; m++) {
            o.u16(0).u16(TOP).u16(W).u16(ROWS).u16(ROWS).u16(data.size());
            for (int r = 0; r < ROWS; r++) o.u16(start[r]);
            o.bytes(data.toByteArray());
        }
        return o.toByteArray();
    }

    // ---- TEXT.pak: bank 0 menus, 1 game, 2 credits; u16 count, then u16 len + ISO-8859-1 ----
    static final int[] HELP_HEADERS = {76, 78, 81, 84, 87, 89, 92, 95, 99, 102, 106, 110, 113,
            121, 125, 128, 132, 136, 138, 141, 144, 152, 156, 160};

    static List<byte[]> textBanks() {
        List<byte[]> l = new ArrayList<byte[]>();
        for (int bank = 0; bank < 3; bank++) {
            Out o = new Out().u16(256);
            for (int i = 0; i < 256; i++) {
                String s = "T" + bank + "." + i;
                if (bank == 0 && i >= 58 && i <= 72) s += "#9|0";   // help page: title#lamp|scroll
                if (bank == 0) {
                    for (int h = 0; h + 1 < HELP_HEADERS.length; h++) {
                        int hd = HELP_HEADERS[h], count = HELP_HEADERS[h + 1] - hd - 1;
                        if (i == hd) s += "#" + count;                // section: title#entryCount
                        if (i > hd && i <= hd + count) s += "#9|0";   // entry: text#lamp|scroll
                    }
                }
                byte[] b = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
                o.u16(b.length).bytes(b);
            }
            l.add(o.toByteArray());
        }
        return l;
    }

    // ---- FONT.pak entry 0: fonts 0-2: u16 glyphCount, u16 maxCode, s16 gap, s16 lineHeight,
    // s16 advance of unmapped codes, glyphCount x u16 code (code i -> glyph frame i) ----
    static byte[] fonts() {
        Out o = new Out();
        for (int f = 0; f < 3; f++) {
            o.u16(94).u16(255).u16(1).u16(FONT_H + 2).u16(FONT_W);
            for (int c = 33; c < 127; c++) o.u16(c);
        }
        return o.toByteArray();
    }

    // ---- MATH.pak: 256 steps per turn. 0 cos, 1 sin, 2 atan: 257 x s32, read as v/4
    // (1.0 = 64 after reading, atan of i/256 in steps); 3 sqrt: 256 x s32 = 16*sqrt(i) ----
    static List<byte[]> mathTables() {
        List<byte[]> l = new ArrayList<byte[]>();
        Out cos = new Out(), sin = new Out(), atan = new Out(), sqrt = new Out();
        for (int i = 0; i < 257; i++) {
            double a = 2 * Math.PI * i / 256;
            cos.u32((int) Math.round(256 * Math.cos(a)));
            sin.u32((int) Math.round(256 * Math.sin(a)));
            atan.u32((int) Math.round(4 * 256 / (2 * Math.PI) * Math.atan(i / 256.0)));
            if (i < 256) sqrt.u32((int) Math.round(16 * Math.sqrt(i)));
        }
        l.add(cos.toByteArray());
        l.add(sin.toByteArray());
        l.add(atan.toByteArray());
        l.add(sqrt.toByteArray());
        return l;
    }

    // ---- VIDEO_*.pak entry 0: u32 frameSize, u32 scriptSize, frame tables, scripts ----
    // Table at a base: u8 count, count x u32 script offset, s8 jump (<0 end, else frame to
    // loop to). One shared script: 1 op on a 1x1 grid, fill with palette colour 0.
    static void writeVideos() throws IOException {
        video("LOGO", new int[]{0, 6}, new int[]{-1, 0});
        video("MENU", new int[]{0, 6, 12}, new int[]{0, 0, 0});
        video("OPTIONAL", new int[]{0, 6, 12}, new int[]{-1, -1, -1});
        video("BASIC", new int[]{0}, new int[]{0});
        video("BASIC2", new int[]{0, 6, 12, 22, 28, 44, 50, 56, 62, 68, 74, 84, 90, 100, 110, 116, 122, 128, 134},
                new int[]{-1, -1, -1, -1, -1, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1});
        video("FRANKY", new int[]{0, 10, 20}, new int[]{-1, -1, -1});
        video("CAVE", new int[]{0, 6, 12}, new int[]{-1, -1, -1});
        video("KEY", new int[]{0, 6, 12}, new int[]{-1, -1, -1});
        video("LCHANCE", new int[]{0}, new int[]{5});  // six frames, stays on frame 5
    }

    static void video(String name, int[] bases, int[] jumps) throws IOException {
        byte[] frames = new byte[140];
        for (int i = 0; i < bases.length; i++) {
            int count = jumps[i] > 0 ? jumps[i] + 1 : 1;
            frames[bases[i]] = (byte) count;                  // offsets stay 0 (the one script)
            frames[bases[i] + 1 + 4 * count] = (byte) jumps[i];
        }
        // Two fill ops, so a step never ends on the call that starts it (the intro scroll of
        // state 43 steps a clip once right after it may have reset it).
        byte[] script = new Out().u16(2).u16(1).u16(1).u8(1).u8(0).u8(1).u8(0).toByteArray();
        Out o = new Out().u32(frames.length).u32(script.length).bytes(frames).bytes(script);
        write("VIDEO_" + name + ".pak", pak(one(o.toByteArray())));
    }

    // ---- BGM.pak / SFX.pak: n silent MIDI files (audio/midi) plus one empty last entry,
    // because the reader takes sizes from the next entry's offset ----
    static List<byte[]> silentMidis(int n) {
        Out trk = new Out();
        trk.bytes(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}); // tempo 500000 us
        trk.bytes(new byte[]{0x60, (byte) 0xFF, 0x2F, 0});                     // end after 1 beat
        Out m = new Out();
        m.bytes("MThd".getBytes());
        be32(m, 6);
        m.u8(0).u8(0).u8(0).u8(1).u8(0).u8(96);                                 // format 0, 1 track, 96 ticks
        m.bytes("MTrk".getBytes());
        be32(m, trk.size());
        m.bytes(trk.toByteArray());
        List<byte[]> l = new ArrayList<byte[]>();
        for (int i = 0; i < n; i++) l.add(m.toByteArray());
        l.add(new byte[0]);
        return l;
    }

    // 0.1 s of silence, 8 kHz 8-bit mono PCM.
    static byte[] silentWav() {
        int n = 800;
        Out o = new Out();
        o.bytes("RIFF".getBytes()).u32(36 + n).bytes("WAVE".getBytes());
        o.bytes("fmt ".getBytes()).u32(16).u16(1).u16(1).u32(8000).u32(8000).u16(1).u16(8);
        o.bytes("data".getBytes()).u32(n);
        for (int i = 0; i < n; i++) o.u8(0x80);
        return o.toByteArray();
    }
}
