package com.daldenor.ds3;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** A Scaleform GFX font, read from the game files and drawn as vector paths.
 * The font is looked up as font/&lt;lang&gt;/font.gfx under the game dir.
 * <p>
 * Scope: uncompressed GFX with one DefineFont3; glyph outlines are standard
 * shape records (EvenOdd fill); kerning is applied. A file that cannot be
 * parsed yields no font, so the caller can fall back. */
final class HudFont {

   /** 1024 units per em. */
   private static final float EM = 1024f;

   private final byte[] data;
   private final boolean wideOffsets;
   private final int table;
   private final int codeTable;
   private final int glyphCount;
   private final short[] advance;
   private final Map<Integer, Integer> index = new HashMap<>();
   private final Map<Long, Float> kern = new HashMap<>();
   private final Map<Integer, Path> glyphs = new HashMap<>();

   /** Font ascent and descent in font units. */
   final float ascent, descent;

   /** Look for the language's font in the game dir and in its dvdroot_ps4,
    * and parse the DefineFont3 of the first one found. */
   static HudFont load(String gameDir, String lang) {
      if (gameDir == null) return null;
      String[] roots = {gameDir, gameDir + "/dvdroot_ps4"};
      for (String root : roots) {
         File f = new File(root + "/font/" + lang + "/font.gfx");
         if (!f.isFile()) continue;
         // A found file that fails to parse returns null without trying the next root.
         try { return new HudFont(Ds3Tex.readAll(f)); }
         catch (Exception e) {
            return null;
         }
      }
      return null;
   }

   private HudFont(byte[] gfx) throws IOException {
      data = gfx;
      if (!(gfx[0] == 'G' && gfx[1] == 'F' && gfx[2] == 'X')
            && !(gfx[0] == 'F' && gfx[1] == 'W' && gfx[2] == 'S')) {
         throw new IOException("not an uncompressed GFX");
      }
      // The SWF header is 8 bytes: a 3-byte signature, a version byte and a 32-bit file length.
      // The frame rect starts here.
      int p = 8;
      int first = gfx[p] & 0xff;
      int nbits = first >> 3;
      // The rect holds a 5-bit field width, then four fields of that width, rounded up to whole
      // bytes. Example: nbits 15 gives 5 + 60 = 65 bits, which is 9 bytes.
      p += (5 + nbits * 4 + 7) / 8;     // frame rect
      // This skips the 16-bit frame rate and the 16-bit frame count.
      p += 2 + 2;                       // frame rate + frame count
      int font = -1;
      // The walk stops at the End tag, at the first DefineFont3, or when the data runs out. In
      // those last cases font stays -1.
      while (p + 2 <= gfx.length) {     // SWF tag walk
         int header = readUint16(p);
         p += 2;
         // A record header holds the tag type in its upper 10 bits and the length in its lower 6.
         // A length of 0x3f means a 32-bit length follows.
         int type = header >> 6, len = header & 0x3f;
         if (len == 0x3f) { len = readInt32(p); p += 4; }
         if (type == 0) break;          // End
         if (type == 75) { font = p; break; }  // DefineFont3
         p += len;
      }
      if (font < 0) throw new IOException("no DefineFont3");
      // The body starts with a 2-byte font id, so the flags byte sits at +2. 0x80 means layout,
      // 0x04 wide codes and 0x08 wide offsets.
      int flags = gfx[font + 2] & 0xff;
      if ((flags & 0x80) == 0 || (flags & 0x04) == 0) {
         throw new IOException("no layout or wide codes");
      }
      wideOffsets = (flags & 0x08) != 0;
      // +3 is the language byte and +4 the name length, so the glyph count follows the name.
      p = font + 5 + (gfx[font + 4] & 0xff);   // skip the font name
      glyphCount = readUint16(p);
      p += 2;
      // Glyph offsets are relative to this table start. The entry after them is the offset of the
      // code table.
      table = p;
      p += glyphCount * (wideOffsets ? 4 : 2);
      codeTable = table + (wideOffsets ? readInt32(p) : readUint16(p));
      // If two glyphs share a code, the later glyph wins.
      for (int i = 0; i < glyphCount; i++) index.put(readUint16(codeTable + i * 2), i);
      p = codeTable + glyphCount * 2;
      // Values are signed 16-bit in twentieths, divided down to the 1024-unit em. The third 16-bit
      // field, skipped by p += 6, is the leading.
      ascent = (short) readUint16(p) / 20f;
      descent = (short) readUint16(p + 2) / 20f;
      p += 6;
      advance = new short[glyphCount];
      for (int i = 0; i < glyphCount; i++) advance[i] = (short) readUint16(p + i * 2);
      p += glyphCount * 2;
      // Bounds rects are bit-packed but each one ends on a byte boundary, so the kerning count is
      // byte-aligned.
      Bits bits = new Bits(gfx, p);     // layout bounds rects, then kerning
      for (int i = 0; i < glyphCount; i++) bits.rect();
      int kerning = readUint16(bits.offset);
      p = bits.offset + 2;
      for (int i = 0; i < kerning; i++, p += 6) {
         // The key is (first code << 16) | second code, and the adjustment is signed.
         kern.put(((long) readUint16(p) << 16) | readUint16(p + 2), (short) readUint16(p + 4) / 20f);
      }
   }

   private int readUint16(int p) {
      return (data[p] & 0xff) | ((data[p + 1] & 0xff) << 8);
   }

   private int readInt32(int p) {
      return readUint16(p) | (readUint16(p + 2) << 16);
   }

