import javax.microedition.lcdui.Image;

public final class TrigTable {
   public static void loadData(byte[] data) { }
   public static int sin(int angle) { return 0; }
   public static int cos(int angle) { return 0; }
   public static int random() { return 0; }
   public static int blend(int over, int under) { return 0; }
   public static int blend(int color, int p0, int p1, int p2) { return 0; }
   public static void recolor(byte[] png, int p0, int p1, int p2) { }
   public static void readPixels(Image image, int[] pixels, int offset, int scan, int width, int height, int keyColor) { }
   public static void copyPixels(Image image, int[] pixels, int offset, int scan, int width, int height) { }
}
