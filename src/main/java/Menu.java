/*
 * Builds and draws every menu screen on a 240 by 320 display. A screen is set up once through
 * addItem, addLine, beginRow with addText and addImage, addChoice and the soft key setters. Each
 * frame, draw paints the backdrop, the title bar, the body for the screen's type and the soft
 * keys, placing them by topOffset and rowHeight, which follow the loaded fonts. Static state
 * shared by all menus holds the cached backdrop image, the one-shot hint flag and its blink clock.
 * prepareRace drops the backdrop and begin makes it again.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame, list and soft keys of every screen. Types: -1 bare (title only through drawOverlay), 0
 * title bar with any items as rows right under it, 1 scrolling text, 2 scrolling rows of text and
 * images, 3 item list, 4 message box, 5 choices, 6 text above an item list. The screens react to
 * confirm and back themselves; handleKey only moves the cursor, the scroll and the choices.
 */
public final class Menu {
   /** Distance of the soft key labels from the screen's corners. */
   public static int margin = 4;
   /**
    * LINE draws borders, the title bar and the soft key bar; PANEL fills panels and rows; SELECT
    * fills the cursor row.
    */
   private static final int LINE = 5570560;
   private static final int PANEL = 15527136;
   private static final int SELECT = 16777215;
   // Screens lay out their content above the soft key bar, which starts here.
   private static final int BAR = 298;
   /**
    * Bottom edge of the content area, a few pixels above BAR, used to centre and size the bodies.
    */
   private static final int BOTTOM = 294;
   // The backdrop is the menu art: kept as one picture between races, dropped before a race.
   private static Image backdrop;
   /**
    * draw reads and clears this flag, so a screen calls drawHint before every draw to keep its
    * arrows.
    */
   private static boolean hint;
   /**
    * Time base for blink; refresh resets it so the 700 ms visible phase starts at once.
    */
   private static long hintClock;
   private String title;
   private final int type;
   // Items are {text, Integer id, Boolean enabled}.
   private final Vector items = new Vector();
   /**
    * An index into items, or into choices on type 5 screens.
    */
   private int cursor;
   private final Vector texts = new Vector();
   /**
    * Wrapped form of texts, null until wrap builds it; addLine sets it back to null so the next
    * draw wraps everything again.
    */
   private Vector lines;
   // Type 2 content: {Integer x, Integer y, String or Image, TextRenderer}, rows start at rowTops.
   private final Vector content = new Vector();
   private final Vector rowTops = new Vector();
   /**
    * The running y for type 2 content: addSpacer advances it, and it ends as the full height of
    * the content.
    */
   private int height;
   // Choices are {label, String[] options, int[] {selected}}.
   private final Vector choices = new Vector();
   /**
    * Counted in lines for type 1 and in pixels for type 2, from 0 to maxScroll, which each draw
    * works out again.
    */
   private int scroll;
   private int maxScroll;
   private String leftKey;
   private String rightKey;

   public Menu(String title, int type) {
      this.title = title;
      this.type = type;
   }

   public void addItem(String text, int id) {
      // New items start enabled; the id is what getSelected returns.
      this.items.addElement(new Object[]{text, new Integer(id), Boolean.TRUE});
   }

   public void setEnabled(int id, boolean on) {
      int index = this.indexOf(id);
      if (index >= 0) {
         ((Object[])this.items.elementAt(index))[2] = on ? Boolean.TRUE : Boolean.FALSE;
         // Disabling the item under the cursor moves the cursor on; if no item is enabled, the
         // cursor stays put.
         if (!on && index == this.cursor) {
            this.move(1);
         }
      }
   }

   public void setCursor(int id) {
      int index = this.indexOf(id);
      if (index >= 0 && this.isEnabled(index)) {
         // Unknown or disabled ids are ignored, and the cursor stays where it was.
         this.cursor = index;
      }
   }

   /** The id of the item under the cursor, -1 when the menu has no items. */
   public int getSelected() {
      return this.items.size() == 0 ? -1 : ((Integer)((Object[])this.items.elementAt(this.cursor))[1]).intValue();
   }

   public void setItemText(int id, String text) {
      int index = this.indexOf(id);
      if (index >= 0) {
         ((Object[])this.items.elementAt(index))[0] = text;
      }
   }

