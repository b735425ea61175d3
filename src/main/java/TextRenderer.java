import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
   public static TextRenderer smallFont, largeFont, font, titleFont, highlightFont;
   public int lineHeight, charWidth;

   public static TextRenderer create(int count, DataInputStream in, int first, boolean mono, int spacing, int color) throws IOException { return null; }
   public static void loadFonts() { }
   public int width(String text) { return 0; }
   public void draw(String text, int x, int y, Graphics g) { }
   public void draw(String text, int x, int y, Graphics g, int anchor) { }
}
