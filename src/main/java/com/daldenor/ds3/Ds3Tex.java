package com.daldenor.ds3;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the game's PS4 texture packs (TPF, usually inside a DCX) and decodes their textures to
 * ARGB pixels for HudArt, with small crop and resize helpers.
 */
final class Ds3Tex {

    private Ds3Tex() {}

    /** One texture of a TPF: its name and its raw, PS4-tiled data, top mip level first. */
    static final class Tex {
        final String name;
        /** The TPF format code (see decode). */
        final int format;
        final int width, height, mips;
        final byte[] data;

        Tex(String name, int format, int width, int height, int mips, byte[] data) {
            this.name = name;
            this.format = format;
            this.width = width;
            this.height = height;
            this.mips = mips;
            this.data = data;
        }
    }

    /** Pixels, row-major 0xAARRGGBB. */
    static final class Image {
        final int w, h;
        final int[] argb;

        Image(int w, int h) {
            this.w = w;
            this.h = h;
            this.argb = new int[w * h];
        }
    }

    static byte[] readAll(File f) throws IOException {
        return HudText.readAll(f);
    }

    /** The payload of a DCX file; data without the DCX magic comes back as it is. */
    static byte[] dcx(byte[] data) throws Exception {
        return HudText.inflateDcx(data);
    }

    /**
     * The textures of a PS4 TPF in file order. Layout (little-endian): "TPF\0", data size, texture
     * count, platform byte (4 = PS4), a flag byte, the name encoding byte (1 = UTF-16LE, else
     * Shift_JIS) and a zero; then per texture 36 bytes: data offset, data size, format, type,
     * mip count, flags, width and height (16 bits each), texture count (6 for a cube), 0xD, name
     * offset, a float block flag and the DXGI format. A set float block flag is followed by the
     * block: a word, its byte length and that many bytes.
     */
    static List<Tex> tpf(byte[] d) throws IOException {
        if (d.length < 16 || d[0] != 'T' || d[1] != 'P' || d[2] != 'F' || d[3] != 0)
            throw new IOException("not a TPF");
        if (d[0x0C] != 4) throw new IOException("TPF platform " + d[0x0C] + ", not PS4");
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        boolean utf16 = d[0x0E] == 1;
        int count = b.getInt(0x08);
        List<Tex> out = new ArrayList<>(count);
        int p = 0x10;
        for (int i = 0; i < count; i++) {
            int offset = b.getInt(p), size = b.getInt(p + 4);
            int format = d[p + 8] & 0xff, mips = d[p + 10] & 0xff;
            int w = b.getShort(p + 12) & 0xffff, h = b.getShort(p + 14) & 0xffff;
            int nameAt = b.getInt(p + 24);
            boolean floats = b.getInt(p + 28) == 1;
            p += 36;
            if (floats) p += 8 + b.getInt(p + 4);
            out.add(new Tex(name(d, nameAt, utf16), format, w, h, mips,
                    Arrays.copyOfRange(d, offset, offset + size)));
        }
        return out;
    }

    /** A zero-terminated name. */
    private static String name(byte[] d, int at, boolean utf16) {
        int end = at;
        if (utf16) {
            while (d[end] != 0 || d[end + 1] != 0) end += 2;
            return new String(d, at, end - at, StandardCharsets.UTF_16LE);
        }
        while (d[end] != 0) end++;
        return new String(d, at, end - at, Charset.forName("Shift_JIS"));
    }