   /** A paragraph; lines are wrapped when first drawn, "|" breaks a line. */
   public void addLine(String text) {
      this.texts.addElement(text);
      this.lines = null;
   }

   public void beginRow() {
      // Records where a row starts so type 2 scrolling can jump row by row; content added next
      // sits at this height until addSpacer moves it down.
      this.rowTops.addElement(new Integer(this.height));
   }

   public void addSpacer(int height) {
      this.height += height;
   }

   public void addText(String text, int x, TextRenderer font) {
      // Placed at the current height; addSpacer afterwards pushes the next row below it.
      this.content.addElement(new Object[]{new Integer(x), new Integer(this.height), text, font});
   }

   public void addImage(Image image) {
      this.content.addElement(new Object[]{new Integer(0), new Integer(this.height), image, null});
   }

   public void addChoice(String label, String[] options, int selected) {
      // A selection past the last option falls back to option 0.
      this.choices.addElement(new Object[]{label, options, new int[]{selected < options.length ? selected : 0}});
   }

   public int getChoice(int index) {
      return ((int[])((Object[])this.choices.elementAt(index))[2])[0];
   }

   public void setLeftKey(String label) {
      this.leftKey = label;
   }

   public void setRightKey(String label) {
      this.rightKey = label;
   }

   public void setCaption(String title) {
      this.title = title;
   }

   /** Up and down (and their repeats) move the cursor or the scroll; left and right turn a choice. */
   public void handleKey(int key) {
      // Each direction has two codes, the plain key and its repeat; any other key gives a step of
      // 0.
      int step = key == 386 || key == 1154 ? -1 : (key == 387 || key == 1155 ? 1 : 0);
      if (this.type == 5 && this.choices.size() > 0) {
         int size = this.choices.size();
         if (step != 0) {
            // Choices wrap round: down from the last choice goes to the first.
            this.cursor = (this.cursor + step + size) % size;
         }

         int turn = key == 384 || key == 1152 ? -1 : (key == 385 || key == 1153 ? 1 : 0);
         if (turn != 0) {
            Object[] choice = (Object[])this.choices.elementAt(this.cursor);
            int count = ((String[])choice[1]).length;
            int[] selected = (int[])choice[2];
            // Adding count before the modulo keeps the result non-negative; with 3 options, left
            // from 0 gives (0 - 1 + 3) % 3 = 2.
            selected[0] = (selected[0] + turn + count) % count;
         }
      } else if (step != 0 && this.items.size() > 0) {
         // When items exist the cursor moves, even on scrolling types; the scroll moves only on
         // screens without items.
         this.move(step);
      } else if (step != 0 && this.type == 1) {
         // Type 1 scrolls one line per press, within 0 to maxScroll.
         this.scroll = Math.max(0, Math.min(this.maxScroll, this.scroll + step));
      } else if (step != 0 && this.type == 2) {
         // Scrolls a whole row at a time: to the start of the row above or below the top.
         int target = step < 0 ? 0 : this.maxScroll;
         // Row tops rise in order, so up keeps the last top above scroll and down takes the first
         // top below it; with tops 0, 60, 120 and scroll 60, up goes to 0 and down to 120, capped
         // by maxScroll.
         for(int row = 0; row < this.rowTops.size(); ++row) {
            int top = ((Integer)this.rowTops.elementAt(row)).intValue();
            if (step < 0 && top < this.scroll) {
               target = top;
            } else if (step > 0 && top > this.scroll) {
               target = Math.min(top, this.maxScroll);
               break;
            }
         }

         this.scroll = target;
      }
   }

