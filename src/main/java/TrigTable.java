/*
 * Integer maths for drawing: a sine table read from data, a shared Random, ARGB compositing, and
 * an HSV paint applied to single colours or to a PNG's palette. crc32 keeps a painted PNG valid
 * after recolor edits its palette. sin and cos return 0 until loadData has filled the table.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Fixed-point sine (a full turn is 4096, 1.0 is 8192), random numbers and pixel helpers. A paint
 * is three parameters: p0 turns the hue by p0 degrees, p1 scales the saturation and p2 the
 * brightness (256 = unchanged).
 */
public final class TrigTable {
   private static short[] sine = new short[4096];
   private static Random random = new Random();
   private static int[] crcTable;

   // Record 6: 4096 big-endian shorts.
   public static void loadData(byte[] data) {
      for(int i = 0; i < 4096; i++) {
         // Bytes 2i and 2i+1 form entry i, so data needs 8192 bytes; the high byte keeps its sign,
         // e.g. 0xE0 0x00 gives -8192.
         sine[i] = (short)(data[i << 1] << 8 | data[(i << 1) + 1] & 255);
      }
   }

   public static int sin(int angle) {
      // & 4095 wraps any angle, negative ones too: -1 reads entry 4095.
      return sine[angle & 4095];
   }

   public static int cos(int angle) {
      // A quarter turn (1024) ahead, so cos(0) equals sin(1024).
      return sine[angle + 1024 & 4095];
   }

   public static int random() {
      // Dropping the sign bit keeps results in 0 to 2^31 - 1.
      return random.nextInt() >>> 1;
   }

   // Non-premultiplied ARGB "over": the second colour composited on the first.
   public static int blend(int under, int over) {
      int a = over >>> 24;
      // b is the under colour's share, its alpha scaled by what over leaves uncovered. Over alpha
      // 0 gives under back exactly; over alpha 255 gives over.
      int b = (under >>> 24) * (255 - a) / 255;
      int alpha = a + b;
      if (alpha == 0) {
         return 0;
      }

      int result = alpha << 24;
      for(int shift = 0; shift < 24; shift += 8) {
         result |= ((over >> shift & 255) * a + (under >> shift & 255) * b) / alpha << shift;
      }

      return result;
   }

   /**
    * The colour after a paint; the alpha byte is kept. Works in HSV with the hue in 0..1535
    * (256 per sixth of a turn).
    */
   public static int blend(int color, int p0, int p1, int p2) {
      if (p0 == 0 && p1 == 256 && p2 == 256) {
         return color;
      }

      int r = color >> 16 & 255;
      int g = color >> 8 & 255;
      int b = color & 255;
      int max = Math.max(r, Math.max(g, b));
      int range = max - Math.min(r, Math.min(g, b));
      int hue = 0;
      if (range > 0) {
         if (max == r) {
            hue = (g - b) * 256 / range;
         } else if (max == g) {
            hue = 512 + (b - r) * 256 / range;
         } else {
            hue = 1024 + (r - g) * 256 / range;
         }
      }

      // Degrees become hue steps, 120 degrees being 512, a third of 1536; the double modulo keeps
      // negative turns in range. For example 0xFF0000 with p0 120 has hue 0, which becomes 512;
      // saturation and value stay 255, so sextant 2 returns 0x00FF00.
      hue = ((hue + p0 * 1536 / 360) % 1536 + 1536) % 1536;
      // Saturation as 0..255 of max, then scaled by p1 and capped at 255; black has none.
      int sat = max == 0 ? 0 : Math.min(255, range * 255 / max * p1 >> 8);
      int value = Math.min(255, max * p2 >> 8);
      int low = value * (255 - sat) / 255;
      int part = hue & 255;
      // Rises from low to value over the sixth, or falls from value to low.
      int up = low + (value - low) * part / 256;
      int down = value - (value - low) * part / 256;
      switch(hue >> 8) {
      case 0:
         return color & 0xFF000000 | value << 16 | up << 8 | low;
      case 1:
         return color & 0xFF000000 | down << 16 | value << 8 | low;
      case 2:
         return color & 0xFF000000 | low << 16 | value << 8 | up;
      case 3:
         return color & 0xFF000000 | low << 16 | down << 8 | value;
      case 4:
         return color & 0xFF000000 | up << 16 | low << 8 | value;
      default:
         return color & 0xFF000000 | value << 16 | low << 8 | down;
      }
   }

   // Paints every PLTE entry of the PNG in place and sets the chunk's CRC again.
   public static void recolor(byte[] png, int p0, int p1, int p2) {
      // Chunks start after the 8-byte signature, and each is length, type, data and CRC, so the
      // next begins length + 12 further on. Only the first PLTE is painted, then the walk stops.
      int pos = 8;
      while(pos + 8 <= png.length) {
         int length = readInt(png, pos);
         if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
            for(int i = pos + 8; i + 2 < pos + 8 + length; i += 3) {
               int rgb = blend((png[i] & 255) << 16 | (png[i + 1] & 255) << 8 | png[i + 2] & 255, p0, p1, p2);
               png[i] = (byte)(rgb >> 16);
               png[i + 1] = (byte)(rgb >> 8);
               png[i + 2] = (byte)rgb;
            }

            // The CRC covers type and data, hence pos + 4 and length + 4, and is written
            // big-endian right after the data.
            int crc = crc32(png, pos + 4, length + 4);
            for(int i = 0; i < 4; i++) {
               png[pos + 8 + length + i] = (byte)(crc >> 24 - 8 * i);
            }
            return;
         }

         pos += length + 12;
      }
   }

   private static int readInt(byte[] data, int pos) {
      return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
   }

   // CRC-32 as PNG defines it (polynomial 0xEDB88320).
   private static int crc32(byte[] data, int offset, int length) {
      // The table is built once, on first use.
      if (crcTable == null) {
         crcTable = new int[256];
         for(int n = 0; n < 256; n++) {
            int c = n;
            for(int k = 0; k < 8; k++) {
               c = (c & 1) != 0 ? 0xEDB88320 ^ c >>> 1 : c >>> 1;
            }
            crcTable[n] = c;
         }
      }

      int crc = -1;
      while(length-- > 0) {
         crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
      }

      return ~crc;
   }

   // getRGB, with every pixel of keyColor's RGB made fully transparent.
   public static void readPixels(Image image, int[] pixels, int offset, int scan, int width, int height, int keyColor) {
      image.getRGB(pixels, offset, scan, 0, 0, width, height);
      for(int row = 0; row < height; row++) {
         int p = offset + row * scan;
         for(int end = p + width; p < end; p++) {
            // Only RGB is compared, so a key-coloured pixel matches whatever its alpha and becomes
            // 0, transparent black.
            if (((pixels[p] ^ keyColor) & 0xFFFFFF) == 0) {
               pixels[p] = 0;
            }
         }
      }
   }

   public static void copyPixels(Image image, int[] pixels, int offset, int scan, int width, int height) {
      image.getRGB(pixels, offset, scan, 0, 0, width, height);
   }
}