    /**
     * The top mip level as pixels. The PS4 data is tiled: elements (4x4 blocks for the BC formats,
     * pixels for the plain ones) come in 8x8 tiles, tiles row by row across a width padded to whole
     * tiles, and the 64 elements of a tile in Morton order (x in the even bits, y in the odd).
     */
    static Image decode(Tex t) throws IOException {
        // 0 plain BGRA, -1 plain RGBA, else the BC number.
        int kind;
        switch (t.format) {
            case 0: case 1: case 24: case 25: case 108: kind = 1; break;
            case 3: kind = 2; break;
            case 5: case 23: case 33: case 110: kind = 3; break;
            case 102: case 106: case 107: kind = 7; break;
            case 9: case 109: kind = 0; break;
            case 105: kind = -1; break;
            default: throw new IOException("texture format " + t.format + " not supported");
        }
        int side = kind > 0 ? 4 : 1;
        int bytes = kind > 1 ? 16 : kind == 1 ? 8 : 4;
        int ew = (t.width + side - 1) / side, eh = (t.height + side - 1) / side;
        int tilesW = (ew + 7) / 8;
        Image img = new Image(t.width, t.height);
        byte[] d = t.data;
        int[] px = new int[16];
        for (int ey = 0; ey < eh; ey++) {
            for (int ex = 0; ex < ew; ex++) {
                int o = ((((ey >> 3) * tilesW + (ex >> 3)) << 6) + morton(ex & 7, ey & 7)) * bytes;
                if (kind <= 0) {
                    int v = le32(d, o);
                    // Read little-endian, BGRA bytes already are 0xAARRGGBB; RGBA swaps R and B.
                    img.argb[ey * t.width + ex] = kind == 0 ? v
                            : v & 0xff00ff00 | (v & 0xff) << 16 | (v >> 16 & 0xff);
                    continue;
                }
                switch (kind) {
                    case 1: bc1(d, o, px, true); break;
                    case 2:
                        bc1(d, o + 8, px, false);
                        for (int i = 0; i < 16; i++)
                            px[i] = px[i] & 0xffffff | (d[o + i / 2] >> (i & 1) * 4 & 15) * 17 << 24;
                        break;
                    case 3: bc1(d, o + 8, px, false); bc3Alpha(d, o, px); break;
                    default: bc7(d, o, px); break;
                }
                for (int i = 0; i < 16; i++) {
                    int x = ex * 4 + (i & 3), y = ey * 4 + (i >> 2);
                    if (x < t.width && y < t.height) img.argb[y * t.width + x] = px[i];
                }
            }
        }
        return img;
    }

    /** Index of (x, y) in an 8x8 Morton-ordered tile. */
    private static int morton(int x, int y) {
        int m = 0;
        for (int i = 0; i < 3; i++) m |= (x >> i & 1) << 2 * i | (y >> i & 1) << 2 * i + 1;
        return m;
    }

    private static int le32(byte[] d, int o) {
        return d[o] & 0xff | (d[o + 1] & 0xff) << 8 | (d[o + 2] & 0xff) << 16 | d[o + 3] << 24;
    }

    /** A BC1 colour block; with punch-through (BC1 proper) c0 <= c1 selects three colours and clear. */
    private static void bc1(byte[] d, int o, int[] px, boolean punch) {
        int c0 = d[o] & 0xff | (d[o + 1] & 0xff) << 8, c1 = d[o + 2] & 0xff | (d[o + 3] & 0xff) << 8;
        int[] c = new int[4];
        int[] a = rgb565(c0), b = rgb565(c1);
        boolean four = !punch || c0 > c1;
        for (int k = 0; k < 3; k++) {
            c[0] |= a[k] << 16 - 8 * k;
            c[1] |= b[k] << 16 - 8 * k;
            c[2] |= (four ? (2 * a[k] + b[k]) / 3 : (a[k] + b[k]) / 2) << 16 - 8 * k;
            c[3] |= (four ? (a[k] + 2 * b[k]) / 3 : 0) << 16 - 8 * k;
        }
        for (int k = 0; k < 4; k++) c[k] |= 0xff000000;
        if (!four) c[3] = 0;
        int bits = le32(d, o + 4);
        for (int i = 0; i < 16; i++) px[i] = c[bits >>> 2 * i & 3];
    }

    private static int[] rgb565(int v) {
        int r = v >> 11, g = v >> 5 & 63, b = v & 31;
        return new int[] { r << 3 | r >> 2, g << 2 | g >> 4, b << 3 | b >> 2 };
    }

    /** The BC3 alpha block: two ends and sixteen 3-bit indices. */
    private static void bc3Alpha(byte[] d, int o, int[] px) {
        int a0 = d[o] & 0xff, a1 = d[o + 1] & 0xff;
        int[] a = new int[8];
        a[0] = a0;
        a[1] = a1;
        if (a0 > a1) {
            for (int k = 1; k < 7; k++) a[k + 1] = ((7 - k) * a0 + k * a1) / 7;
        } else {
            for (int k = 1; k < 5; k++) a[k + 1] = ((5 - k) * a0 + k * a1) / 5;
            a[7] = 255;
        }
        long bits = 0;
        for (int k = 0; k < 6; k++) bits |= (d[o + 2 + k] & 0xffL) << 8 * k;
        for (int i = 0; i < 16; i++) px[i] = px[i] & 0xffffff | a[(int) (bits >> 3 * i & 7)] << 24;
    }