   /** The whole screen: backdrop, title bar, the body of this type and the soft keys. */
   public void draw(Graphics g) {
      // The flag is read and cleared here, so arrows show only on frames that follow a drawHint
      // call.
      boolean arrows = hint;
      hint = false;
      drawBackground(g);
      if (this.type != -1) {
         this.drawOverlay(g);
      }

      // Bodies start 4 pixels below the title bar.
      int top = topOffset(0) + 4;
      TextRenderer font = textFont();
      switch(this.type) {
      case 0:
         this.drawItems(g, 0, topOffset(0) + 2, 240, false);
         break;
      case 1:
      case 2:
         this.drawScrolling(g, top);
         break;
      case 3:
         // Type 3 centres the item panel between the title bar and BOTTOM; the panel is its rows
         // plus 8 pixels tall.
         this.drawItems(g, 20, top + (BOTTOM - top - this.items.size() * rowHeight() - 8) / 2, 200, true);
         break;
      case 4:
      case 6: {
         // A width of 184 leaves 8 pixels on each side inside the 200-pixel box.
         this.wrap(184);
         int lineHeight = font.lineHeight + 4;
         int box = this.lines.size() * lineHeight + 16;
         // Type 6 pins the box under the title so the items below it have room; type 4 centres it.
         int y = this.type == 6 ? top : top + (BOTTOM - top - box) / 2;
         drawPanel(g, 20, y, 200, box, true);
         g.drawRect(21, y + 1, 198, box - 2);

         for(int line = 0; line < this.lines.size(); ++line) {
            font.draw((String)this.lines.elementAt(line), 120, y + 8 + line * lineHeight, g, 17);
         }

         // The items go 8 pixels below the message box.
         this.drawItems(g, 20, y + box + 8, 200, true);
         break;
      }
      case 5:
         this.drawChoices(g, top, arrows);
      }

      this.drawKeys(g, arrows);
   }

   /** The title bar; bare menus (type -1) show their title only through this. */
   public void drawOverlay(Graphics g) {
      int height = topOffset(0);
      // The clip is set to the full screen first, as every drawing helper here does, because
      // callers may leave a narrower one.
      g.setClip(0, 0, 240, 320);
      g.setColor(LINE);
      g.fillRect(0, 0, 240, height);
      g.setColor(9437184);
      g.drawLine(0, height - 2, 239, height - 2);
      TextRenderer font = titleFont();
      // Anchor 17 is horizontal centre plus top, so the title is centred at x 120.
      font.draw(this.title, 120, (height - font.lineHeight) / 2, g, 17);
   }

   private int indexOf(int id) {
      for(int index = 0; index < this.items.size(); ++index) {
         if (((Integer)((Object[])this.items.elementAt(index))[1]).intValue() == id) {
            return index;
         }
      }

      return -1;
   }

   private boolean isEnabled(int index) {
      // Compares by identity with Boolean.TRUE, which works because only the TRUE and FALSE
      // constants are stored.
      return ((Object[])this.items.elementAt(index))[2] == Boolean.TRUE;
   }

   // Moves the cursor to the next enabled item in the direction, wrapping round the list.
   private void move(int step) {
      int size = this.items.size();
      int index = this.cursor;

      // At most size tries: when nothing is enabled, the cursor stays where it was.
      for(int tries = 0; tries < size; ++tries) {
         // Adding size keeps the index positive when stepping up from 0.
         index = (index + step + size) % size;
         if (this.isEnabled(index)) {
            this.cursor = index;
            return;
         }
      }
   }

   private void wrap(int width) {
      // Wraps once and keeps the result; the width of the first call holds until addLine clears
      // lines.
      if (this.lines == null) {
         this.lines = new Vector();

         for(int text = 0; text < this.texts.size(); ++text) {
            wrapText((String)this.texts.elementAt(text), this.lines, width, textFont());
         }
      }
   }

   // Items as rows: in a panel (types 3, 4, 6), or as full-width strips under the title (type 0).
   private void drawItems(Graphics g, int x, int y, int width, boolean panel) {
      int count = this.items.size();
      if (count == 0) {
         return;
      }

      int rowHeight = rowHeight();
      if (panel) {
         // The panel is count rows tall plus 4 pixels of padding above and below.
         drawPanel(g, x, y, width, count * rowHeight + 8, true);
         g.drawRect(x + 1, y + 1, width - 2, count * rowHeight + 6);
         y += 4;
      }

      for(int index = 0; index < count; ++index) {
         Object[] item = (Object[])this.items.elementAt(index);
         int rowY = y + index * rowHeight;
         TextRenderer font = textFont();
         // In strip style each row gets its own fill and a separator on its last pixel row.
         if (!panel) {
            g.setColor(PANEL);
            g.fillRect(x, rowY, width, rowHeight - 1);
            g.setColor(LINE);
            g.drawLine(x, rowY + rowHeight - 1, x + width - 1, rowY + rowHeight - 1);
         }

         if (index == this.cursor) {
            g.setColor(SELECT);
            g.fillRect(x + 4, rowY + 1, width - 8, rowHeight - 3);
            g.setColor(LINE);
            g.drawRect(x + 4, rowY + 1, width - 9, rowHeight - 4);
            // The arrows on either side of the selected row point inward toward its text.
            arrow(g, x + 13, rowY + rowHeight / 2 - 1, 1, 0, 13631488);
            arrow(g, x + width - 14, rowY + rowHeight / 2 - 1, -1, 0, 13631488);
            font = highlightFont();
         } else if (item[2] != Boolean.TRUE) {
            // A disabled item is drawn in a tinted copy of the font.
            font = font.tint(9211020);
         }

         font.draw((String)item[0], x + width / 2, rowY + (rowHeight - font.lineHeight) / 2, g, 17);
      }
   }

