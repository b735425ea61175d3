/*
 * Wraps a device Font and a colour so that one object both measures and draws text. loadFonts
 * builds the shared menu renderers from record 5, and draw sets font and colour on the Graphics
 * before each string. Each renderer holds its own colour; tint makes another with the same face.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in one font and one colour. The glyph art is missing, so every renderer draws with the
 * device font that record 5 describes: three ints, the Font face, style and size.
 */
public final class TextRenderer {
   public static TextRenderer smallFont, largeFont, font, titleFont, highlightFont;
   public int lineHeight, charWidth;
   private final Font face;
   private final int color;

   private TextRenderer(Font face, int color) {
      this.face = face;
      this.color = color;
      this.lineHeight = face.getHeight();
      // The widest letter, so that n * charWidth holds any n characters, as with fixed-width glyphs.
      this.charWidth = face.charWidth('W');
   }

   /**
    * Reads one font description (face, style, size) from the stream. The other arguments describe
    * bitmap glyphs, which the device font does not need.
    */
   public static TextRenderer create(int count, DataInputStream in, int first, boolean mono, int spacing, int color) throws IOException {
      // The three ints are read in face, style, size order, the order Font.getFont takes them.
      return new TextRenderer(Font.getFont(in.readInt(), in.readInt(), in.readInt()), color);
   }

   /**
    * The menu fonts, made again after every race: dark text for the light panels, white for title
    * bars and headers, red for highlighted rows.
    */
   public static void loadFonts() {
      // Any failure keeps whatever these fields held before, null if never set; smallFont and
      // largeFont are not assigned here.
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(Resources.readRecord(5, 0)));
         font = create(9, in, -1, false, -5, 2359296);
         // reset returns the byte stream to its start, so every renderer reads the same three
         // ints.
         in.reset();
         titleFont = create(9, in, -1, false, -5, 16777215);
         in.reset();
         highlightFont = create(9, in, -1, false, -5, 13631488);
         in.close();
      } catch (Exception e) {
      }
   }

   // The same face in another colour; Menu greys out disabled rows with it.
   public TextRenderer tint(int color) {
      return new TextRenderer(this.face, color);
   }

   public int width(String text) {
      return this.face.stringWidth(text);
   }

   public void draw(String text, int x, int y, Graphics g) {
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      this.draw(text, x, y, g, 20);
   }

   public void draw(String text, int x, int y, Graphics g, int anchor) {
      // Set on every call because the Graphics keeps whatever font and colour the last drawing
      // left on it.
      g.setFont(this.face);
      g.setColor(this.color);
      g.drawString(text, x, y, anchor);
   }
}
