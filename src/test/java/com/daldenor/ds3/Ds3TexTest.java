/*
 * Builds textures in memory and checks that Ds3Tex reads them back. BC1 blocks are laid out by
 * tile, packed into a TPF by tpf and wrapped in a DCX by dcx, and the test expects the decoded
 * pixels, names and sizes to match what was built. The crop and resize tests work on small images
 * filled directly. The helpers are static and are chained in the order tile, then tpf, then dcx.
 */
package com.daldenor.ds3;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.Deflater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Ds3Tex on textures made here: a PS4 TPF in a DCX, BC1 decode with the tiling, crop, resize. */
public class Ds3TexTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** PS4 tiling of elements: 8x8 tiles row by row, Morton order (x even bits) inside a tile. */
    static byte[] tile(byte[] linear, int ew, int eh, int size) {
        // Tile counts round up, and out holds whole tiles, so padding elements stay zero; for
        // example, 10 blocks across give tw = 2, covering 16 columns.
        int tw = (ew + 7) / 8, th = (eh + 7) / 8;
        byte[] out = new byte[tw * th * 64 * size];
        for (int i = 0; i < tw * th * 64; i++) {
            // t is the position inside the tile, and i / 64 is the tile number, read row by row
            // across tw tiles.
            int t = i & 63, x = i / 64 % tw * 8, y = i / 64 / tw * 8;
            for (int k = 0; k < 3; k++) {
                // Bits 0, 2 and 4 of t build x, and bits 1, 3 and 5 build y; for example, t = 6
                // (binary 110) gives x = 2 and y = 1.
                x += (t >> 2 * k & 1) << k;
                y += (t >> 2 * k + 1 & 1) << k;
            }
            // Elements outside ew by eh are skipped, so for 10x9 blocks, columns 10 to 15 and rows
            // 9 to 15 stay zero.
            if (x < ew && y < eh) System.arraycopy(linear, (y * ew + x) * size, out, i * size, size);
        }
        return out;
    }

    /** A PS4 TPF of BC1 textures with UTF-16 names; the first entry carries a float block. */
    static byte[] tpf(String[] names, int[] w, int[] h, byte[][] data) {
        // Data follows a 16-byte header, 36 bytes per entry and the first entry's 20-byte float
        // block; for n = 2 the names start at 16 + 72 + 20 = 108.
        int n = names.length, at = 16 + 36 * n + 20;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int[] nameAt = new int[n], dataAt = new int[n];
        for (int i = 0; i < n; i++) {
            nameAt[i] = at + text.size();
            // Names end in a null character and are UTF-16LE, so "MENU_Try_BC1" takes (12 + 1) * 2
            // = 26 bytes.
            text.writeBytes((names[i] + "\0").getBytes(StandardCharsets.UTF_16LE));
        }
        at += text.size();
        for (int i = 0; i < n; i++) {
            dataAt[i] = at;
            at += data[i].length;
        }
        ByteBuffer b = ByteBuffer.allocate(at).order(ByteOrder.LITTLE_ENDIAN);
        b.put("TPF\0".getBytes(StandardCharsets.US_ASCII)).putInt(at).putInt(n).putInt(0x00010304);
        for (int i = 0; i < n; i++) {
            // The entry fields are 4+4+4+2+2+4+4+4+4+4 = 36 bytes, matching the size counted in
            // the offset sum above.
            b.putInt(dataAt[i]).putInt(data[i].length).putInt(0x00010001)
                    .putShort((short) w[i]).putShort((short) h[i]).putInt(1).putInt(0xD)
                    .putInt(nameAt[i]).putInt(i == 0 ? 1 : 0).putInt(71);
            // Five ints' worth of bytes are written here, giving the 20 bytes added to at, and
            // only for entry 0, whose flag field above is 1.
            if (i == 0) b.putInt(0).putInt(12).putFloat(1).putFloat(2).putFloat(3);
        }
        b.put(text.toByteArray());
        for (byte[] d : data) b.put(d);
        return b.array();
    }

    /** A DCX (DFLT) around raw, as the game's files are packed. */
    static byte[] dcx(byte[] raw) {
        // The default Deflater writes a zlib stream, and the loop drains it in 64 KiB pieces until
        // finished.
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        ByteArrayOutputStream comp = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        while (!z.finished()) comp.write(buf, 0, z.deflate(buf));
        // The header takes 0x4C bytes, and the sizes written after DCS are the uncompressed and
        // the compressed lengths.
        ByteBuffer b = ByteBuffer.allocate(0x4C + comp.size());
        b.put("DCX\0".getBytes(StandardCharsets.US_ASCII)).putInt(0x11000).putInt(0x18).putInt(0x24)
                .putInt(0x44).putInt(0x4C).put("DCS\0".getBytes(StandardCharsets.US_ASCII))
                .putInt(raw.length).putInt(comp.size()).put("DCP\0DFLT".getBytes(StandardCharsets.US_ASCII))
                .putInt(0x20).putInt(0x09000000).putInt(0).putInt(0).putInt(0).putInt(0x00010100)
                .put("DCA\0".getBytes(StandardCharsets.US_ASCII)).putInt(8).put(comp.toByteArray());
        return b.array();
    }

    static int rgb565(int c) {
        // Each field is widened to 8 bits by repeating its top bits: r = 31 gives 248 | 7 = 255,
        // and g = 32 gives 128 | 2 = 130.
        int r = c >> 11, g = c >> 5 & 63, b = c & 31;
        return 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }

    /** A 38x34 BC1 texture (10x9 blocks, 2x2 tiles, cut at the right and bottom), each block its
     *  own two colours; block 0 is punch-through with its top half clear. */
    @Test
    public void dcxTpfBc1DecodesToThePixels() throws Exception {
        // 38 and 34 pixels round up to 10 by 9 blocks, so the last block column covers x from 36
        // to 39, and 38 and 39 fall outside the image.
        int w = 38, h = 34, bw = 10, bh = 9;
        byte[] linear = new byte[bw * bh * 8];
        int[] expect = new int[w * h];
        for (int by = 0; by < bh; by++)
            for (int bx = 0; bx < bw; bx++) {
                boolean punch = bx == 0 && by == 0;
                // In the punch block, c0 (0x0010) is less than c1 (0xF800), which selects BC1's
                // three-colour mode, where index 3 is transparent; other blocks use only indices 0
                // and 1, so their mode does not change the expected colours.
                int c0 = punch ? 0x0010 : (bx * 3 + 1) << 11 | (by * 7) << 5 | (bx + by);
                int c1 = punch ? 0xF800 : 2 << 11 | (63 - by) << 5 | 31 - bx;
                int bits = 0;
                for (int i = 0; i < 16; i++) {
                    // In the punch block, texels 0 to 7, the top two rows, get index 3, and the
                    // rest get index 0; elsewhere the index alternates in a checker pattern.
                    int idx = punch ? (i < 8 ? 3 : 0) : (i + bx + by) % 2;
                    bits |= idx << 2 * i;
                    int x = bx * 4 + (i & 3), y = by * 4 + (i >> 2);
                    if (x < w && y < h) expect[y * w + x] = idx == 3 ? 0 : rgb565(idx == 0 ? c0 : c1);
                }
                ByteBuffer.wrap(linear, (by * bw + bx) * 8, 8).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) c0).putShort((short) c1).putInt(bits);
            }
        byte[] tiled = tile(linear, bw, bh, 8);
        File f = tmp.newFile("MENU_Try.tpf.dcx");
        // The second texture is 4x4, and 512 bytes is one full tile of 64 blocks of 8 bytes.
        Files.write(f.toPath(), dcx(tpf(new String[] {"MENU_Try_BC1", "MENU_Other"},
                new int[] {w, 4}, new int[] {h, 4}, new byte[][] {tiled, new byte[512]})));

        List<Ds3Tex.Tex> texs = Ds3Tex.tpf(Ds3Tex.dcx(Ds3Tex.readAll(f)));
        assertEquals(2, texs.size());
        assertEquals("MENU_Try_BC1", texs.get(0).name);
        assertEquals("MENU_Other", texs.get(1).name);
        Ds3Tex.Image img = Ds3Tex.decode(texs.get(0));
        assertEquals(w, img.w);
        assertEquals(h, img.h);
        assertArrayEquals(expect, img.argb);
    }

    /** The half-open rectangle is cut, then turned clockwise: its top-left lands top-right. */
    @Test
    public void cropWith90TurnsClockwise() {
        Ds3Tex.Image src = new Ds3Tex.Image(8, 6);
        for (int i = 0; i < src.argb.length; i++) src.argb[i] = 0xff000000 | i;
        // The half-open rectangle from (2, 1) to (7, 4) is 5x3, and the turn makes it 3x5.
        Ds3Tex.Image c = Ds3Tex.crop(src, 2, 1, 7, 4, 90);   // 5x3 -> 3x5
        assertEquals(3, c.w);
        assertEquals(5, c.h);
        for (int y = 0; y < 3; y++)
            for (int x = 0; x < 5; x++)
                assertEquals(src.argb[(1 + y) * 8 + 2 + x], c.argb[x * 3 + 2 - y]);
    }

    /** Exact size, bilinear between the pixels; a clear neighbour does not darken the colour. */
    @Test
    public void resizeIsExactAndSmooth() {
        Ds3Tex.Image two = new Ds3Tex.Image(2, 1);
        two.argb[0] = 0xff000000;
        two.argb[1] = 0xffffffff;
        // The expected values match sampling at pixel centres: for 2 to 4 wide, the positions
        // clamp to 0, 0.25, 0.75 and 1, giving 0x40 and 0xbf in the middle.
        assertArrayEquals(new int[] {0xff000000, 0xff404040, 0xffbfbfbf, 0xffffffff},
                Ds3Tex.resize(two, 4, 1).argb);
        two.argb[0] = 0;
        two.argb[1] = 0xff2080c0;
        Ds3Tex.Image out = Ds3Tex.resize(two, 4, 3);
        assertEquals(12, out.argb.length);
        // The colour stays 0x2080c0 and is not blended toward the clear pixel's black, while alpha
        // alone falls to 0x40, a quarter of 255.
        assertEquals(0x2080c0, out.argb[1] & 0xffffff);
        assertEquals(0x40, out.argb[1] >>> 24);
    }
}
