/*
 * Checks two things without the phone screens. The first is how Resources loads, keeps and drops
 * resource bytes and chooses texts by language. The second is that TrialTest.recolor repaints only
 * a PNG's palette, matching TrialTest.blend entry by entry, and leaves a file ImageIO can still
 * decode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;
import org.junit.Test;

/** Rules the screens rest on, without the phone: the resource manager and the paint of a picture. */
public class RulesTest {
   @Test
   public void resourceGroupsLoadOnFlushAndFreeTogether() throws Exception {
      Resources.reset();
      // Every load and drop is observed through this table of Resources, keyed by id, so its size
      // shows exactly what is held.
      Hashtable<?, ?> raw = (Hashtable<?, ?>) Phone.field("Resources", "raw");
      // The first argument packs a count of 6 in the high 16 bits and the first id 22 in the low
      // bits, giving 6 << 16 | 22 = 393238.
      Resources.pin(6 << 16 | 22, 1); // ids 22..27
      // Pinning only marks ids; nothing is read until flush.
      assertTrue(raw.isEmpty());
      Resources.flush();
      for (int id = 22; id <= 27; id++) {
         assertArrayEquals(file("/r/" + id + ".png"), (byte[]) raw.get(id));
      }
      assertEquals(6, raw.size());
      Resources.free(6 << 16 | 22, 1);
      Resources.unpin(340, 1);
      // Freeing and unpinning change nothing until the next flush, so all six entries are still
      // held.
      assertEquals(6, raw.size());
      Resources.flush();
      assertTrue(raw.isEmpty());
      assertArrayEquals(file("/r/340.bin"), Resources.readBlob(340)); // a get loads at once
   }

   @Test
   public void textsOfTheSelectedLanguageElseEnglish() throws Exception {
      Resources.reset();
      Resources.select(1);
      assertEquals(Phone.text(1, 369), Resources.getText(369));
      Resources.select(5); // no file for this language
      // Language 5 has no text file, so the text comes from language 0.
      assertEquals(Phone.text(0, 369), Resources.getText(369));
      assertEquals("", Resources.getText(99));
   }

   @Test
   public void recolorPaintsThePaletteAndKeepsThePngValid() throws Exception {
      byte[] png = file("/r/314.png");
      byte[] painted = png.clone();
      TrigTable.recolor(painted, 120, 256, 256);
      // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data and
      // a 4-byte CRC, so the next chunk starts length + 12 bytes on.
      int at = 8;
      // ISO-8859-1 turns each byte into one char, so the type compares exactly. With no PLTE chunk
      // this loop runs off the end and throws.
      while (!new String(painted, at + 4, 4, "ISO-8859-1").equals("PLTE")) {
         at += ByteBuffer.wrap(painted, at, 4).getInt() + 12;
      }
      int length = ByteBuffer.wrap(painted, at, 4).getInt();
      CRC32 crc = new CRC32();
      // The CRC covers the type and the data, which is length + 4 bytes from at + 4. It is stored
      // right after the data.
      crc.update(painted, at + 4, length + 4);
      assertEquals((int) crc.getValue(), ByteBuffer.wrap(painted, at + 8 + length, 4).getInt());
      // Red turned by 120 degrees is green; greys stay grey.
      for (int i = at + 8; i < at + 8 + length; i += 3) {
         int rgb = (png[i] & 255) << 16 | (png[i + 1] & 255) << 8 | png[i + 2] & 255;
         int after = (painted[i] & 255) << 16 | (painted[i + 1] & 255) << 8 | painted[i + 2] & 255;
         assertEquals(TrigTable.blend(rgb, 120, 256, 256), after);
      }
      assertEquals(0x00FF00, TrigTable.blend(0xFF0000, 120, 256, 256));
      assertEquals(0x808080, TrigTable.blend(0x808080, 120, 256, 256));
      assertNotNull(ImageIO.read(new ByteArrayInputStream(painted)));
      byte[] same = png.clone();
      TrigTable.recolor(same, 0, 256, 256);
      // A turn of 0 must leave every byte, CRC included, as it was.
      assertArrayEquals(png, same);
   }

   private static byte[] file(String name) throws Exception {
      return Files.readAllBytes(Paths.get("src/main/resources" + name));
   }
}
