import javax.microedition.lcdui.Image;

public final class Resources {
   public static String getText(int id) { return ""; }
   public static Image getImage(int id) { return null; }
   public static Object getObject(int id, int what) { return null; }
   public static byte[] readRecord(int id, int what) { return null; }
   public static byte[] readBlob(int id) { return null; }
   public static void load(int id, int what) { }
   public static void unload(int id, int what) { }
   public static void pin(int id, int what) { }
   public static void unpin(int id, int what) { }
   public static void free(int group, int what) { }
   public static void flush() { }
   public static void select(int language) { }
   public static void reset() { }
}
