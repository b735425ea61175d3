import javax.microedition.lcdui.Graphics;

public final class Viewport {
   public static RaceState session;
   public static int countdown, points, mode, stage, bonus, nearZ;
   public static int[] thresholds;
   public static int[][] palette;
   public static int[] paintIndices;

   public static void reset() { }
   public static void start(int course, int car, int start, int level) { }
   public static void draw(Graphics g) { }
   public static void handleKey(int key) { }
   public static void finish() { }
   public static void prepare() { }
   public static void restart() { }
   public static void resume() { }
   public static StringBuffer formatValue(int ms) { return null; }
}