    // BC7 mode table: subsets, partition bits, rotation bits, index selection bits, colour bits,
    // alpha bits, a p-bit per endpoint, a p-bit per subset, index bits, second index bits.
    private static final int[] NS = { 3, 2, 3, 2, 1, 1, 1, 2 };
    private static final int[] PB = { 4, 6, 6, 6, 0, 0, 0, 6 };
    private static final int[] RB = { 0, 0, 0, 0, 2, 2, 0, 0 };
    private static final int[] ISB = { 0, 0, 0, 0, 1, 0, 0, 0 };
    private static final int[] CB = { 4, 6, 5, 7, 5, 7, 7, 5 };
    private static final int[] AB = { 0, 0, 0, 0, 6, 8, 7, 5 };
    private static final int[] EPB = { 1, 0, 0, 1, 0, 0, 1, 1 };
    private static final int[] SPB = { 0, 1, 0, 0, 0, 0, 0, 0 };
    private static final int[] IB = { 3, 3, 2, 2, 2, 2, 4, 2 };
    private static final int[] IB2 = { 0, 0, 0, 0, 3, 2, 0, 0 };

    private static final int[][] WEIGHTS = { null, null,
            { 0, 21, 43, 64 },
            { 0, 9, 18, 27, 37, 46, 55, 64 },
            { 0, 4, 9, 13, 17, 21, 26, 30, 34, 38, 43, 47, 51, 55, 60, 64 } };

    /** Two-subset partitions: bit i set puts pixel i in subset 1. */
    private static final int[] P2 = {
            0xCCCC, 0x8888, 0xEEEE, 0xECC8, 0xC880, 0xFEEC, 0xFEC8, 0xEC80,
            0xC800, 0xFFEC, 0xFE80, 0xE800, 0xFFE8, 0xFF00, 0xFFF0, 0xF000,
            0xF710, 0x008E, 0x7100, 0x08CE, 0x008C, 0x7310, 0x3100, 0x8CCE,
            0x088C, 0x3110, 0x6666, 0x366C, 0x17E8, 0x0FF0, 0x718E, 0x399C,
            0xAAAA, 0xF0F0, 0x5A5A, 0x33CC, 0x3C3C, 0x55AA, 0x9696, 0xA55A,
            0x73CE, 0x13C8, 0x324C, 0x3BDC, 0x6996, 0xC33C, 0x9966, 0x0660,
            0x0272, 0x04E4, 0x4E40, 0x2720, 0xC936, 0x936C, 0x39C6, 0x639C,
            0x9336, 0x9CC6, 0x817E, 0xE718, 0xCCF0, 0x0FCC, 0x7744, 0xEE22 };

    /** Three-subset partitions: the subset of each of the 16 pixels. */
    private static final String[] P3 = {
            "0011001102212222", "0001001122112221", "0000200122112211", "0222002200110111",
            "0000000011221122", "0011001100220022", "0022002211111111", "0011001122112211",
            "0000000011112222", "0000111111112222", "0000111122222222", "0012001200120012",
            "0112011201120112", "0122012201220122", "0011011211221222", "0011200122002220",
            "0001001101121122", "0111001120012200", "0000112211221122", "0022002200221111",
            "0111011102220222", "0001000122212221", "0000001101220122", "0000110022102210",
            "0122012200110000", "0012001211222222", "0110122112210110", "0000011012211221",
            "0022110211020022", "0110011020022222", "0011012201220011", "0000200022112221",
            "0000000211221222", "0222002200120011", "0011001200220222", "0120012001200120",
            "0000111122220000", "0120120120120120", "0120201212010120", "0011220011220011",
            "0011112222000011", "0101010122222222", "0000000021212121", "0022112200221122",
            "0022001100220011", "0220122102201221", "0101222222220101", "0000212121212121",
            "0101010101012222", "0222011102220111", "0002111200021112", "0000211221122112",
            "0222011101110222", "0002111211120002", "0110011001102222", "0000000021122112",
            "0110011022222222", "0022001100110022", "0022112211220022", "0000000000002112",
            "0002000100020001", "0222122202221222", "0101222222222222", "0111201122012220" };

