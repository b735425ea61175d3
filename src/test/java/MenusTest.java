/*
 * Walks every menu that can be reached from the title, on one phone booted once for the whole
 * class, so all tests share a single game. Tests run in name order. Each starts on the title
 * (screen 5) and returns there, and the @After hook climbs back there even after a failure. Tests
 * that write progress fields to reach filled or unlocked states undo those writes before leaving,
 * so later tests still see a new game. Two tests check logic without menus: the cheat key sequence
 * and the line breaking of Menu.wrapText.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Every menu outside the race, in English, from a new game; each test starts and ends on the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends Phone {
   @BeforeClass
   public static void start() throws Exception {
      bootToTitle();
   }

   /** Back to the title after a failed test too, so that the next test starts there. */
   @After
   public void onTitle() throws Exception {
      // Repeated back presses climb from any menu depth to the title within 5 s.
      pressUntil(SOFT_RIGHT, 5, 5000);
   }

   @Test
   public void help() throws Exception {
      // Parallel tables: help entry id has the title titles[id] and the body texts[id], both from
      // the English table 0.
      int[] titles = {447, 448, 449, 450, 451, 373, 452};
      int[] texts = {455, 456, 457, 458, 555, 460, 461};
      choose("titleMenu", 5);
      waitScreen(7, 2000);
      for (int id = 0; id < 7; id++) {
         choose("helpMenu", id);
         waitScreen(8, 2000);
         Object page = game("infoMenu");
         assertEquals(text(0, titles[id]), field(page, "title"));
         // The last entry adds a version line and, through the double bar, an empty line before
         // its body.
         assertEquals((id == 6 ? "v1.0.0||" : "") + text(0, texts[id]), ((Vector<?>) field(page, "texts")).elementAt(0));
         press(DOWN);
         // One DOWN moves scroll to 1 only when the page can scroll: maxScroll 0 keeps it at 0,
         // and any larger maxScroll gives 1.
         assertEquals(Math.min(1, (Integer) field(page, "maxScroll")), field(page, "scroll"));
         press(SOFT_RIGHT);
         waitScreen(7, 2000);
      }
      shot("help");
      press(SOFT_RIGHT);
   }

   @Test
   public void records() throws Exception {
      ((int[][]) game("bestScores"))[1] = new int[] {83450, 2};
      ((int[]) game("statCounters"))[0] = 1;
      choose("titleMenu", 2);
      waitScreen(16, 2000);
      choose("modeMenu", 0);
      waitScreen(17, 2000);
      Vector<String> shown = new Vector<>();
      for (Object part : (Vector<?>) field(game("listMenu"), "content")) {
         shown.add(String.valueOf(((Object[]) part)[2]));
      }
      // The six slots without a record show the placeholder text.
      assertEquals(6, shown.stream().filter(GameState.placeholderText::equals).count());
      assertTrue(shown.toString(), shown.contains("1'23\"45"));
      String car = text(0, SpriteBase.frameTableA[2][5]) + " " + text(0, 413); // car 2's name and class
      // The car column ends in one digit from 1 to 3 after the quoted name and class.
      assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.matches(java.util.regex.Pattern.quote(car) + "[123]")));
      shot("records");
      press(SOFT_RIGHT);
      waitScreen(16, 2000);
      choose("modeMenu", 1);
      waitScreen(18, 2000);
      Object list = game("achievementsMenu");
      // One row and one image part per achievement: 17 of each.
      assertEquals(17, ((Vector<?>) field(list, "rowTops")).size());
      Vector<Object> icons = new Vector<>();
      for (Object part : (Vector<?>) field(list, "content")) {
         if (((Object[]) part)[2] instanceof Image) {
            icons.add(((Object[]) part)[2]);
         }
      }
      assertEquals(17, icons.size());
      assertSame(Resources.getImage(324), icons.get(0)); // the one achievement reached
      assertSame(Resources.getImage(326), icons.get(1));
      shot("achievements");
      press(SOFT_RIGHT);
      waitScreen(16, 2000);
      press(SOFT_RIGHT);
      ((int[][]) game("bestScores"))[1][0] = -1;
      ((int[]) game("statCounters"))[0] = 0;
   }

   @Test
   public void settingsLanguage() throws Exception {
      choose("titleMenu", 4);
      waitScreen(20, 2000);
      choose("settingsMenu", 0);
      waitScreen(40, 2000);
      press(SOFT_RIGHT); // from the settings the list may be left
      waitScreen(20, 2000);
      choose("settingsMenu", 0);
      waitScreen(40, 2000);
      // Entry 1 loads the German texts, hence the 20 s wait. Afterwards the settings title comes
      // from table 1.
      choose("selectMenu", 1);
      waitScreen(20, 20000);
      assertEquals(text(1, 420), field(game("settingsMenu"), "title"));
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      // All six title entries must be in table 1 after the switch.
      int[] ids = {369, 370, 371, 373, 374, 375};
      for (int i = 0; i < ids.length; i++) {
         assertEquals(text(1, ids[i]), item(game("titleMenu"), i));
      }
      shot("title-de");
      choose("titleMenu", 4);
      waitScreen(20, 2000);
      choose("settingsMenu", 0);
      waitScreen(40, 2000);
      // Back to English (entry 0), so later tests compare against table 0.
      choose("selectMenu", 0);
      waitScreen(20, 20000);
      press(SOFT_RIGHT);
      waitScreen(5, 2000);
      assertEquals(text(0, 369), item(game("titleMenu"), 0));
   }

   @Test
   public void settingsSoundAndDelete() throws Exception {
      choose("titleMenu", 4);
      waitScreen(20, 2000);
      // The sound modes cycle through 422, 423 and 424, and each mode is also the id of its own
      // text.
      int mode = Audio.getMode();
      for (int i = 1; i <= 3; i++) {
         choose("settingsMenu", 1);
         // Three presses visit the other two modes and end on the first one. From 423 they give
         // 424, 422, 423.
         int next = 422 + (mode - 422 + i) % 3;
         assertEquals(next, Audio.getMode());
         assertEquals(text(0, 421) + ": " + text(0, next), item(game("settingsMenu"), 1));
      }

      // A played game: a record, unlocks, a paint, championship progress.
      ((int[][]) game("bestScores"))[0] = new int[] {50000, 1};
      ((boolean[]) game("carLocked"))[5] = false;
      ((boolean[]) game("levelLocked"))[2] = false;
      ((int[]) game("courseProgress"))[0] = 1;
      // Picks a paint other than car 0's default, frameTableA[0][7], wrapping past the end of the
      // palette.
      Viewport.paintIndices[0] = (SpriteBase.frameTableA[0][7] + 1) % Viewport.palette.length;
      // Entry 3 asks to delete (screen 21). Right answers no, and left answers yes.
      choose("settingsMenu", 3);
      waitScreen(21, 2000);
      press(SOFT_RIGHT); // no: nothing changes
      waitScreen(20, 2000);
      assertEquals(50000, ((int[][]) game("bestScores"))[0][0]);
      choose("settingsMenu", 3);
      waitScreen(21, 2000);
      press(SOFT_LEFT);
      waitScreen(20, 2000);
      // After deleting, every record is -1 and only cars 0 to 2 and course 0 stay unlocked. Every
      // paint returns to frameTableA[car][7] and the championship progress returns to 0.
      for (int[] record : (int[][]) game("bestScores")) {
         assertEquals(-1, record[0]);
      }
      boolean[] cars = (boolean[]) game("carLocked");
      for (int car = 0; car < cars.length; car++) {
         assertEquals("car " + car, car > 2, cars[car]);
         assertEquals(SpriteBase.frameTableA[car][7], Viewport.paintIndices[car]);
      }
      boolean[] courses = (boolean[]) game("levelLocked");
      for (int course = 0; course < courses.length; course++) {
         assertEquals(course > 0, courses[course]);
      }
      assertEquals(0, ((int[]) game("courseProgress"))[0]);
      press(SOFT_RIGHT);
   }

   @Test
   public void freeRaceCarScreen() throws Exception {
      choose("titleMenu", 0);
      waitScreen(11, 2000);
      choose("tuneMenu", 1);
      waitScreen(12, 2000);
      // carPaints is the copy edited on this screen. Viewport.paintIndices changes only when fire
      // confirms an unlocked car.
      int[] paints = (int[]) game("carPaints");
      int[] kept = Viewport.paintIndices.clone();
      assertEquals(0, game("currentCar"));
      press(RIGHT);
      assertEquals(1, game("currentCar"));
      press(LEFT);
      assertEquals(0, game("currentCar"));
      int[] picture = pixels(game("carImage"));
      press(UP);
      // Up and down step the paint modulo the palette size, so up followed by two downs ends one
      // below the kept paint.
      assertEquals((kept[0] + 1) % Viewport.palette.length, paints[0]);
      assertFalse("the car shows its paint", Arrays.equals(picture, pixels(game("carImage"))));
      press(DOWN);
      press(DOWN);
      assertEquals((kept[0] + Viewport.palette.length - 1) % Viewport.palette.length, paints[0]);
      assertArrayEquals(kept, Viewport.paintIndices);
      shot("car");

      // A locked car is shown but neither painted nor chosen.
      while (!((boolean[]) game("carLocked"))[(Integer) game("currentCar")]) {
         press(RIGHT);
      }
      int locked = (Integer) game("currentCar");
      // A locked car has no left soft key, so up keeps its paint and fire stays on screen 12.
      assertNull(field(game("detailMenu"), "leftKey"));
      press(UP);
      assertEquals(kept[locked], paints[locked]);
      press(FIRE);
      assertEquals(12, screen());
      shot("car-locked");
      press(SOFT_RIGHT); // back restores the car and the paints
      waitScreen(11, 2000);
      assertEquals(0, game("currentCar"));
      assertArrayEquals(kept, paints);

      choose("tuneMenu", 1);
      waitScreen(12, 2000);
      // Car 1 is unlocked, so fire commits both the choice and its new paint.
      press(RIGHT);
      press(UP);
      press(FIRE);
      waitScreen(11, 2000);
      assertEquals(1, game("freeRaceCar"));
      assertEquals((kept[1] + 1) % Viewport.palette.length, Viewport.paintIndices[1]);
      press(SOFT_RIGHT);
   }

   @Test
   public void freeRaceCourseScreen() throws Exception {
      choose("titleMenu", 0);
      waitScreen(11, 2000);
      choose("tuneMenu", 2);
      waitScreen(15, 2000);
      assertEquals(0, game("currentCourse"));
      press(RIGHT);
      assertEquals(1, game("currentCourse"));
      // Course 1 is locked in a new game and so has no left soft key.
      assertNull(field(game("optionMenu"), "leftKey"));
      press(FIRE); // locked
      assertEquals(15, screen());
      shot("course-locked");
      press(SOFT_RIGHT);
      waitScreen(11, 2000);
      assertEquals(0, game("currentCourse"));

      ((boolean[]) game("levelLocked"))[2] = false;
      choose("tuneMenu", 2);
      waitScreen(15, 2000);
      // Left from course 0 wraps to the last course, 6. Three rights then go 6, 0, 1, 2.
      press(LEFT);
      assertEquals(6, game("currentCourse"));
      press(RIGHT);
      press(RIGHT);
      press(RIGHT);
      press(FIRE);
      waitScreen(11, 2000);
      assertEquals(2, game("freeRaceCourse"));
      ((boolean[]) game("levelLocked"))[2] = true;
      press(SOFT_RIGHT);
   }

   @Test
   public void championshipList() throws Exception {
      choose("titleMenu", 1);
      waitScreen(22, 2000);
      assertEquals(0, game("levelIndex"));
      press(RIGHT);
      assertEquals(1, game("levelIndex"));
      // Championship 1 is locked. Two lefts from 1 go to 0 and then wrap to 4, and one right wraps
      // back to 0.
      assertNull(field(game("levelMenu"), "leftKey"));
      press(FIRE); // locked
      assertEquals(22, screen());
      shot("championship-locked");
      press(LEFT);
      press(LEFT);
      assertEquals(4, game("levelIndex"));
      press(RIGHT);
      press(FIRE);
      waitScreen(11, 2000);
      // Fire on championship 0 opens its first track in gameMode 1, on screen 11.
      assertEquals(0, game("trackIndex"));
      assertEquals(1, game("gameMode"));
      press(SOFT_RIGHT);
      waitScreen(22, 2000);
      press(SOFT_RIGHT);
   }

   /**
    * Reads every ARGB pixel row by row, with the scan length equal to the width, so two renderings
    * of the car can be compared.
    */
   private static int[] pixels(Object picture) {
      Image image = (Image) picture;
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   /** Cheats-Enabled is false in the shipped JAD: the unlock sequence does nothing. */
   @Test
   public void noCheatsWithoutTheProperty() throws Exception {
      // The unlock sequence, pressed while the property is off, must leave every cheat effect off:
      // the flag, the car and course locks, and the FPS display.
      for (int key : new int[] {55, 51, 49, 57}) {
         press(key);
      }
      assertFalse(GameState.cheatFlags[1]);
      assertTrue(((boolean[]) game("carLocked"))[3]);
      assertTrue(((boolean[]) game("levelLocked"))[1]);
      assertFalse((Boolean) game("showFps"));
      assertFalse(PropertiesTest.fpsShown());
   }

   @Test
   public void wrapTextBreaksOnBarsAndWidth() throws Exception {
      TextRenderer font = TextRenderer.font;
      Vector<String> lines = new Vector<>();
      // A single bar breaks the line and a double bar gives an empty line. The wide limit means no
      // break happens at a space.
      Menu.wrapText("one two|three||four", lines, 1000, font);
      assertEquals(Arrays.asList("one two", "three", "", "four"), lines);
      lines.clear();
      // With the limit exactly the width of "aaa bbb", the line fills to that width and breaks at
      // the next space.
      Menu.wrapText("aaa bbb ccc", lines, font.width("aaa bbb"), font);
      assertEquals(Arrays.asList("aaa bbb", "ccc"), lines);
      lines.clear();
      // A word wider than the limit is split over several lines, each within the width, with no
      // character lost.
      Menu.wrapText("abcdefghijkl", lines, font.width("abcd"), font);
      assertTrue(lines.size() > 2);
      for (String line : lines) {
         assertTrue(line, font.width(line) <= font.width("abcd"));
      }
      assertEquals("abcdefghijkl", String.join("", lines));
   }
}