   // Types 1 and 2: a panel filling the body, its content clipped and scrolled.
   private void drawScrolling(Graphics g, int top) {
      // The visible height inside the panel's one-pixel border.
      int view = BOTTOM - top - 2;
      drawPanel(g, 11, top, 218, BOTTOM - top, true);
      g.setClip(12, top + 1, 217, view);
      if (this.type == 1) {
         this.wrap(202);
         int lineHeight = textFont().lineHeight + 2;
         // The number of lines that fit after 12 pixels of padding; a view of 250 with a line
         // height of 14 shows 17 lines.
         int shown = (view - 12) / lineHeight;
         // maxScroll is the first line from which the rest of the text fills the view; a short
         // text gets 0.
         this.maxScroll = Math.max(0, this.lines.size() - shown);
         // Clamps the scroll in case the text shrank.
         this.scroll = Math.min(this.scroll, this.maxScroll);

         for(int line = this.scroll; line < this.lines.size() && line < this.scroll + shown; ++line) {
            textFont().draw((String)this.lines.elementAt(line), 19, top + 7 + (line - this.scroll) * lineHeight, g);
         }
      } else {
         // Type 2 scrolls by pixels, so maxScroll is how far the content runs past the view.
         this.maxScroll = Math.max(0, this.height - view);
         int y = top + 1 - this.scroll;
         g.setColor(LINE);

         // Row 0 gets no separator; each later row gets a line between it and the row above.
         for(int row = 1; row < this.rowTops.size(); ++row) {
            int rowY = y + ((Integer)this.rowTops.elementAt(row)).intValue();
            g.drawLine(16, rowY, 223, rowY);
         }

         for(int index = 0; index < this.content.size(); ++index) {
            Object[] part = (Object[])this.content.elementAt(index);
            int partX = 15 + ((Integer)part[0]).intValue();
            int partY = y + ((Integer)part[1]).intValue();
            // Images use anchor 20 (top left); text uses the font stored with it.
            if (part[2] instanceof Image) {
               g.drawImage((Image)part[2], partX, partY, 20);
            } else {
               ((TextRenderer)part[3]).draw((String)part[2], partX, partY, g);
            }
         }
      }

      // Arrows are drawn outside the content clip, at the panel's top and bottom edges, and only
      // when there is more to scroll that way.
      g.setClip(0, 0, 240, 320);
      if (this.scroll > 0) {
         arrow(g, 120, top + 1, 0, -1, LINE);
      }

      if (this.scroll < this.maxScroll) {
         arrow(g, 120, BOTTOM - 1, 0, 1, LINE);
      }
   }

   // Type 5: each choice is its label over its option, which left and right turn.
   private void drawChoices(Graphics g, int top, boolean arrows) {
      int rowHeight = rowHeight();
      int count = this.choices.size();
      // Each choice takes two rows plus 4 pixels: its label row and its option box.
      drawPanel(g, 11, top, 218, count * (rowHeight * 2 + 4) + 8, true);
      TextRenderer font = textFont();

      for(int index = 0; index < count; ++index) {
         Object[] choice = (Object[])this.choices.elementAt(index);
         int y = top + 4 + index * (rowHeight * 2 + 4);
         boolean selected = index == this.cursor;
         font.draw((String)choice[0], 19, y + (rowHeight - font.lineHeight) / 2, g);
         y += rowHeight;
         g.setColor(selected ? SELECT : PANEL);
         g.fillRect(17, y, 206, rowHeight - 2);
         g.setColor(LINE);
         g.drawRect(17, y, 205, rowHeight - 3);
         TextRenderer optionFont = selected ? highlightFont() : font;
         optionFont.draw(((String[])choice[1])[((int[])choice[2])[0]], 120, y + (rowHeight - 2 - font.lineHeight) / 2, g, 17);
         // With hints on, the selected choice's arrows blink along with the bar's; otherwise they
         // stay lit.
         if (selected && (!arrows || blink())) {
            arrow(g, 24, y + rowHeight / 2 - 1, -1, 0, 13631488);
            arrow(g, 215, y + rowHeight / 2 - 1, 1, 0, 13631488);
         }
      }
   }