    /** Anchor pixel of subset 1 with two subsets; of subsets 1 and 2 with three. */
    private static final int[] A2 = {
            15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15,
            15, 2, 8, 2, 2, 8, 8, 15, 2, 8, 2, 2, 8, 8, 2, 2,
            15, 15, 6, 8, 2, 8, 15, 15, 2, 8, 2, 2, 2, 15, 15, 6,
            6, 2, 6, 8, 15, 15, 2, 2, 15, 15, 15, 15, 15, 2, 2, 15 };
    private static final int[] A3A = {
            3, 3, 15, 15, 8, 3, 15, 15, 8, 8, 6, 6, 6, 5, 3, 3,
            3, 3, 8, 15, 3, 3, 6, 10, 5, 8, 8, 6, 8, 5, 15, 15,
            8, 15, 3, 5, 6, 10, 8, 15, 15, 3, 15, 5, 15, 15, 15, 15,
            3, 15, 5, 5, 5, 8, 5, 10, 5, 10, 8, 13, 15, 12, 3, 3 };
    private static final int[] A3B = {
            15, 8, 8, 3, 15, 15, 3, 8, 15, 15, 15, 15, 15, 15, 15, 8,
            15, 8, 15, 3, 15, 8, 15, 8, 3, 15, 6, 10, 15, 15, 10, 8,
            15, 3, 15, 10, 10, 8, 9, 10, 6, 15, 8, 15, 3, 6, 6, 8,
            15, 3, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 3, 15, 15, 8 };

    /** A BC7 block; a block with no valid mode decodes to clear black. */
    private static void bc7(byte[] d, int o, int[] px) {
        long lo = 0, hi = 0;
        for (int k = 0; k < 8; k++) {
            lo |= (d[o + k] & 0xffL) << 8 * k;
            hi |= (d[o + 8 + k] & 0xffL) << 8 * k;
        }
        int mode = Long.numberOfTrailingZeros(lo);
        if (mode > 7) {
            Arrays.fill(px, 0);
            return;
        }
        int at = mode + 1;
        int part = bits(lo, hi, at, PB[mode]);
        at += PB[mode];
        int rot = bits(lo, hi, at, RB[mode]);
        at += RB[mode];
        int isb = bits(lo, hi, at, ISB[mode]);
        at += ISB[mode];
        int ns = NS[mode], chans = AB[mode] > 0 ? 4 : 3;
        int[][] ep = new int[ns * 2][4];
        for (int c = 0; c < chans; c++) {
            int n = c < 3 ? CB[mode] : AB[mode];
            for (int e = 0; e < ns * 2; e++, at += n) ep[e][c] = bits(lo, hi, at, n);
        }
        int pbit = EPB[mode] + SPB[mode];
        for (int e = 0; e < ns * 2; e++) {
            // A p-bit per endpoint, or one per subset shared by its two endpoints.
            int p = pbit == 0 ? 0 : bits(lo, hi, EPB[mode] == 1 ? at + e : at + e / 2, 1);
            for (int c = 0; c < 4; c++) {
                if (c == 3 && chans == 3) {
                    ep[e][3] = 255;
                    continue;
                }
                int n = (c < 3 ? CB[mode] : AB[mode]) + pbit;
                int v = ep[e][c] << pbit | p;
                ep[e][c] = v << 8 - n | v >> 2 * n - 8;
            }
        }
        at += EPB[mode] * ns * 2 + SPB[mode] * ns;

        int[] sub = new int[16];
        for (int i = 0; i < 16; i++)
            sub[i] = ns == 1 ? 0 : ns == 2 ? P2[part] >> i & 1 : P3[part].charAt(i) - '0';
        int[] idx = new int[16], idx2 = new int[16];
        for (int i = 0; i < 16; i++) {
            boolean anchor = i == 0 || ns == 2 && i == A2[part]
                    || ns == 3 && (i == A3A[part] || i == A3B[part]);
            int n = IB[mode] - (anchor ? 1 : 0);
            idx[i] = bits(lo, hi, at, n);
            at += n;
        }
        for (int i = 0; IB2[mode] > 0 && i < 16; i++) {
            int n = IB2[mode] - (i == 0 ? 1 : 0);
            idx2[i] = bits(lo, hi, at, n);
            at += n;
        }

        int[] cIdx = idx, aIdx = IB2[mode] > 0 ? idx2 : idx;
        int cBits = IB[mode], aBits = IB2[mode] > 0 ? IB2[mode] : IB[mode];
        if (isb == 1) {
            cIdx = idx2;
            aIdx = idx;
            cBits = IB2[mode];
            aBits = IB[mode];
        }
        for (int i = 0; i < 16; i++) {
            int[] e0 = ep[sub[i] * 2], e1 = ep[sub[i] * 2 + 1];
            int[] v = new int[4];
            for (int c = 0; c < 4; c++) {
                int w = c < 3 ? WEIGHTS[cBits][cIdx[i]] : WEIGHTS[aBits][aIdx[i]];
                v[c] = ((64 - w) * e0[c] + w * e1[c] + 32) >> 6;
            }
            if (rot > 0) {
                // Rotation 1, 2, 3 swaps alpha with red, green, blue.
                int t = v[3];
                v[3] = v[rot - 1];
                v[rot - 1] = t;
            }
            px[i] = v[3] << 24 | v[0] << 16 | v[1] << 8 | v[2];
        }
    }

