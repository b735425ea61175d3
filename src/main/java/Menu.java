import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {
   public static int margin;

   public Menu(String title, int type) { }
   public void addItem(String text, int id) { }
   public void setEnabled(int id, boolean on) { }
   public void setCursor(int id) { }
   public int getSelected() { return 0; }
   public void setItemText(int id, String text) { }
   public void addLine(String text) { }
   public void beginRow() { }
   public void addSpacer(int height) { }
   public void addText(String text, int x, TextRenderer font) { }
   public void addImage(Image image) { }
   public void addChoice(String label, String[] options, int selected) { }
   public int getChoice(int index) { return 0; }
   public void setLeftKey(String label) { }
   public void setRightKey(String label) { }
   public void setCaption(String title) { }
   public void handleKey(int key) { }
   public void draw(Graphics g) { }
   public void drawOverlay(Graphics g) { }

   public static void initMenus() { }
   public static void clearMenus() { }
   public static void update() { }
   public static void refresh() { }
   public static void begin() { }
   public static void prepareRace() { }
   public static void wrapText(String text, Vector lines, int width, TextRenderer font) { }
   public static void drawBackdrop(Graphics g, boolean logo) { }
   public static void drawProgress(Graphics g, int x, int y, int step, int target, boolean bar) { }
   public static void drawBackground(Graphics g) { }
   public static void drawFrame(Graphics g, String title, Image icon, int x, int y, int w, int h) { }
   public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill) { }
   public static void drawTab(Graphics g, int x, int y, int w) { }
   public static void drawLabel(Graphics g, String text, int x, int y, int w) { }
   public static void drawHint() { }
   public static void drawReplayMark(Graphics g) { }
   public static int topOffset(int type) { return 0; }
   public static int headerHeight() { return 0; }
}