   // Soft key labels in the bottom bar, and between them the hint arrows a screen asked for.
   private void drawKeys(Graphics g, boolean arrows) {
      TextRenderer font = TextRenderer.smallFont;
      if (font == null) {
         return;
      }

      // Labels sit margin pixels from the bottom and side edges; the right label is right-aligned
      // by measuring its width.
      int y = 320 - margin - font.lineHeight;
      if (this.leftKey != null) {
         font.draw(this.leftKey, margin, y, g);
      }

      if (this.rightKey != null) {
         font.draw(this.rightKey, 240 - margin - font.width(this.rightKey), y, g);
      }

      if (arrows && blink()) {
         // Left and right arrows show on choice screens and on type 0 screens without items; the
         // up and down pair then moves one pixel further apart each way.
         boolean across = this.type == 5 || this.type == 0 && this.items.size() == 0;
         if (across) {
            arrow(g, 110, 309, -1, 0, SELECT);
            arrow(g, 130, 309, 1, 0, SELECT);
         }

         // Up and down show only where those keys do something: choices, bare screens, item lists
         // or text that can scroll.
         if (this.type == 5 || this.type == -1 || this.items.size() > 0 || this.maxScroll > 0) {
            arrow(g, 120, across ? 302 : 303, 0, -1, SELECT);
            arrow(g, 120, across ? 316 : 315, 0, 1, SELECT);
         }
      }
   }

   // A small filled triangle pointing along (dx, dy), its tip at x, y.
   private static void arrow(Graphics g, int x, int y, int dx, int dy, int color) {
      g.setColor(color);
      // The base corners lie 5 pixels back from the tip and 4 to either side; dx 1, dy 0 gives (x,
      // y), (x - 5, y - 4) and (x - 5, y + 4).
      g.fillTriangle(x, y, x - dx * 5 - dy * 4, y - dy * 5 - dx * 4, x - dx * 5 + dy * 4, y - dy * 5 + dx * 4);
   }

   private static boolean blink() {
      // Visible for 700 ms of each second, counted from the last refresh.
      return (System.currentTimeMillis() - hintClock) % 1000L < 700L;
   }

   private static TextRenderer textFont() {
      // Falls back to largeFont when font is not made; titleFont and highlightFont fall back in
      // the same way.
      return TextRenderer.font != null ? TextRenderer.font : TextRenderer.largeFont;
   }

   private static TextRenderer titleFont() {
      return TextRenderer.titleFont != null ? TextRenderer.titleFont : TextRenderer.smallFont;
   }

   private static TextRenderer highlightFont() {
      return TextRenderer.highlightFont != null ? TextRenderer.highlightFont : textFont();
   }

   private static int rowHeight() {
      // A row is the text line plus 8 pixels, so every layout here follows the loaded font.
      return textFont().lineHeight + 8;
   }

   /** First start, once the fonts exist: the soft key margin and the menu art. */
   public static void initMenus() {
      clearMenus();
      begin();
   }

   /** After the fonts were made again: no hint left over, the margin from the soft key font. */
   public static void clearMenus() {
      hint = false;
      if (TextRenderer.smallFont != null) {
         // Centres the soft key labels in the bar; a 10-pixel font gives (320 - 298 - 10) / 2 = 6,
         // and the margin is never under 2.
         margin = Math.max(2, (320 - BAR - TextRenderer.smallFont.lineHeight) / 2);
      }
   }