    /** n bits (n <= 8) of the 128-bit block from bit at. */
    private static int bits(long lo, long hi, int at, int n) {
        long v = at >= 64 ? hi >>> at - 64 : at + n <= 64 ? lo >>> at : lo >>> at | hi << 64 - at;
        return (int) (v & (1L << n) - 1);
    }

    /**
     * The half-open rectangle [left, right) x [top, bottom) of src, then turned clockwise by
     * degrees (a multiple of 90).
     */
    static Image crop(Image src, int left, int top, int right, int bottom, int degrees) {
        Image c = new Image(right - left, bottom - top);
        for (int y = 0; y < c.h; y++)
            System.arraycopy(src.argb, (top + y) * src.w + left, c.argb, y * c.w, c.w);
        for (int k = degrees / 90 & 3; k > 0; k--) {
            Image r = new Image(c.h, c.w);
            // Clockwise: the left column becomes the top row.
            for (int y = 0; y < c.h; y++)
                for (int x = 0; x < c.w; x++) r.argb[x * r.w + (c.h - 1 - y)] = c.argb[y * c.w + x];
            c = r;
        }
        return c;
    }

    /** src scaled to exactly w x h, bilinear on premultiplied colour. */
    static Image resize(Image src, int w, int h) {
        Image out = new Image(w, h);
        for (int y = 0; y < h; y++) {
            float fy = Math.max(0, Math.min(src.h - 1, (y + 0.5f) * src.h / h - 0.5f));
            int y0 = (int) fy, y1 = Math.min(y0 + 1, src.h - 1);
            float ty = fy - y0;
            for (int x = 0; x < w; x++) {
                float fx = Math.max(0, Math.min(src.w - 1, (x + 0.5f) * src.w / w - 0.5f));
                int x0 = (int) fx, x1 = Math.min(x0 + 1, src.w - 1);
                float tx = fx - x0;
                float a = 0, r = 0, g = 0, b = 0;
                int[] at = { y0 * src.w + x0, y0 * src.w + x1, y1 * src.w + x0, y1 * src.w + x1 };
                float[] wt = { (1 - tx) * (1 - ty), tx * (1 - ty), (1 - tx) * ty, tx * ty };
                for (int k = 0; k < 4; k++) {
                    int p = src.argb[at[k]];
                    float pa = (p >>> 24) * wt[k];
                    a += pa;
                    r += (p >> 16 & 255) * pa;
                    g += (p >> 8 & 255) * pa;
                    b += (p & 255) * pa;
                }
                out.argb[y * w + x] = a < 0.5f ? 0 : Math.round(a) << 24
                        | Math.round(r / a) << 16 | Math.round(g / a) << 8 | Math.round(b / a);
            }
        }
        return out;
    }
}