   /** Width at size px (chars without a glyph are skipped). */
   float measure(String text, float size) {
      float w = 0;
      int prev = -1;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         Integer g = index.get((int) c);
         if (g == null) continue;
         // prev holds the char code, not the glyph index, to match the kerning keys.
         if (prev >= 0) { Float k = kern.get(((long) prev << 16) | c); if (k != null) w += k; }
         w += advance[g] / 20f;
         prev = c;
      }
      // Example: an advance of 512 units at size 32 is 512 * 32 / 1024 = 16 px.
      return w * (size / EM);
   }

   /** True when every char of text other than a space has a glyph here. */
   boolean covers(String text) {
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // Only a space is exempt. If it has no glyph, it adds no width and draws nothing.
         if (c == ' ') continue;
         if (!index.containsKey((int) c)) return false;
      }
      return true;
   }

   /** Draw at (x, baseline) with the given paint and alignment.
    * Y-down canvas, so signed glyph coords draw as-is. */
   void draw(Canvas cv, String text, float x, float y, float size, Paint paint, Paint.Align align) {
      float u = size / EM;
      float w = measure(text, size);
      float sx = x;
      if (align == Paint.Align.CENTER) sx -= w / 2;
      else if (align == Paint.Align.RIGHT) sx -= w;
      cv.save();
      cv.translate(sx, y);
      // After this scale, paths and the pen are in font units.
      cv.scale(u, u);
      float pen = 0;
      int prev = -1;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         Integer g = index.get((int) c);
         if (g == null) continue;
         if (prev >= 0) { Float k = kern.get(((long) prev << 16) | c); if (k != null) pen += k; }
         Path path = glyph(g);
         if (path != null) {
            cv.save();
            cv.translate(pen, 0);
            cv.drawPath(path, paint);
            cv.restore();
         }
         pen += advance[g] / 20f;
         prev = c;
      }
      cv.restore();
   }

   /** Glyph by table index, outline parsed on first use. */
   private Path glyph(int g) {
      Path cached = glyphs.get(g);
      // A null entry marks a glyph that failed to parse, so it is not parsed again.
      if (cached != null || glyphs.containsKey(g)) return cached;
      Path p = null;
      try {
         int offset = wideOffsets ? readInt32(table + g * 4) : readUint16(table + g * 2);
         Bits bits = new Bits(data, table + offset);
         // Shape records begin with the bit widths of the fill-style and line-style indices.
         int nfill = bits.readUBits(4), nline = bits.readUBits(4);
         p = new Path();
         p.setFillType(Path.FillType.EVEN_ODD);
         float xpos = 0, ypos = 0;
         boolean open = false;
         for (;;) {
            if (bits.readUBits(1) == 0) {
               int sflags = bits.readUBits(5);
               if (sflags == 0) break;
               if ((sflags & 1) != 0) {          // MoveTo
                  int n = bits.readUBits(5);
                  xpos = bits.readSBits(n);
                  ypos = bits.readSBits(n);
                  // This closes the previous contour before a new one begins.
                  if (open) p.close();
                  p.moveTo(xpos / 20f, ypos / 20f);
                  open = true;
               }
               if ((sflags & 2) != 0) bits.readUBits(nfill);
               if ((sflags & 4) != 0) bits.readUBits(nfill);
               if ((sflags & 8) != 0) bits.readUBits(nline);
               if ((sflags & 16) == 0) continue; // new styles end the glyph
               break;
            }
            if (bits.readUBits(1) == 1) {        // straight edge
               // The stored width is 2 less than the coordinate width.
               int n = bits.readUBits(4) + 2;
               if (bits.readUBits(1) == 1) {     // general line
                  xpos += bits.readSBits(n);
                  ypos += bits.readSBits(n);
               }
               else if (bits.readUBits(1) == 1) {// vertical line
                  ypos += bits.readSBits(n);
               }
               else {                            // horizontal line
                  xpos += bits.readSBits(n);
               }
               p.lineTo(xpos / 20f, ypos / 20f);
               continue;
            }
            // curved edge
            int n = bits.readUBits(4) + 2;
            // The control point is relative to the current point, and the anchor is relative to
            // the control point.
            float cx = xpos + bits.readSBits(n), cy = ypos + bits.readSBits(n);
            xpos = cx + bits.readSBits(n);
            ypos = cy + bits.readSBits(n);
            p.quadTo(cx / 20f, cy / 20f, xpos / 20f, ypos / 20f);
         }
         if (open) p.close();
      }
      catch (RuntimeException e) { p = null; }   // malformed glyph: draw nothing
      glyphs.put(g, p);
      return p;
   }

   /** MSB-first bit reader over the GFX bytes (SWF conventions). */
   private static final class Bits {
      final byte[] bytes;
      int offset, bit;

      Bits(byte[] buf, int p) { bytes = buf; offset = p; }

      int readUBits(int n) {
         int v = 0;
         for (int k = 0; k < n; k++) {
            // Bits are read high bit first within each byte.
            v = (v << 1) | ((bytes[offset] & 0xff) >> (7 - bit) & 1);
            if (++bit == 8) { bit = 0; offset++; }
         }
         return v;
      }

      int readSBits(int n) {
         int u = readUBits(n);
         // This sign-extends the value. Example: n 4, u 14 (1110) gives 14 - 16 = -2. When n is 0
         // the result is 0.
         if (n > 0 && (u >> (n - 1)) != 0) u -= 1 << n;
         return u;
      }

      /** Skip a bounds rect: 5-bit width, then four signed values. */
      void rect() {
         int n = readUBits(5);
         for (int i = 0; i < 4; i++) readUBits(n);
         if (bit != 0) { bit = 0; offset++; }
      }
   }
}
