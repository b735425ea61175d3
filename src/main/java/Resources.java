/*
 * Loads game data from the JAR by numeric id and caches it in two tables, raw bytes and decoded
 * images, alongside per-language text tables. load, unload and their aliases only queue requests,
 * expanding a group id into its ids; flush then carries them out in order. The getters load any
 * missing entry directly through loadNow. Texts are read whole per language by select and looked
 * up by getText, with language 0 as the fallback. All state is static, and reset empties every
 * table so the next use starts over.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One numbering for texts, images and binary records. Images are /r/<id>.png and records
 * /r/<id>.bin in the JAR; texts are /t<slot>.txt, one "id=text" a line. Requests queue until
 * flush(); a get of something not loaded loads it at once. `what` bits: 1 raw bytes, 2 the decoded
 * image. A value above 0xFFFF names a group, count << 16 | first id.
 */
public final class Resources {
   private static final int LOAD = 0, UNLOAD = 1;
   /**
    * Entries are {op, id, what}; request appends to the back and flush takes from the front.
    */
   private static Vector queue = new Vector();
   private static Hashtable raw = new Hashtable();
   private static Hashtable objects = new Hashtable();
   // Language 0 stays as the fallback for any id the selected language lacks.
   private static Hashtable baseTexts;
   private static Hashtable texts;

   public static String getText(int id) {
      if (texts == null) {
         // The first text lookup made without select loads language 0.
         select(0);
      }

      Integer key = new Integer(id);
      String text = (String)texts.get(key);
      if (text == null) {
         text = (String)baseTexts.get(key);
      }

      // An id missing from both tables yields an empty string, never null.
      return text == null ? "" : text;
   }

   public static Image getImage(int id) {
      // The what passed here is ignored: getObject always loads with bit 2.
      return (Image)getObject(id, 0);
   }

   public static Object getObject(int id, int what) {
      Object object = objects.get(new Integer(id));
      if (object == null) {
         // A failed read or decode stores nothing, so null is returned and the next call tries
         // again.
         loadNow(id, 2);
         object = objects.get(new Integer(id));
      }

      return object;
   }

   public static byte[] readRecord(int id, int what) {
      return readBlob(id);
   }

   public static byte[] readBlob(int id) {
      byte[] data = (byte[])raw.get(new Integer(id));
      if (data == null) {
         loadNow(id, 1);
         data = (byte[])raw.get(new Integer(id));
      }

      return data;
   }

   public static void load(int id, int what) {
      request(LOAD, id, what);
   }

   public static void unload(int id, int what) {
      request(UNLOAD, id, what);
   }

   public static void pin(int id, int what) {
      request(LOAD, id, what);
   }

   public static void unpin(int id, int what) {
      request(UNLOAD, id, what);
   }

   public static void free(int group, int what) {
      request(UNLOAD, group, what);
   }

   private static void request(int op, int id, int what) {
      // For example (3 << 16) | 100 queues ids 100, 101 and 102; a plain id up to 0xFFFF queues
      // itself once.
      int first = id & 0xFFFF;
      int count = id > 0xFFFF ? id >>> 16 : 1;

      while(count-- > 0) {
         queue.addElement(new int[]{op, first++, what});
      }
   }

   // The loader thread and paint both flush, so each request is taken under the queue's lock.
   public static void flush() {
      while(true) {
         int[] request;
         synchronized(queue) {
            if (queue.isEmpty()) {
               return;
            }

            // Only taking the request is locked; the load runs outside the lock, so other threads
            // can keep queueing meanwhile.
            request = (int[])queue.firstElement();
            queue.removeElementAt(0);
         }

         if (request[0] == LOAD) {
            loadNow(request[1], request[2]);
         } else {
            Integer key = new Integer(request[1]);
            if ((request[2] & 1) != 0) {
               raw.remove(key);
            }

            if ((request[2] & 2) != 0) {
               objects.remove(key);
            }
         }
      }
   }

   // Texts are all read by select, so a text id needs no file.
   private static void loadNow(int id, int what) {
      Integer key = new Integer(id);
      // An id found in language 0's texts never loads a file.
      if (baseTexts != null && baseTexts.containsKey(key)) {
         return;
      }

      byte[] data = (byte[])raw.get(key);
      // The .png name is tried first and the .bin name only when raw bytes are wanted, so an
      // image-only request never reads a .bin. Bytes already cached are reused instead.
      if (data == null && ((what & 1) != 0 || (what & 2) != 0 && !objects.containsKey(key))) {
         data = read("/r/" + id + ".png");
         if (data == null && (what & 1) != 0) {
            data = read("/r/" + id + ".bin");
         }
      }

      if (data == null) {
         return;
      }

      if ((what & 1) != 0) {
         // Without bit 1 the bytes serve only for the decode below and are then dropped.
         raw.put(key, data);
      }

      // Only PNG bytes (0x89 'P' ...) decode to an image; a decode failure leaves none.
      if ((what & 2) != 0 && data.length > 1 && data[1] == 'P' && !objects.containsKey(key)) {
         try {
            objects.put(key, Image.createImage(data, 0, data.length));
         } catch (Exception e) {
         }
      }
   }

   private static byte[] read(String name) {
      InputStream in = Resources.class.getResourceAsStream(name);
      if (in == null) {
         return null;
      }

      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         int length;
         while((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
         }

         in.close();
         return out.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reads t<slot>.txt as the texts getText returns; a slot with no file gets language 0's texts.
    */
   public static synchronized void select(int language) {
      if (baseTexts == null) {
         baseTexts = readTexts(0);
      }

      // A language without a file falls back to language 0's table itself.
      Hashtable chosen = language == 0 ? null : readTexts(language);
      texts = chosen == null ? baseTexts : chosen;
   }

   private static Hashtable readTexts(int slot) {
      byte[] data = read("/t" + slot + ".txt");
      Hashtable table = new Hashtable();
      if (data == null) {
         // Language 0 always yields a table, empty if its file is missing, so getText always has a
         // base table to read.
         return slot == 0 ? table : null;
      }

      String all;
      try {
         all = new String(data, "UTF-8");
      } catch (Exception e) {
         all = new String(data);
      }

      int start = 0;
      while(start < all.length()) {
         int end = all.indexOf('\n', start);
         if (end < 0) {
            end = all.length();
         }

         String line = all.substring(start, end);
         // For CRLF files the '\r' is dropped before the key is parsed.
         if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
         }

         int equals = line.indexOf('=');
         // Lines starting with '#', lines with no '=' or with '=' first, and non-integer keys are
         // skipped. Only the key is trimmed: "12=Go" maps 12 to "Go", but "12= Go" keeps the
         // leading space.
         if (equals > 0 && line.charAt(0) != '#') {
            try {
               table.put(new Integer(Integer.parseInt(line.substring(0, equals).trim())), line.substring(equals + 1));
            } catch (NumberFormatException e) {
            }
         }

         start = end + 1;
      }

      return table;
   }

   public static synchronized void reset() {
      queue.removeAllElements();
      raw.clear();
      objects.clear();
      texts = null;
      baseTexts = null;
   }
}