   /** Makes the menu art (the backdrop picture) again if a race let it go. */
   public static void begin() {
      if (backdrop == null) {
         backdrop = Image.createImage(240, 320);
         // Painted once into an offscreen image, so later frames copy the image instead of running
         // the gradient loop again.
         paintBackdrop(backdrop.getGraphics());
      }
   }

   /** The title menu and the screens after a race: art back in place, hints from the start. */
   public static void update() {
      begin();
      refresh();
   }

   /** The screen's content changed: blinking hints restart in their visible phase. */
   public static void refresh() {
      hintClock = System.currentTimeMillis();
   }

   /** Before a race all menu art goes; menus drawn during the race paint the backdrop directly. */
   public static void prepareRace() {
      // Letting the image go frees its memory; drawBackground then paints the gradient on each
      // call.
      backdrop = null;
   }

   /**
    * Word wraps text into lines no wider than width. "|" forces a break, so "||" leaves an empty
    * line; a word wider than a line is cut where it overflows.
    */
   public static void wrapText(String text, Vector lines, int width, TextRenderer font) {
      // A null font means the current text font.
      if (font == null) {
         font = textFont();
      }

      int start = 0;

      while(true) {
         // Each '|' ends one part of the text; the loop ends after the part that has no bar.
         int bar = text.indexOf('|', start);
         String part = text.substring(start, bar < 0 ? text.length() : bar);
         String line = "";
         int position = 0;

         // Runs once per space-separated word; an empty part runs once and gives one empty line.
         do {
            int end = part.indexOf(' ', position);
            if (end < 0) {
               end = part.length();
            }

            String word = part.substring(position, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            // The first word of a line is always taken, even when it is too wide; the cutting loop
            // below then splits it.
            if (line.length() == 0 || font.width(joined) <= width) {
               line = joined;
            } else {
               lines.addElement(line);
               line = word;
            }

            // Cuts off the longest prefix that fits, at least one character long, until the rest
            // fits; a word twice the width splits near its middle.
            while(line.length() > 1 && font.width(line) > width) {
               int cut = line.length() - 1;

               while(cut > 1 && font.width(line.substring(0, cut)) > width) {
                  --cut;
               }

               lines.addElement(line.substring(0, cut));
               line = line.substring(cut);
            }

            position = end + 1;
         } while(position <= part.length());

         // The last line of each part is always added, so a '|' at the end of the text gives a
         // trailing empty line.
         lines.addElement(line);
         if (bar < 0) {
            return;
         }

         start = bar + 1;
      }
   }

   /** Loading screen: the backdrop, with the logo (image 44) above the middle when asked. */
   public static void drawBackdrop(Graphics g, boolean logo) {
      drawBackground(g);
      Image image;
      if (logo && (image = Resources.getImage(44)) != null) {
         // Anchor 3 centres the logo on (120, 140).
         g.drawImage(image, 120, 140, 3);
      }
   }

   /**
    * Loading bar from x to 240 - x, image 24's height tall, filled in proportion to step / target
    * when bar is set; GameState.statusText above it.
    */
   public static void drawProgress(Graphics g, int x, int y, int step, int target, boolean bar) {
      Image piece = Resources.getImage(24);
      // Without image 24 the bar is 8 pixels tall.
      int height = piece != null ? piece.getHeight() : 8;
      int width = 240 - 2 * x;
      g.setClip(0, 0, 240, 320);
      if (bar) {
         g.setColor(PANEL);
         g.fillRect(x, y, width, height);
         g.setColor(13631488);
         // The fill is clamped to the bar: with x 20 the bar is 200 wide, and step 3 of 4 fills
         // 150. A target of 0 draws an empty bar.
         g.fillRect(x, y, target > 0 ? width * Math.min(step, target) / target : 0, height);
         g.setColor(LINE);
         g.drawRect(x - 1, y - 1, width + 1, height + 1);
      }

      TextRenderer font = TextRenderer.largeFont;
      if (GameState.statusText != null && font != null) {
         // The status text is centred 4 pixels above the bar.
         font.draw(GameState.statusText, 120, y - font.lineHeight - 4, g, 17);
      }
   }

   /** Every screen's backdrop: a grey gradient over the dark soft key bar. */
   public static void drawBackground(Graphics g) {
      g.setClip(0, 0, 240, 320);
      if (backdrop != null) {
         g.drawImage(backdrop, 0, 0, 20);
      } else {
         paintBackdrop(g);
      }
   }

   private static void paintBackdrop(Graphics g) {
      for(int y = 0; y < BAR; y += 2) {
         // The shade runs from 140 at the top to 203 next to the bar, in two-pixel bands, with
         // blue 4 higher.
         int shade = 140 + y * 64 / BAR;
         g.setColor(shade << 16 | shade << 8 | shade + 4);
         g.fillRect(0, y, 240, 2);
      }

      g.setColor(LINE);
      g.fillRect(0, BAR, 240, 320 - BAR);
      g.setColor(9437184);
      g.drawLine(0, BAR + 1, 239, BAR + 1);
   }

   /** A light box with a double dark red border and a headerHeight() strip showing title. */
   public static void drawFrame(Graphics g, String title, Image icon, int x, int y, int w, int h) {
      int header = headerHeight();
      drawPanel(g, x, y, w, h, true);
      drawTab(g, x, y, w);
      g.setColor(LINE);
      g.drawRect(x + 1, y + 1, w - 2, h - 2);
      int textX = x;
      if (icon != null) {
         // Anchor 6 is left plus vertical centre on the header's middle; the title then starts 4
         // pixels after the icon.
         g.drawImage(icon, x + 4, y + header / 2, 6);
         textX += icon.getWidth() + 4;
         w -= icon.getWidth() + 4;
      }

      drawLabel(g, title, textX, y, w);
   }

   /** A panel in the light fill (when fill) inside a dark red line. */
   public static void drawPanel(Graphics g, int x, int y, int w, int h, boolean fill) {
      g.setClip(0, 0, 240, 320);
      if (fill) {
         g.setColor(PANEL);
         g.fillRect(x, y, w, h);
      }

      g.setColor(LINE);
      g.drawRect(x, y, w, h);
   }

   /** A dark red header strip, headerHeight() tall, for drawLabel to write on. */
   public static void drawTab(Graphics g, int x, int y, int w) {
      g.setClip(0, 0, 240, 320);
      g.setColor(LINE);
      // One pixel wider than w, so it covers the right border that drawRect draws at x + w.
      g.fillRect(x, y, w + 1, headerHeight());
      g.setColor(9437184);
      g.drawLine(x + 2, y + 2, x + w - 2, y + 2);
   }

   /** Text centred in a header strip of width w, clipped to it. */
   public static void drawLabel(Graphics g, String text, int x, int y, int w) {
      TextRenderer font = titleFont();
      // The clip keeps a long title inside the strip and is widened again afterwards.
      g.setClip(x, y, w, headerHeight());
      font.draw(text, x + w / 2, y + (headerHeight() - font.lineHeight) / 2 + 1, g, 17);
      g.setClip(0, 0, 240, 320);
   }

   /** The next draw() shows hint arrows for the keys that move on this screen. */
   public static void drawHint() {
      hint = true;
   }

   /** The winner's mark: a gold medal with a 1 in the title bar's right corner. */
   public static void drawReplayMark(Graphics g) {
      // The medal fits the title bar with 3 pixels to spare above and below; a 13-pixel title font
      // makes a 23-pixel bar and a 17-pixel medal.
      int size = topOffset(0) - 6;
      g.setClip(0, 0, 240, 320);
      g.setColor(16763904);
      g.fillArc(236 - size, 3, size, size, 0, 360);
      g.setColor(9467904);
      g.drawArc(236 - size, 3, size, size, 0, 360);
      TextRenderer font = textFont();
      font.draw("1", 237 - size / 2, 4 + (size - font.lineHeight) / 2, g, 17);
   }

   /**
    * Where a screen's own content may start: below the title bar and, for a type 0 menu, below
    * its first rows of items (the race setup screen has three).
    */
   public static int topOffset(int rows) {
      // The title bar is the title font's line plus 10, or 23 without fonts; each row adds
      // rowHeight, plus 2 pixels in all.
      int height = titleFont() != null ? titleFont().lineHeight + 10 : 23;
      return rows > 0 ? height + 2 + rows * rowHeight() : height;
   }

   /** Height of the header strip of drawFrame and drawTab. */
   public static int headerHeight() {
      // The same value as rowHeight, taken from the text font even though drawLabel writes in the
      // title font.
      return textFont().lineHeight + 8;
   }
}
